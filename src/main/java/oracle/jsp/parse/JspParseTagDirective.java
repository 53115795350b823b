package oracle.jsp.parse;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A directive, &lt;%@ name attr="value" ... %&gt; or jsp:directive.name. The parse state acts on it
 * as soon as it is read; an include directive keeps the parse tree of the included file as its
 * body, so the included content is written (and run) in its place.
 */
public class JspParseTagDirective extends JspParseTag
{
  private String name;
  private JspDirective directive;


  public JspParseTagDirective(JspParseState st, String name, JspDirective directive)
  {
    super(st);
    this.name = name;
    this.directive = directive;
  }

  /**
   * Directives other than include contribute no code here.
   */
  public void emit(JspEmitState st) throws JspEmitException
  {
    emitChildren(st);
  }

  protected void addToXMLView(JspParseState st, Element parentElem)
  {
    if ("include".equals(name))
    {
      // the view holds the included content instead of the directive
      addChildrenToXMLView(st, parentElem);
      return;
    }
    if ("taglib".equals(name))
      return; // taglibs are namespaces of jsp:root in the view
    Element e = JspUtils.createXMLViewStdJspElement(st, this, "directive." + name);
    if (directive != null)
    {
      Iterator it = directive.getAttributes().entrySet().iterator();
      while (it.hasNext())
      {
        Map.Entry en = (Map.Entry) it.next();
        e.setAttribute((String) en.getKey(), (String) en.getValue());
      }
    }
    parentElem.appendChild(e);
  }
}
