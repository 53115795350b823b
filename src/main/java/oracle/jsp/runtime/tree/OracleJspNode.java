package oracle.jsp.runtime.tree;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.el.FunctionMapper;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspTag;

import oracle.jsp.runtime.OracleUnifiedELRuntime;

/**
 * A node of a page parsed into a tree (generic servlet mode). The page is run by walking the tree
 * for each request instead of compiling it. A plain node holds template text, which may contain EL
 * expressions; subclasses run tags, fragments, attributes and jsp:setProperty.
 */
public class OracleJspNode implements Serializable
{
  protected OracleJspNode parent;
  protected List children = Collections.EMPTY_LIST;
  protected String text;
  protected boolean textHasEL;
  protected transient volatile FunctionMapper fnMapper;

  public OracleJspNode()
  {
  }

  /**
   * A template text node.
   * @param text the text, written as it is unless hasEL is set
   * @param hasEL whether the text holds ${...} expressions to evaluate on each request
   */
  public OracleJspNode(String text, boolean hasEL)
  {
    this.text = text;
    this.textHasEL = hasEL;
  }

  public void setParent(OracleJspNode parent)
  {
    this.parent = parent;
  }

  /** Sets the children; a child made without a parent gets this node as its parent. */
  public void setChildren(List children)
  {
    this.children = children == null ? Collections.EMPTY_LIST : children;
    for (Iterator it = this.children.iterator(); it.hasNext(); ) {
      OracleJspNode child = (OracleJspNode) it.next();
      if (child.parent == null)
        child.parent = this;
    }
  }

  public Collection getChildren()
  {
    return children;
  }

  public void setFunctionMapper(Object fnMapper)
  {
    this.fnMapper = (FunctionMapper) fnMapper;
  }

  /**
   * Runs this node against the request's page context.
   * @param pc the page context of the request
   * @param parentTag the innermost enclosing tag handler, or null
   */
  public void execute(PageContext pc, JspTag parentTag) throws JspException, IOException
  {
    if (text != null)
      pc.getOut().write(textHasEL ? (String) evaluate(pc, text, String.class) : text);
    executeChildren(pc, parentTag);
  }

  protected void executeChildren(PageContext pc, JspTag parentTag) throws JspException, IOException
  {
    for (Iterator it = children.iterator(); it.hasNext(); )
      ((OracleJspNode) it.next()).execute(pc, parentTag);
  }

  /**
   * The function mapper of this node or of the nearest parent that has one; the root has the
   * page's.
   */
  protected FunctionMapper functionMapper()
  {
    return fnMapper != null || parent == null ? fnMapper : parent.functionMapper();
  }

  /** Evaluates an EL expression with the function mapper of this node or of the nearest parent. */
  protected Object evaluate(PageContext pc, String expr, Class type) throws JspException
  {
    return OracleUnifiedELRuntime.evaluateValueExpression(expr, type, pc, functionMapper());
  }
}
