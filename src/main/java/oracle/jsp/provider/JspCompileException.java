package oracle.jsp.provider;

/**
 * Thrown when the Java source generated for a page cannot be compiled.
 * The message holds the compiler's report: the files and lines in error.
 */
public class JspCompileException extends Exception
{
  public JspCompileException(String msg)
  {
    super(msg);
  }
}
