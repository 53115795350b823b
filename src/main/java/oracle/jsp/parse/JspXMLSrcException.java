package oracle.jsp.parse;

/**
 * Raised when a page is found to be a JSP document (XML syntax) after it was read as a standard
 * syntax page, e.g. because it starts with a jsp:root element. The caller translates the page
 * again with parms.xmlStyleSrc set.
 */
public class JspXMLSrcException extends JspParseException
{
  public JspXMLSrcException(JspParseState st, String msg)
  {
    super(st, msg);
  }
}
