/*
 * Finds or builds the JSP application that serves each request path, and rebuilds pages and
 * globals when their sources are newer than the compiled classes. The constructor turns string
 * init properties into provider, class loader and compiler classes and into flags. getApplication
 * looks up the application in a table kept per host ("server:port"). If none is registered it gets
 * syncApp, and it loads a new application through loadApplication. getPage then returns the cached
 * page, reloads it, or throws JspReloadException. Translation and compilation run through
 * reloadPage, translatePage and the JspCompiler. The application and globals-provider tables are
 * shared across threads and reached through synchronized methods.
 */
package oracle.jsp.app;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jsp.parse.Jsp2JavaParms;
import oracle.jsp.parse.JspEncodingException;
import oracle.jsp.parse.JspParseException;
import oracle.jsp.parse.OracleJsp2Java;
import oracle.jsp.provider.HttpRequestProvider;
import oracle.jsp.provider.JspClassProvider;
import oracle.jsp.provider.JspCompileException;
import oracle.jsp.provider.JspCompiler;
import oracle.jsp.provider.JspReqResourceException;
import oracle.jsp.provider.JspReqResourceProvider;
import oracle.jsp.provider.JspResourceProvider;
import oracle.jsp.provider.JspUniversalRequestProvider;
import oracle.jsp.provider.ServletContextProvider;
import oracle.jsp.runtime.JspHttpRequest;
import oracle.jsp.runtime.OracleJspRuntime;
import oracle.jsp.util.JspUtil;
import oracle.jsp.util.JspVersion;

/**
 * This class is responsible for reloading JSP files whenever the
  corresponding class files are judged to be older than the source and
 also for re-reading "globals.jsa" when that file is newer than the
 current code.
 *
 * @see JspServlet
 */

public class JspAppLoader {
  /**
   * The bundle is loaded when the class initializes, and every user-facing error text below comes
   * from it by key.
   */
  private static final String MSG_FILE = "oracle.jsp.app.LocalStrings";
  private static ResourceBundle msgs =
    ResourceBundle.getBundle(MSG_FILE);
  
  /**
   * Keys looked up in the init properties. Most are read once in the constructor.
   * PAGE_PROVIDER_ROOT, PAGE_REPOSITORY_ROOT and CLASSPATH are read again each time an application
   * or provider is built.
   */
  public static final String DEV_MODE="developer_mode";
  public static final String DEBUG_MODE="debug_mode";
  public static final String SEND_ERROR="send_error";
  public static final String DEFAULT_ERROR_ENCODING="default_error_encoding";
  public static final String EMIT_DEBUG_INFO="emit_debuginfo";
  public static final String ALIAS_TRANSLATION="alias_translation";
  public static final String DYNAMIC_ENCODING="dynamic_encoding";
  public static final String UNSAFE_RELOAD="unsafe_reload";
  public static final String SESSION_SHARING="session_sharing";
  public static final String PAGE_REPOSITORY_ROOT="page_repository_root";
  public static final String PAGE_PROVIDER_ROOT="page_provider_root";
  public static final String COMPILE_PATH="compile_path";
  public static final String CLASSPATH="classpath";
  public static final String PAGE_PROVIDER="page_provider";
  public static final String PAGE_REPOSITORY="page_repository";
  public static final String REQUEST_PROVIDER="request_provider";
  public static final String CONTEXT_PROVIDER="context_provider";
  public static final String CLASSLOADER="classloader";
  public static final String JSPCOMPILER="jspcompiler";
  public static final String JAVACCMD="javaccmd";
  public static final String SQLJCMD = "sqljcmd";
  public static final String BYPASS_SOURCE = "bypass_source";
  public static final String EXT_RES = "external_resource";
  public static final String ENCODE_TO_JAVA = "encode_to_java";
  public static final String TAGS_REUSE_DEFAULT_PARAM ="tags_reuse_default";
  public static final String REDUCE_TAGEXT_CODEGEN = "reduce_tag_code";
  public static final String FINALLY_POPBODY = "finally_popbody";
  public static final String OLD_INCLUDE_DIRECTIVE= "old_include_from_top";
  public static final String REQ_TIME_INTROSPECTION="req_time_introspection";
  public static final String WELL_KNOWN_TLD_LOC="well_known_taglib_loc",
  FORGIVE_DUP_DIR_ATTR="forgive_dup_dir_attr";
  public static final String STATIC_TEXT_IN_SAME_CLASS= "static_text_in_same_class";
  public static final String EXTRA_IMPORTS_PARAM= "extra_imports";
  public static final String EXT_RES_TIMEOUT="external_resource_timeout";
  public static final String XML_VALIDATE="xml_validate";
  public static final String NO_TLD_XML_VALIDATE="no_tld_xml_validate";
  public static final String EXCLUDE_FILE_EXT_IN_CLASSNAME=
                             "exclude_file_ext_in_classname";

  /**
   * Class names used when the matching property is absent. The constructor loads each one with
   * Class.forName.
   */
  static final String DEFAULT_PAGE_PROVIDER =
    "oracle.jsp.provider.JspFSServletContextResource";
  static final String DEFAULT_22_PAGE_PROVIDER =
    "oracle.jsp.provider.JspSCResource";
  static final String DEFAULT_PAGE_REPOSITORY =
    "oracle.jsp.provider.JspFilesystemResource";
  static final String DEFAULT_REQUEST_PROVIDER =
    "oracle.jsp.provider.JspUniversalRequestProvider";
  static final String DEFAULT_CONTEXT_PROVIDER =
    "oracle.jsp.provider.JspUniversalContextProvider";
  static final String DEFAULT_CLASSLOADER =
    "oracle.jsp.app.JspClassLoader";
  static final String DEFAULT_JSPCOMPILER =
    "oracle.jsp.app.JspJavacCompiler";
  private static String OJSP_SERVLET_NAME =
  "oracle.jsp.JspServlet";

  public static String getOJSP_SERVLET_NAME() {
    return OJSP_SERVLET_NAME;
  }
  /**
   * Subdirectory under the work or context directory where generated Java and class files go, when
   * page_repository_root is not set.
   */
  static final String DEFAULT_PAGE_PATH =
    "/_pages";
  
  /**
   * The caller's property table itself, not a copy. It is passed on to every provider and
   * repository at init, so later changes to it reach those calls.
   */
  private Hashtable appProperties;
  /**
   * Maps "server:port" to a Hashtable from lowercased request path to JspApplication. One
   * application is stored under several keys: its request path and that path's ancestors.
   */
  private Hashtable activeHostApps;
  /**
   * Placeholder application that getActiveApplication returns when no application is registered
   * for a path. Because it is shared, getApplication's synchronized block on it serializes every
   * first load, across all paths and hosts.
   */
  private JspApplication syncApp;
  private JspCompiler javaCompiler;
  private OracleJsp2Java pageTranslator;
  /**
   * Maps "server:port" to a table of globals resource providers, keyed by "/" or by an alias
   * virtual root.
   */
  private Hashtable globalsHostProviders;
  private ServletContextProvider contextProvider;
  private HttpRequestProvider requestProvider;
  /**
   * Configured implementation classes. The page provider, repository and class loader classes are
   * instantiated again for every application that loadApplication builds.
   */
  private Class pageProviderClass, pageRepositoryClass, classLoaderClass;
  private Class jspcompilerClass, requestProviderClass, contextProviderClass;
  /**
   * Defaults to true, so loaded applications and pages are rechecked against their sources unless
   * developer_mode is set to false.
   */
  protected boolean developerMode = true;
  private boolean emitDebugInfo = false;
  private boolean aliasTranslation = false;
  private boolean unsafeReload = false;
  private boolean dynamicEncoding = false;
  private boolean bypassSource    = false;
  private boolean extRes = false;
  private String tagsReuseParamValue=null;
  private String finallyPopBodyValue=null;
  private boolean reduceTagExtCodeGen = false;
  private boolean oldIncludeDirective = false;
  private boolean requestTimeIntrospection = false;
  private String  wellKnownTLDJarLoc = null;
  private boolean forgiveDupDirectiveAttr = false;
  /**
   * Defaults to true even though the other flags default to false. The constructor sets it again
   * explicitly when the property is absent.
   */
  private boolean staticTextInSameClass = true;
  private Vector  extraImports = null;
  /**
   * Stays 0 unless both external_resource is true and external_resource_timeout is given.
   */
  private int  extResTimeout = 0;
  private boolean xmlValidate = false;
  private boolean noTldXmlValidate = false;
  private boolean sessionSharing = true;
  private boolean isExcludeFileExt = false;

/**
 * Create a new application loader.  The string-valued properties are
 * kept in a hashtable and only those values needed to determine
 * where source is located and what JspCompiler to use, etc. will
 * be put into instance variables.
 *
 * @param initProperties the initialization properties specified by the user.
 * @param config the servlet configuration
 */
  public JspAppLoader(Hashtable initProperties, ServletConfig config)
        throws ServletException {
    // One scratch variable is reused for every property lookup. Each step overwrites it, so it
    // must be read right after its own get.
    String cn;
    
    // All later lookups read from this table. The three maps and the translator are created before
    // any class is resolved, so a ServletException thrown part way still leaves them set.
    appProperties = initProperties;
    activeHostApps = new Hashtable();
    globalsHostProviders = new Hashtable();
    syncApp = new JspApplication();
    pageTranslator = new OracleJsp2Java();
    // The same pattern applies to each class-valued property: the configured name or a default,
    // then Class.forName. A ClassNotFoundException becomes a ServletException that carries only
    // its text.
    cn = (String)appProperties.get(CLASSLOADER);
    if (cn == null)
      cn = DEFAULT_CLASSLOADER;
    try {
      classLoaderClass = Class.forName(cn);
    }
    catch (ClassNotFoundException e) {
      throw new ServletException(e.toString());
    }
    cn = (String)appProperties.get(PAGE_PROVIDER);
    if (cn == null) {
// On Servlet 3.0+ with no real path for the application (e.g. it runs from
// within a jar file), use JspSCResource; otherwise use the filesystem-based
// JspFSServletContextResource.
      if (JspVersion.getServletVersion(config.getServletContext()) >= 3 &&
          config.getServletContext().getRealPath("/") == null ) {
          cn = DEFAULT_22_PAGE_PROVIDER;
      } else {
          cn = DEFAULT_PAGE_PROVIDER;
      }
    }
    try {
      pageProviderClass = Class.forName(cn);
    }
    catch (ClassNotFoundException e) {
      throw new ServletException(e.toString());
    }
    cn = (String)appProperties.get(PAGE_REPOSITORY);
    if (cn == null)
      cn = DEFAULT_PAGE_REPOSITORY;
    try {
      pageRepositoryClass = Class.forName(cn);
    }
    catch (ClassNotFoundException e) {
      throw new ServletException(e.toString());
    }
    // Boolean.valueOf is true only for "true" in any case, so any other value turns sharing off.
    // The value is read here so it can be handed to the request provider created just below.
    cn = (String)appProperties.get(SESSION_SHARING);
    if (cn != null)
      sessionSharing = Boolean.valueOf(cn).booleanValue();
    cn = (String)appProperties.get(REQUEST_PROVIDER);
    if (cn == null)
      cn = DEFAULT_REQUEST_PROVIDER;
    try {
      requestProviderClass = Class.forName(cn);
    }
    catch (ClassNotFoundException e) {
      throw new ServletException(e.toString());
    }
    try {
      // newInstance needs a public no-argument constructor. Any failure, including a failed cast
      // to HttpRequestProvider, is reported as a ServletException.
      requestProvider = (HttpRequestProvider)requestProviderClass.newInstance();
// setting values of the session sharing parameters for UniversalRequestProvider 
      if (requestProvider instanceof JspUniversalRequestProvider) {
        JspUniversalRequestProvider urp =
          (JspUniversalRequestProvider) requestProvider;
        urp.setSessionSharing(sessionSharing);
      }
    }
    catch (Exception e) {
      throw new ServletException(e.toString());
    }
    cn = (String)appProperties.get(CONTEXT_PROVIDER);
    if (cn == null)
      cn = DEFAULT_CONTEXT_PROVIDER;
    try {
      contextProviderClass = Class.forName(cn);
    }
    catch (ClassNotFoundException e) {
      throw new ServletException(e.toString());
    }
    try {
      // One context provider instance is created here and shared by all applications through
      // getContextProvider.
      contextProvider = (ServletContextProvider)
        contextProviderClass.newInstance();
    }
    catch (Exception e) {
      throw new ServletException(e.toString());
    }
    cn = (String)appProperties.get(JSPCOMPILER);
    if (cn == null)
      cn = DEFAULT_JSPCOMPILER;
    try {
      jspcompilerClass = Class.forName(cn);
    }
    catch (ClassNotFoundException e) {
      throw new ServletException(e.toString());
    }
    try {
      // The compiler gets all the init properties before any command override is applied. The
      // override calls below come after init so they are not replaced by it.
      javaCompiler = (JspCompiler)jspcompilerClass.newInstance();
    }
    catch (Exception e) {
      throw new ServletException(e.toString());
    }
    javaCompiler.init(initProperties);
    cn = (String)appProperties.get(JAVACCMD);
    // The javac and sqlj command overrides apply only when the configured class is exactly
    // JspJavacCompiler. equals on the Class object excludes subclasses, and a value set for any
    // other compiler is ignored.
    if (cn != null && jspcompilerClass.equals
	(JspJavacCompiler.class))
      ((JspJavacCompiler)javaCompiler).setJavacCmd(cn);
    cn = (String)appProperties.get(SQLJCMD);
    if (cn != null && jspcompilerClass.equals
	(JspJavacCompiler.class))
      ((JspJavacCompiler)javaCompiler).setSqljCmd(cn);

    cn = (String)appProperties.get(DEV_MODE);
    if (cn != null) {
      developerMode = Boolean.valueOf(cn).booleanValue();
    }
    cn = (String)appProperties.get(EMIT_DEBUG_INFO);
    if (cn != null) {
      emitDebugInfo = Boolean.valueOf(cn).booleanValue();
    }
    cn = (String)appProperties.get(ALIAS_TRANSLATION);
    if (cn != null) {
      aliasTranslation = Boolean.valueOf(cn).booleanValue();
    }
    cn = (String)appProperties.get(UNSAFE_RELOAD);
    if (cn != null) {
      unsafeReload = Boolean.valueOf(cn).booleanValue();
    }
    cn = (String)appProperties.get(DYNAMIC_ENCODING);
    if (cn != null) {
      dynamicEncoding = Boolean.valueOf(cn).booleanValue();
    }
    cn = (String) appProperties.get(BYPASS_SOURCE);
    if (cn != null) {
      bypassSource = Boolean.valueOf(cn).booleanValue();
    }    
    cn = (String) appProperties.get(EXT_RES);
    if (cn != null) {
      extRes = Boolean.valueOf(cn).booleanValue();
    }
    cn=(String)appProperties.get(TAGS_REUSE_DEFAULT_PARAM);
    if(cn != null) {
      // This writes a static runtime field, so the last loader constructed sets it for the whole
      // class. Any value except "false" or "none" (ignoring case) turns reuse on. For example,
      // "compiletime" gives true, and "None" gives false.
      OracleJspRuntime.tagReuseDefault =  
         !(cn.equalsIgnoreCase("false") || cn.equalsIgnoreCase("none") ); 
    }
    else {
      OracleJspRuntime.tagReuseDefault = false; //false is the default value
    }
    // Page translation later receives the uppercased value. For example, "compiletime" becomes
    // "COMPILETIME", and a missing property becomes "NONE".
    if (cn != null) {
      tagsReuseParamValue = cn.toUpperCase();
    }
    else {
      tagsReuseParamValue = "NONE";
    }
    // Kept as given, possibly null, and handed to every page translation through
    // setFinallyPopBody.
    finallyPopBodyValue=(String)appProperties.get(FINALLY_POPBODY);
    cn=(String)appProperties.get(REDUCE_TAGEXT_CODEGEN);
    if(cn != null) {
      reduceTagExtCodeGen = Boolean.valueOf(cn).booleanValue();
    }
    cn=(String)appProperties.get(OLD_INCLUDE_DIRECTIVE);
    if(cn != null) {
      oldIncludeDirective = Boolean.valueOf(cn).booleanValue();
    }
    cn=(String)appProperties.get(REQ_TIME_INTROSPECTION);
    if(cn != null) {
      requestTimeIntrospection = Boolean.valueOf(cn).booleanValue();
    }
    // Null when not configured. reloadPage then leaves the translator's own default location in
    // place.
    wellKnownTLDJarLoc = (String)appProperties.get(WELL_KNOWN_TLD_LOC);
    cn=(String)appProperties.get(ENCODE_TO_JAVA);
    if(cn != null) {
      // A static flag shared by every user of JspUtil in the process. It is changed only when the
      // property is present.
      JspUtil.encodeToJavaFlag = Boolean.valueOf(cn).booleanValue();
    }
    cn = (String)appProperties.get(FORGIVE_DUP_DIR_ATTR);
    if(cn != null) {
      forgiveDupDirectiveAttr = Boolean.valueOf(cn).booleanValue();
    }
    cn = (String)appProperties.get(STATIC_TEXT_IN_SAME_CLASS);
    if(cn != null) {
      staticTextInSameClass= Boolean.valueOf(cn).booleanValue();
    } else {
     staticTextInSameClass = true;
    }

    cn = (String)appProperties.get(EXTRA_IMPORTS_PARAM);
    if(cn != null) {
      // Parsed once into a Vector. The same instance is passed to every page translation.
      extraImports = JspUtil.parseExtraImports(cn);
    }

    cn = (String)appProperties.get(EXT_RES_TIMEOUT);
    // The timeout is parsed only when external_resource was enabled earlier in this constructor,
    // so the order of these two reads matters. A non-numeric value makes Integer.valueOf throw
    // NumberFormatException out of the constructor.
    if(cn != null)  {
      if(extRes) {
        extResTimeout = Integer.valueOf(cn).intValue(); 
      }
    }

    cn = (String)appProperties.get(XML_VALIDATE);
    if(cn != null)  {
      xmlValidate = Boolean.valueOf(cn).booleanValue();
    }

    cn = (String)appProperties.get(NO_TLD_XML_VALIDATE);
    if(cn != null)  {
      noTldXmlValidate = Boolean.valueOf(cn).booleanValue();
    }

    cn = (String)appProperties.get(EXCLUDE_FILE_EXT_IN_CLASSNAME);
    if(cn != null)  {
      isExcludeFileExt = Boolean.valueOf(cn).booleanValue();
    }
    else {
      isExcludeFileExt = false;
    }

  }

  public ServletContextProvider getContextProvider() 
  {           
    // Returns the single instance created in the constructor, not a new one per call.
    return contextProvider;
  }       
        
  public HttpRequestProvider getRequestProvider() 
  {       
    return requestProvider;
  }   
    
  /**  
 * Get the correct application for the specified request path.  If no
   application is active for the path, or the active one is due for a
   check and its globals file or class loader has changed, a new
   application is loaded.
 *
 * @param reqCtx The information (the request, provider, etc.) for
   the JSP file being requested
 * @return the JspApplication for this path.
 * @exception FileNotFoundException if globals provider is invalid
 * @exception ServletException if something is wrong with the request
 * @exception IOException if compilation errors occur
 * @exception JspCompileException occurs during Java compile phase
   when using an external compiler.
 * @exception JspParseException normally a JavaCompileException will result
   for any parse error.
 */
  public JspApplication getApplication(JspRequestContext reqCtx)
        throws ServletException, IOException, JspReloadException,
               JspCompileException, JspParseException,
               JspReqResourceException, FileNotFoundException {
    // globalsPath stays null when no globals.jsa is found. isValid and loadApplication read null
    // as an application without globals.
    JspApplication app;
    String reqPath, appPath, globalsPath = null;
    JspResourceProvider globalsProvider;
    boolean recheck, isInActive = false;
    // The last path segment and any protocol part are removed, and the result is lowercased.
    // Lookups in the per-host table are therefore case-insensitive.
    reqPath = getRequestPath(reqCtx.request);
    appPath = reqPath.toLowerCase();
    // Never null: a miss returns syncApp, which marks that nothing is loaded yet for this path.
    app = getActiveApplication(appPath, reqCtx.getRequest());
    // The globals provider is resolved on every request. Alias translation is tried only when
    // page_provider_root is unset.
    globalsProvider = getGlobalsProvider(reqCtx,
      (String)appProperties.get(PAGE_PROVIDER_ROOT), aliasTranslation);
    if (globalsProvider == null) {
      throw new ServletException(msgs.getString("no_server_root"));
    }
    // Outside developer mode, an application that is already registered is returned without any
    // check for changes.
    recheck = developerMode;
    if (app == syncApp)
      isInActive = true;
    // A placeholder is always examined. A loaded application is examined only in developer mode
    // and when needsCheck says it is due. markChecked is called before the check runs.
    if (isInActive || (recheck && app.needsCheck())) {
      app.markChecked();      
      try {
        // A missing globals.jsa is not an error. globalsPath stays null and the application is
        // treated as having no globals.
        globalsPath = locateGlobals(reqCtx, globalsProvider);
      }
      catch (FileNotFoundException fnf) {
      }
      // isValid is always false for syncApp, so a first request for a path always enters the
      // reload block.
      if (!isValid(app, globalsPath)) {
        synchronized (app) {
          // Checked again after taking the lock. If another thread invalidated this application or
          // registered a different one for the path meanwhile, a JspReloadException is thrown and
          // nothing is loaded twice.
          if (app.isInvalid() || app != getActiveApplication(appPath, reqCtx.getRequest())) {
            throw new JspReloadException();
          }
          // The stale application is unregistered from every key and invalidated before its
          // replacement is registered. syncApp is never invalidated.
          if (!isInActive)
            invalidate(app);
          try {
            // loadApplication can return an application that is already registered for the same
            // globals directory. The result is registered under this request path and its
            // ancestors.
            app = addActiveApplication(loadApplication(globalsPath, 
              globalsProvider, reqCtx), appPath, reqCtx.getRequest());
          }
          catch (IllegalAccessException iae) {
            throw new ServletException(iae.toString());
          }
          catch (InstantiationException ie) {
            throw new ServletException(ie.toString());
          }
          catch (ClassNotFoundException cnfe) {
            throw new ServletException(cnfe.toString());
          }
          // Each return path increments the reference count exactly once, for both new and
          // existing applications.
          app.incrementRefCount();
          return app;
        } 
      }
    }
    // Reached when no check was due, or when the check found the application still valid.
    app.incrementRefCount();
    return app;
  }
  
  /*
   * Decides whether an already loaded page must be rebuilt.
   * Protected so that subclasses can override it.
   */
  protected boolean needsPageRebuildinGetPage (JspApplication app,
                                               JspPageEntry pageEntry,
                                               String requestPage,
                                               HttpServletRequest req)
    throws JspReqResourceException, IOException, FileNotFoundException
  {
    // Without an entry the page is always built. Outside developer mode an existing entry is kept.
    // Otherwise it is rebuilt only when the source is newer than the entry's time stamp. For
    // example, entry 1000 and source 1200 give true, while equal times give false. An entry left
    // at 0 by a failed translation is always rebuilt.
    try {
      JspResourceProvider pageProvider = app.getPageProvider();
      
      if (pageEntry == null)
        return true;
      else if (!developerMode)
        return false;
      else if (pageEntry.getLastModified() >= 
	       getLastModified(pageProvider, 
			       pageProvider.translateFromFullPath(requestPage),
                               req))
        return false;
      else
        return true;
    } catch ( FileNotFoundException e ) {
      // we assume the jsp file must be removed, but the .class file still exists
      if ( bypassSource ) 
	return false;
      else
	throw e;
    }
  }

  /**
 * Get the JspServlet or tag for the
 * specified resource.  If the resource has been accessed before, 
 * the resource is checked to see if it needs to be reloaded before
 * returning it.
 *
 * @param app This JspApplication that contains the data to bind the
 *     JspPageEntry to
 * @param pageEntry An existing JspPageEntry or null if none has been
 *     defined.
 * @param requestPage The path to the JSP file
 * @param packageName The full package of the file
 * @param className The name of the JSP file without an on extension
 * @param encoding The IANA (standard) name of the file as set in the
 * configuration table.
 * @param req The HTTP request bound to this file
 * @return The instantiated JspPageEntry.
 * @exception IOException if thrown during the JSP to Java conversion
 * @exception ServletException may occur for some unusual errors
 * @exception IllegalAccessException occurs when a class is not public
 *     at any point during the load
 * @exception JspReloadException if the contents of a file have changed while
 *     it was in use
 * @exception JspParseException if a parsing error is found during
 *     JSP to Java conversion time
 * @exception JspEncodingException occurs when an improperly named encoding
 *     is passed into the translation phase of a load.
 * @exception JspCompileException occurs during Java compile phase
 *     when using an external compiler.
 */
  public JspPageEntry getPage(JspApplication app, JspPageEntry pageEntry,
                              String requestPage, String packageName,
                              String className, String encoding,
                              HttpServletRequest req, boolean xmlStyleSrc)
    throws IOException, ServletException, IllegalAccessException,
    JspReloadException, JspParseException, JspEncodingException,
    JspCompileException, JspReqResourceException
  {
    // The class loader is looked at only when the page has changed. Whether it has loaded classes
    // decides whether the page can be swapped in place.
    JspClassProvider cl;
    
    // No entry yet means a first load. loadPage builds a new entry instead of reusing one.
    if (pageEntry == null)
      return loadPage(app, requestPage, packageName, className, encoding, req,
                      xmlStyleSrc);
    else if ( !needsPageRebuildinGetPage(app, pageEntry, requestPage, req))
      return pageEntry;
    else {
      cl = app.getClassLoader();
      // A loader that is not empty may already hold the old class. With unsafe_reload a fresh
      // loader replaces it and only this page is reloaded. Otherwise the whole application is
      // invalidated and JspReloadException tells the caller to start again.
      if (!cl.isEmpty()) {
        if (unsafeReload) {
          app.setClassLoader(cl.reinstantiate());
          app.deactivatePage(requestPage);
          return loadPage(app, requestPage, packageName, className, encoding,
                          req, xmlStyleSrc);
        }
        else {
          invalidate(app);
          throw new JspReloadException();
        }
      }
      else {
        // With an empty loader the page is reloaded into the same application. The previous
        // entry's encoding is kept when the caller gives none.
        app.deactivatePage(requestPage);
        return loadPage(app, requestPage, packageName, className,
                        ((encoding != null) ? encoding :
                         pageEntry.getEncoding()), req, xmlStyleSrc);
      }
    }
  }

  /**
 * Invalidate all active applications of all hosts.
 */
  public void destroy() {
    // Goes through every host's table. Each application is invalidated and unregistered from all
    // hosts.
    Enumeration hostAppsEnum = activeHostApps.elements();
    while(hostAppsEnum.hasMoreElements())
    {
        Hashtable activeApps = (Hashtable)hostAppsEnum.nextElement();
        // A copy is enumerated: invalidate removes every key of an application from activeApps.
        Enumeration e = ((Hashtable)activeApps.clone()).elements();
        while (e.hasMoreElements()) {
            invalidate((JspApplication)e.nextElement());
        }
    }
  }

  private JspResourceProvider getGlobalsProvider(JspRequestContext reqCtx, 
                                                 String root,
                                                 boolean checkAliased)
    throws ServletException
  {
    // Aliases are worked out only when alias translation is on and no fixed provider root is
    // configured. In every other case the single root provider for the host is used.
    if (checkAliased && root == null) {
      HttpServletRequest request = reqCtx.request;
      String requestURI, translatedPath, servletPath, pathInfo, realPath;
      JspResourceProvider p = null;
      int i, match, start;
      String comparePath, alias;
      
      // Wrapper requests are unwrapped so that the container's own path info, translated path and
      // real path are compared.
      while (request instanceof JspHttpRequest) {
        request = ((JspHttpRequest)request).getNativeRequest();
      }
      requestURI = JspUtil.stripTarget(request.getRequestURI());
      translatedPath = request.getPathTranslated();
      servletPath = request.getServletPath();
      pathInfo = request.getPathInfo();
      realPath = null;
// Normalize the servlet path and the path info by adding the servlet path
// to the path info.
      if (servletPath != null && !JspUtil.servletPathContainsServletName(request)) {
        if (pathInfo == null)
          pathInfo = servletPath;
        else 
          pathInfo = servletPath + pathInfo;
      } 
      realPath = request.getRealPath(pathInfo);
      // Without both paths there is nothing to compare, so the request is treated as not aliased.
      if (translatedPath == null || realPath == null) {
        return getRootProvider(reqCtx, root);
      }
      // Both paths use forward slashes from here on. On Windows they are also lowercased so the
      // comparison ignores case.
      translatedPath = translatedPath.replace(File.separatorChar, '/');
      realPath = realPath.replace(File.separatorChar, '/');
      if (File.separatorChar == '\\') {
        translatedPath = translatedPath.toLowerCase();
        realPath = realPath.toLowerCase();
      }
      // Only the first double slash is collapsed, so "a//b" becomes "a/b".
      i = realPath.indexOf("//");
      if (i != -1) {
        realPath = realPath.substring(0, i) + realPath.substring(i+1);
      }
      // Both paths lose their last segment and end with '/'. If they are then equal, the request
      // maps straight into the document root and needs no alias.
      translatedPath = JspUtil.stripTarget(translatedPath) + '/';
      realPath = JspUtil.stripTarget(realPath) + '/';
      if (realPath.equals(translatedPath)) {
        return getRootProvider(reqCtx, root);
      }
      start = 0;
      match = 0;
      alias = "";
      comparePath = requestURI;
      translatedPath = JspUtil.stripTarget(translatedPath);
      
      // Leading segments of the request URI move into alias until the rest appears in the
      // translated path. For example, comparePath "/docs/sub" and translatedPath
      // "/data/manual/sub" give alias "/docs" with physical root "/data/manual". If the first try
      // already matches, as with "/app/x" in "/srv/app/x", the alias is "/app" and the root
      // "/srv/app".
      while (start != -1) {
        match = translatedPath.lastIndexOf(comparePath);
        if (match != -1) {
          if (alias.length() == 0) {
            start = comparePath.indexOf("/", 1);
            if (start == -1) {
              alias = comparePath;
            }
            else {
              alias = comparePath.substring(0, start);
            }
            match += alias.length();
          }
          return getAliasedProvider(reqCtx, alias, 
                                    translatedPath.substring(0, match).replace('/', File.separatorChar));
        }
        else {
          start = comparePath.indexOf("/", 1);
          // No segment of the URI matched. The whole URI becomes the alias, and the whole
          // translated directory becomes its physical root.
          if (start == -1) {
            alias += comparePath;
            return getAliasedProvider(reqCtx, alias, 
                                      translatedPath.replace('/', File.separatorChar));
          }
          else {
            alias += comparePath.substring(0, start);
            comparePath = comparePath.substring(start);
          }
        }
      }
      throw new ServletException(msgs.getString("no_path_root"));
    }
    else {
      return getRootProvider(reqCtx, root);
    }
  }
  
  private synchronized Hashtable getGlobalsProviderForHost(JspRequestContext reqCtx)
  {
      // Tables are keyed by server name and port, so each virtual host keeps its own providers.
      // Synchronizing on the loader makes creating a missing table atomic.
      HttpServletRequest req = reqCtx.getRequest();
      String hostInfo = req.getServerName() + ":" + req.getServerPort();
      Hashtable globalsTable = (Hashtable)globalsHostProviders.get(hostInfo);
      if (globalsTable == null) {
          globalsTable = new Hashtable();
          globalsHostProviders.put(hostInfo, globalsTable);
      }
      return globalsTable;
  }

  private JspResourceProvider getRootProvider(JspRequestContext reqCtx,
                                              String root)
    throws ServletException
  {
    Hashtable globalsProviders = getGlobalsProviderForHost(reqCtx);
    JspResourceProvider p;
    
    // One root provider is created per host and kept under "/". root may be null, which leaves the
    // root choice to the provider's init.
    if ((p = (JspResourceProvider)globalsProviders.get("/")) == null) {
      try {
        p = (JspResourceProvider)pageProviderClass.newInstance();
      }
      catch (Exception e) {
        throw new ServletException(e.toString());
      }
      p.init(root, null, "/", reqCtx.servletContext, reqCtx.request, appProperties);
      globalsProviders.put("/", p);
    }
    return p;
  }
  
  private JspResourceProvider getAliasedProvider(JspRequestContext reqCtx,
                                                 String vRoot, String pRoot)
    throws ServletException
  {
    Hashtable globalsProviders = getGlobalsProviderForHost(reqCtx);
    JspResourceProvider p;
    // Providers are cached per virtual root. The alias root is still set on the request context
    // every call, even when the provider comes from the cache.
    if ((p = (JspResourceProvider)globalsProviders.get(vRoot)) == null) {
      try {
        p = (JspResourceProvider)pageProviderClass.newInstance();
      }
      catch (Exception e) {
        throw new ServletException(e.toString());
      }
      p.init(pRoot, vRoot, "/", reqCtx.servletContext, reqCtx.request, appProperties);
      globalsProviders.put(vRoot, p);
    }
    reqCtx.setAliasRoot(vRoot);
    return p;
  }
  
  private boolean loadGlobals(JspApplication app, long modified)
    throws ClassNotFoundException, IllegalAccessException, InstantiationException
  {
    // Returns false when the repository holds no saved globals info. The caller then translates
    // globals.jsa again instead of loading the old class.
    Object globalsInfo = JspGlobals.deserializeInfo(app.getPageRepository());
    Class sClass = null;
    Object gInst;

    if (globalsInfo == null)
      return false;
    String appPath = app.getAppPath();
    // The package comes from the application path. For example, "/shop/cart" gives "shop.cart",
    // while "/" gives the empty string and a Globals class in the default package.
    String packageName = (appPath.length() <= 1) ? "" : 
      appPath.substring(1).replace('/', '.');
    packageName = JspUtil.encodeToJavaIdentifier(packageName, '.');
    if (packageName.length() > 0) {
      sClass = app.getClassLoader().loadClass(packageName +
                    "." + "Globals");
    }
    else {
      sClass = app.getClassLoader().loadClass("Globals");
    }
    gInst = sClass.newInstance();
    // The new JspGlobals receives the application and the modified time, which becomes the time
    // stamp later compared with page classes. Its reference is not kept here.
    new JspGlobals(gInst, app, "/", app.getPageProvider(),
                   app.getPageRepository(), modified, globalsInfo);
    return true;
  }

  private JspPageEntry loadPage(JspApplication app, String requestPage,
                                String packageName, String className,
                                String encoding, HttpServletRequest req, boolean xmlStyleSrc)
    throws FileNotFoundException, IOException, IllegalAccessException, ServletException,
      JspParseException, JspCompileException, JspReqResourceException
  {
    String entryName;

    // The entry name is the fully qualified class name, or the bare class name when there is no
    // package.
    entryName = (packageName == null || packageName.length() == 0) ? className :
      packageName + "." + className;
    return reloadPage(app, new JspPageEntry(entryName), requestPage,
		      packageName, className, encoding, req, xmlStyleSrc);
  }

  private JspPageEntry reloadPage(JspApplication app, JspPageEntry pageEntry,
                                  String requestPage, String packageName,
                                  String className, String encoding, HttpServletRequest req,
                                  boolean xmlStyleSrc)
    throws FileNotFoundException, IOException, IllegalAccessException, ServletException,
      JspParseException, JspEncodingException, JspCompileException, JspReqResourceException 
  {
    JspResourceProvider pageProvider = app.getPageProvider();
    JspResourceProvider pageRepository = app.getPageRepository();
    long modified = 0;
    int language = 0;
    // The path is made relative to the provider first, so the canonical check and all derived file
    // names use provider paths.
    requestPage = pageProvider.translateFromFullPath(requestPage);
    String canonicalPath = getCanonicalPath(pageProvider, requestPage);
    // The request must name the file exactly as the provider's canonical form does. For example,
    // "/dir/Index.jsp" whose canonical name ends in "index.jsp" becomes "/dir/index.jsp", which
    // differs, so the request is rejected.
    if (!canonicalPath.equals(requestPage)) {
      throw new ServletException(MessageFormat.format
                                 (msgs.getString("invalid_request"),
                                  new Object[] {JspUtil.getTarget(requestPage),
                                                JspUtil.getTarget(canonicalPath)}));
    }
    requestPage = canonicalPath;
    
    // The class name is derived from the canonical page path, and the className passed in is
    // replaced.
    className = JspUtil.getClassNameFromURL(requestPage, isExcludeFileExt);

    // The repository class path is the lowercased, identifier-encoded directory plus the class
    // name. For example, a page in "/Dir" gives the encoded form of "/dir" plus "/" plus className
    // plus ".class".
    String javaClass = JspUtil.encodeToJavaIdentifier(JspUtil.stripTarget(requestPage).toLowerCase(), '/') + "/"
      + className + ".class";
    String javaPage = null;
    // .sqljsp pages generate a .sqlj source and every other page a .java source. The compiler
    // later gets the matching file name.
    if (requestPage.endsWith(".sqljsp"))
	javaPage = JspUtil.replaceTargetExtension(javaClass, ".sqlj");
    else
        javaPage = JspUtil.replaceTargetExtension(javaClass, ".java");
    String extResName = null;
    if(extRes) {
      extResName = JspUtil.replaceTargetExtension(javaClass, ".res");
    }

    // A nonzero value is the time stamp of a class that is still current. The page is then only
    // loaded and not translated again.
    modified = needsPageRebuild(requestPage, pageProvider, javaClass, pageRepository,
                                app.getGlobals(), req);
    if (modified != 0) {
      return  instantiatePage(pageEntry, app, packageName, className, modified);
    }
    else {
        String jdkEncoding = null;
        // A null encoding is allowed and passes null to the writer and compiler. A name with no
        // Java equivalent fails before any file is opened.
        if (encoding != null) {
          jdkEncoding = JspUtil.convIANAtoJavaEncoding(encoding, false);
          if (jdkEncoding == null) {
            throw new IOException(MessageFormat.format(msgs.getString("bad_encoding"), 
                                                       new Object[] 
                                                       {requestPage, encoding}));
          }
        }
        InputStream readS = new BufferedInputStream(fromStream(pageProvider, requestPage, req));
        // The mark lets the translator reset the stream, as long as it reads no more than
        // 1024*1024 bytes past this point.
        readS.mark(1024*1024);
        PrintWriter writeS = null;
        OutputStream outResS = null;
        boolean opened = false;
        // If opening the generated source fails, the finally block closes the page source that was
        // already open, so no reader is left open.
        try {
          writeS = pageRepository.toPrintWriter(javaPage, jdkEncoding);
          if (extRes) {
            outResS = pageRepository.toStream(extResName);
          }
          opened = true;
        } finally {
          if (!opened) {
            readS.close();
            if (writeS != null)
              writeS.close();
          }
        }
        // The same parameter object is passed to the translator and then to the compiler. Fields
        // the translator updates, such as encoding, reach the compile step and the entry.
        Jsp2JavaParms parmNames = new Jsp2JavaParms();
        parmNames.packageName = packageName;
        parmNames.className = className;
	parmNames.encoding = encoding;
        parmNames.resourceProvider = pageProvider;
        // given as a reference
        parmNames.cachedConfigTable   = app.cachedConfigTable;
        parmNames.pagePath = JspUtil.stripTarget(requestPage) + "/";
        parmNames.classLoader = app.getClassLoader();
	parmNames.setCompileTagReuseParms(tagsReuseParamValue);
	parmNames.setFinallyPopBody(finallyPopBodyValue);
	parmNames.reduceTagExtCodeGen = reduceTagExtCodeGen;
	parmNames.oldIncludeDirective = oldIncludeDirective;
        parmNames.requestTimeIntrospection = requestTimeIntrospection;
        if (wellKnownTLDJarLoc != null) // only override the default when configured
           parmNames.wellKnownTLDJarLoc = wellKnownTLDJarLoc;
        parmNames.staticTextInBytes  = false;
        parmNames.forgiveDupDirectiveAttr = forgiveDupDirectiveAttr;
        parmNames.staticTextInSameClass =  staticTextInSameClass;
        parmNames.extraImports  = extraImports;
        // The TLD check is the reverse of no_tld_xml_validate, so it is on unless that property is
        // true.
        parmNames.validate      = (xmlValidate)? true : false; //xml Validate
        parmNames.tldXmlValidate = !noTldXmlValidate; //TLD validate 
        parmNames.genLineInfo   = emitDebugInfo;
        parmNames.sourceFileName = requestPage;
        parmNames.xmlStyleSrc    = xmlStyleSrc;
        parmNames.compileHttpReq = req;
        // The entry is cleared before translating. If translation or compilation throws, its time
        // stamp stays 0, and needsPageRebuildinGetPage rebuilds it on the next request.
        pageEntry.setLastModified(0);
        pageEntry.setEncoding(null);

        try {
          // All three streams are closed whether or not translation throws, and before compilation
          // reads the generated file.
          language=translatePage(readS, writeS, outResS, parmNames);
        } finally {
        	if (readS != null)
            readS.close();
        	if (writeS != null)
            writeS.close();
        	if (outResS != null)
            outResS.close();
   	}

      // The compiler's returned time becomes the entry's time stamp. The entry's encoding is the
      // value left in parmNames after translation.
      modified = javaCompiler.compile(javaPage, language, 
                                      jdkEncoding, pageRepository, pageProvider, parmNames);
      pageEntry.setEncoding(parmNames.encoding);
      return instantiatePage(pageEntry, app, packageName, className, modified);
    }
  }
  
  private JspPageEntry instantiatePage(JspPageEntry pageEntry, JspApplication app, 
                                       String packageName, String className, long modified)
    throws ServletException, IllegalAccessException
  {
    String classToLoad = className;
    Class sClass = null;
    Servlet servlet = null;
    
    // An empty package name loads the class from the default package.
    if (packageName.length() > 0)
      classToLoad = packageName + "." + className;
    try {
      sClass = app.getClassLoader().loadClass(classToLoad);
    }
    catch (ClassNotFoundException e) {
      // A missing class is logged to the application's servlet context before the ServletException
      // is thrown. The entry is left unchanged.
      app.getServletContext().log(e, MessageFormat.format
                              (msgs.getString("cannot_load_class"),
                               new String[] {classToLoad}));
      throw new ServletException(e.toString());
    }
    // The entry's configuration, class and time stamp are set together, only after the class
    // loaded.
    pageEntry.setServletConfig(app);
    pageEntry.setServletClass(sClass);
    pageEntry.setLastModified(modified);
    return pageEntry;
  }

  /**
   * Returns the Globals.class time only when it is strictly newer than globals.jsa. For example,
   * source 100 and class 200 give 200, while equal times give 0. Any failure to read either time
   * also gives 0, which makes the caller translate again.
   */
  private long needsGlobalsRebuild(JspApplication app, HttpServletRequest req) {
    long classLastModified = 0;
    long jsaLastModified = 0;
    
    try {
      classLastModified = getLastModified(app.getPageRepository(),
                                                 "Globals.class", req);
    }
    catch (Exception e) {
      return 0;
    }
    try {
      jsaLastModified = getLastModified(app.getPageProvider(), "globals.jsa", req);
    }
    catch (Exception e) {
      return 0;
    }
    if (jsaLastModified < classLastModified)
      return classLastModified;
    else
      return 0;
  }

  /**
   * Returns the class time stamp when the compiled page can be used as is. Returns 0 when it must
   * be rebuilt: the class is missing or unreadable, the source is newer than the class, or the
   * class is older than the globals. With bypass_source a missing source leaves pm at 0, so an
   * existing class is used.
   */
  private long needsPageRebuild(String requestPage, JspResourceProvider provider, 
                                String javaClass, final JspResourceProvider pageRepository, 
				JspGlobals globals, final HttpServletRequest req)
  {
    long cm = 0, pm = 0;
    try {
      // A class that cannot be read counts as missing, so the page is rebuilt.
      cm = getLastModified(pageRepository, javaClass, req);
    }
    catch (Exception e) {
      return 0;
    }
    try {
      pm = getLastModified(provider, requestPage, req); 
    }catch (FileNotFoundException fnfe) {
	if (   !bypassSource )
	    return 0;
    }
    catch (Exception e) {
      return 0;
    }
    // A source newer than the class forces a rebuild. For example, class 500 and source 600 give
    // 0.
    if (cm < pm) {
      return 0;
    }
    // Page classes older than the current globals are rebuilt too, so a changed globals.jsa
    // refreshes every page of its application.
    if (globals != null) {
      if (cm < globals.getModified()) {
        return 0;
      }
    }
    return cm;
  }

  private String locateGlobals(JspRequestContext reqCtx,
                               JspResourceProvider globalsProvider)
    throws FileNotFoundException, JspReqResourceException
  {
    boolean done = false;
    InputStreamReader readS;
    // The search starts at the request's directory and moves toward the root, so the nearest
    // globals.jsa wins.
    String globalsPath = globalsProvider.translateFromFullPath(getRequestPath(reqCtx.request));
    
    while (!done) {
      try {
        // The root is joined without an extra slash, giving "/globals.jsa" instead of
        // "//globals.jsa".
        if (globalsPath.equals("/"))
          readS = fromReader(globalsProvider, globalsPath + "globals.jsa",
                             reqCtx.request);
        else
          readS = fromReader(globalsProvider, globalsPath + "/" + "globals.jsa",
                             reqCtx.request);
        // The reader is opened only to prove the file exists and is closed at once.
        readS.close();
        return globalsPath;
      }
      catch (FileNotFoundException fnf) {
        // Each miss drops the last segment and tries again. For example, "/a/b" tries
        // "/a/b/globals.jsa" and then "/a/globals.jsa". Once the path is one character or shorter,
        // the miss is reported as FileNotFoundException.
        if (globalsPath.length() > 1) {
          globalsPath = JspUtil.stripTarget(globalsPath);
        }
        else {
          throw fnf;
        }
      }
      catch (IOException ioe) {
        // Any other read failure is also treated as a miss at this level.
        if (globalsPath.length() > 1) {
          globalsPath = JspUtil.stripTarget(globalsPath);
        }
        else {
          throw new FileNotFoundException();
        }
      }
    }
    return null;
  }
  
  private JspApplication loadApplication(String globalsPath,
                                         JspResourceProvider globalsProvider,
                                         JspRequestContext reqCtx)
    throws FileNotFoundException, IOException, IllegalAccessException,
      InstantiationException, ClassNotFoundException, JspCompileException, 
        JspParseException, JspReqResourceException {
    String path = null;
    JspApplication app = null;
    String appPath = null;
    boolean hasGlobals = (globalsPath != null);
    String defaultEncoding ;
    // Without globals the application covers the provider root, and every page belongs to it.
    if (!hasGlobals) globalsPath = "/";
    appPath = globalsProvider.translateToFullPath(globalsPath).toLowerCase();
    // The root of a context other than "/" comes as "/ctx/"; it is keyed as "/ctx", like request paths.
    if (appPath.length() > 1 && appPath.endsWith("/"))
      appPath = appPath.substring(0, appPath.length() - 1);
    
    // Another request path may already have loaded the application for this globals directory.
    // That instance is reused so paths sharing one globals.jsa share one application.
    app = getActiveApplication(appPath, reqCtx.getRequest());
    if (app != syncApp)
      return app;
    Object gInst = null;
    long modified = 0;
    // Every application gets its own provider instance, initialized relative to the globals
    // provider and rooted at the globals directory.
    JspResourceProvider pageProvider = (JspResourceProvider)
      pageProviderClass.newInstance();
    pageProvider.init(globalsProvider, globalsPath);
    JspResourceProvider pageRepository = (JspResourceProvider)
      pageRepositoryClass.newInstance();
    // The repository root is chosen in order: the configured property, a container permanent
    // directory attribute, the servlet temp directory plus "/_pages", and then the provider's
    // absolute path for "/_pages". When all are null, a JspCompileException names the missing
    // property.
    path = (String)appProperties.get(PAGE_REPOSITORY_ROOT);
    if (path == null) {
      File workDir = null;
      workDir = (File)reqCtx.getServletContext().getAttribute("oracle.aurora.mts.permdir");
      if (workDir == null)
        workDir = (File)reqCtx.getServletContext().getAttribute("javax.servlet.context.tempdir");
      if (workDir != null) {
        path = workDir.getCanonicalPath();
        path = path + DEFAULT_PAGE_PATH.replace('/', File.separatorChar);
      }
    }
    if (path == null) {
      path = pageProvider.translateToAbsolutePath(DEFAULT_PAGE_PATH);
    }
    if (path == null) {
      throw new JspCompileException(MessageFormat.format
                                    (msgs.getString("no_param"), new String[] {PAGE_REPOSITORY_ROOT}));
    }
    // The repository's package prefix comes from the provider's root path, lowercased and made
    // into a Java identifier with '/' kept as a separator.
    String packageName = pageProvider.translateToFullPath("/").toLowerCase();
    packageName = JspUtil.encodeToJavaIdentifier(packageName, '/');
    pageRepository.init(path, "/", packageName,
			reqCtx.servletContext, reqCtx.request, appProperties);
    // The loader gets the repository directory, then any configured classpath, then the
    // application's own paths.
    JspClassLoader classLoader = (JspClassLoader)classLoaderClass.newInstance();
    classLoader.init(null);
    if (path != null) {
      classLoader.addClassPath(path);
    }
    path = (String)appProperties.get(CLASSPATH);
    if (path != null) {
      classLoader.addClassPath(path);
    }
    classLoader.addApplicationPath(pageProvider);
    app = new JspApplication(appPath, this, pageProvider, pageRepository,
                             classLoader, reqCtx);
    if (hasGlobals) {
      long lm;
      // Globals are cleared before loading. A failed load therefore leaves the application without
      // stale globals from an earlier instance.
      app.setGlobals(null);
      try {
        defaultEncoding = getDefaultEncoding(reqCtx.request, reqCtx.response);
        // The saved Globals class is reused only when it is newer than globals.jsa and its saved
        // info can be read. Otherwise globals.jsa is translated and compiled again with the
        // request's default encoding.
        if (((lm = needsGlobalsRebuild(app, reqCtx.request)) == 0) ||
            !loadGlobals(app, lm))
          translateGlobals(app, pageProvider, pageRepository, "/", reqCtx,
                           defaultEncoding);
      }
      catch (JspEncodingException jee) {
        // When globals.jsa declares an encoding different from the one used, the response charset
        // is set to it and translation runs once more with that encoding. A second failure
        // propagates.
        reqCtx.response.setContentType
          ("text/html;charset=" + jee.getSpecifiedEncoding());
        translateGlobals(app, pageProvider, pageRepository, "/", reqCtx,
                         jee.getSpecifiedEncoding());
      }
    }
    return app;
  }
     
  private int translatePage(InputStream readS, PrintWriter writeS,
 OutputStream outResS, Jsp2JavaParms params)
 throws JspParseException, JspEncodingException, FileNotFoundException,
   IOException
  {
    // The page translator instance is shared by all applications of this loader.
    return pageTranslator.transform(params, readS, writeS,outResS, 0);
  }
  
  private void translateGlobals(JspApplication app,
                                JspResourceProvider provider,
                                JspResourceProvider repository,
                                String gPath, JspRequestContext reqCtx, 
                                String encoding)
    throws FileNotFoundException, IOException, JspParseException,
      JspEncodingException, JspCompileException, ClassNotFoundException,
      IllegalAccessException, InstantiationException, JspReqResourceException
  {
    long modified = 0;
    String appPath = app.getAppPath();
    Class clas = null;
    Object globalsObject = null;
    Jsp2JavaParms parmNames;
    int language = 0;
    String jdkEncoding = null;

    // An encoding with no Java equivalent is rejected before globals.jsa is opened.
    if (encoding != null) {
      jdkEncoding = JspUtil.convIANAtoJavaEncoding(encoding, false);
      if (jdkEncoding == null) {
        throw new IOException(MessageFormat.format
                              (msgs.getString("bad_encoding"), 
                               new Object[] {"globals.jsa", encoding}));
      }
    }

    InputStreamReader readS = fromReader(provider, "globals.jsa", jdkEncoding, 
                                         reqCtx.request);
    PrintWriter writeS = null;
    boolean opened = false;
    // If the output writer cannot be opened, the finally block closes the reader that was already
    // open.
    try {
      writeS = repository.toPrintWriter("Globals.java", jdkEncoding);
      opened = true;
    } finally {
      if (!opened)
        readS.close();
    }
    parmNames = new Jsp2JavaParms();
    // The package is derived from the application path in the same way as in loadGlobals, so both
    // load the same Globals class.
    parmNames.packageName = (appPath.length() <= 1) ? "" : 
      appPath.substring(1).replace('/', '.');
    parmNames.packageName = JspUtil.encodeToJavaIdentifier(parmNames.packageName, '.');
    parmNames.className = "Globals";
    parmNames.resourceProvider = provider;
    parmNames.pagePath = gPath;
    parmNames.classLoader = app.getClassLoader();
    parmNames.genLineInfo = emitDebugInfo;
    parmNames.sourceFileName = "globals.jsa";
    parmNames.encoding = encoding;
    // given as a reference
    parmNames.cachedConfigTable     = app.cachedConfigTable;

    // Both streams are closed whether or not translation throws, so the compiler sees a complete
    // file.
    try {
      language=pageTranslator.transform(parmNames, readS, writeS, 1);
    } finally {
       readS.close();
       writeS.close();
    }
    // Unlike page compilation, this call passes no translation parameters. Its time stamp becomes
    // the globals time that page classes are compared with.
    modified = javaCompiler.compile("Globals.java", language,
                                    jdkEncoding, repository, provider);
    if (parmNames.packageName.length() > 0) {
      clas = app.getClassLoader().loadClass(parmNames.packageName +
                                            "." + parmNames.className);
    }
    else {
      clas = app.getClassLoader().loadClass(parmNames.className);
    }
    globalsObject = clas.newInstance();
    // parmNames.globalInfo is whatever the translator stored while transforming globals.jsa.
    new JspGlobals(globalsObject, app, gPath, provider, repository, modified,
                   parmNames.globalInfo);
  }

  private boolean isValid(JspApplication app, String globalsPath)
    throws IOException, FileNotFoundException
  {
    JspGlobals globals;
    
    // The placeholder is never valid, which forces a load for any path that has none.
    if (app == syncApp)
      return false;
    // A loader that asks to reload makes the whole application invalid, even when globals are
    // unchanged.
    if (app.getClassLoader().shouldReload())
      return false;
    globals = app.getGlobals();
    // With globals, the application stays valid only while the same globals.jsa is found and has
    // not changed. Without globals, it stays valid only while none is found. For example, adding a
    // globals.jsa under "/a" makes it invalid.
    if (globals != null) {
      if (globalsPath == null)
        return false;
      else if (globalsPath.equals(globals.getFullPath()))
        return !globals.hasChanged();
      else
        return false;
    }
    else {
      return (globalsPath == null);
    }
  }

  private void invalidate(JspApplication app) {
    // The placeholder is never unregistered or invalidated, because it stands for every unloaded
    // path.
    if (app != syncApp) {
      removeActiveApplication(app);
      app.invalidate();
    }
  }
  
  private synchronized Hashtable getActiveAppsForHost(HttpServletRequest req)
  {
    // The host key matches the one used for globals providers, so each virtual host keeps its own
    // applications.
    String hostInfo = req.getServerName() + ":" + req.getServerPort();
    Hashtable appsTable = (Hashtable)activeHostApps.get(hostInfo);
    if (appsTable == null) {
        appsTable = new Hashtable();
        activeHostApps.put(hostInfo, appsTable);
    }
    return appsTable;
  }

  private synchronized JspApplication addActiveApplication(JspApplication app,
      String requestPath,
      HttpServletRequest req) {
      Hashtable activeApps = getActiveAppsForHost(req);
      // A put replaces any application already stored under the same key.
      activeApps.put(requestPath, app);
      // The application's root is lowercased like the request path, so addAncestors can stop when
      // it reaches it.
      String appPath = app.getPageProvider().translateToFullPath("/");
      appPath = appPath.toLowerCase();
      addAncestors(activeApps, app, requestPath, appPath);
      return app;
  }
      
  private synchronized void removeActiveApplication(JspApplication app) {
      JspApplication cmpApp;
      String key;
    
      // Every host table is scanned, because one application can be stored under keys in more than
      // one host table.
      Enumeration hostAppsEnum = activeHostApps.elements();
      while(hostAppsEnum.hasMoreElements())
      {
          Hashtable activeApps = (Hashtable)hostAppsEnum.nextElement();
          Enumeration e = activeApps.keys();
          while (e.hasMoreElements()) {
            key = (String)e.nextElement();
            cmpApp = (JspApplication)activeApps.get(key);
            if (cmpApp == app) {
              activeApps.remove(key);
            }
          }
      }
  }
    
  private synchronized JspApplication getActiveApplication(String appPath,
							   HttpServletRequest req)
  {
    Hashtable activeApps = getActiveAppsForHost(req);
    JspApplication app = (JspApplication)activeApps.get(appPath);

    // Returns the placeholder instead of null, so callers compare with syncApp to detect a missing
    // application.
    if (app != null)
      return app;
    else
      return syncApp;
  }
  
  private void addAncestors(Hashtable activeApps, JspApplication app, 
                            String requestPath, String appPath) {
    int i;
    
    // Climbs one segment at a time, registering the application under each parent. It stops at the
    // application's root or at "/". For example, "/shop/cart/items" with root "/shop" adds
    // "/shop/cart" and then "/shop".
    if (requestPath.equals("/") || (appPath != null && appPath.equals(requestPath)))
      return;
    // A slash at index 0 or none at all means the parent is the root.
    i = requestPath.lastIndexOf('/', requestPath.length());
    if (i > 0)
      requestPath = requestPath.substring(0, i);
    else
      requestPath = "/";
    activeApps.put(requestPath, app);
    addAncestors(activeApps, app, requestPath, appPath);
  }
  
  private String getRequestPath(HttpServletRequest request) {
    // Used both as the lookup key in getApplication and as the start of the globals search. Both
    // therefore ignore the last segment.
    return JspUtil.stripProtocol(JspUtil.stripTarget(JspUtil.getRequestURI(request)));
  }

  private String getCanonicalPath(JspResourceProvider pageProvider, 
                                  String requestPage) {
    // Without a canonical form the path is accepted as given. Otherwise only the file name is
    // taken from the canonical path.
    String cPath = pageProvider.getCanonicalPath(requestPage);
    if (cPath == null)
      return requestPage;
    int iRP = requestPage.lastIndexOf('/');
    int iCP = cPath.lastIndexOf(File.separatorChar);
    if (iRP != -1) {
      // Keeps the request's directory and swaps in the canonical file name. For example,
      // "/dir/Index.jsp" with canonical "C:\app\dir\index.jsp" on Windows gives "/dir/index.jsp".
      return requestPage.substring(0, iRP+1) + cPath.substring(iCP + 1); 
    }
    return cPath.substring(iCP + 1);
  }

  protected String getDefaultEncoding(HttpServletRequest request,
                                      HttpServletResponse response) {
    String defaultEncoding;
    
    // Without dynamic encoding every globals translation starts from ISO-8859-1.
    if (!dynamicEncoding)
      return "ISO-8859-1";
    defaultEncoding = request.getParameter("ojsp_defaultEncoding");
    Cookie theCookie = null;
    Cookie[] cookies = request.getCookies();

    if (cookies != null) {
      for (int i = 0; i < cookies.length; i++ ) {
        if (cookies[i].getName().equals("ojsp_defaultEncoding")) {
          theCookie = cookies[i];
          break;
        }
      }
    }
    // A request parameter overrides the ojsp_defaultEncoding cookie and is written back into it.
    // Without a parameter the cookie's value is used. A parameter with no cookie sets a new
    // cookie. With neither, the value is ISO-8859-1.
    if (theCookie != null) {
      if (defaultEncoding == null) {
        defaultEncoding = theCookie.getValue();
      }
      else {
        theCookie.setValue(defaultEncoding);
      }
      response.addCookie(theCookie);
    }
    else {
      if (defaultEncoding != null) {
        response.addCookie(new Cookie("ojsp_defaultEncoding",
                                      defaultEncoding));
      }
      else {
        defaultEncoding = "ISO-8859-1";
      }
    }
    return defaultEncoding;

  }

 
  protected long getExternalResourceTimeout() {
    // The int value is widened to long. It is 0 unless external resources are on and a timeout was
    // configured.
    return  extResTimeout; 

  }

  protected boolean getIsExcludeFileExt() {
    // Reflects exclude_file_ext_in_classname, which reloadPage also passes when deriving class
    // names.
    return isExcludeFileExt;
  }

  private InputStreamReader fromReader(JspResourceProvider rp, 
                                       String resource, 
                                       String enc, 
                                       HttpServletRequest req) 
    throws FileNotFoundException, IOException, JspReqResourceException
  {
    // Providers that support per-request lookups get the request. Others use the plain call, so
    // the same code serves both kinds.
    if (rp instanceof JspReqResourceProvider)
      return ((JspReqResourceProvider)rp).fromReader(resource, enc, req);
    else
      return rp.fromReader(resource, enc);
  }
  
  private InputStreamReader fromReader(JspResourceProvider rp, 
                                       String resource, 
                                       HttpServletRequest req) 
    throws FileNotFoundException, IOException, JspReqResourceException
  {
    // Same dispatch as the variant above, without an explicit encoding.
    if (rp instanceof JspReqResourceProvider)
      return ((JspReqResourceProvider)rp).fromReader(resource, req);
    else
      return rp.fromReader(resource);
  }
  
  private InputStream fromStream(JspResourceProvider rp, 
                                 String resource, 
                                 HttpServletRequest req) 
    throws FileNotFoundException, IOException, JspReqResourceException
  {
    // Stream form of the same dispatch, used for JSP page sources.
    if (rp instanceof JspReqResourceProvider)
      return ((JspReqResourceProvider)rp).fromStream(resource, req);
    else
      return rp.fromStream(resource);
  }
  
  private long getLastModified(JspResourceProvider rp, String resource, 
                               HttpServletRequest req)
    throws FileNotFoundException, IOException, JspReqResourceException
  {
    long modified;
    
    // Both branches can throw FileNotFoundException for a missing resource. The rebuild checks
    // catch it to decide on a rebuild or on bypass_source.
    if (rp instanceof JspReqResourceProvider)
      modified =  ((JspReqResourceProvider)rp).getLastModified(resource, req);
    else
      modified =  rp.getLastModified(resource);
        
    return modified;
  }
  
}
