package oracle.jsp.parse;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Lets plugins follow a translation. OracleJsp2Java stores the translation objects as attributes
 * ("params", "parse.state", "emit.state") and fires an event at each step:
 * <pre>
 *   1 translation unit start     8 parse done, proceed?     64 emit done
 *   2 translation unit end       32 emit start
 *   4 parse start
 * </pre>
 * Each plugin answers an event with an int; 0 for event 8 stops the translation after parsing.
 */
public class TranslatorPluginSupport
{
  private Vector    plugins    = new Vector();
  private Hashtable attributes = new Hashtable();

  public void addPlugin(SingleExceptionHandler plugin)
  {
    plugins.addElement(plugin);
  }

  public void setAttribute(String name, Object value)
  {
    if (value == null)
      attributes.remove(name);
    else
      attributes.put(name, value);
  }

  public Object getAttribute(String name)
  {
    return attributes.get(name);
  }

  /**
   * Passes the event to every plugin in the order they were added. Returns 0 if any plugin
   * answered 0, else 1.
   */
  public int fireEvent(long event) throws JspParseException
  {
    int result = 1;
    for (int i = 0; i < plugins.size(); i++)
    {
      SingleExceptionHandler plugin = (SingleExceptionHandler)plugins.elementAt(i);
      if (plugin.handleEvent(event, this) == 0)
        result = 0;
    }
    return result;
  }
}
