package oracle.jsp.parse;

/**
 * An error while turning the parse tree into runtime nodes (generic servlet mode), e.g. Java code
 * in a scriptlet or expression that can only run as compiled code.
 */
public class JavaCodeException extends Exception
{
  public JavaCodeException(String msg)
  {
    super(msg);
  }
}
