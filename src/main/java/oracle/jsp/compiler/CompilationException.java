package oracle.jsp.compiler;

/**
 * Thrown when a Java compiler cannot be run or reports errors.
 */
public class CompilationException extends Exception
{
  public CompilationException(String msg)
  {
    super(msg);
  }
}
