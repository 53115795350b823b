package oracle.jsp.parse;

/** JSP TAG DESCRIPTION:
 * The forward tag hands the request to another resource of the application and ends the page.
 * <pre>
 * <jsp:forward page="relativeURL"/>
 * <jsp:forward page="relativeURL"> <jsp:param name="n" value="v"/> ... </jsp:forward>
 * </pre>
 * - page may be a request-time value; a relative path is resolved against the current page.
 * - each jsp:param is added to the forwarded request's parameters, in front of any of the same
 *   name.
 * Nothing of the page after the tag runs.
 */
public class OpenJspTagForward extends OpenJspTagHandler
{
  private static final OpenJspAVDesc avList[] = {
    new OpenJspAVDesc("page", 11, true)
  };

  /**
   * Shared by all instances and filled by the first constructor.
   */
  private static final String[] subTags = new String[4];

  public OpenJspTagForward()
  {
    htmlTag = "forward";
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
    return OpenJspTagInclude.isParamOrAttribute(aClass);
  }

  /**
   * Whitespace between the children is dropped; other text is an error.
   */
  public void addTagToBody(JspParseState st, JspParseTag tag)
    throws JspParseException
  {
    if (JspUtils.isTagWhitespace(tag))
      return;
    if (tag instanceof JspParseTagText)
      if (st.throwParseException(new JspParseException(st,
                                                       msgs.getString("bad_text_inside"))))
        return;
    super.addTagToBody(st, tag);
  }

  public void emitTagStart(JspEmitState st) throws JspEmitException
  {
    OpenJspTagParam.emitParamAttributes(st, body);
    super.emitTagStart(st);
  }

  /**
   * After the forward the generated code leaves the page: _jspService returns; a tag's helper
   * method returns true, which makes its callers return in turn; a fragment, which cannot return
   * past its invoker, throws SkipPageException. The "if (true)" keeps javac from rejecting the
   * page code that follows as unreachable.
   */
  public void emitStart(JspEmitState st)
  {
    st.iprintln("{");
    st.indent();
    OpenJspTagInclude.emitPageUrl(st, getAV(0), body);
    st.iprintln("pageContext.forward( __url);");
    st.undent();
    st.iprintln("}");
    if (st.isFromFragment())
      st.iprintln("if (true) throw new javax.servlet.jsp.SkipPageException();");
    else if (st.isHelperActive())
      st.iprintln("if (true) return true;");
    else
      st.iprintln("if (true) return;");
  }

  /**
   * The params are part of the URL written by emitStart.
   */
  public void emitTagBody(JspEmitState st)
  {
  }
}
