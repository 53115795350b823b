package oracle.jsp.runtime;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.el.FunctionMapper;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * Static helpers called by generated pages and by the runtime: tag handler life cycle, body
 * content handling for BodyTags, the end-of-page cleanup, the jsp:setProperty helpers (bean
 * introspection and String conversion), value conversions for tag and bean attributes, and URL
 * query building for dispatching and for the server-side HTTP client.
 */
public class OracleJspRuntime
{
  /**
   * Request attribute: when set, a page returns at once instead of running (generated pages
   * check it themselves unless their base class is OracleJspBase, whose service checks it).
   */
  public static final String JSP_REQUEST_REDIRECTED = "oracle.jsp.requestRedirected";

  /**
   * Page attribute: when set, releasing the page context does not tell page-scope
   * JspScopeListeners that they went out of scope.
   */
  public static final String JSP_PAGE_DONTNOTIFY = "oracle.jsp.pageDontNotify";

  /**
   * Runtime tag reuse: when true, tag handlers are kept by the page context when a page ends
   * and handed out again in later requests instead of being released. Set from the application
   * properties; off by default.
   */
  public static boolean tagReuseDefault = false;

  private static final String REUSE_COMPILETIME_WITH_RELEASE = "compiletime_with_release";

  // ---- tag handlers

  /**
   * A classic tag handler of <tt>tagClass</tt> for the page. <tt>reuseMode</tt> is the
   * translator's compile-time reuse: "none" (a handler per use), "compiletime" (one handler per
   * tag class for the whole page) or "compiletime_with_release" (likewise, and the page calls
   * release() after each use itself). Handlers are released when the page ends unless the page
   * releases them; with runtime tag reuse they are kept for later requests instead.
   */
  public static JspTag getTagHandler(PageContext pageContext, Class tagClass, String reuseMode)
    throws JspException
  {
    JspTag handler = null;
    OraclePageContext opc =
      pageContext instanceof OraclePageContext ? (OraclePageContext) pageContext : null;
    if (opc != null && tagReuseDefault)
      handler = opc.takePooledHandler(tagClass);
    if (handler == null)
      handler = newHandler(tagClass);
    // Without compile-time reuse the page does not call setPageContext itself.
    if (handler instanceof Tag)
      ((Tag) handler).setPageContext(pageContext);
    if (opc != null)
      opc.handedOut(handler, !REUSE_COMPILETIME_WITH_RELEASE.equals(reuseMode));
    return handler;
  }

  /**
   * A SimpleTag handler for one use. With runtime tag reuse, one kept by the page context from an
   * earlier use is handed out again.
   */
  public static SimpleTag getSimpleTagHandler(Class tagClass, PageContext pageContext)
    throws JspException
  {
    if (tagReuseDefault && pageContext instanceof OraclePageContext)
    {
      JspTag pooled = ((OraclePageContext) pageContext).takePooledHandler(tagClass);
      if (pooled != null)
        return (SimpleTag) pooled;
    }
    return (SimpleTag) newHandler(tagClass);
  }

  /**
   * Called after doTag. With runtime tag reuse the handler's body and parent are cleared and it
   * is kept by the page context for a later use; otherwise it is simply left to be collected.
   */
  public static void simpleReleaseTagHandler(SimpleTag handler, PageContext pageContext)
  {
    if (tagReuseDefault && pageContext instanceof OraclePageContext)
    {
      handler.setJspBody(null);
      handler.setParent(null);
      ((OraclePageContext) pageContext).poolHandler(handler);
    }
  }

  private static JspTag newHandler(Class tagClass) throws JspException
  {
    try
    {
      return (JspTag) tagClass.newInstance();
    }
    catch (InstantiationException e)
    {
      throw new JspException("Cannot instantiate tag handler " + tagClass.getName(), e);
    }
    catch (IllegalAccessException e)
    {
      throw new JspException("Cannot instantiate tag handler " + tagClass.getName(), e);
    }
  }

  /**
   * True when doStartTag of a Tag or IterationTag asks for its body.
   */
  public static boolean checkStartTagEval(int startEval)
  {
    return startEval != Tag.SKIP_BODY;
  }

  /**
   * True when doStartTag of a BodyTag asks for its body, included or buffered.
   */
  public static boolean checkStartBodyTagEval(int startEval)
  {
    return startEval != Tag.SKIP_BODY;
  }

  /**
   * For a BodyTag whose doStartTag returned EVAL_BODY_BUFFERED: pushes a body content, gives it
   * to the tag, calls doInitBody and returns it as the new out. Otherwise returns
   * <tt>out</tt>. Each call must be matched by one popBodyIfNeeded.
   */
  public static JspWriter pushBodyIfNeeded(PageContext pageContext, BodyTag tag, int startEval,
                                           JspWriter out)
    throws JspException
  {
    boolean push = startEval == BodyTag.EVAL_BODY_BUFFERED;
    if (pageContext instanceof OraclePageContext)
      ((OraclePageContext) pageContext).markBodyPush(push);
    if (!push)
      return out;
    BodyContent body = pageContext.pushBody();
    tag.setBodyContent(body);
    tag.doInitBody();
    return body;
  }

  /**
   * Pops the body content pushed by the matching pushBodyIfNeeded, if it pushed one, and
   * returns the writer to use from now on.
   */
  public static JspWriter popBodyIfNeeded(PageContext pageContext, JspWriter out)
  {
    boolean pushed;
    if (pageContext instanceof OraclePageContext)
      pushed = ((OraclePageContext) pageContext).unmarkBodyPush();
    else
      // no record kept by other page contexts: a body content as out means one was pushed
      pushed = out instanceof BodyContent;
    return pushed ? pageContext.popBody() : out;
  }

  /**
   * Called in the finally block of a page's service method, before the page context is
   * released: body contents left pushed by an exception are popped, and, when
   * <tt>releaseTagHandlers</tt> is set, the tag handlers handed out for the page are released
   * (or kept for reuse).
   */
  public static void extraHandlePCFinally(PageContext pageContext, boolean releaseTagHandlers)
  {
    if (pageContext instanceof OraclePageContext)
      ((OraclePageContext) pageContext).endPage(releaseTagHandlers);
  }

  // ---- EL

  /**
   * The same as OracleUnifiedELRuntime.evaluateValueExpression.
   */
  public static Object evaluateValueExpression(String expr, Class expectedType,
                                               PageContext pageContext, FunctionMapper fnMapper)
  {
    return OracleUnifiedELRuntime.evaluateValueExpression(expr, expectedType, pageContext,
                                                          fnMapper);
  }

  // ---- jsp:setProperty

  /**
   * property="*": every request parameter that names a writable property of the bean and has a
   * non-empty value sets that property.
   */
  public static void __jspSetAllParams(ServletRequest request, Object bean) throws JspException
  {
    PropertyDescriptor[] props = getPropertyDescriptors(bean);
    for (Enumeration names = request.getParameterNames(); names.hasMoreElements();)
    {
      String name = (String) names.nextElement();
      for (int i = 0; i < props.length; i++)
      {
        if (props[i].getName().equals(name) && props[i].getWriteMethod() != null)
        {
          setFromParameter(bean, props[i], request.getParameterValues(name), name);
          break;
        }
      }
    }
  }

  public static void __jspFindBeanSetAllParams(PageContext pageContext, String beanName,
                                               ServletRequest request)
    throws JspException
  {
    __jspSetAllParams(request, findBean(pageContext, beanName));
  }

  /**
   * param="...": sets the property from the request parameter, unless the parameter is missing
   * or empty.
   */
  public static void __jspSetPropReq(Object bean, String propName, ServletRequest request,
                                     String paramName)
    throws JspException
  {
    setFromParameter(bean, getPropertyDescriptor(bean, propName),
                     request.getParameterValues(paramName), paramName);
  }

  public static void __jspFindBeanSetPropReq(PageContext pageContext, String beanName,
                                             String propName, ServletRequest request,
                                             String paramName)
    throws JspException
  {
    __jspSetPropReq(findBean(pageContext, beanName), propName, request, paramName);
  }

  /**
   * value="...": a String is converted to the property's type; any other value is set as it
   * is.
   */
  public static void __jspSetPropValue(Object bean, String propName, Object value)
    throws JspException
  {
    PropertyDescriptor pd = getPropertyDescriptor(bean, propName);
    setProperty(bean, pd, convertValue(value, pd.getPropertyType(), pd, propName));
  }

  public static void __jspFindBeanSetPropValue(PageContext pageContext, String beanName,
                                               String propName, Object value)
    throws JspException
  {
    __jspSetPropValue(findBean(pageContext, beanName), propName, value);
  }

  /**
   * Sets a property of a type the translator cannot convert to: a String value goes through the
   * property's editor (or the registered editor of its type); any other value is set as it is.
   */
  public static void __IntrospectHelper(Object value, Object bean, String propName)
    throws JspException
  {
    __jspSetPropValue(bean, propName, value);
  }

  /**
   * Evaluates the EL expression <tt>expr</tt> to the type of the property and sets it.
   */
  public static void __IntrospectHelper(FunctionMapper fnMapper, PageContext pageContext,
                                        String expr, Object bean, String propName)
    throws JspException
  {
    PropertyDescriptor pd = getPropertyDescriptor(bean, propName);
    Object value;
    try
    {
      value = OracleUnifiedELRuntime.evaluateValueExpression(expr, pd.getPropertyType(),
                                                             pageContext, fnMapper);
    }
    catch (javax.el.ELException e)
    {
      throw new JspException(e.getMessage(), e);
    }
    setProperty(bean, pd, value);
  }

  /**
   * Converts each value with the property editor <tt>editorClassName</tt> (or the registered
   * editor of the type) to an array of <tt>typeName</tt>.
   */
  public static Object __getValueFromPropertyEditor(String[] values, String typeName,
                                                    String editorClassName, String paramName)
    throws JspException
  {
    if (values == null)
      return null;
    Class type = classForName(typeName);
    Class editorClass = editorClassName == null ? null : classForName(editorClassName);
    Object array = Array.newInstance(type, values.length);
    for (int i = 0; i < values.length; i++)
      Array.set(array, i, editValue(values[i], type, editorClass, paramName));
    return array;
  }

  /**
   * Converts the value with the property editor <tt>editorClassName</tt> (or the registered
   * editor of the type) to <tt>typeName</tt>.
   */
  public static Object __getValueFromPropertyEditor(String value, String typeName,
                                                    String editorClassName, String paramName)
    throws JspException
  {
    Class type = classForName(typeName);
    Class editorClass = editorClassName == null ? null : classForName(editorClassName);
    return editValue(value, type, editorClass, paramName);
  }

  /**
   * jsp:getProperty of a property not known at translation time: the value of the property's
   * read method.
   */
  public static Object __jspGetPropValue(Object bean, String propName) throws JspException
  {
    if (bean == null)
      throw new JspException("No bean to get property " + propName + " from");
    PropertyDescriptor[] props = getPropertyDescriptors(bean);
    Method getter = null;
    for (int i = 0; i < props.length && getter == null; i++)
    {
      if (props[i].getName().equals(propName))
        getter = props[i].getReadMethod();
    }
    if (getter == null)
      throw new JspException("No readable property " + propName + " in " + bean.getClass().getName());
    try
    {
      return getter.invoke(bean, new Object[0]);
    }
    catch (IllegalAccessException e)
    {
      throw new JspException("Cannot get property " + propName, e);
    }
    catch (InvocationTargetException e)
    {
      Throwable cause = e.getTargetException();
      throw new JspException("Getting property " + propName + " failed: " + cause, cause);
    }
  }

  private static Object findBean(PageContext pageContext, String beanName) throws JspException
  {
    Object bean = pageContext.findAttribute(beanName);
    if (bean == null)
      throw new JspException("Bean " + beanName + " is not found in any scope");
    return bean;
  }

  private static PropertyDescriptor[] getPropertyDescriptors(Object bean) throws JspException
  {
    try
    {
      BeanInfo info = Introspector.getBeanInfo(bean.getClass());
      return info.getPropertyDescriptors();
    }
    catch (IntrospectionException e)
    {
      throw new JspException("Cannot introspect " + bean.getClass().getName(), e);
    }
  }

  private static PropertyDescriptor getPropertyDescriptor(Object bean, String propName)
    throws JspException
  {
    PropertyDescriptor[] props = getPropertyDescriptors(bean);
    for (int i = 0; i < props.length; i++)
    {
      if (props[i].getName().equals(propName))
      {
        if (props[i].getWriteMethod() == null)
          break;
        return props[i];
      }
    }
    throw new JspException("No writable property " + propName + " in " + bean.getClass().getName());
  }

  private static void setFromParameter(Object bean, PropertyDescriptor pd, String[] values,
                                       String paramName)
    throws JspException
  {
    if (values == null || values.length == 0)
      return;
    Class type = pd.getPropertyType();
    if (type != null && type.isArray())
    {
      Class component = type.getComponentType();
      Object array = Array.newInstance(component, values.length);
      for (int i = 0; i < values.length; i++)
        Array.set(array, i, convertString(values[i], component, null, paramName));
      setProperty(bean, pd, array);
    }
    else if (values[0] != null && values[0].length() > 0)
      setProperty(bean, pd, convertString(values[0], type, pd.getPropertyEditorClass(), paramName));
  }

  private static Object convertValue(Object value, Class type, PropertyDescriptor pd,
                                     String propName)
    throws JspException
  {
    if (value instanceof String && type != String.class && type != Object.class)
      return convertString((String) value, type, pd.getPropertyEditorClass(), propName);
    return value;
  }

  private static void setProperty(Object bean, PropertyDescriptor pd, Object value)
    throws JspException
  {
    Method setter = pd.getWriteMethod();
    // a primitive property cannot take null; it is left unchanged
    if (value == null && pd.getPropertyType() != null && pd.getPropertyType().isPrimitive())
      return;
    try
    {
      setter.invoke(bean, new Object[] {value});
    }
    catch (IllegalAccessException e)
    {
      throw new JspException("Cannot set property " + pd.getName(), e);
    }
    catch (IllegalArgumentException e)
    {
      throw new JspException("Cannot set property " + pd.getName() + " to a " +
                             (value == null ? "null" : value.getClass().getName()), e);
    }
    catch (InvocationTargetException e)
    {
      Throwable cause = e.getTargetException();
      throw new JspException("Setting property " + pd.getName() + " failed: " + cause, cause);
    }
  }

  /**
   * The String conversions of jsp:setProperty: the valueOf of the wrapper type for primitives and
   * wrappers, the first character for char, the String itself for String and Object, and a
   * property editor for any other type.
   */
  private static Object convertString(String s, Class type, Class editorClass, String name)
    throws JspException
  {
    if (s == null)
      return null;
    if (editorClass != null)
      return editValue(s, type, editorClass, name);
    try
    {
      if (type == String.class || type == Object.class || type == null)
        return s;
      if (type == boolean.class || type == Boolean.class)
        return Boolean.valueOf(s);
      if (type == byte.class || type == Byte.class)
        return Byte.valueOf(s.trim());
      if (type == char.class || type == Character.class)
        return s.length() > 0 ? new Character(s.charAt(0)) : null;
      if (type == short.class || type == Short.class)
        return Short.valueOf(s.trim());
      if (type == int.class || type == Integer.class)
        return Integer.valueOf(s.trim());
      if (type == long.class || type == Long.class)
        return Long.valueOf(s.trim());
      if (type == float.class || type == Float.class)
        return Float.valueOf(s.trim());
      if (type == double.class || type == Double.class)
        return Double.valueOf(s.trim());
    }
    catch (NumberFormatException e)
    {
      throw new JspException("Cannot convert \"" + s + "\" for " + name + " to " + type.getName(), e);
    }
    return editValue(s, type, null, name);
  }

  private static Object editValue(String s, Class type, Class editorClass, String name)
    throws JspException
  {
    PropertyEditor editor;
    try
    {
      editor = editorClass != null ? (PropertyEditor) editorClass.newInstance()
                                   : PropertyEditorManager.findEditor(type);
    }
    catch (Exception e)
    {
      throw new JspException("Cannot create the property editor " + editorClass.getName(), e);
    }
    if (editor == null)
      throw new JspException("No property editor converts \"" + s + "\" for " + name + " to " +
                             type.getName());
    try
    {
      editor.setAsText(s);
    }
    catch (IllegalArgumentException e)
    {
      throw new JspException("Cannot convert \"" + s + "\" for " + name + " to " + type.getName(), e);
    }
    return editor.getValue();
  }

  private static Class classForName(String name) throws JspException
  {
    if (name.equals("boolean")) return boolean.class;
    if (name.equals("byte")) return byte.class;
    if (name.equals("char")) return char.class;
    if (name.equals("short")) return short.class;
    if (name.equals("int")) return int.class;
    if (name.equals("long")) return long.class;
    if (name.equals("float")) return float.class;
    if (name.equals("double")) return double.class;
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    try
    {
      if (loader != null)
      {
        try
        {
          return Class.forName(name, true, loader);
        }
        catch (ClassNotFoundException e) { }
      }
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new JspException("Class " + name + " is not found", e);
    }
  }

  // ---- value conversions for attributes (JspUtils.convertExpression)

  public static String toStr(Object o)
  {
    return o == null ? null : o.toString();
  }

  public static int toInt(int i) { return i; }

  public static int toInt(Object o)
  {
    Integer v = toIntObject(o);
    return v == null ? 0 : v.intValue();
  }

  public static Integer toIntObject(Object o)
  {
    if (o == null || o instanceof Integer)
      return (Integer) o;
    if (o instanceof Number)
      return new Integer(((Number) o).intValue());
    if (o instanceof Character)
      return new Integer(((Character) o).charValue());
    String s = o.toString().trim();
    return s.length() == 0 ? null : Integer.valueOf(s);
  }

  public static boolean toBoolean(boolean b) { return b; }

  public static boolean toBoolean(Object o)
  {
    Boolean v = toBooleanObject(o);
    return v != null && v.booleanValue();
  }

  public static Boolean toBooleanObject(Object o)
  {
    if (o == null || o instanceof Boolean)
      return (Boolean) o;
    String s = o.toString().trim();
    return s.length() == 0 ? null : Boolean.valueOf(s);
  }

  public static byte toByte(byte b) { return b; }

  public static byte toByte(Object o)
  {
    Byte v = toByteObject(o);
    return v == null ? 0 : v.byteValue();
  }

  public static Byte toByteObject(Object o)
  {
    if (o == null || o instanceof Byte)
      return (Byte) o;
    if (o instanceof Number)
      return new Byte(((Number) o).byteValue());
    String s = o.toString().trim();
    return s.length() == 0 ? null : Byte.valueOf(s);
  }

  public static char toCharacter(char c) { return c; }

  public static char toCharacter(Object o)
  {
    Character v = toCharacterObject(o);
    return v == null ? 0 : v.charValue();
  }

  public static Character toCharacterObject(Object o)
  {
    if (o == null || o instanceof Character)
      return (Character) o;
    if (o instanceof Number)
      return new Character((char) ((Number) o).intValue());
    String s = o.toString();
    return s.length() == 0 ? null : new Character(s.charAt(0));
  }

  public static short toShort(short s) { return s; }

  public static short toShort(Object o)
  {
    Short v = toShortObject(o);
    return v == null ? 0 : v.shortValue();
  }

  public static Short toShortObject(Object o)
  {
    if (o == null || o instanceof Short)
      return (Short) o;
    if (o instanceof Number)
      return new Short(((Number) o).shortValue());
    String s = o.toString().trim();
    return s.length() == 0 ? null : Short.valueOf(s);
  }

  public static double toDouble(double d) { return d; }

  public static double toDouble(Object o)
  {
    Double v = toDoubleObject(o);
    return v == null ? 0 : v.doubleValue();
  }

  public static Double toDoubleObject(Object o)
  {
    if (o == null || o instanceof Double)
      return (Double) o;
    if (o instanceof Number)
      return new Double(((Number) o).doubleValue());
    String s = o.toString().trim();
    return s.length() == 0 ? null : Double.valueOf(s);
  }

  public static float toFloat(float f) { return f; }

  public static float toFloat(Object o)
  {
    Float v = toFloatObject(o);
    return v == null ? 0 : v.floatValue();
  }

  public static Float toFloatObject(Object o)
  {
    if (o == null || o instanceof Float)
      return (Float) o;
    if (o instanceof Number)
      return new Float(((Number) o).floatValue());
    String s = o.toString().trim();
    return s.length() == 0 ? null : Float.valueOf(s);
  }

  public static long toLong(long l) { return l; }

  public static long toLong(Object o)
  {
    Long v = toLongObject(o);
    return v == null ? 0 : v.longValue();
  }

  public static Long toLongObject(Object o)
  {
    if (o == null || o instanceof Long)
      return (Long) o;
    if (o instanceof Number)
      return new Long(((Number) o).longValue());
    if (o instanceof Character)
      return new Long(((Character) o).charValue());
    String s = o.toString().trim();
    return s.length() == 0 ? null : Long.valueOf(s);
  }

  // ---- URLs and encodings

  /**
   * The character encoding of the request, else that of the response, else ISO-8859-1.
   */
  public static String getCharacterEncoding(HttpServletRequest request,
                                            HttpServletResponse response)
  {
    String encoding = request.getCharacterEncoding();
    if (encoding == null && response != null)
      encoding = response.getCharacterEncoding();
    return encoding != null ? encoding : "ISO-8859-1";
  }

  /**
   * Appends name=value pairs, URL-encoded in <tt>encoding</tt>, to the query of <tt>url</tt>:
   * after a '?' (added when the url has none) and separated by '&'.
   */
  public static String genPageUrl(String url, HttpServletRequest request, String[] names,
                                  String[] values, String encoding)
  {
    if (names == null || names.length == 0)
      return url;
    StringBuffer sb = new StringBuffer(url);
    for (int i = 0; i < names.length; i++)
      appendParam(sb, names[i], values[i], encoding);
    return sb.toString();
  }

  /**
   * Appends every parameter of the request, with all its values, to the query of <tt>url</tt>.
   */
  public static String addQueryStrFromParameters(String url, HttpServletRequest request,
                                                 String encoding)
  {
    StringBuffer sb = new StringBuffer(url);
    for (Enumeration names = request.getParameterNames(); names.hasMoreElements();)
    {
      String name = (String) names.nextElement();
      String[] values = request.getParameterValues(name);
      for (int i = 0; values != null && i < values.length; i++)
        appendParam(sb, name, values[i], encoding);
    }
    return sb.toString();
  }

  private static void appendParam(StringBuffer sb, String name, String value, String encoding)
  {
    int query = sb.toString().indexOf('?');
    if (query == -1)
      sb.append('?');
    else
    {
      char last = sb.charAt(sb.length() - 1);
      if (last != '?' && last != '&')
        sb.append('&');
    }
    sb.append(urlEncode(name, encoding)).append('=').append(urlEncode(value == null ? "" : value, encoding));
  }

  private static String urlEncode(String s, String encoding)
  {
    try
    {
      return URLEncoder.encode(s, encoding == null ? "ISO-8859-1" : encoding);
    }
    catch (UnsupportedEncodingException e)
    {
      try
      {
        return URLEncoder.encode(s, "ISO-8859-1");
      }
      catch (UnsupportedEncodingException e2)
      {
        throw new IllegalStateException(e2.toString());
      }
    }
  }
}
