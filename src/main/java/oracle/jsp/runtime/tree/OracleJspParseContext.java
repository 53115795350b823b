package oracle.jsp.runtime.tree;

import javax.servlet.jsp.PageContext;

/**
 * What the translator hands to the nodes it builds: the page context of the request that caused
 * the parse (shared tags are set up with it).
 */
public class OracleJspParseContext
{
  private PageContext pageContext;

  public OracleJspParseContext(PageContext pageContext)
  {
    this.pageContext = pageContext;
  }

  /**
   * The page's trimDirectiveWhitespaces setting: nothing to keep, the parser has already dropped
   * the whitespace after directives when the nodes are built.
   */
  public void setTrimDirectiveWhitespaces(boolean trimDirectiveWhitespaces)
  {
  }

  public PageContext getPageContext()
  {
    return pageContext;
  }
}
