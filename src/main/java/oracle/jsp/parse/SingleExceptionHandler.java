package oracle.jsp.parse;

/**
 * The translator plugin that handles parse errors one at a time: the first error recorded by
 * the parse state is thrown at once, so a translation stops at its first error and reports it
 * with its file and line. It registers itself with the translation when the translation unit
 * starts (event 1).
 */
public class SingleExceptionHandler
{
  /**
   * The attribute of the plugin support under which the handler of the running translation is
   * found.
   */
  public static final String ATTRIBUTE = "exception.handler";

  /**
   * Answers an event of the translation; 1 lets it go on.
   */
  public int handleEvent(long event, TranslatorPluginSupport tps)
  {
    if (event == 1L)
      tps.setAttribute(ATTRIBUTE, this);
    else if (event == 2L)
      tps.setAttribute(ATTRIBUTE, null);
    return 1;
  }

  /**
   * Throws the exception; the parse stops here.
   */
  public boolean handleException(JspParseException e, JspParseState st) throws JspParseException
  {
    throw e;
  }
}
