package oracle.jsp.parse;

/**
 * An expression, &lt;%= expr %&gt; or jsp:expression: its value is printed to the page's output.
 */
public class JspParseTagExpression extends JspParseTagScriptlet
{
  public JspParseTagExpression(JspParseState st, String code)
  {
    super(st, code);
  }

  public void emit(JspEmitState st) throws JspEmitException
  {
    emitLineInfo(st, false);
    st.iprintln("out.print( " + code.trim() + ");");
  }

  protected String getXMLViewName()
  {
    return "expression";
  }
}
