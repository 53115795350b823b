package oracle.jsp.parse;

/**
 * A place in the JSP source: the file being read (a page, an included file, a prelude or coda)
 * and the line and column there, both counted from 1.
 */
public class JspParsePosition
{
  public String currentSourceFile;
  public int    line = 1;
  public int    col  = 1;


  public JspParsePosition()
  {
  }

  public JspParsePosition(String currentSourceFile, int line, int col)
  {
    this.currentSourceFile = currentSourceFile;
    this.line = line;
    this.col = col;
  }

  /**
   * A copy of another position, e.g. to remember where a tag started.
   */
  public JspParsePosition(JspParsePosition pos)
  {
    if (pos != null)
    {
      currentSourceFile = pos.currentSourceFile;
      line = pos.line;
      col = pos.col;
    }
  }

  public String toString()
  {
    return currentSourceFile + ":" + line + ":" + col;
  }
}
