package oracle.jsp.compiler;

/**
 * Switches of the compiler layer, read from system properties:
 * oracle.jsp.compiler.buildDebug traces what the compilers do on the
 * standard output, oracle.jsp.compiler.keepWrapperCode compiles with debug
 * information (-g) instead of optimization (-O).
 */
public class CompilerProperties
{
  private CompilerProperties()
  {
  }

  public static boolean getBuildDebug()
  {
    return Boolean.getBoolean("oracle.jsp.compiler.buildDebug");
  }

  public static boolean getKeepWrapperCode()
  {
    return Boolean.getBoolean("oracle.jsp.compiler.keepWrapperCode");
  }
}
