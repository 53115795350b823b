package oracle.jsp.runtime.tree;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * The root of a page's tree: its children are the page's top-level nodes.
 */
public class OracleJspFileNode extends OracleJspNode
{
  private long lastModified;
  private String contentType = "text/html";
  private String errorPage;
  private boolean needsSession = true;
  private int bufferSize = JspWriter.DEFAULT_BUFFER;
  private boolean autoFlush = true;

  public void setLastModified(long lastModified)
  {
    this.lastModified = lastModified;
  }

  public long getLastModified()
  {
    return lastModified;
  }

  /**
   * The settings of the page directive that a compiled page uses to set up its response and
   * page context.
   */
  public void setPageSettings(String contentType, String errorPage, boolean needsSession,
                              int bufferSize, boolean autoFlush)
  {
    this.contentType = contentType;
    this.errorPage = errorPage;
    this.needsSession = needsSession;
    this.bufferSize = bufferSize;
    this.autoFlush = autoFlush;
  }

  /** Sets the content type and makes the page context of one request, as a compiled page does. */
  public PageContext getPageContext(Servlet servlet, ServletRequest request,
                                    ServletResponse response)
  {
    response.setContentType(contentType);
    return JspFactory.getDefaultFactory().getPageContext(servlet, request, response, errorPage,
                                                         needsSession, bufferSize, autoFlush);
  }

  /** Runs the whole page for one request. */
  public void service(PageContext pc) throws JspException, IOException
  {
    execute(pc, null);
  }
}
