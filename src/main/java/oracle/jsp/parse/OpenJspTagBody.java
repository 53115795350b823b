package oracle.jsp.parse;

import oracle.jsp.runtime.tree.OracleJspNode;
import oracle.jsp.runtime.tree.OracleJspParseContext;

/** &lt;jsp:body&gt; tag handler: its children are the body of the enclosing action and are emitted
 * in place.
 */
public class OpenJspTagBody extends OpenJspTagHandler
{
  public OpenJspTagBody()
  {
    htmlTag = "body";
  }

  /** Tag has a body
   */
  @Override
  public boolean allowsBody()
  {
    return true;
  }

  /** The children run in order inside a plain container node.
   */
  @Override
  public OracleJspNode createNode(OracleJspParseContext ctx, OracleJspNode parent)
    throws JavaCodeException
  {
    OracleJspNode n = new OracleJspNode();
    n.setParent(parent);
    n.setChildren(JspUtils.createChildNodes(ctx, n, body));
    return n;
  }
}
