package oracle.jsp.parse;

/**
 * An error while writing the Java code of a page. It may name the JSP file and line of the
 * element that was being written.
 */
public class JspEmitException extends Exception
{
  private String fileName;
  private int    lineNum = -1;

  public JspEmitException(String msg)
  {
    super(msg);
  }

  public JspEmitException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  /**
   * An error for the element at the given line of the given JSP file.
   */
  public JspEmitException(String fileName, int lineNum, String msg)
  {
    super(msg);
    this.fileName = fileName;
    this.lineNum = lineNum;
  }

  public String getFileName()
  {
    return fileName;
  }

  public int getLineNum()
  {
    return lineNum;
  }
}
