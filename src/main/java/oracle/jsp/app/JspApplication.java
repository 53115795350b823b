package oracle.jsp.app;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import oracle.jsp.event.ApplicationEvent;
import oracle.jsp.event.ApplicationListener;
import oracle.jsp.parse.CachedConfigTable;
import oracle.jsp.parse.JspEncodingException;
import oracle.jsp.parse.JspParseException;
import oracle.jsp.parse.JspXMLSrcException;
import oracle.jsp.provider.JspClassProvider;
import oracle.jsp.provider.JspCompileException;
import oracle.jsp.provider.JspReqResourceException;
import oracle.jsp.provider.JspResourceProvider;
import oracle.jsp.runtime.JspHttpSession;
import oracle.jsp.runtime.JspServletContext;
import oracle.jsp.runtime.OracleJspWriter;
import oracle.jsp.util.JspUtil;
import oracle.jsp.util.JspVersion;

/**
 * Acts as the ServletConfig for its pages by handing config lookups to the engine's config. As a
 * session binding listener it records each session it is bound to, so invalidate() can end those
 * sessions. Teardown waits while refCount is above zero.
 */
public class JspApplication
	implements ServletConfig, HttpSessionBindingListener
{

  private static final String MSG_FILE = "oracle.jsp.app.LocalStrings";
  /**
   * Loaded when the class initializes. If the bundle is missing, class loading fails with
   * MissingResourceException.
   */
  private static ResourceBundle msgs = ResourceBundle.getBundle(MSG_FILE);
  static final String separator = "/";
  static final char separatorChar = '/';
  static final String DEFAULT_PAGE = "index.jsp";

  // name of this application (its path)
  private String name;

  private String defaultPage = DEFAULT_PAGE;

  // globals info, if any
  private JspGlobals globals;

  // table of pages comprising this application
  private JspPageTable pageTable;

  // last modification check timestamp
  private long lastCheck = 0L;

  protected CachedConfigTable cachedConfigTable = new CachedConfigTable();

  // syncPageEntry is used for requests for pages not in the page table
  private JspPageEntry syncPageEntry;

  // list of active sessions
  private Hashtable sessions;

  // servlet context for this application
  private ServletContext servletContext;

  // servlet context associated with this application
  private ServletContext nativeContext;

  // servlet config for this application
  private ServletConfig servletConfig;

  // application reference count (active page references and sessions)
  private int refCount;

  // flag indicating whether this application is invalidated
  private boolean invalid;

  // flag indicating if this application needs cleaning up
  private boolean needsCleanup;

  // resource provider and class loader associated
  // with this application
  private JspResourceProvider pageRepository;
  private JspResourceProvider pageProvider;
  /**
   * Lock for pageProvider, separate from this object's monitor. invalidate() holds it, so the
   * provider cannot be replaced during teardown.
   */
  private Object pageProviderMonitor = new Object();
  private JspClassProvider classLoader;
  private JspAppLoader appLoader;

  // timeout thread for this application
  private TimeoutThread timeoutThread;

  protected JspApplication()
  {
  }

  /**
   * Creates a new <code>JspApplication</code> instance with pageProvider being used
   * to load the pages.
   *
   * @param appPath the application path
   * @param inAppLoader application loader used to build this application
   * @param inPageProvider resource provider used to load the application JSP pages
   * @param inPageRepository resource provider used to store the application classes
   * @param inClassLoader the class loader associated with this application
   * @param reqCtx request context
   *
   */
  protected JspApplication(
  String appPath,
  JspAppLoader inAppLoader,
  JspResourceProvider inPageProvider,
  JspResourceProvider inPageRepository,
  JspClassLoader inClassLoader,
  JspRequestContext reqCtx)
  {
    nativeContext = reqCtx.servletContext;
    servletConfig = reqCtx.servletConfig;
    name = appPath;
    appLoader = inAppLoader;
    pageProvider = inPageProvider;
    pageRepository = inPageRepository;
    classLoader = inClassLoader;
    syncPageEntry = new JspPageEntry();
    sessions = new Hashtable();
    pageTable = new JspPageTable();
    refCount = 0;
    invalid = false;

    // Create servletContext for application
    servletContext = appLoader.getContextProvider().getServletContext(
                     nativeContext,
                     pageProvider);

    // set application attributes in the ServletContext

    if(JspVersion.getServletVersion(nativeContext) == 1){
         // JSDK 2.0
         ((JspServletContext) servletContext).setAttribute("oracle.jsp.jspSessionMgr",this);
    }else{
         servletContext.setAttribute("oracle.jsp.jspSessionMgr", this);
    }

    // use alias root if app root is root and there is an alias root
    String appRoot = pageProvider.getAppRoot();
    // Example: app root "/" with alias "/docs" gives "/docs/"; alias "/docs/" is kept as it is.
    // The alias must not be empty, or charAt throws.
    if (appRoot.equals(separator) && reqCtx.aliasRoot != null)
    {
      if (reqCtx.aliasRoot.charAt(reqCtx.aliasRoot.length() - 1) != separatorChar)
        appRoot = reqCtx.aliasRoot + separator;
      else
        appRoot = reqCtx.aliasRoot;
    }

    if(JspVersion.getServletVersion(nativeContext) == 1){
         // JSDK 2.0
         ((JspServletContext) servletContext).setAttribute("oracle.jsp.jspApplicationPath", appRoot);
         ((JspServletContext) servletContext).setAttribute("oracle.jsp.jspFullApplicationPath", pageProvider.translateToFullPath(separator));
    }else{
        servletContext.setAttribute("oracle.jsp.jspApplicationPath", appRoot);
        servletContext.setAttribute("oracle.jsp.jspFullApplicationPath", pageProvider.translateToFullPath(separator));
    }

    // create timeout thread
    if (appLoader.getExternalResourceTimeout() > 0)
    {
      // Started only for a positive timeout. invalidate() interrupts it after teardown.
      timeoutThread = new TimeoutThread(this,
                                        pageTable,
                                        servletContext,
                                        appLoader.getExternalResourceTimeout());
      timeoutThread.start();
    }

    //app life cycle event dispatched in JspGlobals construction (constructor)
  }

  /**
   * Returns the specified initialization parameter value from the servlet config.
   *
   */
  public String getInitParameter(String name)
  {
          return servletConfig.getInitParameter(name);
  }

  /**
   * Returns the names of the initialization parameters.
   *
   */
  public Enumeration getInitParameterNames()
  {
          return servletConfig.getInitParameterNames();
  }

  /**
   * Returns the servlet context.
   *
   */
  public ServletContext getServletContext()
  {
    return servletContext;
  }

  /**
   * Returns the servlet name.
   *
   */
  public String getServletName()
  {
    return servletConfig.getServletName();
  }

  /**
   * Returns the native (underlying engine) servlet context.
   *
   */
  public ServletContext getNativeServletContext()
  {
    return nativeContext;
  }


  /**
   * Handles JSP page request for this application.
   *
   * @param request HTTP servlet request
   * @param response HTTP servlet response
   *
   * @exception ServletException exception during JSP processing
   * @exception IOException I/O exception during JSP processing
   */
  public void dispatchRequest(
    HttpServletRequest request,
    HttpServletResponse response)
    throws ServletException, IOException, JspReloadException,
      JspCompileException, JspEncodingException, JspParseException,
      JspReqResourceException, FileNotFoundException
  {
    String requestPage = null;
    JspPageEntry newPageEntry = null;
    Servlet servlet = null;

    // The request URI without protocol is the key into pageTable.
    requestPage = JspUtil.stripProtocol(
        JspUtil.getRequestURI(request));

    // try getting servlet off the page table
    newPageEntry = pageTable.getEntry(requestPage);
    // Fast path for an entry that needs no rebuild. The page ref count is taken before the servlet
    // is used, so deactivation waits for this request.
    if (appLoader.needsPageRebuildinGetPage(this, newPageEntry, requestPage, request) == false)
    {
          newPageEntry.incrementRefCount();
          servlet = newPageEntry.getServlet();
    }

    // no servlet, ask JspAppLoader for new servlet
    if (servlet == null)
    {
      // build page names
      String className = null;
      String packageName = null;

      className = JspUtil.getClassNameFromURL(requestPage,
          appLoader.getIsExcludeFileExt());

      // Example: if stripTarget leaves "/Shop/Cart", this gives "shop.cart". A length of 0 or 1
      // (only "/") gives the default package "".
      packageName = JspUtil.stripTarget(requestPage).toLowerCase();
      packageName = packageName.length() <= 1 ? "" : packageName.substring(1).replace('/', '.');

      packageName = JspUtil.encodeToJavaIdentifier(packageName, '.');

      // Example: package "shop.cart" and class "view" give "shop.cart.view". An empty package
      // gives "view" alone.
      String pageEntryName = packageName.length() > 0
          ? packageName + "." + className : className;

      // synchronize on the existing page entry, or on syncPageEntry
      // for pages not yet in the page table
      JspPageEntry pageEntry = pageTable.getEntry(requestPage);
      // An existing entry serializes reloads of that one page. Otherwise the shared placeholder
      // serializes every first load.
      JspPageEntry syncEntry = pageEntry != null ? pageEntry : syncPageEntry;
      synchronized (syncEntry)
      {
        // if the entry is invalidated, notify user to reload page
        if (syncEntry.isInvalid()) throw new JspReloadException();

        // syncEntry is the placeholder: attempt to lookup actual page table entry
        if (syncEntry == syncPageEntry)
        {
          // Re-check under the placeholder lock. If another thread added the entry while this one
          // waited, the client is asked to reload instead of the page being loaded twice.
          newPageEntry = pageTable.getEntry(requestPage);

          // if an entry has been added meanwhile: notify user to reload page
          if (newPageEntry != null && newPageEntry != syncEntry)
            throw new JspReloadException();
        }

        /**
         * Lookup or load page - with the default encoding
         */
        try
        {
          // Retry order: load with the default encoding first. An XML source page is translated
          // again in UTF-8. An encoding mismatch sets the response charset and loads again with
          // the declared encoding. The outer catch also covers an encoding failure during the
          // UTF-8 retry.
          try
          {
            try
            {
                newPageEntry = appLoader.getPage(this,
                  pageEntry,
                  requestPage,
                  packageName,
                  className,
                  appLoader.getDefaultEncoding(request, response),
                  request, false);
            }
            catch (JspXMLSrcException jxse)
            {
                // XML source page - retranslate in UTF-8
                newPageEntry= appLoader.getPage(this,
                        pageEntry,
                        requestPage,
                        packageName,
                        className,
                        "UTF-8",
                        request, true);
            }
          }
          catch (JspEncodingException jee)
          {
            // invalid page encoding ... retranslate with encoding specified
            response.setContentType("text/html;charset=" +
                jee.getSpecifiedEncoding());
                newPageEntry = appLoader.getPage(this,
                        pageEntry,
                        requestPage,
                        packageName,
                        className,
                        jee.getSpecifiedEncoding(),
                        request, false);
          }
        }
        catch (IllegalAccessException iae)
        {
          // Only the exception's toString text goes into the ServletException.
          throw new ServletException(iae.toString());
        }

        pageEntryName = newPageEntry.getName();

        // if no entry is in the table yet, add the new page entry
        if (pageTable.getEntry(requestPage) == null)
          try { pageTable.putEntry(requestPage, newPageEntry); }
          catch (DuplicateEntryException dE){
                // Another thread stored an entry first. This is only logged, and the request goes
                // on with the entry it just loaded.
                servletContext.log(dE, msgs.getString("not_sync"));
          }

        // Taken while the entry lock is held, so the entry cannot be destroyed between loading and
        // use.
        newPageEntry.incrementRefCount();
        servlet = newPageEntry.getServlet();
      }
    }

    try
    {

      // Precompile requests answer with a report page and do not run the page.
      int precompileFlag = precompileOn(request);

      if (precompileFlag == PRECOMPILE_OFF)
      {
        // use servlet
        if (newPageEntry.getSingleThread())
        {
          // A single-threaded page runs one request at a time per servlet instance.
          synchronized (servlet)
          {
            servlet.service(request, response);
          }
        }
        else
        {
          servlet.service(request, response);
        }
      }
      else if (precompileFlag == PRECOMPILE_ON)
      {
        // precompile was requested so invoke compilation but not execution
        reportCompilation(request, response, true);
      }
      else if (precompileFlag == PRECOMPILE_ON_FALSE)
      {
        // precompile parameter set to false: report without executing the page
        reportCompilation(request, response, true);
      }
      else // precompileFlag must be PRECOMPILE_INVALID
      {
        if (JspUtil.needToSendError(this))
          response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                           "OracleJSP: " +
                           msgs.getString("invalid_jsp_precompile_value"));
        else
          reportCompilation(request, response, false);
      }
    }
    finally
    {
      // Runs on every path, exceptions included, to balance the incrementRefCount above. Otherwise
      // deactivatePage and waitOnActivePages would wait forever.
      newPageEntry.returnServlet(servlet);
      newPageEntry.decrementRefCount();
    }
  }

  /**
   * Value is 14; used to check the character that follows the name in a query pair.
   */
  public static final int PRECOMPILE_PARAM_LEN = "jsp_precompile".length();

  // Look for jsp_precompile in the query string.
  // Returns one of the PRECOMPILE_* values;
  // PRECOMPILE_OFF if jsp_precompile is not found.

  public static int precompileOn(HttpServletRequest request)
  {
    // Examples: no query or "a=1" gives 0. "jsp_precompile" or "x=1&jsp_precompile=true" gives 1.
    // "jsp_precompile=false" gives 2. "jsp_precompile=yes" or "jsp_precompile=" gives -1.
    // "jsp_precompilex=1" gives 0, because the character after the name is not '='.
    String queryStr = request.getQueryString();

    if (queryStr == null)
      return PRECOMPILE_OFF;

    // Must first verify that a parameter named 'jsp_precompile'
    // was passed in the query string.

    boolean found = false;

    StringTokenizer st =
      new StringTokenizer(queryStr, "&");

    while (st.hasMoreTokens())
    {
      String nvPair = st.nextToken();
      if (nvPair.startsWith("jsp_precompile"))
      {
        // A bare name with no '=' returns 1 at once, and later pairs are not examined.
        if (nvPair.length() == JspApplication.PRECOMPILE_PARAM_LEN)
          return PRECOMPILE_ON;
        else if (nvPair.charAt(JspApplication.PRECOMPILE_PARAM_LEN)
                   == '=')
        {
          found = true;
          break;
        }
      }
    }
    if (!found)
      return PRECOMPILE_OFF;

    // The value comes from getParameter, which can resolve it differently from the raw query scan
    // above.
    String precompileValue = request.getParameter("jsp_precompile");
    if (precompileValue == null)
      return PRECOMPILE_INVALID;

    if (precompileValue.equals("true"))
      return PRECOMPILE_ON;
    else if (precompileValue.equals("false"))
      return PRECOMPILE_ON_FALSE;
    else 
      return PRECOMPILE_INVALID;
  }

  public static final int PRECOMPILE_INVALID = -1;
  public static final int PRECOMPILE_OFF = 0;
  public static final int PRECOMPILE_ON = 1;
  public static final int PRECOMPILE_ON_FALSE = 2;

  // reportCompilation reports the precompilation result to the client.

  public static final String PRECOMPILE_PARAM = "jsp_precompile";

  /**
   * Writes a small HTML report. If no writer can be acquired, nothing is sent and no error is
   * raised.
   */
  private static void reportCompilation(HttpServletRequest request,
                                        HttpServletResponse response,
                                        boolean success)
  {
      PrintWriter out;
      try
      {
          out = OracleJspWriter.acquireHTMLReportWriter(response);
      }
      catch ( Exception e )
      {
          return;
      }
      
      out.println( "<HTML><BODY>" );
      out.println( "<P> <H2  ALIGN=CENTER>" + msgs.getString("jsp_msg_hdr") +"</H2> <HR  ALIGN=CENTER> <P>" );
      // The request URI is escaped before it goes into the HTML page.
      out.println( escapeHtml(request.getRequestURI()) );
      
      if ( success )
          out.println( msgs.getString("jsp_precompile_success") );
      else
          out.println( msgs.getString("invalid_jsp_precompile_value") );
        
      out.println( "</BODY></HTML>" );

      out.close();
  }

  /**
   * Null gives "". Example: "a<b&'c'" becomes "a&lt;b&amp;&#39;c&#39;".
   */
  private static String escapeHtml(String s)
  {
      if (s == null) return "";
      StringBuffer sb = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); i++)
      {
          char c = s.charAt(i);
          switch (c)
          {
              case '<': sb.append("&lt;"); break;
              case '>': sb.append("&gt;"); break;
              case '&': sb.append("&amp;"); break;
              case '"': sb.append("&quot;"); break;
              case '\'': sb.append("&#39;"); break;
              default: sb.append(c);
          }
      }
      return sb.toString();
  }

	/**
	 * Returns the name of this application.
	 *
	 */
	public synchronized String getName()
	{
		return name;
	}

	/**
	 * Returns the name of this application.
	 *
	 */
	public String getAppPath()
	{
		return getName();
	}

	/**
	 * Set the name of this application.
	 *
	 */
	protected synchronized void setName(String inName)
	{
		name = inName;
	}

	/**
	 * Set the path of this application.
	 *
	 */
	protected void setAppPath(String inPath)
	{
		setName(inPath);
	}

	/**
	 * Returns <code>true</code> if this application has globals.
	 *
	 */
	public synchronized boolean hasGlobals()
	{
		return globals != null;
	}

	/**
	 * Returns the globals instance.
	 *
	 */
	public synchronized JspGlobals getGlobals()
	{
		return globals;
	}

	/**
	 * Set the globals instance for this application.
	 *
	 */
	protected synchronized void setGlobals(JspGlobals inGlobals)
	{
		globals = inGlobals;
	}

    /**
     * Returns the class loader for this application
     *
     * @return the class loader
     */
    public synchronized JspClassProvider getClassLoader()
    {
        return classLoader;
    }

    /**
     * Returns the servlet config
     *
     * @return the ServletConfig
     */
    public synchronized ServletConfig getServletConfig()
    {
        return servletConfig;
    }

	/**
	 * Set the class loader for this application.
	 *
	 */
	protected synchronized void setClassLoader(JspClassProvider inClassLoader)
	{
		classLoader = inClassLoader;
	}

    /**
     * Returns the resource provider for the page repository
     * of this application.
     * 
     * @return the JspResourceProvider for this application
     */
    public synchronized JspResourceProvider getPageRepository()
    {
        return pageRepository;
    }

	/**
	 * Set the resource provider for this application.
	 *
	 */
	protected synchronized void setPageRepository(JspResourceProvider inPageRepository)
	{
		pageRepository = inPageRepository;
	}

    /**
     * Returns the resource provider for pages in this application.
     *
     * @return the JspResourceProvider for this application
     */
    public JspResourceProvider getPageProvider()
    {
        synchronized (pageProviderMonitor)
            { return pageProvider; }
    }

 	/**
     * Notify the globals listener of an application event
     *
     */
    protected void notifyApplicationEvent(int event)
    {
        // Event 0 fires applicationOnStart; any other value fires applicationOnEnd. If there are
        // no globals, or the instance cannot be obtained or cast, no event is sent. Exceptions
        // thrown by the listener propagate.
        ApplicationListener al;
        
        if (globals == null) return;
        
        try
            { al = (ApplicationListener)globals.getInstance(); }
        catch (Throwable t)
            { return; }
        
        if (event == ApplicationEvent.APPLICATION_ONSTART)
        {
            ApplicationEvent ae =
            	new ApplicationEvent(this, event, getServletContext());
            al.applicationOnStart(ae);
        }
        else
        {
            ApplicationEvent ae =
            	new ApplicationEvent(this, event, getServletContext());
            al.applicationOnEnd(ae);
        }
    }
    
	/**
	 * Set the page provider for this application.
	 *
	 */
	protected void setPageProvider(JspResourceProvider inPageProvider)
	{
		synchronized (pageProviderMonitor)
			{ pageProvider = inPageProvider; }
	}

	/**
	 * Returns <code>true</code> if this application is invalidated.
	 *
	 */
	protected boolean isInvalid()
	{
		return invalid;
	}

	/**
	 * Invalidate this application.
	 *
	 */
	protected synchronized void invalidate()
	{
		// Deferred while the application is referenced: needsCleanup makes decrementRefCount call
		// this again at zero. Teardown order is: set the flag, wait for active pages, end
		// sessions, remove pages, invalidate globals, remove context attributes, destroy the
		// wrapping context. The timeout thread is interrupted only after a full teardown.
		synchronized (pageProviderMonitor)
		{
			// Repeated calls do nothing. The flag is set before teardown, so callbacks made during
			// teardown return here.
			if (invalid) return;

			// application is still referenced: no invalidation right now
			if (getRefCount() > 0)
			{
				needsCleanup = true;
				return;
			}

			// set invalidated flag immediately
			// to prevent circular invalidation
			invalid = true;

			// wait for pages to complete
			// processing before deactivation
			waitOnActivePages();

			// invalidate sessions
			Enumeration sessionEnum = sessions.elements();
			while (sessionEnum.hasMoreElements())
			{
				HttpSession session = (HttpSession)sessionEnum.nextElement();
				try
				{
					if (session instanceof JspHttpSession)
						((JspHttpSession)session).destroy();
					else
						session.invalidate();
				}
				catch (Exception e) { /* ignore this */ }
			}

			// invalidate pages
			Enumeration pages = pageTable.keys();
			while (pages.hasMoreElements())
			{
				// deactivate the page
				String pageName = (String)pages.nextElement();
				// A failure on one page is swallowed so the remaining pages are still removed.
				try { deactivatePage(pageName); }
				catch (Exception e) { /* ignore this */ }
			}

			// invalidate globals
			if (globals != null)
			{
				// invalidate the globals
				try { globals.invalidate(); }
				catch (Exception e) { /* ignore this */ }
			}

			// remove application attributes from the ServletContext
            if(JspVersion.getServletVersion(nativeContext) == 1){
                 // JSDK 2.0
                 ((JspServletContext) servletContext).removeAttribute("oracle.jsp.jspSessionMgr");
                 ((JspServletContext) servletContext).removeAttribute("oracle.jsp.jspApplicationPath");
                 ((JspServletContext) servletContext).removeAttribute("oracle.jsp.jspFullApplicationPath");
            }else{
            	servletContext.removeAttribute("oracle.jsp.jspSessionMgr");
            	servletContext.removeAttribute("oracle.jsp.jspApplicationPath");
            	servletContext.removeAttribute("oracle.jsp.jspFullApplicationPath");
            }
            
            // destroy the wrapping servlet context, if any
            if (servletContext instanceof JspServletContext)
              ((JspServletContext) servletContext).destroy();
            
		}

		// send shutdown notification to timeout thread
		if (timeoutThread != null) timeoutThread.interrupt();
	}

	/**
	 * Waits for active pages to complete.
	 *
	 */
	protected void waitOnActivePages()
	{
		// pageEntry.wait() is called while holding that entry's monitor, which it releases.
		// Waiters are woken by notifyAll on the page entry.
		Enumeration e = pageTable.elements();
		while (e.hasMoreElements())
		{
			JspPageEntry pageEntry = (JspPageEntry)e.nextElement();
			synchronized (pageEntry)
			{
				while (pageEntry.getRefCount() > 0)
					try { pageEntry.wait(); }
					catch (InterruptedException ie) { /* ignore this */ }
			}
		}
	}

	/**
	 * Deactivates a page used by this application.
	 *
	 */
	protected void deactivatePage(String pageName)
	{
		// deactivate the page
		JspPageEntry pageEntry;
                // Removing the entry first means new requests cannot find it. An entry that is
                // already invalid is left alone.
                if ( (pageEntry = pageTable.removeEntry(pageName)) == null) return;
            if (pageEntry.isInvalid())
                     return;

		// The entry is destroyed only after its reference count drops to zero.
		synchronized (pageEntry)
		{
			while (pageEntry.getRefCount() > 0)
				try { pageEntry.wait(); }
				catch (InterruptedException e) { /* ignore this */ }
			pageEntry.destroy();
		}
	}

	/**
	 * Notification that a HTTP session has started.
	 *
	 */
	public void valueBound(HttpSessionBindingEvent event)
	{
		HttpSession session = event.getSession();

		// Keyed by session id; a second binding with the same id replaces the first.
		if (session != null) sessions.put(session.getId(), session);
	}

	/**
	 * Notification that a HTTP session has ended.
	 *
	 */
	public void valueUnbound(HttpSessionBindingEvent event)
	{
		HttpSession session = event.getSession();

		if (session != null)
			try
			{
				// getId throws IllegalStateException on a session that is already invalidated. The
				// catch then finds the session by identity in the table.
				session.getId();
				sessions.remove(session.getId());
			}
			catch (IllegalStateException ise)
			{
				// session is invalid: look for session in table
				Enumeration e = sessions.keys();
				while (e.hasMoreElements())
				{
					Object key = e.nextElement();
					if (session == sessions.get(key))
					{
						sessions.remove(key);
						break;
					}
				}
			}
	}

	/**
	 * Returns the application reference count.
	 *
	 */
	public synchronized int getRefCount()
	{
		return refCount;
	}

	/**
	 * Increments the application reference count.
	 *
	 */
	public synchronized void incrementRefCount()
	{
		setRefCount(refCount + 1);
	}

	/**
	 * Decrements the application reference count.
	 *
	 */
	public synchronized void decrementRefCount()
	{
        // Clamped at zero, so an extra decrement never makes the count negative.
        if (refCount > 0)
          setRefCount(refCount - 1);

		// The deferred invalidation runs when the last reference is released.
		if (refCount == 0 && needsCleanup)
			invalidate();
	}

	/**
	 * Sets the application reference count to a new value.
	 * If the new reference count is zero, notifyAll() is
	 * called on this object.
	 *
	 */
	private void setRefCount(int newCount)
	{
		refCount = newCount;
		// Wakes threads waiting on this object. Callers are synchronized, which notifyAll
		// requires.
		if (refCount == 0) this.notifyAll();
	}

	/**
	 * Returns <code>true</code> if the application should check
	 * for changed pages. The check is limited to once per second.
	 *
	 */
	protected boolean needsCheck()
	{
		// Before the first markChecked(), a check is always needed.
		if (lastCheck == 0) return true;

		long cur = System.currentTimeMillis();

		// Example: last check at 10,000 ms. At 10,900 this gives false, and at 11,001 it gives
		// true. A gap of exactly 1000 ms gives false.
		return (cur - lastCheck) > 1000;
	}

	/**
	 * Marks this application as free of newer pages.
	 *
	 */
	protected void markChecked()
	{
		lastCheck = System.currentTimeMillis();
	}

}
