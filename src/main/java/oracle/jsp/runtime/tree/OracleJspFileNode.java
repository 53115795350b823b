package oracle.jsp.runtime.tree;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * The root of a page's tree: its children are the page's top-level nodes.
 */
public class OracleJspFileNode extends OracleJspNode
{
  private long lastModified;

  public void setLastModified(long lastModified)
  {
    this.lastModified = lastModified;
  }

  public long getLastModified()
  {
    return lastModified;
  }

  /** Runs the whole page for one request. */
  public void service(PageContext pc) throws JspException, IOException
  {
    execute(pc, null);
  }
}
