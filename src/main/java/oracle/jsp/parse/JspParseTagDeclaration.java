package oracle.jsp.parse;

/**
 * A declaration, &lt;%! decl %&gt; or jsp:declaration. Its text goes into the class body: the
 * parse state collects it in its declarations list (a line number, the file name, then the
 * text), which the emitter writes before the service method. Nothing is written in place.
 */
public class JspParseTagDeclaration extends JspParseTagScriptlet
{
  public JspParseTagDeclaration(JspParseState st, String code)
  {
    super(st, code);
  }

  public void emit(JspEmitState st) throws JspEmitException
  {
  }

  protected String getXMLViewName()
  {
    return "declaration";
  }
}
