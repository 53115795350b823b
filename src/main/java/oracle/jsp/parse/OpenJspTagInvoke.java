package oracle.jsp.parse;

/**
 * &lt;jsp:invoke&gt; tag handler, valid only in a tag file: runs the fragment attribute named by
 * "fragment", like &lt;jsp:doBody&gt; runs the body. A fragment attribute that was not given
 * writes nothing.
 */
public class OpenJspTagInvoke extends OpenJspTagDoBody
{
  /**
   * As in OpenJspTagDoBody, with "fragment" added at index 3.
   */
  private static final OpenJspAVDesc avList[] =
    {
      new OpenJspAVDesc("var", 1, false),
      new OpenJspAVDesc("varReader", 1, false),
      scopeDesc,
      new OpenJspAVDesc("fragment", 1, true)
    };

  public OpenJspTagInvoke()
  {
    htmlTag = "invoke";
  }

  public OpenJspAVDesc[] getAVDescriptions()
  {
    return avList;
  }

  /**
   * The tag file keeps each attribute, the fragments among them, as a page attribute while it
   * runs.
   */
  protected String getFragmentExpression()
  {
    return "(javax.servlet.jsp.tagext.JspFragment) pageContext.getAttribute(\""
           + JspParseTag.sanitizeQuotedString(getAV(3).getUnquotedValue())
           + "\", PageContext.PAGE_SCOPE)";
  }
}
