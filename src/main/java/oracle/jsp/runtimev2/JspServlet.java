/*
 * Runs JSP pages for one web application: it gathers configuration, builds a JspPageTable and
 * routes each request to it. init reads init parameters first, then an optional
 * "ojsp.next.ojspInit" map from the servlet context, so map values win where both set a field.
 * From these it loads the JSP factory, page repository and page provider classes, picks the
 * directories for generated page and tag file classes, and builds the table once, with an optional
 * TLD cache. service records the servlet in a thread-local and calls internalService, which wraps
 * dispatch in a phase event and resolves the servlet path. Servlet and IO failures are logged and
 * rethrown; other failures become an error report.
 */
package oracle.jsp.runtimev2;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

import oracle.classloader.PolicyClassLoader;
import oracle.jrf.PortabilityLayerException;
import oracle.jrf.ServerPlatformSupportFactory;
import oracle.jrf.UnknownPlatformException;
import oracle.jsp.dms.DMS;
import oracle.jsp.dms.DMSInconsistentUseException;
import oracle.jsp.dms.PhaseEvent;
import oracle.jsp.logger.JspMessages;
import oracle.jsp.oc4j.oracle.j2ee.util.TraceLogger;
import oracle.jsp.parse.JspUtils;
import oracle.jsp.parse.XMLUtil;
import oracle.jsp.parse.tldcache.ApplicationTldCacheImpl;
import oracle.jsp.parse.tldcache.GlobalTldCacheImpl;
import oracle.jsp.parse.tldcache.TldCache;
import oracle.jsp.provider.JspResourceProvider;
import oracle.jsp.util.JspConfigDescriptor;
import oracle.jsp.util.JspUtil;
import oracle.jsp.util.JspVersion;

/**
 * JspServlet - a "top level" servlet which dispatches JSP requests to
 * servlets made from those pages. See JspPageTable for more.
 */
public class JspServlet extends HttpServlet {
    /* message stuff */
    private static final String MSG_FILE = "oracle.jsp.LocalStrings";
    /**
     * Loaded once when the class initializes; validateAndSetMainMode, validateAndSetGenericMode
     * and service take their message text from it.
     */
    private static ResourceBundle msgs = ResourceBundle.getBundle(MSG_FILE);
    /* start configuration parameters */

    // default page repository location
    public static final String DEFAULT_PAGE_PATH = "/_pages";
    // default tag file repository location
    public static final String DEFAULT_TAG_PATH = "/_tagfiles";

    /**
     * Init parameter names; applyInitParameters reads each with config.getInitParameter, and only
     * a non-null value replaces the field default.
     */
    public static final String PAGE_REPOSITORY = "page_repository";
    public static final String PAGE_REPOSITORY_ROOT = "page_repository_root";
    public static final String TAGFILE_REPOSITORY_ROOT = "tagfile_repository_root";

    // Fairly simple file system based repository
    // This is the default
    public static final String DEFAULT_PAGE_REPOSITORY =
        "oracle.jsp.provider.JspFilesystemResource";

    public static final String DEFAULT_TLDCACHE_PATH = "/";  // Repository Location for TldCache

    /**
     * Read in initPageTable; when it is absent, the application root is worked out from the
     * location of /WEB-INF/web.xml or from the servlet context.
     */
    public static final String PAGE_PROVIDER_ROOT = "page_provider_root";

    /**
     * The value is stored in pageProviderString and compared by exact string equality with
     * DEFAULT_PAGE_PROVIDER to set defaultProvider.
     */
    public static final String PAGE_PROVIDER =
        "page_provider"; // type of repository

    /**
     * Parsed with Integer.parseInt, so a non-numeric value throws NumberFormatException out of
     * init; the result is passed unchanged to the JspPageTable constructor.
     */
    public final static String JSP_TIMEOUT =
            "jsp_timeout"; // Idle timeout before a JSP class is collected

    // FileSystem based repository with ServletContext access
    public static final String DEFAULT_PAGE_PROVIDER =
                               "oracle.jsp.provider.JspFSServletContextResource";


    // supported modes
    public static final String MAIN_MODE_PARAM = "main_mode";
    /**
     * Names the init parameter whose value must be one of GENERIC_SERVLET_VALUES.
     */
    public static final String GENERIC_SERVLET_MODE = "generic_servlet_mode";
    /**
     * The index of each string is the mode number stored in mode, so the order must match the
     * MAIN_MODE_ constants: "recompile" gives 0, "reload" 1, "justrun" 2.
     */
    public static final String[] MAIN_MODE_VALUES =
                               new String[] {"recompile"
                                              ,"reload"
                                              ,"justrun"
                                             };
    /**
     * As with MAIN_MODE_VALUES, the position is the stored number: "shared" 0, "single" 1, "none"
     * 2, "single_and_persist" 3, matching the GENERIC_SERVLET_ constants.
     */
    public static final String[] GENERIC_SERVLET_VALUES =
                               new String[] {"shared"
                                              ,"single"
                                              ,"none"
                                              ,"single_and_persist"
                                             };
    // mode mask: recompile if necessary
    private static final int MAIN_MODE_RECOMPILE = 0;
    // mode mask: always reload
    private static final int MAIN_MODE_RELOAD = 1;
    // mode mask: assume already loaded
    private static final int MAIN_MODE_JUSTRUN = 2;


    /**
     * Recompile mode makes initPageTable set both checkClassReload and checkPageRecompile on the
     * page table.
     */
    private static final int DEFAULT_MAIN_MODE = MAIN_MODE_RECOMPILE;
    /**
     * Written only by validateAndSetMainMode; because the ojspInit map is applied after init
     * parameters, its "MainMode" overrides main_mode.
     */
    private int mode = DEFAULT_MAIN_MODE;


    // generic servlet mode
    private static final int GENERIC_SERVLET_SHARED            = 0;
    /**
     * With shared and single, jsfShortCut is passed as true to the page table; shared also sets
     * jsfSharedInst.
     */
    private static final int GENERIC_SERVLET_SINGLE            = 1;
    private static final int GENERIC_SERVLET_NONE              = 2;

    /**
     * Besides turning on jsfShortCut, this mode alone sets persistNode on the page table.
     */
    private static final int GENERIC_SERVLET_SINGLE_AND_PERSIST = 3;

    /**
     * With none, jsfShortCut, jsfSharedInst and persistNode all stay false.
     */
    private static final int DEFAULT_GENERIC_SERVLET_MODE = GENERIC_SERVLET_NONE;
    /**
     * Written only by validateAndSetGenericMode, from init parameters and then from the ojspInit
     * map.
     */
    private int genericMode = DEFAULT_GENERIC_SERVLET_MODE;

    // default page implementation factory
    // This transfers the creation of pages.
    public static final String FACTORY_CLASS_NAME_PARAM = "page_factory";
    public static final String ORION_FACTORY_CLASS_NAME =
        "com.evermind.server.http.EvermindJSPFactory";
    public static final String DEFAULT_FACTORY_CLASS_NAME =
        ORION_FACTORY_CLASS_NAME;
    /**
     * Overridden by page_factory; the class is loaded and instantiated only when JspFactory has no
     * default factory yet.
     */
    private String factoryClassName          = DEFAULT_FACTORY_CLASS_NAME;

    public static final String TAGS_REUSE_DEFAULT_PARAM = "tags_reuse_default";

    // cache staleness delay
    public static final String TIMESTAMP_CACHE_DELAY_PARAM = "timestamp_cache_delay";
    /**
     * Replaced from timestamp_cache_delay via Integer.parseInt, widened to long, and copied to
     * pageTable.cacheDelay.
     */
    private long cacheDelay = 1000;

    // Control if the JSP-2.0 Tag File page scope default and page scope
    // duplicate name checks are applied.
    public static final String CHECK_PAGE_SCOPE_PARAM = "check_page_scope";
    /**
     * Set on the servlet context only when the parameter equals "true" ignoring case; otherwise it
     * is removed, so a value left from an earlier init does not stay in effect.
     */
    public static final String CHECK_PAGE_SCOPE_ATTR_NAME =
                               "oracle.jsp.check.page.scope";

    // Annotated tags manager attribute name
    public  static final String ANNOTATED_TAGS_MGR = "oracle.jsp.annotation.mgr";

    // Control if the JSP debugging servlet is enabled
    public static final String DEBUG_PARAM = "debug_mode";
    /* Pre-compilation check: whether pre-compiled pages are still checked for recompilation */
    public static final String CHECK_PRECOMPILE_PARAM = "precompile_check";

    // Enables annotation handling for generated JSPs.
    public static final String SUPPORT_ANNOTATIONS_PARAM = "support_annotations";

    /* Expanded TLD search of tag libs */
    public static final String EXPAND_TLD_SEARCH = "expand_tld_search";
    /**
     * Only read from init parameters when inOc4j is false; otherwise it keeps false.
     */
    public boolean isExpandedTLDSearch = false;

    public static final String JSP_FACTORY_CACHING = "jsp_factory_caching";
    /**
     * Static, so every instance loaded by the same class loader shares it and the last one to run
     * init sets it.
     */
    public static boolean supportJSPFactoryCaching = false;

/*Exalogic optimizations enabled */
    public static boolean isExalogicEnabled = false;
    /* Faster scanning of TLDs within jars */
    public boolean fastTldJarScanning = false;
    public final static String FAST_TLD_JAR_SCANNING = "fast_tld_jar_scanning";
    /**
     * Set to the servlet context only when it carries "ojsp.next.isHttpApplication"; a non-null
     * value turns on the work directory lookup, the shared TLD cache, the annotated tags manager
     * copy and the path check in internalService.
     */
    protected ServletContext happ = null;

    /* end configuration parameters */

    private String   page_repository = DEFAULT_PAGE_REPOSITORY;
    /**
     * One can override the default location (i.e., under the tempdir) for classes and temp files where
     * they are generated:
     */
    private String   page_repository_root;
    /**
     * One can override the default location (i.e., under the tempdir) for classes for
     * tag files where they are generated:
     */
    private String   tagfile_repository_root;

    /**
     * When true, internalService and getJspClass skip prepareTable, relying on the table built
     * during init.
     */
    private boolean defaultProvider = false;  // true when the default page provider is used
    /**
     * Decides, for requests carrying "ojsp.next.isEvermindRequest", whether the request URI or the
     * servlet path is used as the page path.
     */
    private boolean requestURINeedToBeChecked = false;

    // To support importing the JSP tag libraries used by one or more webApps to the common location
    private boolean useContainerTaglibs;


    /**
     * Created once by initializeDMS and started and stopped around each request in
     * internalService.
     */
    private PhaseEvent webAppJSPPhaseEvent;
    private DMS dms;

    /**
     * Kept so applyInitParameters, initPageTable and readProperties can read init parameters after
     * init.
     */
    private    ServletConfig config;
    private    ServletContext sc;

    /*
     * Roots of the generated page classes and tag files.
     */
    private String   pageClassRepoRoot;    // generated class file  root directory
    /**
     * Copied from tagfile_repository_root at the end of the root selection in init and handed to
     * the page table.
     */
    private String   tagFileRepoRoot;      // generated tag file root directory

    /**
     * Loaded in init from page_repository through loadClass and passed to the page table; its
     * instances are made elsewhere.
     */
    private Class    pageRepositoryClass;
    private String   pageProviderString  = DEFAULT_PAGE_PROVIDER;
    /**
     * Loaded only in recompile mode or with a non-default provider; when it stays null,
     * initPageTable creates no provider and the table gets a null pageProvider.
     */
    private Class<JspResourceProvider> pageProviderClass;
    /**
     * Built once by initPageTable; its getRepositoryRoot supplies the root for the cached
     * configuration table in init.
     */
    private JspResourceProvider pageProvider;

    /**
     * Created once by initPageTable and cleared by destroy; handleErrorStack and isJspPageExists
     * check for null.
     */
    private JspPageTable     pageTable;


    /**
     * 0 unless jsp_timeout is given; passed to the page table constructor.
     */
    private int      jspTimeout          = 0;    // Idle timeout before a JSP class is collected

    /**
     * Read only when inOc4j is false, with 0 when the parameter is absent; when inOc4j is true it
     * keeps the int default of 0.
     */
    private int jsp_idle_entry_count;

    /**
     * Read only when inOc4j is false, with Integer.MAX_VALUE when the parameter is absent; when
     * inOc4j is true it stays 0.
     */
    private int jsp_max_entry_count;
    /** Idle entry count configuration keyword */
    public final static String JSP_IDLE_ENTRY_COUNT = "jsp_idle_entry_count";
    /**
     * Parsed with Integer.valueOf, so a non-numeric value throws NumberFormatException out of
     * init.
     */
    public final static String JSP_MAX_ENTRY_COUNT = "jsp_max_entry_count";
    /**
     * Parameter specified if debugger is enabled or not
     */
    private boolean                debugMode            = false;

    /**
     * Parameter specified if precompile check is enabled
     */
    private boolean                checkPrecompile      = false;

    /**
     * Parameter specified if annotation support is enabled
     *
     */
    public static boolean	 supportAnnotationsMode = true;

    /**
     * Parameter for the static flag below, which isLoadDescriptionFromTLDs returns.
     */
    public final static String LOAD_DESCRIPTION_FROM_TLDS = "load_description_from_tlds";
    /**
     * Static, so it holds the value from the last instance whose init set the parameter.
     */
    private static boolean loadDescriptionFromTLDS = true;

    private static Logger m_traceLogger = TraceLogger.getLogger(JspServlet.class);

    /**
     * Looked up in init from the application root derived from the servlet context, before init
     * parameters are applied; returned by getConfig.
     */
    protected JspConfigDescriptor jspConfig = null;


   /* Tld cache parameters */
   public static final String JSP_CACHE_TLDS = "jsp_cache_tlds";

    /** Additional application taglib locations for non-TLDCache cases */
   public static final String ADDITIONAL_APP_TAGLIB_LOCATIONS = "additional_app_taglib_locations";

   /**
    * These three parameters, like the block they belong to in applyInitParameters, are read only
    * when inOc4j is false.
    */
   public static final String VERBOSITY = "verbosity";
   public static final String SEARCH_LEVEL = "search_level";
   public static final String EL_EXPRESSION_FACTORY = "el_expression_factory";
   /**
    * Static and shared by all instances; set only when el_expression_factory is given.
    */
   public static String elExpressionFactory = null;

   /**
    * True when the system property "oracle.j2ee.container.name" is set; it gates a block of init
    * parameters, the default jspCacheDirectory and the copy of extra taglib locations.
    */
   public boolean inOc4j = false;

   /**
    * Semicolon-separated; init splits it for the cached configuration table, and initPageTable
    * hands it to the page table when inOc4j is false.
    */
   private String additionalAppTaglibLocations;
   /**
    * Raw jsp_cache_tlds value; caching is on for "standard", "all" or when the parameter is
    * absent, off for any other value.
    */
   protected String jspCacheTlds;
   /**
    * Defaults to the work directory's canonical path plus a separator, outside inOc4j; when null,
    * initPageTable builds no application TLD cache.
    */
   protected String jspCacheDirectory;
   protected boolean jspTldCachingOn;
   /**
    * Both default to 0 and are passed to newApplicationCache when the servlet builds its own TLD
    * cache.
    */
   protected int verbosity;
   protected int searchLevel;

   /**
    * Made lazily by getCurrentInstance with the no-arg constructor; since init does not run on it
    * there, its fields keep their declared defaults and pageTable is null.
    */
   private static JspServlet defaultJspServlet;

   // Cache of class
   protected ConcurrentHashMap<String, Class> classCacheByName = new ConcurrentHashMap<String, Class>();






    public void init(ServletConfig config)
        throws ServletException
    {
        // Set before super.init so code run during init that calls getCurrentInstance finds this
        // servlet; the weak reference keeps a reused thread from holding the servlet alive.
        JspServlet.currentInstance.set(new WeakReference<JspServlet>(this)); // Tempoary set the current servlet.
        super.init(config);
        this.config = config;
        sc = config.getServletContext();


        /**
         * reject servlet containers older than 2.1
         */
        sc.setAttribute("oracle.jsp.versionNumber", "Oracle Containers for J2EE 11g (11.1.1.0.0)");
        // A servlet version of 1 ends init with a logged ServletException before any configuration
        // is read.
        if (JspVersion.getServletVersion(sc) == 1)
        {
            final String msg = "Must be servlet 2.1 or above";
            sc.log(msg);
            throw new ServletException(msg);
        }
        if (JspVersion.getServletVersion(sc) > 1)
        {
            sc.setAttribute("oracle.jsp.versionNumber", "Oracle Containers for J2EE 11g (11.1.1.0.0)");
        }
        // Computed before applyInitParameters, which reads a whole block of parameters only when
        // this is false.
        inOc4j = System.getProperty("oracle.j2ee.container.name") != null;
        if (sc.getAttribute("ojsp.next.isHttpApplication") != null) {
            happ = sc;
        }
        // Optional; when present it is applied after the init parameters, so its entries override
        // them.
        Map ojspInit =
            (Map) sc.getAttribute("ojsp.next.ojspInit");


        // Whether the request URI still has to be checked for legality.
        Boolean flag = (Boolean)sc.getAttribute("ojsp.next.requestURINeedToBeChecked");
        // A missing attribute counts as false.
        requestURINeedToBeChecked = (flag != null && flag.booleanValue());

        jspConfig = JspConfigDescriptor.retrieveJspConfig(JspUtil.getAppRootFromServletContext(sc));
        // Must run before the class loads below, since it sets factoryClassName, page_repository,
        // pageProviderString and the repository roots those steps use.
        applyInitParameters();

        if (ojspInit != null) {
            applyOjspInitValues(ojspInit);
        }

        logConfigParams();

        // Make sure there is a default page implementation factory instance
        try {
            // JspFactory's default is process-wide, so a factory is created only when none has
            // been registered; the class needs an accessible no-arg constructor or init fails with
            // a wrapped exception.
            if (JspFactory.getDefaultFactory() == null) {
                Class selectedFactoryClass;

                try {
                    selectedFactoryClass =
                        loadClass(factoryClassName);
                }
                catch (ClassNotFoundException cnfe) {
                    throw new ServletException(cnfe);
                }

                JspFactory f =(JspFactory)selectedFactoryClass.newInstance();
                JspFactory.setDefaultFactory(f);
            }
        }
        catch (InstantiationException ie) {
            throw new ServletException(ie);
        }
        catch (IllegalAccessException iae) {
            throw new ServletException(iae);
        }

        // Build up the repositories needed
        try {
            // Loaded through loadClass: the thread's context class loader first, then
            // Class.forName.
            pageRepositoryClass =
                loadClass(page_repository);
        }
        catch (ClassNotFoundException e) {
            throw new ServletException(e);
        }


        // Roots not set by configuration come from a work directory: happ's
        // "ojsp.next.getJSPCacheFile" first, then the container temp dir. With canonical path
        // /tmp/work on a '/' system this gives /tmp/work/_tagfiles and /tmp/work/_pages.
        if (page_repository_root == null || tagfile_repository_root == null) {
            File workDir = happ == null ? null :
                                (File)happ.getAttribute("ojsp.next.getJSPCacheFile");
            if (workDir == null) {
                workDir = (File)sc.getAttribute("javax.servlet.context.tempdir");
            }

            if (workDir != null) {
                try {
                    String canonicalPath = workDir.getCanonicalPath();
                    if (tagfile_repository_root == null) {
                        tagfile_repository_root =
                            canonicalPath + DEFAULT_TAG_PATH.replace('/', File.separatorChar);
                    }
                    if (page_repository_root == null) {
                        page_repository_root =
                            canonicalPath + DEFAULT_PAGE_PATH.replace('/', File.separatorChar);
                    }
                    // Outside inOc4j the work directory also becomes the TLD cache directory, e.g.
                    // /tmp/work/, unless one was already set.
                    if (!inOc4j && jspCacheDirectory == null) {
                        jspCacheDirectory =
                            canonicalPath + "/".replace('/', File.separatorChar);
                    }
                }
                catch (IOException e) {
                    throw new ServletException(e);
                }
            }
        }

        // The chosen roots are fixed here; initPageTable creates the page class directory and
        // passes both to the table.
        pageClassRepoRoot = page_repository_root;
        tagFileRepoRoot = tagfile_repository_root;

        // Exact string comparison, so the default provider named any other way counts as
        // non-default.
        if (pageProviderString.equals(DEFAULT_PAGE_PROVIDER)) {
            defaultProvider = true;
        }

        // In reload or justrun mode with the default provider, pageProviderClass stays null and no
        // provider is instantiated.
        if (mode == MAIN_MODE_RECOMPILE || !defaultProvider) {
            try {
              pageProviderClass =
                  loadClass(pageProviderString);
            }
            catch (ClassNotFoundException e) {
              throw new ServletException(e);
            }
        }



        // No request exists during init, so the provider is initialized with a null context path
        // and null request.
        initPageTable(null);

        initializeDMS();


        /* put the annotated tags manager on the context */
        if (happ != null) {
              getServletContext().setAttribute(ANNOTATED_TAGS_MGR,
                                               happ.getAttribute("ojsp.next.jspAnnotatedTagsMgr"));
        }

        // Falls back to "/" when no page provider was created.
        String repRoot = "/";
        if (pageProvider != null) {
            repRoot = pageProvider.getRepositoryRoot();
        }
        try {
            // For example "lib/a.jar;lib/b.jar" becomes the two entries "lib/a.jar" and
            // "lib/b.jar"; a null setting passes null.
            String [] additionalTagLibs =
                  ( additionalAppTaglibLocations == null ? null : additionalAppTaglibLocations.split(";") ) ;
              // Fills pageTable.cachedConfigTable ahead of requests; any exception is only logged,
              // so init still completes without the preload.
              XMLUtil.buildCachecConfigTable(additionalTagLibs,
                                             repRoot,
                                             JspServlet.class.getClassLoader(),
                                             pageTable.cachedConfigTable, getServletContext());

          }catch (Exception e) {
            JspMessages.logTldCacheException( "While preloading the CachedConfigTable.", e);
          }
    }

    protected JspConfigDescriptor getConfig(){
        return jspConfig;
    }
    // MainMode modes (pageRecompile).
    private void validateAndSetMainMode(String modeStr) throws ServletException {
        // Null is ignored; the value is trimmed and compared case-sensitively, so " reload " sets
        // mode 1 but "Reload" logs a warning and throws, which aborts init.
        if (modeStr == null) return;
        modeStr = modeStr.trim();
        for (int i = 0; i < MAIN_MODE_VALUES.length; i++) {
            if (modeStr.equals(MAIN_MODE_VALUES[i])) {
                mode = i;
                return;
            }
        }
        ServletException se = new ServletException(MessageFormat.format(
                                             msgs.getString("undefined_main_mode"),
                                             new Object[] { modeStr }));
        JspMessages.warningInvalidMainModeValue(modeStr, se);
        throw se;
    }

    // generic_servlet_mode modes (classPerJSPCheck).
    private void validateAndSetGenericMode(String mode) throws ServletException {
        // Same rules as validateAndSetMainMode: "single" sets genericMode 1, while an unknown
        // value logs a warning and throws ServletException.
        if (mode == null) return;
        mode = mode.trim();
        for (int i = 0; i < GENERIC_SERVLET_VALUES.length; i++) {
            if (mode.equals(GENERIC_SERVLET_VALUES[i])) {
                genericMode = i;
                return;
            }
        }
        ServletException se = new ServletException(MessageFormat.format(
                                             msgs.getString("undefined_generic_servlet_mode"),
                                             new Object[] { mode }));
        JspMessages.warningInvalidGenericModeValue(mode, se);
        throw se;
    }


    /**
     * Each parameter only changes its field when present. Integer values use parseInt or valueOf
     * and throw NumberFormatException on bad text; Boolean.valueOf turns anything but "true"
     * ignoring case into false.
     */
    private void applyInitParameters() throws ServletException {
        String tempValue;
        tempValue = config.getInitParameter(FACTORY_CLASS_NAME_PARAM);
        if (tempValue != null) {
            factoryClassName = tempValue;
        }


        tempValue = config.getInitParameter(MAIN_MODE_PARAM);
        if (tempValue != null) {
            validateAndSetMainMode(tempValue);
        }


        tempValue = config.getInitParameter(GENERIC_SERVLET_MODE);
        if (tempValue != null) {
            validateAndSetGenericMode(tempValue);
        }

        tempValue = config.getInitParameter(PAGE_REPOSITORY);
        if (tempValue != null) {
            page_repository = tempValue;
        }

        tempValue = config.getInitParameter(PAGE_REPOSITORY_ROOT);
        if (tempValue != null) {
            page_repository_root = tempValue;
        }

        tempValue = config.getInitParameter(TAGFILE_REPOSITORY_ROOT);
        if (tempValue != null) {
            tagfile_repository_root = tempValue;
        }

        tempValue = config.getInitParameter( TIMESTAMP_CACHE_DELAY_PARAM);
        if (tempValue != null) {
            cacheDelay = Integer.parseInt(tempValue);
        }

        /*
         * JSP 2.0 Tag Files
         *
         * When enabled, duplicate page scope declarations in
         * tag files are checked.
         */
        tempValue = config.getInitParameter(CHECK_PAGE_SCOPE_PARAM);
        // Matches "true" ignoring case; any other value, or none, removes the attribute.
        if (tempValue != null && tempValue.equalsIgnoreCase("true")) {
            sc.setAttribute(CHECK_PAGE_SCOPE_ATTR_NAME, tempValue);
        }
        else {
            sc.removeAttribute(CHECK_PAGE_SCOPE_ATTR_NAME);
        }

        tempValue = config.getInitParameter(DEBUG_PARAM);
        if (tempValue != null) {
            debugMode = Boolean.valueOf(tempValue).booleanValue();
        }

        tempValue = config.getInitParameter(CHECK_PRECOMPILE_PARAM);
        if (tempValue != null) {
            checkPrecompile = Boolean.valueOf(tempValue).booleanValue();
        }

        tempValue = config.getInitParameter(LOAD_DESCRIPTION_FROM_TLDS);
        if (tempValue != null) {
            // Writes a static field, so the setting affects every instance sharing this class.
            loadDescriptionFromTLDS = Boolean.valueOf(tempValue).booleanValue();
        }

        tempValue = config.getInitParameter(PAGE_PROVIDER);
        if (tempValue != null) {
            pageProviderString = tempValue;
        }

        tempValue = config.getInitParameter(JspServlet.JSP_TIMEOUT);
        if (tempValue != null) {
            jspTimeout = Integer.parseInt(tempValue);
            m_traceLogger.log(Level.FINE, "User specified a jsp_timout of " + jspTimeout);
        }
        /**
         * Allow enable/disable of annotation handling for generated JSPs.
         */
        tempValue = config.getInitParameter(SUPPORT_ANNOTATIONS_PARAM);
        if (tempValue != null) {
          // Static field shared by all instances; only changed when the parameter is present.
          supportAnnotationsMode = Boolean.valueOf(tempValue).booleanValue();
        }


       // Everything from here to the end of the method runs only when inOc4j is false.
       if (!inOc4j) {
            tempValue = config.getInitParameter( JSP_CACHE_TLDS );
            if (tempValue != null ) {
                jspCacheTlds = tempValue;
                // For example "none" turns caching off, while a missing parameter turns it on.
                if ("standard".equals(jspCacheTlds) ||
                    "all".equals(jspCacheTlds)) {
                     jspTldCachingOn = true;
                } else {
                     jspTldCachingOn = false;
                }
            } else {
                jspTldCachingOn = true;// JSP_CACHE_TLDS Default
            }

          tempValue = config.getInitParameter( VERBOSITY );
          if (tempValue != null) {
             verbosity = Integer.valueOf(tempValue).intValue();
          }



          tempValue = config.getInitParameter( SEARCH_LEVEL );
          if (tempValue != null) {
             searchLevel = Integer.valueOf(tempValue).intValue();
          }

          tempValue = config.getInitParameter( ADDITIONAL_APP_TAGLIB_LOCATIONS );
           if (tempValue != null) {
              this.additionalAppTaglibLocations = tempValue;
           }

          tempValue = config.getInitParameter( EL_EXPRESSION_FACTORY );
          if (tempValue != null) {
             elExpressionFactory = tempValue;
          }

          tempValue = config.getInitParameter( EXPAND_TLD_SEARCH );
          if (tempValue != null) {
               isExpandedTLDSearch = Boolean.valueOf(tempValue).booleanValue();
          }

          tempValue  = config.getInitParameter( JSP_FACTORY_CACHING );
          if (tempValue != null) {
               supportJSPFactoryCaching = Boolean.valueOf(tempValue).booleanValue();
          }

     /* Exalogic optimizations */
          isExalogicEnabled = isExalogicOptimizationsEnabled();

     /* Faster scanning of TLDs within jars */
          tempValue  = config.getInitParameter( FAST_TLD_JAR_SCANNING );
            // An absent parameter keeps the current value, false unless set earlier.
            fastTldJarScanning = (tempValue == null) ?
                                fastTldJarScanning:
                                Boolean.valueOf(tempValue).booleanValue() ;



         tempValue  = config.getInitParameter( JSP_IDLE_ENTRY_COUNT );
            // Absent means 0.
            jsp_idle_entry_count= (tempValue == null) ?
                                0:
                                Integer.valueOf(tempValue).intValue() ;

          tempValue  = config.getInitParameter( JSP_MAX_ENTRY_COUNT );
            // Absent means Integer.MAX_VALUE.
            jsp_max_entry_count= (tempValue == null) ?
                                 Integer.MAX_VALUE:
                                 Integer.valueOf(tempValue).intValue() ;
           }
   }

   /**
    * Asks the platform support factory for its optimization flag; any PortabilityLayerException
    * leaves the result false, so init never fails here.
    */
   private boolean isExalogicOptimizationsEnabled() {
      boolean isExalogicEnabled = false;
      try {

          isExalogicEnabled =
               ServerPlatformSupportFactory.getInstance().isExalogicOptimizationsEnabled();


      } catch (PortabilityLayerException pe) {
          // Only the unknown-platform case is logged; other portability failures return false with
          // no message.
          if( (Object) pe instanceof UnknownPlatformException ){
              JspMessages.logUnableToLookupJRFToQueryExalogicOpt( pe );
          }
      }

      return isExalogicEnabled;
  }

   /**
    * Keys are fixed strings and values are cast to String; each present entry overrides what
    * applyInitParameters set, since this runs afterwards.
    */
   private void applyOjspInitValues(Map ojspInit) throws ServletException {
       if (ojspInit == null) {
           return;
       }

       String tempValue = (String) ojspInit.get("MainMode");
       if (tempValue != null) {
           validateAndSetMainMode(tempValue);
       }

       tempValue = (String) ojspInit.get("GenericMode");
       if (tempValue != null) {
           validateAndSetGenericMode(tempValue);
       }

       tempValue = (String) ojspInit.get("PrecompileCheck");
       if (tempValue != null) {
           checkPrecompile = Boolean.valueOf(tempValue).booleanValue();
       }

       tempValue = (String) ojspInit.get("PageProvider");
       if (tempValue != null) {
           pageProviderString = tempValue;
       }

       tempValue =
           (String) ojspInit.get("PageRepositoryRoot");
       if (tempValue != null) {
           page_repository_root = tempValue;
       }

       tempValue =
           (String) ojspInit.get("TagFileRepositoryRoot");
       if (tempValue != null) {
           tagfile_repository_root = tempValue;
       }

       tempValue = (String) ojspInit.get("DebugMode");
       if (tempValue != null) {
           debugMode = Boolean.valueOf(tempValue).booleanValue();
       }

       tempValue = (String) ojspInit.get("CheckPageScope");
       if (tempValue != null) {
           // JspUtils.translateBoolean, with false as fallback, decides whether the attribute is
           // set or removed.
           if (JspUtils.translateBoolean(tempValue, false)) {
               sc.setAttribute(CHECK_PAGE_SCOPE_ATTR_NAME, tempValue);
           }
           else {
               sc.removeAttribute(CHECK_PAGE_SCOPE_ATTR_NAME);
           }
       }
   }

    private void logConfigParams() {
        // The main mode goes to the message log; generic mode is written only when FINEST tracing
        // is on.
        JspMessages.logConfigParamValue(MAIN_MODE_PARAM, mode);

        if (m_traceLogger.isLoggable(Level.FINEST)) {
            m_traceLogger.log(Level.FINEST, "genericMode = " + genericMode);
        }
    }

    /**
     * Lazily creates the DMS instance and its web application phase event.
     */
    private synchronized void initializeDMS() {
        // The null check on the phase event makes this a one-time set-up; the method lock keeps
        // concurrent first calls from building two instances.
        if (webAppJSPPhaseEvent == null) {
            dms = new DMS(this);
            webAppJSPPhaseEvent = dms.getWebAppPhaseEvent();
        }
    }

    /**
     * Null until initializeDMS has run.
     */
    public DMS getDMS(){
        return dms;
    }


  /**
   * Holds a reference to the the instance of the JspServlet which is the "owner"
   * of the current request.
   *
   */
    private static final ThreadLocal<WeakReference<JspServlet>> currentInstance
        = new ThreadLocal<WeakReference<JspServlet>>();

    protected static final String WEBINF_DIRECTORY_NAME ="/WEB-INF";

  /**
   * Returns an instance of the JspServlet that has been previously invoked to
   * perform dispatch(es) to a page.  Typically, just a single one.
   *
   */
    public static JspServlet getCurrentInstance() {
        // Return the previously-set current instance.
        WeakReference<JspServlet> wr = currentInstance.get();
        // Null when this thread never set a servlet, or when the referenced servlet has been
        // collected.
        JspServlet jspServlet = wr == null ? null : wr.get();
        /**
         * As a fallback, return a default one in order to shield
         * the implementation from any internal errors due to an
         * inactive servlet.
         */
        if (jspServlet == null) {
            // The fallback is made on first need and reused for later calls on any thread.
            if (defaultJspServlet == null) {
                defaultJspServlet = new JspServlet();
            }
            jspServlet = defaultJspServlet;
        }
        return jspServlet;
    }


    /**
     * Entry point.
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    public void service(HttpServletRequest request,
                        HttpServletResponse response)
        throws ServletException,
               IOException
    {
        // Each request sets the thread-local again because pool threads are reused, so
        // getCurrentInstance reflects the servlet handling this request, including one reached
        // through a dispatcher.
        try{

            // Set the current instance in case of recursive servlet.
            // It is invoke by other servlet or through http dispather.
            JspServlet.currentInstance.set(new WeakReference<JspServlet>(this));

            internalService(request,response);
        } catch(Throwable th){

            // Servlet and IO exceptions are logged and rethrown unchanged.
            if(th instanceof ServletException){
                // Logged with the servlet path, then rethrown unchanged so the container sees the
                // original exception.
                JspReportUtil.logException(msgs.getString("cannot_dispatch_page"),
                                           JspPageTable.getServletPath(request),
                                           th,
                                           sc,
                                           debugMode);
                throw (ServletException) th;
            }
            if (th instanceof IOException) {
                // Same handling as ServletException: logged, then rethrown unchanged.
                JspReportUtil.logException(msgs.getString("cannot_dispatch_page"),
                                           JspPageTable.getServletPath(request),
                                           th,
                                           sc,
                                           debugMode);
                throw (IOException)th;
            }
            /**
             * A ThreadControllerSuspendException is rethrown instead of
             * being reported as an error page.
             */
            if (th.getClass().getName().contains("ThreadControllerSuspendException"))
            {
                // Matched by class name text rather than by type, then logged and rethrown as a
                // RuntimeException instead of becoming an error report.
                JspReportUtil.logException(
                      msgs.getString("cannot_dispatch_page"),
                                           JspPageTable.getServletPath(request),
                                           th,
                                           sc,
                                           debugMode);
                throw (RuntimeException)th;
            }

            // Any other throwable, including runtime exceptions and errors, is handed to
            // JspReportUtil.reportException with the response and is not rethrown.
            JspReportUtil.reportException(th,this,request,response,getServletContext(),debugMode);

        }
    }



    public void internalService(HttpServletRequest request,
                        HttpServletResponse response)
        throws ServletException,
               IOException
    {


        // Guarantees the phase event exists even if init did not reach initializeDMS.
        initializeDMS();

        // set phase event for entire application

        try {
            try{
                 // A DMSInconsistentUseException is ignored so event tracking can never stop a
                 // request.
                 webAppJSPPhaseEvent.start();
            }
            catch (DMSInconsistentUseException e){}

            // Only a non-default provider goes through the synchronized prepareTable on each
            // request.
            if (!defaultProvider) {
                prepareTable(request);
            }

            String servletpath;
            // Requests marked with this attribute get their path from the request URI or servlet
            // path helpers, chosen by requestURINeedToBeChecked.
            if (request.getAttribute("ojsp.next.isEvermindRequest") != null) {
                if (requestURINeedToBeChecked) {
                    servletpath = JspPageTable.getEvermindRequestURI(request);
                }
                else {
                    servletpath = JspPageTable.getEvermindServletPath(request);
                }
            }
            else {
                servletpath = JspPageTable.getServletPath(request);
            }

            if (happ != null) {
                // Possibly request URI if internal or servlet path otherwise
                try {
                    // Setting this attribute acts as a path check: a RuntimeException whose
                    // message mentions FileNotFoundException becomes a FileNotFoundException,
                    // which service logs and rethrows; any other RuntimeException is swallowed and
                    // dispatch goes on.
                    happ.setAttribute("ojsp.next.isLegalFileSystemPath", servletpath);
                } catch (RuntimeException re) {
                    if (re.getMessage() != null && re.getMessage().contains("FileNotFoundException")) {
                        throw new FileNotFoundException();
                    }
                }
            }
            pageTable.service(request, response, servletpath);
        }
        finally {
            try{
                // Stopped in finally so the event ends whether dispatch returns or throws.
                webAppJSPPhaseEvent.stop();
            }
            catch (DMSInconsistentUseException e){}
        }
    }


    public void destroy()
    {
        // After this, handleErrorStack falls back to printing the stack trace.
        if (pageTable != null ) {
            pageTable.destroy();
            pageTable = null;
        }
    }


    /**
     * Logs the cause as an internal error and returns, not throws, the wrapper so callers can
     * write "throw unexpectedReflectionException(e)".
     */
    protected static ServletException unexpectedReflectionException(Exception e) {
        JspMessages.logInternalError("Unexpected Reflection Exception.", e);
        return new ServletException(e);
    }


    /**
     * Prefers a public constructor taking a ServletContext; a NoSuchMethodException falls back to
     * the no-arg constructor. Reflection failures are logged and wrapped in ServletException,
     * while a null class throws IllegalArgumentException before the try.
     */
    protected static JspResourceProvider getJspResourceProvider(Class<JspResourceProvider> resourceProviderClass, ServletContext sc)
    throws ServletException{
        if (resourceProviderClass == null){
            throw new IllegalArgumentException("Unable to create a resource provider without " +
                                               "knowing its class.");
        }


        try {
            Constructor<JspResourceProvider> c = null;
            JspResourceProvider resourceProvider;
            try {
                c = resourceProviderClass.getConstructor(new Class[] {ServletContext.class});
                resourceProvider = c.newInstance(new Object[] {sc});
            }
            catch (SecurityException e) {
                throw unexpectedReflectionException(e);
            }
            catch (NoSuchMethodException e) {
                // Fall back to the no-arg constructor
                resourceProvider = resourceProviderClass.newInstance();
            }


            return resourceProvider;
        }
        catch (IllegalArgumentException e) {
            throw unexpectedReflectionException(e);
        }
        catch (InstantiationException e) {
            throw unexpectedReflectionException(e);
        }
        catch (IllegalAccessException e) {
            throw unexpectedReflectionException(e);
        }
        catch (InvocationTargetException e) {
            throw unexpectedReflectionException(e);
        }
    }

    private void initPageTable(HttpServletRequest request)
    throws ServletException
    {
        try {
            // Only builds what is still missing, so repeated calls from prepareTable after the
            // first do no work.
            if (pageProvider == null && pageProviderClass != null) {
                ServletContext sc = getServletContext();
                String contextPath = request == null ? null : request.getContextPath();

                pageProvider = getJspResourceProvider(pageProviderClass, sc);

                String appRoot =
                    config.getInitParameter(PAGE_PROVIDER_ROOT);
                try {
                    if (appRoot == null) {
                        // Only a file-protocol URL is used; from a canonical path like
                        // /apps/shop/WEB-INF/web.xml, "/WEB-INF" is found at index 10 and
                        // substring(0, 11) gives /apps/shop/.
                        URL url = sc.getResource("/WEB-INF/web.xml");
                        if (url != null && !url.getProtocol().equals("file")) url = null;
                        if (url != null) {
                            appRoot = JspUtil.cononicalPath(url);
                            if (appRoot != null) {
                                int index = appRoot.indexOf("/WEB-INF");
                                if (index > -1) appRoot = appRoot.substring(0,index+1);
                                else appRoot = null;
                            }
                        }

                        // If we use default provider then we don't do it
                        if (!pageProviderString.equals(DEFAULT_PAGE_PROVIDER)) {
                            // Now set app root
                            appRoot = JspUtil.getAppRootFromServletContext(sc);
                        }
                    }
                } catch (MalformedURLException e) {}

                // The provider gets every init parameter through readProperties, with lower-cased
                // keys; appRoot may still be null if no root could be found.
                pageProvider.init(appRoot, contextPath, "/",
                                  sc, request,
                                  readProperties(config));
            }

            // create the definite repository
            if (pageTable == null) {

                // Ensure directory exists
                File f = new File(pageClassRepoRoot);
                // Creates the page class directory and any missing parents; an existing directory
                // is left as it is.
                f.mkdirs();
                // The TLD cache comes from happ when present, otherwise from a new application
                // cache when caching is on and a cache directory is known; otherwise the table
                // gets null.
                TldCache tldCache = null;
                if (happ != null) {
                    // useContainerTaglibs is only set here; without happ it keeps false, which is
                    // also the value passed to newApplicationCache below.
                    tldCache = (TldCache)happ.getAttribute("ojsp.next.tldCache");
                    // Keeps the original decision if you can use a default container or a pre-loaded tag libs
                    useContainerTaglibs = ((Boolean)happ.getAttribute("ojsp.next.useContainerTagLibs")).booleanValue();
                }
                else if (jspTldCachingOn && jspCacheDirectory != null) {
                    // No application server hands in a cache: the servlet makes the application's
                    // own, in its work directory, as jsp_cache_tlds asks.
                    try {
                        // The cache covers the context's real root path, loads through a
                        // PolicyClassLoader over the thread's context loader, and stores under
                        // jspCacheDirectory as a file URL.
                        tldCache = (TldCache) newApplicationCache(sc.getRealPath("/"),
                                       new PolicyClassLoader(Thread.currentThread().getContextClassLoader()),
                                       new File(jspCacheDirectory).toURI().toURL(),
                                       verbosity, searchLevel, useContainerTaglibs);
                    }
                    catch (InterruptedException e) {
                        throw new ServletException(e);
                    }
                    catch (IOException e) {
                        throw new ServletException(e);
                    }
                }

                // Short-cut lookups unless generic servlet mode is none
                boolean jsfShortCut = genericMode == GENERIC_SERVLET_SHARED ||
                                      genericMode == GENERIC_SERVLET_SINGLE || genericMode == GENERIC_SERVLET_SINGLE_AND_PERSIST;
                // The boolean argument is true only in justrun mode.
                pageTable =
                    new JspPageTable(config,
                                     this,
                                     pageProvider,
                                     pageClassRepoRoot,
                                     tagFileRepoRoot,
                                     mode == MAIN_MODE_JUSTRUN,
                                     jspTimeout,
                                     jsp_idle_entry_count,
                                     jsp_max_entry_count,
                                     jsfShortCut,
                                     tldCache);

                // Mode flags: recompile turns on both reload and recompile checks, reload only the
                // class reload check, and justrun neither.
                pageTable.jsfSharedInst = genericMode == GENERIC_SERVLET_SHARED;
                pageTable.persistNode = genericMode == GENERIC_SERVLET_SINGLE_AND_PERSIST;
                pageTable.checkClassReload = mode == MAIN_MODE_RECOMPILE || mode == MAIN_MODE_RELOAD;
                pageTable.checkPageRecompile = mode == MAIN_MODE_RECOMPILE;
                pageTable.pageRepositoryClass = pageRepositoryClass;
                pageTable.pageClassRepoRoot = pageClassRepoRoot;
                pageTable.tagFileRepoRoot = tagFileRepoRoot;
                pageTable.cacheDelay = cacheDelay;
                pageTable.checkPrecompile = checkPrecompile;
                pageTable.debugMode = debugMode;
                pageTable.defaultProvider = defaultProvider;
                pageTable.useContainerTaglibs = useContainerTaglibs;
                pageTable.inOc4j = inOc4j;
                // Extra taglib locations reach the table only outside inOc4j, matching where they
                // are read.
                if (!inOc4j && additionalAppTaglibLocations != null) {
                   pageTable.additionalAppTaglibLocations = additionalAppTaglibLocations;
                }
            }
        }
        catch (InstantiationException ie) {
            // Wrapped so initPageTable only declares ServletException.
            throw new ServletException(ie);
        }
    }

    // Initializes the page table if necessary; synchronized since it may run per request.
    private synchronized void prepareTable(HttpServletRequest request)
    throws ServletException {
        // Synchronized on the servlet, so concurrent requests cannot both create a provider or a
        // table.
        initPageTable(request);
    }



    /**
     * Keys are lower-cased, so "Page_Provider_Root" becomes "page_provider_root"; two names
     * differing only in case end up as one key holding the later value.
     */
    protected static Hashtable readProperties(ServletConfig config) {
        Hashtable<String, String> h = new Hashtable<String, String>();
        Enumeration e = config.getInitParameterNames();

        while (e.hasMoreElements()) {
            String s = (String)e.nextElement();
            h.put(s.toLowerCase(), config.getInitParameter(s));
        }

        return h;
    }

    /**
     * Returns an error stack from the page table if one
     * exists, or else the stack trace of the given throwable.
     */
    public String handleErrorStack(Throwable th, HttpServletRequest request)
    {
        // Without a page table, a null throwable returns null and any other returns its printed
        // stack trace.
        if (pageTable == null) {
            if (th == null) {
                return null;
            }
            else {
                CharArrayWriter caw = new CharArrayWriter();
                PrintWriter pw = new PrintWriter(caw);
                th.printStackTrace(pw);

                return caw.toString();
            }
        }
        else {
            // With a table, the table builds the error text.
            return pageTable.handleErrorStack(th, request);
        }
    }


    public Class getJspClass(HttpServletRequest request, String servletpath)
        throws ServletException,
               ClassNotFoundException,
               IOException
    {
        // A non-default provider may need the table prepared with the request before the lookup.
        if (!defaultProvider)

            prepareTable(request);
        return pageTable.getJspClass(request, servletpath);
    }

    /**
     * Returns true if the given JSP file path is recognized
     * by the pagetable.
     */
    public boolean isJspPageExists(String servletpath)
            throws ServletException {


        // A null request is enough here because only a missing table needs building.
        if (!defaultProvider)
            /**
             * No request is passed, since this method is not
             * called per request and it is only required
             * if the pagetable isnt initilized.
             */
            prepareTable(null);

        // Returns false when no table exists.
        if(pageTable != null) {
            return pageTable.isPageInfoExists(servletpath);
        } else {
            return false;
        }


}

    public File getJspClassFile(HttpServletRequest request, String servletpath)
        throws ServletException,
               ClassNotFoundException,
               IOException
    {
        // Maps the class name to a file under pageClassRepoRoot, e.g. class a.b.C becomes
        // a/b/C.class; returns null when that file does not exist.
        Class k = getJspClass(request, servletpath);
        String className = k.getName();
        String fileName =
            className.replace('.', File.separatorChar) + ".class";

        File f = new File(pageClassRepoRoot
                              + File.separatorChar
                              + fileName);

        if (f.exists())
            return f;

        return null;
    }

    /**
     * Tries the thread's context class loader first and falls back to Class.forName with this
     * class's loader.
     */
    public static Class loadClass(String s) throws ClassNotFoundException {
        try {
            return Thread.currentThread().getContextClassLoader().loadClass(s);
        }
        catch (ClassNotFoundException e) {
            return Class.forName(s);
        }
    }

    public Object newApplicationCache(String realPath,
                                      ClassLoader loader,
                                      URL jspCacheDir,
                                      int verbosity,
                                      int searchLevel,
                                      boolean useContainerTaglibs)
            throws IOException, InterruptedException, MalformedURLException{
            // Builds the per-application TLD cache used by initPageTable when no shared cache is
            // available.
            return new ApplicationTldCacheImpl(realPath, loader, jspCacheDir, verbosity, searchLevel, useContainerTaglibs);
    }

    public List getTldListeners(Object cache) throws IOException {
        // A null cache gives an empty list instead of an exception.
        if (cache == null) {
            return new ArrayList();
        }
        // Any non-null argument must be a TldCache, or the cast throws ClassCastException.
        return ((TldCache)cache).getTldListeners();
    }

    /**
     * Returns the live map, not a copy, so callers share the cache.
     */
    public ConcurrentHashMap<String, Class> getClassCache() {
        return this.classCacheByName;
    }

   public Object getGlobalTldCacheInstance(String realPath,
                                      ClassLoader jspTaglibLoader,
                                      int verbosity,
                                      String globalResources,
                                      String globalCacheLocBase,
                                      int searchLevel,
                                      boolean useContainerTaglibs) throws IOException, InterruptedException, MalformedURLException {
       // Delegates to GlobalTldCacheImpl.getInstance with every argument unchanged.
       return GlobalTldCacheImpl.getInstance(realPath, jspTaglibLoader, verbosity, globalResources, globalCacheLocBase, searchLevel, useContainerTaglibs);
   }

    public List getJspTaglibListeners(String realPath,
                                      ClassLoader loader,
                                      Map tagClassMap,
                                      ServletContext happ) {
        // Passes null as the third argument to XMLUtil.getJspTaglibListeners.
        return XMLUtil.getJspTaglibListeners(realPath, loader, null, tagClassMap, happ);
    }

    public Map getTagClassMap() {
        // Null when there is no happ or when happ holds no TLD cache.
        if (happ == null) {
            return null;
        }
        TldCache tldCache = (TldCache)happ.getAttribute("ojsp.next.tldCache");
        return tldCache == null ? null : tldCache.getTagClassMap();
    }

    public static boolean isLoadDescriptionFromTLDs() {
        // Reflects the static flag from the last init that set load_description_from_tlds, true by
        // default.
        return loadDescriptionFromTLDS;
    }
}
