package oracle.jsp.parse;

import java.lang.reflect.Method;

/**
 * A bean property reached through a method: a getter, a setter, an indexed accessor, or any other
 * public method called from a bean expression. The name is the method's name.
 */
public class JspBeanMethodInfo extends JspBeanPropertyInfo
{
  public Method method;

  /**
   * @param m    the accessor
   * @param type the property type: the getter's return type or the setter's value parameter type
   */
  public JspBeanMethodInfo(Method m, Class type)
  {
    method = m;
    this.type = type;
  }

  public String getName()
  {
    return method.getName();
  }

  public boolean isMethod()
  {
    return true;
  }
}
