package oracle.jsp.parse;

import oracle.jsp.runtime.tree.OracleJspNode;
import oracle.jsp.runtime.tree.OracleJspParseContext;

import org.w3c.dom.Element;

/**
 * A JSP comment, &lt;%-- text --%&gt;. It produces no output, no code and no node.
 */
public class JspParseTagComment extends JspParseTag
{
  public JspParseTagComment(JspParseState st)
  {
    super(st);
  }

  public void emit(JspEmitState st) throws JspEmitException
  {
  }

  public OracleJspNode createNode(OracleJspParseContext context, OracleJspNode parentNode)
  {
    return null;
  }

  protected void addToXMLView(JspParseState st, Element parentElem)
  {
  }
}
