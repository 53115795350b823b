package oracle.jsp.parse;

import oracle.jsp.runtime.tree.OracleJspNode;
import oracle.jsp.runtime.tree.OracleJspParseContext;

import org.w3c.dom.Element;

/**
 * A scriptlet, &lt;% code %&gt; or jsp:scriptlet: Java statements copied into the service method
 * line for line.
 */
public class JspParseTagScriptlet extends JspParseTag
{
  protected String code;


  public JspParseTagScriptlet(JspParseState st, String code)
  {
    super(st);
    this.code = code;
  }

  public boolean containsScriptingElements()
  {
    return true;
  }

  public void emit(JspEmitState st) throws JspEmitException
  {
    emitLineInfo(st, true);
    st.println(code);
  }

  /**
   * Java code cannot run in a page that is not compiled.
   */
  public OracleJspNode createNode(OracleJspParseContext context, OracleJspNode parentNode)
    throws JavaCodeException
  {
    throw new JavaCodeException(describe());
  }

  protected String describe()
  {
    String where = pos == null ? "" : pos.currentSourceFile + ":" + pos.line + ": ";
    return where + getMsg("no_scripting");
  }

  protected String getXMLViewName()
  {
    return "scriptlet";
  }

  protected void addToXMLView(JspParseState st, Element parentElem)
  {
    Element e = JspUtils.createXMLViewStdJspElement(st, this, getXMLViewName());
    e.appendChild(st.xvd.createCDATASection(code));
    parentElem.appendChild(e);
  }
}
