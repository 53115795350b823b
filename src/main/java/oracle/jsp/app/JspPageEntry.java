/*
 * Holds one page's servlet class with its instances and bookkeeping: name, encoding, modification
 * and access times, a reference count, and whether external resources were cleared.
 * setServletClass chooses the mode: a class that is not a SingleThreadModel gets one shared
 * instance built at once, and any other class gets a stack of idle instances that getServlet pops
 * and returnServlet pushes. Every public method locks the entry, so counters, pool and flags
 * change under one monitor. setServletConfig must run before setServletClass, because each new
 * instance is initialised with the config held at that moment.
 */
package oracle.jsp.app;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

    public class
JspPageEntry
{
  private boolean invalid;
  private String name;
  private Class servletClass;
  private boolean singleThread;
  private Servlet mtservlet;
  private Servlet pool[];
  /**
   * Count of idle pooled instances, which sit in pool[0] to pool[availableCount-1] with the top of
   * the stack at the highest index.
   */
  private int availableCount =0;
  private ServletConfig config;
  /**
   * Never drops below zero, and reaching zero wakes threads waiting on this entry's monitor.
   */
  private int refCount;
  private long lastModified;
  private long lastAccessed;
  private boolean externalResourcesCleared;
  private String encoding;
  /**
   * Filled lazily the first time setServletClass runs, then reused.
   */
  static Class singleThreadModelClass;
    
  public
    JspPageEntry()
  {
    this(null, 0, null);
  }
    
  public
    JspPageEntry(String newName)
  {
    this(newName, 0, null);
  }

  public
    JspPageEntry(String newName, long newLastModified)
  {
    this(newName, newLastModified, null);
  }
    
  public
    JspPageEntry(String newName, long newLastModified, 
	String newEncoding)
  {
    name = newName;
    lastModified = newLastModified;
    invalid = false;
    encoding = newEncoding;
    refCount = 0;
    lastAccessed = 0;
    externalResourcesCleared = false;
  }

  public synchronized String getName()
  {
    return name;
  }

  public synchronized void setName(String newName)
  {
    name = newName;
  }

  public synchronized void setServletConfig(ServletConfig c)
  {
    config = c;
  }
    
  /**
   * Any Throwable from newInstance becomes a ServletException carrying only its text, and init
   * runs with whatever config is set at that moment.
   */
  private Servlet
  createInst()
	throws ServletException
  {
    Servlet inst = null;
    try {
      inst = (Servlet )servletClass.newInstance ();
    } catch (Throwable e) {
      throw new ServletException (e.toString ());
    }
    inst.init (config);
    return inst;
  }

  public synchronized void 
    setServletClass(Class newServletClass)
    throws ServletException
  {
    servletClass = newServletClass;
    // True when the class implements SingleThreadModel.
    singleThread = ((singleThreadModelClass == null ? (singleThreadModelClass = JspPageEntry.classForName ("javax.servlet.SingleThreadModel")) : singleThreadModelClass)).isAssignableFrom (servletClass);
    if (!singleThread) {
      mtservlet = createInst ();
    } else {
      // Starts empty with room for four; instances are created on demand by getServlet.
      pool = new Servlet [4];
    }
  }

  public synchronized boolean getSingleThread()
  {
    return singleThread;
  }

  /**
   * Stamps the access time the timeout thread checks; an empty pool yields a fresh instance
   * instead of waiting.
   */
  public synchronized Servlet getServlet()
	throws ServletException
  {
    setLastAccessed(System.currentTimeMillis());
    if (singleThread) {
      if (availableCount > 0) {
        --availableCount;
        return pool [availableCount];
      }
      return createInst ();
    }
    return mtservlet;
  }

  protected Class
  getServletClass ()
  {
    return servletClass;
  }

  public synchronized void returnServlet(Servlet s)
  {
    // Returning an instance counts as use, so the timeout thread may clear resources again later.
    setExternalResourcesCleared(false);

    if (singleThread) {
      // Example: with four slots all filled, a fifth return copies them into a new array of eight.
      if (availableCount >= pool.length) {
	Servlet NewPool[] = new Servlet [pool.length*2];
	System.arraycopy (pool, 0, NewPool, 0, availableCount);
        pool = NewPool;
      }
      pool [availableCount++] = s;
    }
  }

  /**
   * Destroys one idle instance and shrinks the pool by one; does nothing in shared mode or when no
   * instance is idle.
   */
  public synchronized void decInstFromPool()
  {
    Servlet inst;

    if (singleThread && availableCount > 0) {
      --availableCount;
      inst = pool [availableCount];
      pool [availableCount] = null;
      inst.destroy ();
    }
  }

  public synchronized void destroy()
  {
    invalid = true;

    // Each instance's destroy failure is swallowed, so the remaining instances are still
    // destroyed.
    if (singleThread) {
      if (pool != null) {
        for (int i = 0; i < pool.length; i++) {
          try {
            if (pool [i] != null) {
              pool [i].destroy ();
              pool [i] = null;
            }
          } catch (Throwable t) {}
        }
      }
      pool = null;
    } else {
      mtservlet.destroy();
    }
  }

  public synchronized long getLastModified()
  {
    return lastModified;
  }
  
  public synchronized void setLastModified(long newLastModified)
  {
    lastModified = newLastModified;
  }

  public synchronized long getLastAccessed()
  {
    return lastAccessed;
  }
  
  public synchronized void setLastAccessed(long newLastAccessed)
  {
    lastAccessed = newLastAccessed;
  }

  public synchronized void setExternalResourcesCleared(boolean erc)
  {
    externalResourcesCleared = erc;
  }

  public synchronized boolean getExternalResourcesCleared()
  {
    return externalResourcesCleared;
  }
  
  public synchronized String getEncoding()
  {
    return encoding;
  }

  public synchronized void setEncoding(String newEncoding)
  {
    encoding = newEncoding;
  }

  public synchronized boolean isInvalid()
  {
    return invalid;
  }
  
  public synchronized int getRefCount()
  {
    return refCount;
  }

  public synchronized void incrementRefCount()
  {
    setRefCount(refCount + 1);
  }
  
  public synchronized void decrementRefCount()
  {
    if (refCount > 0) {
      setRefCount(refCount - 1);
    }
  }
  
  /**
   * Called only from synchronized methods, which already hold the monitor that notifyAll needs.
   */
  private void setRefCount(int newCount)
  {
    refCount = newCount;
    if (refCount == 0) {
      notifyAll();
    }
  }

  /**
   * Turns the checked lookup failure into an unchecked error.
   */
  static Class
  classForName (String clsName)
  {
    try {
      return Class.forName (clsName);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError (e.getMessage ());
    }
  }
}
