package oracle.jsp.el;

import java.lang.reflect.Method;
import java.util.HashMap;

import javax.el.ELException;
import javax.el.FunctionMapper;

/**
 * The function mapper of a generated page. The page's static initializer maps every EL function
 * the page uses (prefix, local name, the class and signature from the TLD); the EL
 * implementation then asks for them by prefix and local name when it parses an expression. The
 * default namespace uses the empty prefix.
 */
public class OracleUnifiedFunctionMapperImpl extends FunctionMapper
{
  private HashMap functions = new HashMap();

  public OracleUnifiedFunctionMapperImpl()
  {
  }

  /**
   * Maps prefix:localName to the public static method <tt>methodName(argTypes)</tt> of
   * <tt>declaringClass</tt>. A missing method is an ELException, so the page fails when it loads
   * rather than on first use.
   */
  public void mapFunction(String prefix, String localName, Class declaringClass,
                          String methodName, Class[] argTypes)
  {
    Method method;
    try
    {
      method = declaringClass.getMethod(methodName, argTypes);
    }
    catch (NoSuchMethodException e)
    {
      throw new ELException("Function " + prefix + ":" + localName + " names " +
                            declaringClass.getName() + "." + methodName +
                            ", which has no public method with the declared parameters", e);
    }
    functions.put(prefix + ":" + localName, method);
  }

  /**
   * The mapped method, or null if prefix:localName was never mapped.
   */
  public Method resolveFunction(String prefix, String localName)
  {
    return (Method) functions.get((prefix == null ? "" : prefix) + ":" + localName);
  }
}
