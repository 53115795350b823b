package oracle.jsp.runtimev2;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;

import oracle.jsp.dms.DMSInconsistentUseException;
import oracle.jsp.dms.PhaseEvent;
import oracle.jsp.logger.JspMessages;
import oracle.jsp.oc4j.oracle.j2ee.util.TraceLogger;
import oracle.jsp.parse.CachedConfigTable;
import oracle.jsp.parse.JspCompilationAuxObj;
import oracle.jsp.parse.JspEncodingException;
import oracle.jsp.parse.JspParseException;
import oracle.jsp.parse.JspParseState;
import oracle.jsp.parse.LineInfoMapObj;
import oracle.jsp.parse.tldcache.TldCache;
import oracle.jsp.provider.JspClassProvider;
import oracle.jsp.provider.JspCompileException;
import oracle.jsp.provider.JspResourceProvider;
import oracle.jsp.util.ExpiringCache;
import oracle.jsp.util.JspUtil;
import oracle.jsp.util.LowMemoryNotifiable;
import oracle.jsp.util.LowMemoryNotifier;

/**
 * Keeps the table of page infos for the pages of an application, compiles
 * pages and tag files when needed and serves the requests.  Also used to
 * handle jsp_precompile processing.
 */
public class JspPageTable implements ExpiringCache.ExpiringCacheDelegate<JspPageInfo>
{
  //
  // Compiling infrastructure
  //
  public JspClassProvider classLoader;
  /** Resource provider used for resource lookup */
  protected JspResourceProvider rProvider;
  /** Base directory for page class (.class) files */
  protected String pageRepositoryRoot;
  /** Tag files compiled into this repository */
  protected String tagFileRepoRoot;
  /**
   * Servlet path->PageInfo mapping
   */
  private Map table = new Hashtable();
  /**
   * Configuration of the servlet owning this table
   */
  private ServletConfig config;
  /** Should we check if the page needs to be recompiled? */
  protected boolean checkPageRecompile = true;
  protected Class pageRepositoryClass;
  /** Location of the directory in which resides the classes for the pages */
  protected String pageClassRepoRoot;
  /* The JspServlet object for this context */
  protected JspServlet jspServlet;
  /** Repository for the compiled page output */
  protected JspResourceProvider pageRepository;
  /** Repository for the compiled tag file output */
  protected JspResourceProvider tagFileRepository;
  /** Compiles JSP pages */
  private JspPageCompiler pageCompiler;
  /** Compiles tag files */
  private TagFileCompiler tagFileCompiler;
  /** Caches TLD info from TLD files so they don't have to be reparsed
      every time */
  protected CachedConfigTable cachedConfigTable = new CachedConfigTable();
  protected TldCache tldCache = null;
  /** The classLoader is not created everytime the file gets accessed. Check
      only so often for reloading. */
  protected boolean checkClassReload = true;
  private long lastClassCheck = 0;
  protected long cacheDelay = 1000;
  /** Even if a jsp page doesn't need recompiling, should we still
      go through the motions to check for future jsp_precompile requests? */
  protected boolean checkPrecompile = false;
  protected boolean debugMode = false;
  protected boolean defaultProvider = false;
  /** Time in seconds after which unused pages get removed from the cache. */
  private int jspTimeout;
  /** Thread that periodically removes timed-out pages from the cache. */
  private JspTimeoutThread timeoutThread;
  /** Whether thread-safe pages are run directly as shortcut servlets */
  private boolean justRunShortCut = false;
  /** Indicates whether we have jsfShortCut.
   */
  protected boolean jsfShortCut = false;
  protected boolean persistNode = false;
  protected boolean jsfSharedInst = false;
  private HashMap shortCutMap;
  /** Application Default Encoding */
  private String appDefaultEncoding;
  /** Tag file path->TagFilePageInfo mapping */
  private Hashtable tagFileTable;
  /** Has the tag file repository been created? */
  private boolean tagFileRepoInitialized = false;
  /** Has the tagfile path been added to the classloader object? */
  private boolean tagFilePathAdded = false;

  //
  // Precompile values
  //
  protected static final int PRECOMPILE_INVALID = -1;
  protected static final int PRECOMPILE_OFF = 0;
  protected static final int PRECOMPILE_ON = 1;
  protected static final int PRECOMPILE_ON_FALSE = 2;
  protected static final String PRECOMPILE_PARAM = "jsp_precompile";
  protected static final String CLASSLOADER_FALLBACK = "classloader_fallback";
  /**
   * 14, the length of "jsp_precompile"; the character at this index must be '=' for a value to
   * follow.
   */
  protected static final int PRECOMPILE_PARAM_LEN = PRECOMPILE_PARAM.length();

  /** The application context.
   */
  protected ServletContext application = null;

  private static final String MSG_FILE = "oracle.jsp.LocalStrings";
  private static ResourceBundle msgs =
    ResourceBundle.getBundle(MSG_FILE);

  private static Logger m_traceLogger = TraceLogger.getLogger(JspPageTable.class);

  protected boolean useContainerTaglibs;
  public boolean inOc4j;
  protected String additionalAppTaglibLocations;

  private LowMemoryNotifiable lowMemoryListener;

  private JspAuxObjProvider auxObjProvider;

  /**
   * For subclasses only.
   */
  protected JspPageTable()
  {
  }

  /**
   * @param config - The servlet initialization params
   * @param sc - The JspServlet instance associated with this JspPageTable instance
   * @param rp - Resource provider used for resource lookup
   * @param pageClassRepoRoot - The directory in which resides the classes for
   *         the pages
   * @param tagFileRepoRoot - The directory in which tag files are compiled
   * @param justRunShortCut - true if JspPageTable should run JSPs as shortcut
   *                          servlets
   * @param jspTimeout - timeout value for cleaning up unused jsps (in seconds),
   *                     if positive, 0 means never, if negative means use 
   *                     notifications from LowMemoryNotifier to know when to 
   *                     to cleanup
   * @param jspIdleEntryCount - If positive, the cache's maximum number of 
   *                            idle items that should be kept the cache (if
   *                            more this the LRU item gets removed), <0
   *                            infinite amount of idle items
   *                            (only enforced if a cleanup thread is used)
   * @param jspMaxEntryCount - If positive, the cache's maximum number of 
   *                            items that should be kept the cache (if
   *                            more this the LRU item gets removed),<0
   *                            infinite amount of items
   * @param jsfShortCut - whether the jsf shortcut is used
   * @param tldCache - cache of parsed TLD files
   */
  public JspPageTable(ServletConfig config, JspServlet sc,
		      JspResourceProvider rp,
		      String pageClassRepoRoot, String tagFileRepoRoot,
		      boolean justRunShortCut, int jspTimeout,
		      int jspIdleEntryCount, int jspMaxEntryCount,
		      boolean jsfShortCut,
		      TldCache tldCache) throws InstantiationException
  {
    if (m_traceLogger.isLoggable(Level.FINEST)) {
      m_traceLogger.log(Level.FINEST,"Initializing JspPageTable");
      m_traceLogger.log(Level.FINEST,"Servlet Config = "+config);
      m_traceLogger.log(Level.FINEST,"JspServlet Instance ="+sc);
      m_traceLogger.log(Level.FINEST,"pageRepositoryRoot = "+pageClassRepoRoot);
      m_traceLogger.log(Level.FINEST,"justRunShortCut = "+justRunShortCut);
      m_traceLogger.log(Level.FINEST,"jsp-timeout = "+jspTimeout);
      m_traceLogger.log(Level.FINEST,"TldCache= "+tldCache);
    }

    // These log the field initializers, which are still false here since the constructor never
    // sets them.
    JspMessages.logConfigParamValue( "debug_mode", this.debugMode );
    JspMessages.logConfigParamValue( "precompile_check", this.checkPrecompile );
    
    Vector repository = new Vector();
    File f = new File(pageClassRepoRoot);
    repository.addElement(f);
		// Only an existing tag file directory joins the loader path now; otherwise
		// initializeTagFileRepository adds it later.
		f = new File(tagFileRepoRoot);
		//Since we lazily create tag file repo, just add the path if it exists,
		//otherwise leave the file path to be added at the time that tag file
		//repository is initialized.
		if (f.exists()) repository.addElement(f);

    // doPrivileged creates the loader with this code's own permissions rather than those of the
    // calling stack.
    this.classLoader = (oracle.jsp.app.JspClassLoader) AccessController.doPrivileged(new ClassLoaderAction(repository));

    config.getServletContext();

    this.config         = config;
    this.application    = sc.happ;
    this.jspServlet     = sc;
    this.rProvider      = rp;
    this.pageRepositoryRoot  = pageClassRepoRoot;
    this.tldCache = tldCache;
		this.tagFileTable = new Hashtable();

    //
    // Separate table of the pages that can be run as shortcut servlets.
    //
    this.justRunShortCut = justRunShortCut;
    // shortCutMap stays null unless justRunShortCut, so every use of it is guarded by that flag.
    if(justRunShortCut)
      {
        shortCutMap = new HashMap();
      }

    // Without a servlet context the field keeps its default of null.
    this.appDefaultEncoding = 
      (application == null) ? appDefaultEncoding :
      (String)application.getAttribute("getDefaultCharSet");

    // A positive timeout replaces the Hashtable with an ExpiringCache that expires entries itself
    // after jspTimeout*1000 ms (30 s gives 30000). It consults shouldDeleteValue and valueDeleted.
    if (jspTimeout > 0)  // activate cleanup thread
    {
      timeoutThread = new JspTimeoutThread(this, config.getServletContext(), jspTimeout );
      timeoutThread.start();
      m_traceLogger.log(Level.FINE,
        "Started the timoutThread. Objects that have not been used for more than " + 1.5*jspTimeout + "s will be removed from the jsp cache.");

      this.table = new ExpiringCache(jspTimeout*1000, jspIdleEntryCount, jspMaxEntryCount, this);
    }
    else if (jspTimeout < 0) // activate use of LowMemoryNotifier
    {
      // A negative value is stored as its absolute value and only serves as freeMemory's starting
      // idle threshold. Zero installs neither a thread nor a listener, so nothing here removes
      // cached pages by age.
      jspTimeout = -jspTimeout;

      lowMemoryListener = new LowMemoryNotifiable()
        {
          public String getName() { return "JspPageTable low-memory listener."; }

          public void memoryIsLow()
          {
            m_traceLogger.log(Level.FINE,
              "Low-Memory condition detected. Freeing memory from the jsp cache");
            freeMemory();
          }
        };

      LowMemoryNotifier.getInstance().addListener(lowMemoryListener);

      m_traceLogger.log(Level.FINE,
        "Registered the JspPageTable low-memory listener");
    }
    this.jspTimeout = jspTimeout;
    this.jsfShortCut = jsfShortCut;

    // jsfShortCut selects the cached aux-object provider, otherwise the file-based one; both are
    // rooted at the page class repository.
    auxObjProvider = jsfShortCut ?
      new JspCachedAuxObjProvider(pageClassRepoRoot)
      : new JspFileAuxObjProvider(pageClassRepoRoot);
  }

  protected boolean isPageInfoExists(String servletpath)
  {
  	// Only checks; unlike getPageInfo it never creates an entry.
  	return table.containsKey(servletpath);
  }

  /**
   * Returns the servlet class of the page, compiling it first if needed.
   */
  protected java.lang.Class getJspClass(HttpServletRequest request, 
		String servletpath) throws ServletException, ClassNotFoundException, IOException
  {
    servletpath = this.checkProviderURI(servletpath);

	  JspPageInfo pageInfo = getPageInfo(request, servletpath);

		if (this.checkPageRecompile)
		{

      	try
        {
          // A page needing recompilation is compiled with a null response, and its new class is
          // returned directly without getInstFacade's reload check.
          if (pageInfo.needsRecompile(request))
      		{
              // Don't call resetOneInst if the classLoader says that
              // neither it nor its descendents have this entry.
              if (this.classLoader.entryExists(pageInfo.getClassName()))
              {
                  this.resetOneInst(pageInfo, null);
              }

              preparePageCompiler(request);

              HttpServletResponse response = null;

              JspPageInstFacade instFacade = pageInfo.compileAndLoad(request, response, this.pageCompiler, this.pageRepository, classLoader);
              return instFacade.getServletClass();
          }
        }
      	catch (IllegalAccessException iae)
        {
          throw new ServletException(iae);
        }
        catch (JspEncodingException jee)
        {
          throw new ServletException(jee);
        }
        catch(JspParseException jpe)
        {
          throw new ServletException(jpe);
        }
        catch(JspCompileException jce)
        {
          throw new ServletException(jce);
        }
      }

      JspPageInstFacade instFacade = this.getInstFacade(request, pageInfo);
      return instFacade.getServletClass();
  }

	/**
	 * Locate (or create) an appropriate page object, and have that object
	 * handle the request.  Also, handle jsp_precompile processing.
   * @param request client request
   * @param response client response
   * @param servletpath path to the JSP
	 */
	public void service(HttpServletRequest request, HttpServletResponse response,String servletpath) throws ServletException, IOException
  {
    servletpath = this.checkProviderURI(servletpath);

    // A page found here runs its cached servlet directly. It skips needsRecompile, precompile
    // handling and class-reload checks until checkTimeout removes it from shortCutMap.
    if (justRunShortCut)
      {
        // See if this JSP can be run as a servlet. If not, just go through the normal 
        // route.
        JspPageInfo shortCutPageInfo;
        synchronized(shortCutMap)
          {
            shortCutPageInfo = (JspPageInfo) shortCutMap.get(servletpath);
          }
        if (shortCutPageInfo!= null) 
          {
            shortCutPageInfo.updateLastAccessed();
            Servlet servlet = shortCutPageInfo.getShortCutServlet();

            if (servlet != null) 
              {
                // Just run through shortcut.
                PhaseEvent jspPagePhaseEvent = shortCutPageInfo.getJspPagePhaseEvent();
                try
                {
                  // DMSInconsistentUseException from the phase event is ignored so metrics
                  // problems never stop a request.
                  jspPagePhaseEvent.start();
                }
                catch(DMSInconsistentUseException iue) {}

                try
                {
                  servlet.service(request, response);
                }
                finally
                {
                  try
                  {
                    jspPagePhaseEvent.stop();
                  }
                  catch(DMSInconsistentUseException iue) {}
                  
                  // Updated again after servicing so a long request does not look idle to
                  // checkTimeout.
                  shortCutPageInfo.updateLastAccessed();
                }
                return;
              }
          }
      }

    JspPageInfo pageInfo = getPageInfo(request, servletpath);
    pageInfo.updateLastAccessed();

    if(checkPageRecompile && pageInfo.needsRecompile(request))
	  {
      m_traceLogger.log(Level.FINER,"The jsp page needs recompiling: "+pageInfo.getClassName()+" Servlet Path: "+servletpath);

      // Don't call resetOneInst if the classLoader says that
      // neither it nor its descendents have this entry.
      if(!jsfShortCut && classLoader.entryExists(pageInfo.getClassName()))
      {
        this.resetOneInst(pageInfo, null);
      }

      preparePageCompiler(request);
      this.compileAndServe(pageInfo, request, response);
    }
    else
    {
		  // It's possible that we need to precompile but not recompile.
		  if(this.checkPrecompile && precompileAct(request, response))
			  return;

		  JspPageInstFacade instFacade = null;
		  Servlet s = null;
		  try
		  {
			  instFacade = this.getInstFacade(request, pageInfo);
		  }
			catch (ClassNotFoundException cnfe)
		  {
			  throw new ServletException(cnfe);
		  }
		  catch (ClassFormatError cfe)
 		  {
			  // the class file is corrupted.
			  throw new ServletException(msgs.getString("truncated_class"), cfe);
		  }

      PhaseEvent jspPagePhaseEvent = pageInfo.getJspPagePhaseEvent();

		  try
		  {
			  s = instFacade.getInstance();
	      // This count keeps checkTimeout and shouldDeleteValue from evicting the page
	      // mid-request. It is released only in the finally block, under the same jsfSharedInst
	      // test.
	      if(jsfSharedInst)
          pageInfo.incCount();

        try
        {
          jspPagePhaseEvent.start();
        }
        catch(DMSInconsistentUseException iue) {}

        s.service(request, response);

        if (justRunShortCut)
          {
            // Only thread-safe servlets with no declared destroy method are cached as shortcuts.
            // The shortcut path calls one shared instance without getInstance or returnInstance.
            if(!(instFacade.isThreadSafe() && ! instFacade.isDestroyMethodDeclared()))
              {
                pageInfo.setShortCutServlet(null);
              }
            else
              {
                pageInfo.setShortCutServlet(s);
                synchronized(shortCutMap)
                  {
                    shortCutMap.put(servletpath, pageInfo);
                  }
              }
          }
		  }
		  finally
		  {
			  // s stays null if getInstance threw, so returnInstance and decCount run only when an
			  // instance was taken.
			  if (s != null)
        {
          instFacade.returnInstance(s);
	        if(jsfSharedInst)
            pageInfo.decCount();
        }
        if(pageInfo != null)
          pageInfo.updateLastAccessed();
        try
        {
          jspPagePhaseEvent.stop();
        }
        catch(DMSInconsistentUseException iue) {}
		  }
    }
  }

  public static String getRequestURI(HttpServletRequest request)
  {
    return JspUtil.getRequestURIOrion(request);
  }

  public static String getServletPath(HttpServletRequest request)
  {
    String path = (String) request.getAttribute("javax.servlet.include.servlet_path");
    // During an include, the include attribute names the included page, so it takes precedence
    // over the request's own path.
    return (path != null) ? path : request.getServletPath();
  }

  public static String getEvermindRequestURI(HttpServletRequest request)
  {
    return (String) request.getAttribute("ojsp.next.getRequestURI");
  }

  public static String getEvermindServletPath(HttpServletRequest request)
  {
    return (String) request.getAttribute("ojsp.next.getServletPath");
  }

  public static String getPathInfo(HttpServletRequest request)
  {
    String path = (String) request.getAttribute("javax.servlet.include.path_info");
    // Same include rule as getServletPath.
    return (path != null) ? path : request.getPathInfo();
  }

  /**
   * return the provider URI, if rProvider is set and it is not the default
   * provider. Otherwise return the original servletpath.
   * @param servletpath
   * @return provider URI or servletpath
   */
  protected String checkProviderURI(String servletpath)
  {
    // Only a non-default provider rewrites the path; service and getJspClass key the table by the
    // rewritten form.
    if(!defaultProvider && rProvider != null)
    {
      servletpath = rProvider.getProviderURI(servletpath);
      JspMessages.fineProviderURIUsed(servletpath);
    }
    return servletpath;
  }

  public JspPageInfo getPageInfo(HttpServletRequest request,
                                 String servletpath)
  {
    JspPageInfo pageInfo;

    // Lookup and insert happen under the table lock, so concurrent first requests for one path
    // share a single JspPageInfo.
    synchronized(table)
    {
      pageInfo = (JspPageInfo)table.get(servletpath);

      if(pageInfo == null)
      {
        pageInfo = new JspPageInfo(this, request, servletpath, this.config,
                                   rProvider, pageRepositoryRoot);
        // cacheDelay is copied at creation; changing the field later affects only page infos
        // created afterwards.
        pageInfo.cacheDelay = cacheDelay;
        table.put(servletpath, pageInfo);
      }
    }

    return pageInfo;
  }

  private JspPageInstFacade getInstFacade(HttpServletRequest request, JspPageInfo pageInfo)
    throws ClassNotFoundException
  {
    // With cacheDelay 0 every call checks for a changed class. Otherwise the check runs at most
    // once per cacheDelay ms (1000 by default) for the whole table. lastClassCheck is shared by
    // all pages and tag files, so a check for one page uses up the window for the rest.
    if (this.checkClassReload)
    {
      if (this.cacheDelay == 0)
      {
        m_traceLogger.log(Level.FINEST,"Cache Delay is 0 ");
        // jsfShortCut turns off reloading of page classes here.
        if(!jsfShortCut && this.classLoader.shouldReload(pageInfo.getClassName()))
        {
          m_traceLogger.log(Level.FINE,"Classloader needs to reload this jsp class "+pageInfo.getClassName());
          this.resetOneInst(pageInfo, null);
        }
      }
      else if (this.cacheDelay < (System.currentTimeMillis() - lastClassCheck))
      {
        lastClassCheck = System.currentTimeMillis();
        if(!jsfShortCut && this.classLoader.shouldReload(pageInfo.getClassName()))
        {
          m_traceLogger.log(Level.FINEST,"Cache Delay is  "+cacheDelay);
          m_traceLogger.log(Level.FINE,"Classloader needs to reload this jsp class "+pageInfo.getClassName());
          this.resetOneInst(pageInfo, null);
        }
      }
    }

    return pageInfo.getInstFacade(this.classLoader, request);
  }

  /**
   * Free all resources associated with this table
   */
  public synchronized void destroy()
  {
    this.destroyAllInst();
    // Tag file instances are destroyed as well; the class loader is not recreated.
    this.destroyAllTagFileInst();

    // if a JspTimeoutThread has been started, interrupt the thread.
    if (timeoutThread != null) timeoutThread.interrupt();
    // if the low-memory listener has been registered, remove it.
    if (lowMemoryListener != null) LowMemoryNotifier.getInstance().removeListener(lowMemoryListener);

    this.tldCache = null;
  }

  /**
   * The instance of a jsp page object might have changed, so we need
   * to reset them, and create a new class loader
   */
  private synchronized void resetOneInst(JspPageInfo pInfo, TagFilePageInfo tagFilePageInfo)
  {
    resetOneInst(pInfo, tagFilePageInfo, null);
  }

  private synchronized void resetOneInst(JspPageInfo pInfo, TagFilePageInfo tagFilePageInfo, JspParseState st)
  {
    // Basically we do the following operations:
    //  1. Get rid of the instances of the given page and tag file.
    //  2. Make another class loader instance and hand it to the parse state.
    if(tagFilePageInfo != null)
    {
      tagFilePageInfo.destroyTagFileClassInst();
    }

    if(pInfo != null)
    {
      pInfo.destroyInstFacade();
    }

    if(m_traceLogger.isLoggable(Level.FINEST))
      m_traceLogger.log(Level.FINEST,"Reinstantiating the current JspClassloader object: " + classLoader);

    // Every reset replaces the class loader of the whole table, not just that of the one page;
    // later calls pass the new loader.
    classLoader = classLoader.reinstantiate();

    // Updating the parse state keeps an ongoing tag file compile from loading through the replaced
    // loader.
    if (st != null)
      st.parms.classLoader = classLoader;

    if(m_traceLogger.isLoggable(Level.FINEST))
      m_traceLogger.log(Level.FINEST,"Created the new JspClassloader object: " + classLoader);
  }

  private synchronized void destroyAllInst()
  {
    // One may need iterator to be synchronized
    synchronized(table)
    {
      Collection collection = table.values();
      Iterator iter = collection.iterator();
      while(iter.hasNext())
      {
        JspPageInfo pageInfo = (JspPageInfo) iter.next();
        pageInfo.destroyInstFacade();
      }
    }
  }

  class ClassLoaderAction implements PrivilegedAction
  {
    Vector repository;

    ClassLoaderAction(Vector rep)
    {
      repository = rep;
    }

    public Object run()
    {
      return new oracle.jsp.app.JspClassLoader(repository);
    }
  }

  private synchronized void preparePageCompiler(HttpServletRequest req)
      throws ServletException
  {
    try
    {
      // Create the pageRepository once and use it for all jsp objects in
      // the application.
      if(pageRepository == null && pageRepositoryClass != null)
      {
       pageRepository = jspServlet.getJspResourceProvider(
                          pageRepositoryClass, config.getServletContext());
       pageRepository.init(pageClassRepoRoot, "/", "/", config.getServletContext(),
                          req, jspServlet.readProperties(config));
      }

      // The compiler copies the taglib settings once; later changes to these fields do not reach
      // it.
      if (this.pageCompiler == null)
      {
        this.pageCompiler = new JspPageCompiler(this.config, this.application);
        this.pageCompiler.useContainerTaglibs = this.useContainerTaglibs;
        if (this.additionalAppTaglibLocations != null)
          this.pageCompiler.additionalAppTaglibLocations =
            this.additionalAppTaglibLocations;
        this.pageCompiler.inOc4j = this.inOc4j;
      }
    }
    catch(IllegalStateException ise)
    {
        throw new ServletException(ise);
    }
    catch(ServletException se)
    {
        throw new ServletException(se);
    }
  }

  protected void compileAndServe(JspPageInfo pageInfo, HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException
  {
    try
    {
      JspPageInstFacade instFacade =
        pageInfo.compileAndLoad(request, response, this.pageCompiler,
                                this.pageRepository, classLoader);

      // The page is compiled and loaded before the precompile check, so a jsp_precompile request
      // compiles the page without running it.
      if(this.precompileAct(request, response))
        return;
      Servlet s = null;

      PhaseEvent jspPagePhaseEvent = pageInfo.getJspPagePhaseEvent();

      try
      {
        s = instFacade.getInstance();
        if(this.jsfSharedInst)
          pageInfo.incCount();

        try
        {
          jspPagePhaseEvent.start();
        }
        catch(DMSInconsistentUseException iue) {}

        s.service(request, response);
      }
      finally
      {
        if (s != null)
        {
          instFacade.returnInstance(s);
          if(this.jsfSharedInst)
            pageInfo.decCount();
        }
        try
        {
          jspPagePhaseEvent.stop();
        }
        catch(DMSInconsistentUseException iue) {}
      }
    }
    catch (FileNotFoundException fnfe)
    {
      // Compile and load failures are reported to the client here rather than thrown; IOException
      // and ServletException from servicing still propagate.
      JspReportUtil.reportException(fnfe, this.jspServlet, request, response, this.config.getServletContext(), this.debugMode);
    }
    catch (ClassNotFoundException cnfe)
    {
      JspReportUtil.reportException(cnfe, this.jspServlet, request, response, this.config.getServletContext(), this.debugMode);
    }
    catch (IllegalAccessException iae)
    {
      JspReportUtil.reportException(iae, this.jspServlet, request, response, this.config.getServletContext(), this.debugMode);
    }
    catch (JspEncodingException jee)
    {
      JspReportUtil.reportException(jee, this.jspServlet, request, response, this.config.getServletContext(), this.debugMode);
    }
    catch(JspParseException jpe)
    {
      JspReportUtil.reportException(jpe,this.jspServlet, request, response, this.config.getServletContext(), this.debugMode);
    }
    catch(JspCompileException jce)
    {
      JspReportUtil.reportException(jce, this.jspServlet, request, response, this.config.getServletContext(), this.debugMode);
    }
  }

  /**
   * Frees memory by removing unused pages from the caches.
   */
  protected void freeMemory()
  {
    Runtime rt = Runtime.getRuntime();
    long totalMemory = rt.totalMemory();
    // checkTimeout reads the jspTimeout field, so the field itself is lowered for the passes and
    // restored afterwards from this copy.
    int timeout = jspTimeout;
    // Each pass removes entries idle longer than jspTimeout seconds, then divides the threshold by
    // 3, after first capping it by checkTimeout's result. Starting at 90, the passes use at most
    // 90, 30, 10, 3 and 1. The loop ends at 0, or once free memory reaches 10% of the total
    // measured before the first pass.
    do
    {
      m_traceLogger.log(Level.FINEST,"Removing objects older than "+jspTimeout );
      int maxTimeout = checkTimeout();
      rt.gc();
      jspTimeout = Math.min(jspTimeout,maxTimeout);
      // Reduce the timeout to one-third of its current value so that more
      // objects get removed in the next round.
      jspTimeout /= 3;
    }
    while(jspTimeout>0 && (double) rt.freeMemory()/totalMemory < .10); 

    m_traceLogger.log(Level.FINE,
        "After cleaning the JspPageTable caches, the free memory is: "
        + (double) rt.freeMemory()/totalMemory * 100 + "%");

    // Restore the timeout value to the original one.
    jspTimeout = timeout;
  }

  /**
   * check the elapsed times on pages.  Remove those pages with timeout
   * values less than the remove time
   */
  protected int checkTimeout()
  {
    long earliestTime = Long.MAX_VALUE;
    long foundCount   = 0;
    long time = System.currentTimeMillis();
    // Entries last accessed before staleTime are stale; a jspTimeout of 60 means idle for more
    // than 60000 ms.
    long staleTime = time - (jspTimeout)*1000;

    if( justRunShortCut )
      {
        synchronized(shortCutMap)
          {
            Iterator shortCuts = shortCutMap.values().iterator();
            JspPageInfo info;
      
            while( shortCuts.hasNext() )
              {
                info = (JspPageInfo) shortCuts.next();
          
                if ( info != null && m_traceLogger.isLoggable(Level.FINEST) )
                  {
                    m_traceLogger.log(Level.FINEST,"checking shortcuts " + info.pathFromContext);
                    m_traceLogger.log(Level.FINEST,"   refcount: " + info.getRefCount());
                    m_traceLogger.log(Level.FINEST,"   time since last access: " + (time - info.getLastAccessed()));
                  }
          
                // Shortcut entries are dropped on age alone; their refcount is only logged.
                if (info != null && (info.getLastAccessed() < staleTime) )
                  {
                    info.timeout();                    
                    shortCuts.remove();   
                    foundCount++;
                    m_traceLogger.log(Level.FINEST," -- removed.");
                  }
                else
                  {
                    if(info.getLastAccessed() < earliestTime)
                      earliestTime = info.getLastAccessed();
                    m_traceLogger.log(Level.FINEST," -- not removed.");
                  }
              }
          }
      }

    synchronized (table)
    {
    // An ExpiringCache removes its stale entries itself.
    if (!(table instanceof ExpiringCache))
    {
    Iterator pageInfos = table.values().iterator();
    JspPageInfo info;

    while( pageInfos.hasNext() )
    {
      info = (JspPageInfo) pageInfos.next();

      if ( m_traceLogger.isLoggable(Level.FINEST) )
      {
        m_traceLogger.log(Level.FINEST,"checking pageinfos" + info.pathFromContext);
        m_traceLogger.log(Level.FINEST,"   refcount: " + info.getRefCount());
        m_traceLogger.log(Level.FINEST,"   time since last access: " + (time - info.getLastAccessed()));
      }

      // Table entries are removed only when no request holds them and a servlet instance exists,
      // the same rule as shouldDeleteValue.
      if( info.getRefCount() == 0 )
      {
        if( info.containsServletInst() && (info.getLastAccessed() < staleTime) )
        {
          info.timeout();
          foundCount++;                    
          pageInfos.remove();
          m_traceLogger.log(Level.FINEST," -- removed.");
        }
        else
        {
          if(info.getLastAccessed() < earliestTime)
            earliestTime = info.getLastAccessed();
          m_traceLogger.log(Level.FINEST," -- not removed. "+
                   ( info.containsServletInst() ?
                             "has an active servlet inst." :
                             ( (info.getRefCount() > 0) ? 
                                 "has a refcount of "+info.getRefCount() :  
                                 (info.getLastAccessed() < staleTime) ?
                                     "Problem" :
                                      "Not stale, time since last accessed:"+
                                          (time - info.getLastAccessed())
                                 ) 
                            )
                         );
        }
      }
    }
    }
    
    m_traceLogger.log(Level.FINEST,	"The Jsp cache released "+ foundCount +" entries.");
    }//end of synchronized stmt on table
    // Returns, in milliseconds, how long the least recently used surviving entry has been idle.
    return (int)(time-earliestTime);
  }


  /**
   * See if the jsp_precompile request parameter exists.  If so
   * @return true if the jsp_precompile has been handled.
   */
  protected static boolean precompileAct(HttpServletRequest request,
                                       HttpServletResponse response)
    throws IOException
  {
    int precompileFlag =  precompileOn(request);

    if (precompileFlag == PRECOMPILE_OFF)
      return false;
    else if (precompileFlag == PRECOMPILE_ON_FALSE ||
             precompileFlag == PRECOMPILE_ON)
    {
      // ON and ON_FALSE both answer with this message and close the writer, so the page itself is
      // never run for such a request.
      String requestURI = getRequestURI(request);
      PrintWriter out = response.getWriter();
      out.print("OracleJSP: "+requestURI+" has been pre-compiled.");
      out.close();
      return true;
    }
    else
    {
      String msg = "OracleJSP: invalid jsp precompile value";
      // setBufferSize throws once the response is committed; that is ignored and sendError is
      // attempted anyway.
      try
      {
        response.setBufferSize(msg.length());
      }
      catch(IllegalStateException ise)
      {
        //IGNORE
      }
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
      return true;
    }
  }

  /**
   * Look for the jsp_precompile request parameter.  The raw query string is
   * scanned first, so request.getParameter() is only called when the
   * parameter is present.
   * @return PRECOMPILE_ON, PRECOMPILE_ON_FALSE, PRECOMPILE_OFF, or
   * PRECOMPILE_INVALID
   */
  protected static int precompileOn(HttpServletRequest request)
  {
    boolean found = false;
    String queryStr = request.getQueryString();

    // No query string means no precompile request.
    if (queryStr == null)
      return PRECOMPILE_OFF;

    StringTokenizer st = new StringTokenizer(queryStr, "&");

    while (st.hasMoreTokens())
    {
      String nvPair = st.nextToken();

      // Matching is case-sensitive and anchored at the token start, so "xjsp_precompile" is
      // ignored.
      if (! nvPair.startsWith(PRECOMPILE_PARAM))
        continue;

      // Need to check values longer than PRECOMPILE_PARAM_LEN, else
      // it'd be responsive to jsp_precompilefoo, and that would be wrong.
      if (nvPair.length() == PRECOMPILE_PARAM_LEN)
        return PRECOMPILE_ON;
      else if (nvPair.charAt(PRECOMPILE_PARAM_LEN) == '=')
      {
        found = true;
        break;
      }

      // Fall through to continue searching.
    }

    // For example "a=1&jsp_precompile" gives ON, "jsp_precompile=false" gives ON_FALSE and
    // "jsp_precompile=yes" gives INVALID. getParameter returns the first value when the parameter
    // repeats.
    if (!found)
      return PRECOMPILE_OFF;

    // The request string contains something like "jsp_precompile=....".
    // Retrieve the decoded value from the parameter block.
    String precompileValue = request.getParameter(PRECOMPILE_PARAM);
    // Be consistent with the no equal sign case.
    if (precompileValue == null)
      return PRECOMPILE_ON;

    // Quoted values are accepted as well.
    if (precompileValue.equals("true") || precompileValue.equals("\"true\""))
      return PRECOMPILE_ON;
    else if (precompileValue.equals("false") ||
             precompileValue.equals("\"false\""))
      return PRECOMPILE_ON_FALSE;
    else
      return PRECOMPILE_INVALID;
  }

  public String handleErrorStack(Throwable th,
      HttpServletRequest request)
  { 
    if ( th == null )
    {
      return null;
    }

    CharArrayWriter caw = new CharArrayWriter();
    PrintWriter pw = new PrintWriter(caw);
    th.printStackTrace(pw);

    String s = caw.toString();

    // With jsfShortCut the raw trace is returned without JSP line info.
    if (!this.jsfShortCut)
    {
      s = insertJspLineInfo(s, request);
    }
    return s;
  }

  /**
   * Returns the highest index at or below start whose char is one of targets, or -1 if there is
   * none. Several callers test "> 0", so a match at index 0 counts as not found there.
   */
  private static int scanBackward(int start, char[] cbuf, String targets)
  {
    char[] targets_c = targets.toCharArray();
    for ( ; start>=0; start--)
    {
      for (int i=0; i<targets_c.length; i++)
        if(cbuf[start] == targets_c[i])
          return start;
    }
    return start;
  }

  protected String insertJspLineInfo(
    String s, HttpServletRequest request)
  {
    // Traces with no frame from a generated _jspService method are returned unchanged.
    if(s.indexOf("_jspService") < 0)
    {
      // Not a generated servlet exception, return as is
      return s;
    }

    // Splits on CR, LF and the platform separator. StringTokenizer skips empty tokens, so blank
    // trace lines are dropped from the result.
    String lineSep = System.getProperty("line.separator");

    // Do line-by-line processing
    StringBuffer sb = new StringBuffer();
    StringTokenizer lineTokenizer =
      new StringTokenizer(s, "\r\n"+lineSep);

    // Page info of the previous matching stack line
    JspPageInfo pageInfo = null;

    while(lineTokenizer.hasMoreElements())
    {
      String line = lineTokenizer.nextToken();
      String extraLine = null;

      // A wrapped stack line without parentheses that still names a .java line is mapped with the
      // page info kept from the line before. The page info is then dropped, so it serves one
      // continuation line only.
      if (pageInfo != null && line.indexOf(")") < 0
          && line.indexOf(".java:") >= 0)
      {
        // A line without parentheses that names a java line: map it
        // using the page info of the previous line.
        char[] cbuf = line.toCharArray();
        int i = cbuf.length - 1;

        int scanPos = scanBackward(i, cbuf, "0123456789");
        if (scanPos > 0)
        {
          i = scanPos;
          if (i > 0 && Character.isDigit(cbuf[i-1]))
          {
            scanPos = scanBackward(i, cbuf, ":");
            if (scanPos > 0)
            {
              // Here i is the last digit itself, so the length is i-scanPos; for a line ending
              // "Foo.java:42" this yields "42". This branch is only reached when the character
              // before i is also a digit, so a one-digit line number is not mapped.
              String javaLineStr = new String(cbuf, scanPos+1, i-scanPos);
              int javaLine = -1;
              try
              {
                javaLine = Integer.parseInt(javaLineStr);
              }
              catch (NumberFormatException nfe)
              {
                // Not a line number; nothing is mapped.
              }
              String tmps = genJspLineStrFromJavaLine(javaLine, pageInfo);
              if (tmps != null)
                extraLine = "\t\t" + tmps + lineSep;
            }
          }
        }
        pageInfo = null;
      }

      // Every line containing '_' clears the remembered page info first, so a match only ever
      // carries over to the very next line.
      if(line.indexOf("_") >= 0)
      {
        pageInfo = null;
        int javaLine = -1;
        String javaClassName = null;
        char[] cbuf = line.toCharArray();
        int i = cbuf.length - 1;
        int scanPos = scanBackward(i, cbuf, ")");
        if (scanPos > 0)
        {
          i = scanPos;
          if (i > 0 && Character.isDigit(cbuf[i-1]))
          {
            scanPos = scanBackward(i, cbuf, ":");
            if (scanPos > 0)
            {
              // Takes the digits between the last ':' and the ')' after them. For "Foo.java:42)"
              // with ':' at p and ')' at p+3, the length p+3-p-1 = 2 gives "42".
              String javaLineStr = new String(cbuf, scanPos+1, i-scanPos-1);
              try
              {
                javaLine = Integer.parseInt(javaLineStr);
              }
              catch (NumberFormatException nfe)
              {
                // Not a line number; javaLine stays unset.
              }
              javaClassName = scanClassName(scanPos, cbuf);
            }
          }
          else
          {
            // No line number; still look for the class name.
            javaClassName = scanClassName(i, cbuf);
          }
        }

        // The class name only gates the lookup. The page info comes from the request's servlet
        // path, so every matching frame is mapped against the page that served this request.
        if(javaClassName != null)
        {
          // Java Line Num , ClassName found
         synchronized (table)
         {
          String servletPath = getServletPath(request);
          if(servletPath != null)
          {
            pageInfo =
              (JspPageInfo)table.get(servletPath);
          }
        }

        if(pageInfo != null)
        {
          // Reference Map is found
          String tmps = genJspLineStrFromJavaLine(javaLine, pageInfo);

          if(tmps != null)
          {
            // JSP line found
            extraLine = "\t" + tmps;
          }

          // Otherwise add at least the page path
          if(extraLine == null)
            extraLine = "\t[" + pageInfo.pathFromContext + "]";
          extraLine = extraLine + lineSep;
        }
      }
    }

    // Finally generate output form
    sb.append(line);
    sb.append(lineSep);

    if(extraLine != null)
      sb.append(extraLine);
  }     // Input lines parse & process

  return sb.toString();
}

  private String genJspLineStrFromJavaLine(int javaLine, JspPageInfo pageInfo)
  {
    String extraLine = null;
    // Callers pass -1 when no line number was parsed, so zero and negative lines produce null.
    if(javaLine > 0)
    {
      JspCompilationAuxObj auxObj = pageInfo.getAuxObj();
      if(auxObj != null)
      {
        LineInfoMapObj mapobj =
          LineInfoMapObj.matchMap(
            auxObj.lineMap, javaLine);

        if(mapobj != null)
        {
          // Type 1 shifts by the offset inside the mapped block: javaLineNum 100, jspLineNum 10
          // and javaLine 103 give JSP line 13. Type 2 reports the file only, type 3 the file with
          // the fixed jspLineNum, and any other type yields null.
          switch(mapobj.lineType)
          {
            case LineInfoMapObj.TRANSLATED :
              extraLine  =
                "[SRC:" + mapobj.jspFileName + ":" +
                (mapobj.jspLineNum + (javaLine - mapobj.javaLineNum)) +
                "]";
              break;

            case LineInfoMapObj.GENERATED :
              extraLine = "[SRC:" + mapobj.jspFileName +"]";
              break;

            case LineInfoMapObj.USER :
              extraLine = "[SRC:" + mapobj.jspFileName +
                ":" + mapobj.jspLineNum + "]";
              break;
          }
        }
      }
    }
    return extraLine;
  }

  /* Walks backward from position i of char array cbuf to get the fully
   * qualified class name of the method call in a stack trace line.
   * Returns null if no name is found.
   */
  private String scanClassName(int i, char[] cbuf)
  {
    if(i < 0)
      return null;

    int scanPos = scanBackward(i,cbuf,"(");
    if (scanPos < 0)
      return null;

    i = scanPos;
    scanPos = scanBackward(i,cbuf,". ");
    // The '.' found here ends the method name, which is not part of the result.
    if (scanPos <= 0)
      return null;

    i = scanPos - 1;
    String className = "";
    // Prepends one dotted segment per pass until the space before the name. For "at a.B.m(" the
    // passes yield ".B" and then "a", giving "a.B". A line with no space before the name hits
    // index 0 or -1 and returns null.
    for (; i>=0; i = scanPos - 1)
    {
      scanPos = scanBackward(i,cbuf,". ");
      if (scanPos <= 0)
        return null;
      if (cbuf[scanPos] == '.')
        className = new String(cbuf, scanPos, i+1-scanPos)+ className;
      else
      {
        className = new String(cbuf, scanPos+1, i-scanPos)+className;
        break;
      }
    }
    return className;
  }

  /**
   * @return Application Default Encoding
   */
  public String getAppDefaultEncoding()
  {
    return this.appDefaultEncoding;
  }

  /* ********************************************************************* */
  /* ************************** Simple Tag Support *********************** */
  /* ********************************************************************* */

  /**
   * Compiles the given tag file if it needs recompiling, then loads the
   * latest version of its class and returns the corresponding TagInfo.
   */
  public TagInfo serviceTagFile(String tagFileName, String tagFilePath,
      TagLibraryInfo tlib, JspParseState st, String jarName, boolean xmlStyleSrc)
    throws JspCompileException, ClassNotFoundException, JspParseException,
    ServletException, IOException
  {
    // Set the tagFileRepository
    initializeTagFileRepository();
    // Set on every call so the parse state always carries the repository prepared above.
    st.parms.tagFileRepository = this.tagFileRepository;

    TagFilePageInfo tagFilePageInfo = getTagFilePageInfo(tagFilePath);
    // With checkPageRecompile off nothing is compiled here, and the class is loaded as found.
    if(checkPageRecompile && tagFilePageInfo.needsRecompile())
    {
      prepareTagFileCompiler();
      compileAndServeTagFile(tagFilePageInfo,tagFileName,
                             tagFilePath, tlib, st, jarName, xmlStyleSrc);
    }

    try
    {
      return getTagFileTagInfo(tagFilePageInfo, tlib, st);
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new ServletException(cnfe);
    }
  }

  /**
   * Get access to the appropriate TagFilePageInfo in table. If the object
   * does not yet exist create one instance and store it in table for the
   * following repeated use.
   *
   * @param  tagFilePath Path to tag file
   * @return TagFilePageInfo object reference
   */
  public TagFilePageInfo getTagFilePageInfo(String tagFilePath)
  {
    TagFilePageInfo tagFilePageInfo;

    // Same lock-then-create rule as getPageInfo, so concurrent callers share one TagFilePageInfo
    // per path.
    synchronized(tagFileTable)
    {
      tagFilePageInfo = (TagFilePageInfo)tagFileTable.get(tagFilePath);
      if(tagFilePageInfo == null)
      {
        tagFilePageInfo = new TagFilePageInfo(this, tagFilePath,
                                              this.config, rProvider, tagFileRepoRoot);
        tagFilePageInfo.cacheDelay = cacheDelay;
        tagFileTable.put(tagFilePath, tagFilePageInfo);
      }
    }

    return tagFilePageInfo;
  }

  // When the class loader is re-created, the "st" parameter gets the new
  // class loader as well.
  private TagInfo getTagFileTagInfo(TagFilePageInfo tagFilePageInfo,
      TagLibraryInfo tlib, JspParseState st)
    throws ClassNotFoundException
  {
    // Unlike pages, tag file reloads are not suppressed by jsfShortCut. st is passed so its loader
    // follows any reset.
    if (this.checkClassReload)
    {
      if (this.cacheDelay == 0)
      {
        if(this.classLoader.shouldReload(tagFilePageInfo.getClassName()))
        {
          m_traceLogger.log(Level.FINE,"Classloader needs to reload this tagfile class "+tagFilePageInfo.getClassName());
          this.resetOneInst(null, tagFilePageInfo, st);
        }
      }
      else if (this.cacheDelay < (System.currentTimeMillis() - lastClassCheck))
      {
        lastClassCheck = System.currentTimeMillis();

        if(this.classLoader.shouldReload(tagFilePageInfo.getClassName()))
        {
          m_traceLogger.log(Level.FINE,"Classloader needs to reload this tagfile class "+tagFilePageInfo.getClassName());
          this.resetOneInst(null, tagFilePageInfo, st);
        }
      }
    }

    return tagFilePageInfo.getTagFileTagInfo(classLoader, tlib);
  }

  /**
   * Destroys the class instances of all tag files.
   * The class loader is not recreated here.
   */
  private synchronized void destroyAllTagFileInst()
  {
    // One may need iterator to be synchronized
    synchronized(tagFileTable)
    {
      Enumeration e = tagFileTable.elements();
      while (e.hasMoreElements())
      {
        TagFilePageInfo tagFilePageInfo = (TagFilePageInfo)e.nextElement();
        tagFilePageInfo.destroyTagFileClassInst();
      }
    }
  }

  /**
   * Creates the tag file repository directory, adds it to the classpath of
   * the classloader and loads the JspResourceProvider for the compiled tag
   * files.  Synchronized since two or more threads might come along wanting
   * to initialize these resources.
  */
  private synchronized void initializeTagFileRepository()
    throws ServletException
  {
    //Make sure the initialization is done only once.
    if(!tagFileRepoInitialized)
    {
      // Runs once per table. The directory is created here because the constructor only adds it to
      // the loader path when it already existed.
      File f = new File(this.tagFileRepoRoot);
      //Just in case, ensure that the tag file repository exists.
      f.mkdirs();
      m_traceLogger.log(Level.FINEST,"tagFileRepoRoot = "+tagFileRepoRoot);

      //Add the classpath to classLoader only if it is not added already.
      if(!this.tagFilePathAdded)
        classLoader.addClassPath(tagFileRepoRoot);

      //Load the tagFileRepository if needed.
      if(this.tagFileRepository == null &&
         this.pageRepositoryClass != null)
      {
        this.tagFileRepository =
          this.jspServlet.getJspResourceProvider(
                                                 this.pageRepositoryClass, this.jspServlet.getServletContext());
        // Initialized with a null request, unlike the page repository.
        this.tagFileRepository.init(this.tagFileRepoRoot, "/", "/",
                                    this.config.getServletContext(), null,
                                    this.jspServlet.readProperties(this.config));
      }
      tagFileRepoInitialized = true;
    }
  }

  /**
   * Creates the TagFileCompiler on first use.
   */
  private synchronized void prepareTagFileCompiler()
  {
    if(this.tagFileCompiler == null)
      this.tagFileCompiler = new TagFileCompiler(this.config, this.appDefaultEncoding);
  }

  /**
   * Compiles the tag file and loads its class.  Failures are propagated to
   * the caller as ServletExceptions.
   */
  protected void compileAndServeTagFile(TagFilePageInfo tagFilePageInfo,
      String tagFileName, String tagFilePath, TagLibraryInfo tlib,
      JspParseState st, String jarName, boolean xmlStyleSrc)
    throws JspCompileException, ClassNotFoundException, JspParseException,
    ServletException, IOException
  {
    try
    {
      //compile tag file, load class and create TagExtraInfo object
      tagFilePageInfo.compileAndLoad(this.tagFileCompiler, tagFileName,
                                     tagFilePath, tlib, st, jarName,
                                     xmlStyleSrc, classLoader);
    }
    catch (FileNotFoundException fnfe)
    {
      throw new ServletException(fnfe);
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new ServletException(cnfe);
    }
    catch (IllegalAccessException iae)
    {
      throw new ServletException(iae);
    }
    catch (JspEncodingException jee)
    {
      // We could not read the contents of the JSP page.
      throw new ServletException(jee);
    }
  }

  public JspServlet getJspServlet()
  {
    return this.jspServlet;
  }

  public JspAuxObjProvider getAuxObjProvider()
  {
    return auxObjProvider;
  }

  /**
   * Called by ExpiringCache for expired entries. Returning false keeps an entry that is still in
   * use or has no servlet instance.
   */
  public boolean shouldDeleteValue(JspPageInfo value)
  {
    // In addition to being in the table for a prolonged period,
    // we require that 1) there is no concurrent call reference
    // and 2) there is an active servlet instance
    return value.getRefCount() == 0 && value.containsServletInst();
  }

  /**
   * Releases the page's resources once the cache has removed it.
   */
  public void valueDeleted(JspPageInfo value)
  {
    value.timeout();
  }
}
