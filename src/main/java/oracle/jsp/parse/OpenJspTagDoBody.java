package oracle.jsp.parse;

/**
 * &lt;jsp:doBody&gt; tag handler, valid only in a tag file: runs the body the tag file was given
 * (its JspFragment), to the current output, or into the page attribute named by var (a String)
 * or varReader (a java.io.Reader) in the given scope. A tag file invoked without a body behaves
 * as if its body wrote nothing.
 */
public class OpenJspTagDoBody extends OpenJspTagHandler
{
  /**
   * validateAttributeList and emitStart read the values by position: "var" at index 0,
   * "varReader" at 1, "scope" at 2.
   */
  private static final OpenJspAVDesc avList[] =
    {
      new OpenJspAVDesc("var", 1, false),
      new OpenJspAVDesc("varReader", 1, false),
      scopeDesc
    };

  public OpenJspTagDoBody()
  {
    htmlTag = "doBody";
  }

  public boolean allowsBody()
  {
    return false;
  }

  public OpenJspAVDesc[] getAVDescriptions()
  {
    return avList;
  }

  /**
   * var and varReader exclude each other, and scope needs one of them.
   */
  public String validateAttributeList(JspParseState st, OpenJspAVInfo[] avList)
  {
    if (avList[0].valueExists() && avList[1].valueExists())
      return msgs.getString("cannot_Specify_var_and_varReader") + "<jsp:" + getTagName() + ">";
    if (avList[2].valueExists() && !avList[0].valueExists() && !avList[1].valueExists())
      return msgs.getString("NoScope_For_NullVarVarReader") + "<jsp:" + getTagName() + ">";
    return null;
  }

  /**
   * The Java expression of the fragment to run.
   */
  protected String getFragmentExpression()
  {
    return "getJspBody()";
  }

  /**
   * The fragment runs with the page's page scope and the tag file's NESTED and AT_BEGIN
   * variables (see TagFileEmitter); var and varReader are set once the tag file's scope is back.
   * A missing fragment writes nothing.
   */
  public void emitStart(JspEmitState st)
  {
    String var = getAV(0).getUnquotedValue();
    String varReader = getAV(1).getUnquotedValue();
    String scope = JspUtils.scopeStrToPageContextStr(getAV(2).valueExists()
                                                     ? getAV(2).getUnquotedValue() : "page");
    st.iprintln("{");
    st.indent();
    st.iprintln("javax.servlet.jsp.tagext.JspFragment __ojsp_frag = " + getFragmentExpression() + ";");
    if (var != null || varReader != null)
      st.iprintln("java.io.StringWriter __ojsp_sw = new java.io.StringWriter();");
    st.iprintln("java.util.HashMap __ojsp_tagScope = " + TagFileEmitter.ENTER_FRAGMENT + "(pageContext);");
    st.iprintln("try {");
    st.indent();
    st.iprintln("if (__ojsp_frag != null) __ojsp_frag.invoke("
                + ((var == null && varReader == null) ? "null" : "__ojsp_sw") + ");");
    st.undent();
    st.iprintln("}");
    st.iprintln("finally {");
    st.indent();
    st.iprintln(TagFileEmitter.LEAVE_FRAGMENT + "(pageContext, __ojsp_tagScope);");
    st.undent();
    st.iprintln("}");
    if (var != null)
      st.iprintln("pageContext.setAttribute(\"" + JspParseTag.sanitizeQuotedString(var)
                  + "\", __ojsp_sw.toString(), " + scope + ");");
    else if (varReader != null)
      st.iprintln("pageContext.setAttribute(\"" + JspParseTag.sanitizeQuotedString(varReader)
                  + "\", new java.io.StringReader(__ojsp_sw.toString()), " + scope + ");");
    st.undent();
    st.iprintln("}");
  }
}
