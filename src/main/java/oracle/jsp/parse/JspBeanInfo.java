package oracle.jsp.parse;

import java.beans.BeanInfo;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A bean known at translation time: the name that reaches it in the generated Java and its class.
 * Finds the bean's properties through java.beans introspection and, where asked to, its public
 * fields.
 * <p>
 * The default property is the one a bean expression means when it names the bean alone, as in
 * "$[count]" for a JML number: the property the class's BeanInfo marks as default, otherwise the
 * property named "value".
 */
public class JspBeanInfo
{
  /**
   * The variable (or expression prefix) that holds the bean in generated code.
   */
  public String  name;

  /**
   * The bean's class.
   */
  public Class   bean;

  private boolean duplicateBean;

  public JspBeanInfo(String name, Class bean)
  {
    this.name = name;
    this.bean = bean;
  }

  /**
   * True when the name was declared more than once, so generated code must find the bean through
   * the page context rather than through its variable.
   */
  public boolean getDuplicateBean()
  {
    return duplicateBean;
  }

  /**
   * Set by the bean table when the name is entered again with the same type.
   */
  public void setDuplicateBean(boolean duplicateBean)
  {
    this.duplicateBean = duplicateBean;
  }

  /**
   * The first public method of that name, or null.
   */
  public Method findMethodByName(String methodName)
  {
    Method[] methods = bean.getMethods();
    for (int i = 0; i < methods.length; i++)
      if (methods[i].getName().equals(methodName))
        return methods[i];
    return null;
  }

  /**
   * The readable property of that name, or null. The name is matched exactly first, then
   * ignoring case.
   *
   * @param allowFields also accept a public field of that name
   */
  public JspBeanPropertyInfo getGetProperty(String propName, boolean allowFields)
  {
    JspBeanPropertyInfo info = readProperty(findDescriptor(introspect(bean), propName));
    if (info == null && allowFields)
      info = findField(propName);
    return info;
  }

  /**
   * The writable property of that name, or null. The name is matched exactly first, then
   * ignoring case.
   *
   * @param allowFields also accept a public, non-final field of that name
   */
  public JspBeanPropertyInfo getSetProperty(String propName, boolean allowFields)
  {
    JspBeanPropertyInfo info = writeProperty(findDescriptor(introspect(bean), propName));
    if (info == null && allowFields)
    {
      JspBeanFieldInfo field = findField(propName);
      if (field != null && !Modifier.isFinal(field.field.getModifiers()))
        info = field;
    }
    return info;
  }

  /**
   * The getter of the default property, or null when the bean has none.
   *
   * @param beans the page's bean table; not consulted, since the default property depends on
   *              the class alone
   * @param allowFields also accept a public field named "value"
   */
  public JspBeanPropertyInfo getDefaultGetProperty(JspParseState.BeanTable beans,
                                                  boolean allowFields)
  {
    BeanInfo binfo = introspect(bean);
    JspBeanPropertyInfo info = readProperty(findDefaultDescriptor(binfo));
    if (info == null && allowFields)
      info = findField("value");
    return info;
  }

  /**
   * The setter of the default property, or null when the bean has none.
   *
   * @param beans the page's bean table; not consulted, since the default property depends on
   *              the class alone
   * @param allowFields also accept a public, non-final field named "value"
   */
  public JspBeanPropertyInfo getDefaultSetProperty(JspParseState.BeanTable beans,
                                                  boolean allowFields)
  {
    BeanInfo binfo = introspect(bean);
    JspBeanPropertyInfo info = writeProperty(findDefaultDescriptor(binfo));
    if (info == null && allowFields)
    {
      JspBeanFieldInfo field = findField("value");
      if (field != null && !Modifier.isFinal(field.field.getModifiers()))
        info = field;
    }
    return info;
  }

  /**
   * Introspects a class, or returns null when java.beans cannot. java.beans keeps the result for
   * each class.
   */
  private static BeanInfo introspect(Class cls)
  {
    if (cls == null || cls.isPrimitive() || cls.isArray())
      return null;
    try
    {
      return Introspector.getBeanInfo(cls);
    }
    catch (IntrospectionException e)
    {
      return null;
    }
  }

  private static PropertyDescriptor findDescriptor(BeanInfo binfo, String propName)
  {
    if (binfo == null || propName == null)
      return null;
    PropertyDescriptor[] props = binfo.getPropertyDescriptors();
    if (props == null)
      return null;
    for (int i = 0; i < props.length; i++)
      if (propName.equals(props[i].getName()))
        return props[i];
    for (int i = 0; i < props.length; i++)
      if (propName.equalsIgnoreCase(props[i].getName()))
        return props[i];
    return null;
  }

  private static PropertyDescriptor findDefaultDescriptor(BeanInfo binfo)
  {
    if (binfo == null)
      return null;
    PropertyDescriptor[] props = binfo.getPropertyDescriptors();
    int idx = binfo.getDefaultPropertyIndex();
    if (props != null && idx >= 0 && idx < props.length)
      return props[idx];
    return findDescriptor(binfo, "value");
  }

  /**
   * A plain getter is preferred; an indexed one gives a multi-valued property.
   */
  private JspBeanPropertyInfo readProperty(PropertyDescriptor pd)
  {
    if (pd == null)
      return null;
    if (pd.getReadMethod() != null && pd.getPropertyType() != null)
      return new JspBeanMethodInfo(pd.getReadMethod(), pd.getPropertyType());
    if (pd instanceof IndexedPropertyDescriptor)
    {
      IndexedPropertyDescriptor ipd = (IndexedPropertyDescriptor) pd;
      if (ipd.getIndexedReadMethod() != null)
      {
        JspBeanMethodInfo info =
          new JspBeanMethodInfo(ipd.getIndexedReadMethod(), ipd.getIndexedPropertyType());
        info.isMultiValue = true;
        return info;
      }
    }
    return null;
  }

  /**
   * A plain setter is preferred; an indexed one gives a multi-valued property.
   */
  private JspBeanPropertyInfo writeProperty(PropertyDescriptor pd)
  {
    if (pd == null)
      return null;
    JspBeanMethodInfo info = null;
    if (pd.getWriteMethod() != null && pd.getPropertyType() != null)
      info = new JspBeanMethodInfo(pd.getWriteMethod(), pd.getPropertyType());
    else if (pd instanceof IndexedPropertyDescriptor)
    {
      IndexedPropertyDescriptor ipd = (IndexedPropertyDescriptor) pd;
      if (ipd.getIndexedWriteMethod() != null)
      {
        info = new JspBeanMethodInfo(ipd.getIndexedWriteMethod(), ipd.getIndexedPropertyType());
        info.isMultiValue = true;
      }
    }
    if (info != null)
    {
      info.overloaded = countSetters(info.method) > 1;
    }
    return info;
  }

  /**
   * Counts the public methods with the setter's name and number of parameters.
   */
  private int countSetters(Method setter)
  {
    int n = 0;
    int argCount = setter.getParameterTypes().length;
    Method[] methods = bean.getMethods();
    for (int i = 0; i < methods.length; i++)
      if (methods[i].getName().equals(setter.getName())
          && methods[i].getParameterTypes().length == argCount)
        n++;
    return n;
  }

  private JspBeanFieldInfo findField(String fieldName)
  {
    if (bean == null || bean.isPrimitive() || bean.isArray() || fieldName == null)
      return null;
    try
    {
      Field f = bean.getField(fieldName);
      if (Modifier.isStatic(f.getModifiers()))
        return null;
      return new JspBeanFieldInfo(f);
    }
    catch (NoSuchFieldException e)
    {
      return null;
    }
    catch (SecurityException e)
    {
      return null;
    }
  }
}
