package oracle.jsp.parse;

import java.util.Vector;

/** JSP TAG DESCRIPTION:
 * The include tag includes the response of another resource of the application at request time.
 * <pre>
 * <jsp:include page="relativeURL" flush="true|false"/>
 * <jsp:include page="relativeURL"> <jsp:param name="n" value="v"/> ... </jsp:include>
 * </pre>
 * - page may be a request-time value; a relative path is resolved against the current page.
 * - flush says whether the page's buffer is flushed before the include (default false).
 * - each jsp:param is added to the included request's parameters, in front of any of the same
 *   name.
 */
public class OpenJspTagInclude extends OpenJspTagHandler
{
  /**
   * 0 is page, 1 flush.
   */
  private static final OpenJspAVDesc avList[] = {
    new OpenJspAVDesc("page",  11, true),
    new OpenJspAVDesc("flush", 2,  false)
  };

  /**
   * Shared by all instances and filled by the first constructor.
   */
  private static final String[] subTags = new String[4];

  public OpenJspTagInclude()
  {
    htmlTag = "include";
    if (subTags[0] == null)
    {
      subTags[0] = ":param";
      subTags[1] = (OpenJspTagParam.class).getName();
      subTags[2] = ":attribute";
      subTags[3] = (OpenJspTagAttribute.class).getName();
    }
  }

  public String[] getSubTags()              { return subTags;}
  public OpenJspAVDesc[] getAVDescriptions() { return avList;}

  public boolean isTagValidInBody(JspParseState st, String tagStr,
                                  Class aClass, JspParseTag tag)
  {
    return isParamOrAttribute(aClass);
  }

  /**
   * Whitespace between the children is dropped; other text is an error.
   */
  public void addTagToBody(JspParseState st, JspParseTag tag)
    throws JspParseException
  {
    if (OpenJspTagParam.isChildTag(st, tag, "bad_text_inside"))
      super.addTagToBody(st, tag);
  }

  /**
   * The jsp:attribute children of the params are emitted first, so their variables exist when
   * emitStart builds the URL.
   */
  public void emitTagStart(JspEmitState st) throws JspEmitException
  {
    OpenJspTagParam.emitParamAttributes(st, body);
    super.emitTagStart(st);
  }

  public void emitStart(JspEmitState st)
  {
    boolean flush = JspUtils.translateBoolean(getAV(1).getStringValue(), false);
    st.iprintln("{");
    st.indent();
    emitPageUrl(st, getAV(0), body);
    st.iprintln("pageContext.include( __url, " + JspUtils.getBooleanString(flush) + ");");
    st.undent();
    st.iprintln("}");
  }

  /**
   * The params are part of the URL written by emitStart.
   */
  public void emitTagBody(JspEmitState st)
  {
  }

  static boolean isParamOrAttribute(Class aClass)
  {
    return aClass.equals(OpenJspTagParam.class) || aClass.equals(OpenJspTagAttribute.class);
  }

  /**
   * Emits "String __url = ..." holding the page's URL with the jsp:param pairs of body in its
   * query string, URL-encoded in the response's character encoding. Request and response are
   * taken from the page context, so this works in a tag's helper method as well.
   */
  static void emitPageUrl(JspEmitState st, OpenJspAVInfo page, Vector body)
  {
    OpenJspTagParam[] params = OpenJspTagParam.getParams(body);
    st.iprintln("String __url = " + OpenJspTagParam.javaValue(st, page) + ";");
    if (params.length == 0)
      return;

    StringBuffer names  = new StringBuffer();
    StringBuffer values = new StringBuffer();
    for (int i = 0; i < params.length; i++)
    {
      if (i > 0)
      {
        names.append(", ");
        values.append(", ");
      }
      names.append(params[i].nameExpr(st));
      values.append(params[i].valueExpr(st));
    }
    st.iprintln("__url = OracleJspRuntime.genPageUrl( __url, " +
                "(javax.servlet.http.HttpServletRequest) pageContext.getRequest(), " +
                "new String[] { " + names + " }, " +
                "new String[] { " + values + " }, " +
                "OracleJspRuntime.getCharacterEncoding(" +
                "(javax.servlet.http.HttpServletRequest) pageContext.getRequest(), " +
                "(javax.servlet.http.HttpServletResponse) pageContext.getResponse()));");
  }
}
