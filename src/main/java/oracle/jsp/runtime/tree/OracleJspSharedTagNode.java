package oracle.jsp.runtime.tree;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * A tag whose TagInfo says it may be shared: one handler serves every request, so it is neither
 * released nor made anew; the parse-time page context is kept for its set-up.
 */
public class OracleJspSharedTagNode extends OracleJspClassicTagNode
{
  private transient Object parseTimePageContext;
  private transient Tag shared;

  public void setParseTimePageContext(Object pageContext)
  {
    this.parseTimePageContext = pageContext;
  }

  protected synchronized Tag getHandler(PageContext pc) throws JspException
  {
    if (shared == null) {
      shared = (Tag) newHandler();
      if (parseTimePageContext != null)
        shared.setPageContext((PageContext) parseTimePageContext);
    }
    return shared;
  }

  protected void releaseHandler(Tag tag)
  {
  }
}
