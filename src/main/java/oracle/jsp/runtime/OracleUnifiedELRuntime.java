package oracle.jsp.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.el.ArrayELResolver;
import javax.el.BeanELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELContext;
import javax.el.ELContextEvent;
import javax.el.ELContextListener;
import javax.el.ELException;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.FunctionMapper;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.MethodExpression;
import javax.el.ResourceBundleELResolver;
import javax.el.ValueExpression;
import javax.el.VariableMapper;
import javax.servlet.ServletContext;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.Expression;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.ImplicitObjectELResolver;
import javax.servlet.jsp.el.ScopedAttributeELResolver;
import javax.servlet.jsp.el.VariableResolver;

import oracle.jsp.el.OracleUnifiedFunctionMapperImpl;
import oracle.jsp.runtimev2.JspServlet;

/**
 * EL support for generated pages. The translator turns every EL expression into a call of
 * evaluateValueExpression, createValueExpression or createMethodExpression with the expression
 * text, the expected type, the page context and the page's function mapper for that expression
 * (or null). Parsing and evaluation are done by an EL implementation found at run time: the
 * ExpressionFactory class named by the JSP servlet's <tt>el_expression_factory</tt> init
 * parameter, else the one the EL API itself finds, else the class named by the system property
 * or the service file <tt>javax.el.ExpressionFactory</tt>, or by
 * <tt>${java.home}/lib/el.properties</tt>.
 * <p>
 * Each web application gets one JspApplicationContext, kept as a context attribute. It holds the
 * expression factory, the ELResolvers added by the application and the ELContextListeners, and
 * makes the ELContext of every page context.
 */
public class OracleUnifiedELRuntime
{
  private static final String APPLICATION_CONTEXT_ATTR = "oracle.jsp.runtime.JspApplicationContext";
  private static final String FACTORY_PROPERTY = "javax.el.ExpressionFactory";

  /**
   * Makes the function mappers of a generated page, one per numbered mapper the translator
   * counted.
   */
  public static OracleUnifiedFunctionMapperImpl[] __init_ojsp_unifiedfMappers(int count)
  {
    OracleUnifiedFunctionMapperImpl[] mappers = new OracleUnifiedFunctionMapperImpl[count];
    for (int i = 0; i < count; i++)
      mappers[i] = new OracleUnifiedFunctionMapperImpl();
    return mappers;
  }

  /**
   * Parses <tt>expr</tt> with the functions of <tt>fnMapper</tt> (null for none) and evaluates it
   * against the page's ELContext, coerced to <tt>expectedType</tt>.
   */
  public static Object evaluateValueExpression(String expr, Class expectedType,
                                               PageContext pageContext, FunctionMapper fnMapper)
    throws ELException
  {
    ELContext elContext = pageContext.getELContext();
    ValueExpression ve = getExpressionFactory(pageContext).createValueExpression(
      new ParseELContext(elContext, fnMapper), expr, expectedType);
    return ve.getValue(elContext);
  }

  /**
   * Parses a deferred value for a tag attribute; the tag evaluates it later.
   */
  public static ValueExpression createValueExpression(String expr, Class expectedType,
                                                      PageContext pageContext,
                                                      FunctionMapper fnMapper)
    throws ELException
  {
    return getExpressionFactory(pageContext).createValueExpression(
      new ParseELContext(pageContext.getELContext(), fnMapper), expr, expectedType);
  }

  /**
   * Parses a deferred method for a tag attribute; the tag invokes it later.
   */
  public static MethodExpression createMethodExpression(String expr, Class expectedReturnType,
                                                        Class[] paramTypes,
                                                        PageContext pageContext,
                                                        FunctionMapper fnMapper)
    throws ELException
  {
    return getExpressionFactory(pageContext).createMethodExpression(
      new ParseELContext(pageContext.getELContext(), fnMapper), expr, expectedReturnType,
      paramTypes);
  }

  /**
   * The application's JspApplicationContext, made on first use and kept as a context attribute.
   */
  static JspApplicationContext getJspApplicationContext(ServletContext context)
  {
    synchronized (context)
    {
      ApplicationContextImpl appContext =
        (ApplicationContextImpl) context.getAttribute(APPLICATION_CONTEXT_ATTR);
      if (appContext == null)
      {
        appContext = new ApplicationContextImpl();
        context.setAttribute(APPLICATION_CONTEXT_ATTR, appContext);
      }
      return appContext;
    }
  }

  /**
   * A new ELContext for a page context: the JSP resolvers, the page context as its JspContext,
   * and a variable mapper of its own. The application's ELContextListeners are told about it.
   */
  static ELContext createELContext(PageContext pageContext)
  {
    ApplicationContextImpl appContext =
      (ApplicationContextImpl) getJspApplicationContext(pageContext.getServletContext());
    PageELContext elContext = new PageELContext(appContext.getResolver());
    elContext.putContext(JspContext.class, pageContext);
    appContext.fireContextCreated(elContext);
    return elContext;
  }

  /**
   * The JSP 2.0 evaluator of a page context, working through the unified EL.
   */
  static ExpressionEvaluator createExpressionEvaluator(PageContext pageContext)
  {
    return new EvaluatorImpl(pageContext);
  }

  private static ExpressionFactory getExpressionFactory(PageContext pageContext)
  {
    return getJspApplicationContext(pageContext.getServletContext()).getExpressionFactory();
  }

  /**
   * Finds and instantiates the EL implementation's ExpressionFactory.
   */
  private static ExpressionFactory findExpressionFactory()
  {
    String className = JspServlet.elExpressionFactory;
    if (className == null)
    {
      // EL 2.2 and later have a lookup of their own; the 2.1 API compiled against has none.
      try
      {
        Method newInstance = ExpressionFactory.class.getMethod("newInstance", new Class[0]);
        return (ExpressionFactory) newInstance.invoke(null, new Object[0]);
      }
      catch (NoSuchMethodException e) { }
      catch (IllegalAccessException e) { }
      catch (InvocationTargetException e)
      {
        Throwable cause = e.getTargetException();
        if (cause instanceof RuntimeException)
          throw (RuntimeException) cause;
        throw new ELException(cause);
      }
      className = System.getProperty(FACTORY_PROPERTY);
    }
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null)
      loader = OracleUnifiedELRuntime.class.getClassLoader();
    if (className == null)
      className = readServiceFile(loader);
    if (className == null)
      className = readElProperties();
    if (className == null)
      throw new ELException("No EL implementation: name its ExpressionFactory class with the " +
                            JspServlet.EL_EXPRESSION_FACTORY + " init parameter, the " +
                            FACTORY_PROPERTY + " system property or a META-INF/services/" +
                            FACTORY_PROPERTY + " file");
    try
    {
      Class factoryClass;
      try
      {
        factoryClass = Class.forName(className, true, loader);
      }
      catch (ClassNotFoundException e)
      {
        factoryClass = Class.forName(className);
      }
      return (ExpressionFactory) factoryClass.newInstance();
    }
    catch (Exception e)
    {
      throw new ELException("Cannot create the ExpressionFactory " + className, e);
    }
  }

  private static String readServiceFile(ClassLoader loader)
  {
    InputStream in = loader.getResourceAsStream("META-INF/services/" + FACTORY_PROPERTY);
    if (in == null)
      return null;
    try
    {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      String line;
      while ((line = reader.readLine()) != null)
      {
        int hash = line.indexOf('#');
        if (hash != -1)
          line = line.substring(0, hash);
        line = line.trim();
        if (line.length() > 0)
          return line;
      }
      return null;
    }
    catch (IOException e)
    {
      return null;
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (IOException e) { }
    }
  }

  private static String readElProperties()
  {
    File file = new File(System.getProperty("java.home") + File.separator + "lib" +
                         File.separator + "el.properties");
    if (!file.isFile())
      return null;
    Properties props = new Properties();
    try
    {
      InputStream in = new FileInputStream(file);
      try
      {
        props.load(in);
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException e)
    {
      return null;
    }
    return props.getProperty(FACTORY_PROPERTY);
  }

  /** Maps, resource bundles, lists, arrays and bean properties, in that order. */
  private static void addStandardResolvers(CompositeELResolver chain)
  {
    chain.add(new MapELResolver());
    chain.add(new ResourceBundleELResolver());
    chain.add(new ListELResolver());
    chain.add(new ArrayELResolver());
    chain.add(new BeanELResolver());
  }

  /**
   * The JspApplicationContext of one web application. Resolvers may be added only until the
   * first page ELContext is made; the resolver chain is then fixed.
   */
  private static class ApplicationContextImpl implements JspApplicationContext
  {
    private List resolvers = new ArrayList();
    private List listeners = new ArrayList();
    private ExpressionFactory factory;
    private ELResolver resolver;

    public synchronized void addELResolver(ELResolver elResolver)
    {
      if (resolver != null)
        throw new IllegalStateException("ELResolvers must be added before the application serves its first request");
      resolvers.add(elResolver);
    }

    public synchronized ExpressionFactory getExpressionFactory()
    {
      if (factory == null)
        factory = findExpressionFactory();
      return factory;
    }

    public synchronized void addELContextListener(ELContextListener listener)
    {
      listeners.add(listener);
    }

    /**
     * The JSP resolver chain: implicit objects, the application's resolvers, maps, resource
     * bundles, lists, arrays, bean properties, and last the scoped attributes.
     */
    synchronized ELResolver getResolver()
    {
      if (resolver == null)
      {
        CompositeELResolver chain = new CompositeELResolver();
        chain.add(new ImplicitObjectELResolver());
        for (int i = 0; i < resolvers.size(); i++)
          chain.add((ELResolver) resolvers.get(i));
        addStandardResolvers(chain);
        chain.add(new ScopedAttributeELResolver());
        resolver = chain;
      }
      return resolver;
    }

    void fireContextCreated(ELContext elContext)
    {
      ELContextListener[] current;
      synchronized (this)
      {
        current = (ELContextListener[]) listeners.toArray(new ELContextListener[listeners.size()]);
      }
      if (current.length == 0)
        return;
      ELContextEvent event = new ELContextEvent(elContext);
      for (int i = 0; i < current.length; i++)
        current[i].contextCreated(event);
    }
  }

  /**
   * The ELContext of a page context. It has no function mapper: functions are bound when an
   * expression is parsed, through a ParseELContext.
   */
  private static class PageELContext extends ELContext
  {
    private ELResolver resolver;
    private VariableMapper variableMapper;

    PageELContext(ELResolver resolver)
    {
      this.resolver = resolver;
    }

    public ELResolver getELResolver()
    {
      return resolver;
    }

    public FunctionMapper getFunctionMapper()
    {
      return null;
    }

    public VariableMapper getVariableMapper()
    {
      if (variableMapper == null)
        variableMapper = new VariableMapperImpl();
      return variableMapper;
    }
  }

  /**
   * The context an expression is parsed in: the page's resolver and variables, plus the function
   * mapper the generated code passed.
   */
  private static class ParseELContext extends ELContext
  {
    private ELContext pageELContext;
    private FunctionMapper fnMapper;

    ParseELContext(ELContext pageELContext, FunctionMapper fnMapper)
    {
      this.pageELContext = pageELContext;
      this.fnMapper = fnMapper;
      Object jspContext = pageELContext.getContext(JspContext.class);
      if (jspContext != null)
        putContext(JspContext.class, jspContext);
    }

    public ELResolver getELResolver()
    {
      return pageELContext.getELResolver();
    }

    public FunctionMapper getFunctionMapper()
    {
      return fnMapper;
    }

    public VariableMapper getVariableMapper()
    {
      return pageELContext.getVariableMapper();
    }
  }

  private static class VariableMapperImpl extends VariableMapper
  {
    private HashMap variables = new HashMap();

    public ValueExpression resolveVariable(String variable)
    {
      return (ValueExpression) variables.get(variable);
    }

    public ValueExpression setVariable(String variable, ValueExpression expression)
    {
      if (expression == null)
        return (ValueExpression) variables.remove(variable);
      return (ValueExpression) variables.put(variable, expression);
    }
  }

  /**
   * The JSP 2.0 ExpressionEvaluator over the unified EL. Expressions are parsed with the page's
   * expression factory; top-level names are resolved by the VariableResolver given at evaluation
   * time, and properties of the values found by the usual map, list, array, bundle and bean
   * resolvers.
   */
  private static class EvaluatorImpl extends ExpressionEvaluator
  {
    private PageContext pageContext;

    EvaluatorImpl(PageContext pageContext)
    {
      this.pageContext = pageContext;
    }

    public Expression parseExpression(String expression, Class expectedType,
                                      javax.servlet.jsp.el.FunctionMapper fMapper)
      throws javax.servlet.jsp.el.ELException
    {
      try
      {
        FunctionMapper mapper = fMapper == null ? null : new FunctionMapperAdapter(fMapper);
        final ValueExpression ve = getExpressionFactory(pageContext).createValueExpression(
          new ParseELContext(pageContext.getELContext(), mapper), expression, expectedType);
        return new Expression()
        {
          public Object evaluate(VariableResolver vResolver)
            throws javax.servlet.jsp.el.ELException
          {
            return getValue(ve, vResolver);
          }
        };
      }
      catch (ELException e)
      {
        throw new javax.servlet.jsp.el.ELException(e.getMessage(), e);
      }
    }

    public Object evaluate(String expression, Class expectedType, VariableResolver vResolver,
                           javax.servlet.jsp.el.FunctionMapper fMapper)
      throws javax.servlet.jsp.el.ELException
    {
      return parseExpression(expression, expectedType, fMapper).evaluate(vResolver);
    }

    private Object getValue(ValueExpression ve, VariableResolver vResolver)
      throws javax.servlet.jsp.el.ELException
    {
      try
      {
        ELContext elContext = pageContext.getELContext();
        if (vResolver != null && vResolver != pageContext.getVariableResolver())
        {
          CompositeELResolver chain = new CompositeELResolver();
          chain.add(new VariableResolverELResolver(vResolver));
          addStandardResolvers(chain);
          PageELContext evalContext = new PageELContext(chain);
          evalContext.putContext(JspContext.class, pageContext);
          elContext = evalContext;
        }
        return ve.getValue(elContext);
      }
      catch (ELException e)
      {
        throw new javax.servlet.jsp.el.ELException(e.getMessage(), e);
      }
    }
  }

  private static class FunctionMapperAdapter extends FunctionMapper
  {
    private javax.servlet.jsp.el.FunctionMapper mapper;

    FunctionMapperAdapter(javax.servlet.jsp.el.FunctionMapper mapper)
    {
      this.mapper = mapper;
    }

    public Method resolveFunction(String prefix, String localName)
    {
      return mapper.resolveFunction(prefix, localName);
    }
  }

  /**
   * Resolves top-level names (base null) through a JSP 2.0 VariableResolver; read only.
   */
  private static class VariableResolverELResolver extends ELResolver
  {
    private VariableResolver vResolver;

    VariableResolverELResolver(VariableResolver vResolver)
    {
      this.vResolver = vResolver;
    }

    public Object getValue(ELContext context, Object base, Object property)
    {
      if (base != null || property == null)
        return null;
      context.setPropertyResolved(true);
      try
      {
        return vResolver.resolveVariable(property.toString());
      }
      catch (javax.servlet.jsp.el.ELException e)
      {
        throw new ELException(e.getMessage(), e);
      }
    }

    public Class getType(ELContext context, Object base, Object property)
    {
      if (base != null || property == null)
        return null;
      Object value = getValue(context, base, property);
      return value == null ? null : value.getClass();
    }

    public void setValue(ELContext context, Object base, Object property, Object value)
    {
      if (base == null && property != null)
        throw new javax.el.PropertyNotWritableException(property.toString());
    }

    public boolean isReadOnly(ELContext context, Object base, Object property)
    {
      if (base == null && property != null)
      {
        context.setPropertyResolved(true);
        return true;
      }
      return false;
    }

    public Iterator getFeatureDescriptors(ELContext context, Object base)
    {
      return null;
    }

    public Class getCommonPropertyType(ELContext context, Object base)
    {
      return base == null ? String.class : null;
    }
  }
}
