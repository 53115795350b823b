package oracle.jsp.runtimev2;

import java.util.ResourceBundle;
import java.util.Stack;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;

/**
 * Hands out the servlet instances of one compiled page. A thread-safe page
 * has a single instance, created and initialized on first use and shared
 * by all requests. A page that implements SingleThreadModel gets one
 * instance per concurrent request, kept in a pool between requests. Once
 * destroyed, the facade hands out no instance; the instances are destroyed
 * when the last request using one of them returns it.
 */
public class JspPageInstFacade
{
  private static final String MSG_FILE = "oracle.jsp.LocalStrings";

  private Class servletClass;
  private ServletConfig config;
  private boolean threadSafe;
  private boolean destroyMethodDeclared;

  /** The shared instance of a thread-safe page */
  private Servlet instance;
  /** An instance given to the constructor, not initialized yet */
  private Servlet prebuilt;
  /** Idle instances of a single-thread page */
  private Stack pool = new Stack();
  /** Instances handed out and not returned yet */
  private int inUse = 0;
  private boolean destroyed = false;

  /**
   * @param servletClass the page class
   * @param config the configuration each instance is initialized with
   */
  public JspPageInstFacade(Class servletClass, ServletConfig config)
  {
    this.servletClass = servletClass;
    this.config = config;
    this.threadSafe = !SingleThreadModel.class.isAssignableFrom(servletClass);
    this.destroyMethodDeclared = declaresMethod(servletClass, "jspDestroy")
                                 || declaresMethod(servletClass, "destroy");
  }

  /**
   * Facade over an instance made elsewhere (a page run from its parsed
   * tree); it is initialized on first use.
   */
  public JspPageInstFacade(Servlet instance, ServletConfig config)
  {
    this(instance.getClass(), config);
    this.prebuilt = instance;
  }

  public Class getServletClass()
  {
    return servletClass;
  }

  public boolean isThreadSafe()
  {
    return threadSafe;
  }

  /**
   * Whether the page class itself (not the base classes of the engine)
   * declares jspDestroy or destroy.
   */
  public boolean isDestroyMethodDeclared()
  {
    return destroyMethodDeclared;
  }

  /**
   * Returns an initialized instance; each one must be given back with
   * returnInstance.
   */
  public Servlet getInstance() throws ServletException
  {
    Servlet s;
    synchronized (this)
    {
      if (destroyed)
        throw new ServletException(ResourceBundle.getBundle(MSG_FILE).getString("zombie_page"));
      if (threadSafe)
      {
        if (instance == null)
          instance = newInstance();
        s = instance;
      }
      else
      {
        s = pool.isEmpty() ? null : (Servlet) pool.pop();
      }
      inUse++;
    }

    if (s == null)
    {
      try
      {
        s = newInstance();
      }
      catch (ServletException se)
      {
        synchronized (this)
        {
          inUse--;
        }
        throw se;
      }
      catch (RuntimeException re)
      {
        synchronized (this)
        {
          inUse--;
        }
        throw re;
      }
    }
    return s;
  }

  public void returnInstance(Servlet s)
  {
    boolean destroyNow = false;
    synchronized (this)
    {
      inUse--;
      if (!threadSafe)
      {
        if (destroyed)
          s.destroy();
        else
          pool.push(s);
      }
      destroyNow = destroyed && inUse == 0;
    }
    if (destroyNow)
      destroyInstances();
  }

  /**
   * Destroys the instances: at once when no request uses one, otherwise
   * when the last one is returned.
   */
  public void destroy()
  {
    boolean destroyNow;
    synchronized (this)
    {
      if (destroyed)
        return;
      destroyed = true;
      destroyNow = inUse == 0;
    }
    if (destroyNow)
      destroyInstances();
  }

  /**
   * Whether an instance has been created and not destroyed.
   */
  public synchronized boolean containsServletInst()
  {
    return !destroyed && (instance != null || !pool.isEmpty() || inUse > 0);
  }

  private void destroyInstances()
  {
    Servlet shared;
    Servlet[] idle;
    synchronized (this)
    {
      shared = instance;
      instance = null;
      idle = (Servlet[]) pool.toArray(new Servlet[pool.size()]);
      pool.clear();
    }
    if (shared != null)
      shared.destroy();
    for (int i = 0; i < idle.length; i++)
      idle[i].destroy();
  }

  private Servlet newInstance() throws ServletException
  {
    Servlet s;
    synchronized (this)
    {
      s = prebuilt;
      prebuilt = null;
    }
    try
    {
      if (s == null)
        s = (Servlet) servletClass.newInstance();
    }
    catch (InstantiationException ie)
    {
      throw new ServletException(ie);
    }
    catch (IllegalAccessException iae)
    {
      throw new ServletException(iae);
    }
    catch (ClassCastException cce)
    {
      throw new ServletException(cce);
    }
    s.init(config);
    return s;
  }

  private static boolean declaresMethod(Class c, String name)
  {
    try
    {
      c.getDeclaredMethod(name, new Class[0]);
      return true;
    }
    catch (NoSuchMethodException e)
    {
      return false;
    }
    catch (LinkageError e)
    {
      return true;
    }
  }
}
