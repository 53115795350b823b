package oracle.jsp.tools;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.aurora.mts.http.deployment.JspCompiler;
import oracle.aurora.rdbms.DbmsJava;
import oracle.aurora.rdbms.InvalidResolverPatternException;
import oracle.aurora.rdbms.OracleClassLoader;
import oracle.aurora.rdbms.Resolver;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.rdbms.SchemaNotFoundException;
import oracle.aurora.server.tools.loadjava.LoadJava;
import oracle.aurora.server.tools.loadjava.ToolsException;
import oracle.jsp.parse.Jsp2JavaParms;
import oracle.jsp.parse.JspEncodingException;
import oracle.jsp.parse.JspParseException;
import oracle.jsp.parse.OracleJsp2Java;
import oracle.jsp.util.JspUtil;

import sun.io.CharacterEncoding;

/**
 * This application provides batch translation for
 * JSP pages from a jar or zip file.
 * (Translation Only)
 * @see JspcWebAppWrapper
 */
public class JspcWebApp implements JspCompiler {

  public static final String SQLJ_EXTENSION = "sqlj";
  public static final String RES_EXTENSION = "res";
  public static final String SQLJSP_EXTENSION = "sqljsp";
  public static final String JAVA_EXTENSION = "java";
  private static final String GLOBALS_EXT = "jsa";
  private static final char FILE_SEP = File.separatorChar;

  /**
   * Predefined error codes returned by translateAndLoadOne
   */
  public static final int SUCCESS = 0;    // no error
  public static final int JSP_ERROR = -1; // JSP translation error
  public static final int JAVAC_ERROR = -3;
  public static final int ARG_ERROR = -4;
  public static final int FILE_ERROR = -5;
  public static final int DB_ERROR = -6;  // Database connection error

  private Properties m_options = null;

  private boolean verbose = false;    // verbose flag
  private boolean debug = false;    // debug flag

  private String givenEncoding = "ISO-8859-1";

  private String givenPackageName = null;

  // Following set of variables contain information
  // for the page being currently translated
  private String packageName = "";      // intended java package name
  private String className = null;      // default class name for page

  private ClassLoader classLoader = null;
  private String pagePath = null;

  // User name, resolver spec and filenames
  private String user = null;
  private String resolverSpec = null;

  private  String srcFile = null;

  private String outFile = null;
  private String resFile = null;

  // Output writer to print messages
  private PrintWriter out = null;

  // input stream to read jsp page
  private InputStream instr = null;

  // output stream for resulting java page
  private OutputStreamWriter outstr = null;
  private ByteArrayOutputStream ostr = null;

  // output stream for resources
  private ByteArrayOutputStream rstr = null;

  // paramters for page translation
  private Jsp2JavaParms parms = new Jsp2JavaParms();

  // page translator
  private OracleJsp2Java pageTranslator = null;

  private int errorStatus = SUCCESS;

  private ZipFile warFile = null;
  private ZipEntry zipEntry = null;

  private LoadJava lj = null;

  /**
   * Constructor for JspcWebApp
   *
   * @param out an output writer for error/status/debug messages
   * constructed by the caller
   * @param lj the loader used to load translated pages into the database
   */
  public JspcWebApp(PrintWriter out, LoadJava lj) {
    this.out = out;
    this.lj = lj;
  }//JspcWebApp

  /**
   * Bypass JSP architecture and invoke the
   * JSP page class's "__jsp_hotload_class" method
   */
  private void callHotLoadMainMethod() {
    try {
      if (!parms.hotload) return;
      // Does nothing unless hotload is on. The class must already be loadable from the schema and
      // have a public no-argument constructor.
      Object c = null;
      Class jspc = getJspClass();
      if (jspc == null) return;
      c = jspc.newInstance();
      if (c == null) return;
      Method hotLoadMethod = null;
      // getMethod throws NoSuchMethodException rather than returning null, so a class without this
      // method lands in the catch below.
      hotLoadMethod = jspc.getMethod("__jsp_hotload_class", (Class[]) null);

      if (hotLoadMethod == null) return;
      hotLoadMethod.invoke(c, (Object[]) null);
      if (verbose)
        out.println(jspc.getName() + msgs.getString("hotloaded"));
    }//try
    catch (Exception rt) {
      // Failures here are only printed. They never change errorStatus, so a page that fails to
      // hotload still reports SUCCESS.
      rt.printStackTrace();
    }//catch
  }//callHotLoadMainMethod


  /**
   * Get status of debugging
   */
  public boolean getDebug() {
    return debug;
  }//getDebug

  /**
   * Get status of hotloading
   */
  public boolean getHotload() {
    return parms.hotload;
  }//getHotload

  /**
   * Get JSP page class
   */
  private Class getJspClass()
      throws ClassNotFoundException {

    String relTargetPkgName = null;
    String javaTarget = null;

    if (packageName != null && packageName.length() != 0) {
      javaTarget = packageName + "." + className;
    }
    else {
      javaTarget = className;
    }

    // The class is looked up in the target schema, not through this tool's own class loader.
    return DbmsJava.classForNameAndSchema(javaTarget, user);
  }//getJspClass

  /**
   * Get the OutFileName
   */
  public String getOutFileName() {
    return outFile;
  }//getOutFileName

  /**
   * Get the resolver attempt string
   */
  public String getResolver() {
    return resolverSpec;
  }//getResolver

  /**
   * Get the schema that loadjava will use to laod the translated page
   */
  public String getSchema() {
    return user;
  }//getSchema

  /**
   * Get status of validation
   */
  public boolean getValidate() {
    return parms.validate;
  }//getValidate

  /**
   * Get status of verbose operation
   */
  public boolean getVerbose() {
    return verbose;
  }//getVerbose

  /**
   *  return true if the JSP Class file exist in  DB
   */
  private boolean isJspClassExist() {
    Object c = null;
    try {
      // Any class of this name in the schema counts, including one loaded by an earlier run.
      Class jspc = getJspClass();
      return true;
    }//try
    catch (ClassNotFoundException noclass) {
      return false;
    }//catch
  }//isJspClassExist


  /**
   * translate jsp page to java or sqlj file
   */
  private void jspTranslate(int attempt, String encoding) {

    try {
      if (verbose)
        out.println(MessageFormat.format(msgs.getString("file_msg"), srcFile));

      int isGlobal = 0;

      parms.encoding = encoding;
      setupInOutZip(CharacterEncoding.aliasName(encoding));
      if (errorStatus != SUCCESS)
        return;

      // Only a lower-case "jsa" suffix marks the globals file.
      if (srcFile.endsWith(GLOBALS_EXT))
        isGlobal = 1;
      instr.mark(1024*1024);
      int result = pageTranslator.transform(
          parms,
          instr,
          outstr,
          rstr,
          isGlobal);
      // a result of 1 means SQLJ source was generated
      if (result == 1 && !srcFile.endsWith(SQLJSP_EXTENSION))
        outFile = JspUtil.replaceTargetExtension(outFile, SQLJ_EXTENSION);
      // From here on, srcFile names the generated source, not the page.
      srcFile = outFile;
      loadTranslated(outFile,
                     CharacterEncoding.aliasName(encoding),
                     ostr.toByteArray());
      // rstr exists only when hotload was on while the streams were set up.
      if (parms.hotload && rstr != null && rstr != null) {
        loadTranslated(resFile,
                       null,
                       rstr.toByteArray());
      }//if(hotload..)
    }//try
    catch (JspEncodingException e1) {
      closeInput();
      // The loader's encoding stays switched until resetFileLevelDefaults restores ISO-8859-1
      // after this file.
      lj.setEncoding(e1.getSpecifiedEncoding());
      if (debug)
        out.println("Trying " + e1.getSpecifiedEncoding());
      if (attempt == 1)
        jspTranslate(attempt+1, e1.getSpecifiedEncoding());
      else {
        out.println(MessageFormat.format(msgs.getString("parse_error"), srcFile));
        out.println(MessageFormat.format(msgs.getString("multiple_encoding"), srcFile));
        errorStatus = JSP_ERROR;
      }
    }//catch
    catch (JspParseException e) {
      out.println(MessageFormat.format(msgs.getString("parse_error"), srcFile));
      out.println(e);
      errorStatus = JSP_ERROR;
    }// catch
    catch (FileNotFoundException fnfe) {
      out.println(MessageFormat.format(msgs.getString("no_file"), fnfe.getMessage()));
      errorStatus = FILE_ERROR;
    }//catch
    catch (IOException ioe) {
      out.println(MessageFormat.format(msgs.getString("file_io_err"), srcFile));
      out.println(ioe.getMessage());
      errorStatus = FILE_ERROR;
    }//catch
    finally {
      closeInput();
    }
  }//jspTranslate

  private void closeInput() {
    if (instr != null) {
      try {
        instr.close();
      }
      catch (IOException e) {
      }
      instr = null;
    }
  }//closeInput

  private void loadTranslated(String name, String encoding, byte[] barr) {
    if (verbose)
      out.println(msgs.getString("calling_loadjava_file") + name);
    ByteArrayInputStream bais = new ByteArrayInputStream(barr);
    lj.add(bais, name);
    try {
      if (verbose) {
        out.println();
        out.println(msgs.getString("calling_loadjava"));
      }//end if
      // Each translated file or resource is pushed to the database right away. Load or compile
      // failures become JAVAC_ERROR.
      lj.processFinish();
    }//end try
    catch (ToolsException e) {
      errorStatus = JAVAC_ERROR;
      out.println(msgs.getString("loadjava_exception") +
                  e.getMessage());
    }//end catch
  }//loadTranslated

  /**
   * prepare, translate and load jsp page
   */
  private int prepareAndTranslate() {

    // Must run first, since packageName and className below come from it.
    setupFileParms();

    if (packageName != null && packageName.length() != 0) {
      outFile = packageName + "." + className;
    }
    else
      outFile = className;

    // Example: package a.b and class _p give a/b/_p.class here, then a/b/_p.java or a/b/_p.sqlj
    // and a/b/_p.res below. FILE_SEP is the platform separator.
    outFile = outFile.replace('.', FILE_SEP) + ".class";

    if (srcFile.endsWith(SQLJSP_EXTENSION))
      outFile = JspUtil.replaceTargetExtension(outFile, SQLJ_EXTENSION);
    else
      outFile = JspUtil.replaceTargetExtension(outFile, JAVA_EXTENSION);

    resFile = JspUtil.replaceTargetExtension(outFile, RES_EXTENSION);

    if (errorStatus != SUCCESS) {
      return errorStatus;
    }
    jspTranslate(1, givenEncoding);
    /*
     * If we got loading errors, but jsp class file exists, just ignore error
     */
    if (errorStatus == JAVAC_ERROR && isJspClassExist()) {
      errorStatus = SUCCESS;
    }//end if

    if (debug && errorStatus != SUCCESS)
      out.println("errorStatus is " + errorStatus);
    // The hotload entry point is called only when the page counts as successful.
    if (errorStatus == SUCCESS)
      callHotLoadMainMethod();
    if (verbose)
      out.println();
    return errorStatus;
  }//prepareAndTranslate

  /**
   * Apply the given options, then set up for the given war file
   */
  public void processOptions(Hashtable options,
                             ZipFile wf) {
    // Options are read before processOptions(wf) because setupCommonParms uses the schema,
    // resolver and verbose values. Missing keys give verbose off, hotload off and validate on. A
    // null table keeps the current settings.
    if (options != null) {
      user = (String) options.get("schema");
      // Only trimmed here, while setSchema upper-cases.
      if (user != null) user = user.trim();
      verbose = (options.get("verbose") == null) ? false : ((String) options.get("verbose")).equalsIgnoreCase("true");
      resolverSpec = (String) options.get("resolver");
      parms.hotload = (options.get("hotload") == null) ? false : ((String) options.get("hotload")).equalsIgnoreCase("true");
      parms.validate = (options.get("validate") == null) ? true : ((String) options.get("validate")).equalsIgnoreCase("true");
    }//if(options != null)
    processOptions(wf);
  }//processOptions

  /**
   * Set up common parameters for the given war file
   */
  public void processOptions(ZipFile wf) {
    warFile = wf;
    errorStatus = SUCCESS;
    setupCommonParms();
  }//processOptions

  /**
   * resetFileLevel
   */
  private void resetFileLevelDefaults() {
    givenEncoding = "ISO-8859-1";
    lj.setEncoding(givenEncoding);
    parms.encoding = givenEncoding;
    parms.hotload = false;
  }//resetFileLevelDefaults

    /**
   * Set debug flag
   */
  public void setDebug(String debugstr) {
    debug = debugstr.equalsIgnoreCase("true");
    // Needed because setupCommonParms has already fixed debugOut when debug is turned on later.
    // Passing false does not clear debugOut.
    if (debug)
      parms.debugOut = out;
  }//setDebug



  /**
   * Set hotload flag
   */
  public void setHotload(String hotloadstr) {
    parms.hotload = hotloadstr.equalsIgnoreCase("true");
  }//setHotload

  /**
   * Specifies the resolver to be used during Load
   */
  public void setResolver(String resolverstr) {
    resolverSpec = resolverstr;
  }//setResolver

  /**
   * Set the schema to be laoded, default is user's current schema
   */
  public void setSchema(String usrstr) {
    user = usrstr;
    if (user != null)
      user = user.toUpperCase();
  }//setSchema

  /**
   * Set validation flag
   */
  public void setValidate(String validatestr) {
    parms.validate = validatestr.equalsIgnoreCase("true");
  }//setValidate

  /**
   * Set verbose flag
   */
  public void setVerbose(String verbosestr) {
    // Can only turn verbose on; any other value leaves it unchanged.
    if (verbosestr.equalsIgnoreCase("true"))
      verbose = true;
  }//setVerbose

  /**
   * Setup common parameters used by JSPC
   */
  private void setupCommonParms() {

    parms.globalInfo = null;

    parms.debugOut = debug ? out : null;

    pageTranslator = new OracleJsp2Java();

    // Falls back to the session schema when no schema was given.
    if (user == null)
      user = Schema.currentSchema().toString(); // use session schema

    if (resolverSpec == null) {
      //use default resolver spec
      resolverSpec = "((* " + user + ") (* PUBLIC))";
    }
    else {
      // The given spec must keep its outer parentheses, which are stripped so the schema's own
      // entry can go first. Example: user APP and "((* X) (* PUBLIC))" give "((* APP) (* X) (*
      // PUBLIC))". A trimmed spec shorter than two characters throws
      // StringIndexOutOfBoundsException.
      String tmpRslvSpc = resolverSpec.trim();
      String tmpSpc = tmpRslvSpc.substring(1, tmpRslvSpc.length() - 1);
      resolverSpec = "((* " + user + ") " + tmpSpc + ")";
    }

    try {
      parms.classLoader = OracleClassLoader.get(new Resolver(resolverSpec),
                                                Schema.lookup(user),
                                                false,
                                                false,
                                                null);
      if (parms.classLoader == null) {
        out.println(msgs.getString("no_classloader") + user);
        errorStatus = DB_ERROR;
        // These early returns skip the resource provider and loader settings below.
        return;
      }
    }//try
    catch (InvalidResolverPatternException ex) {
      out.println(msgs.getString("invalid_resolver") +
                  ex.getMessage());
      errorStatus = DB_ERROR;
      return;
    }//catch
    catch (SchemaNotFoundException ex) {
      out.println(msgs.getString("invalid_schema") +
                  ex.getMessage());
      errorStatus = DB_ERROR;
      return;
    }
    setupZipFileProvider();
    // The loader is set to resolve with the same spec and schema used for translation, and to
    // force loading.
    lj.setResolve(true);
    lj.setResolver(resolverSpec);
    lj.setSchema(user);
    lj.setVerbose(verbose);
    lj.setForceLoading(true);
    lj.setEncoding(CharacterEncoding.aliasName(givenEncoding));
  }//setupCommonParms

  /**
   * Prepares paramters required for page translation
   */
  private void setupFileParms() {

    parms.sourceFileName = srcFile;

    // Without a given package name, the package comes from the entry's directory path.
    if (givenPackageName == null)
      packageName = JspUtil.getPackageNameFromRelPath(srcFile, '/');
    else
      packageName = givenPackageName;

    className = JspUtil.getClassNameFromRelPath(srcFile, '/');

    parms.packageName = packageName;
    parms.className = className;
    String path = JspUtil.stripTarget(srcFile);
    // A path of "/" leaves pagePath as it was.
    if (!path.equals("/"))
      parms.pagePath = path;

  }//setupFileParms

  /**
   * Create reader and writers for the current zip entry
   */
  private void setupInOutZip(final String encoding) {
    try {
      /*
       * Create input stream from jsp file to be translated
       */
      InputStream is = warFile.getInputStream(zipEntry);
      if (is == null) {
        out.println(msgs.getString("cannot_find_jsp_a") + srcFile);
        errorStatus = FILE_ERROR;
        return;
      }
      ostr = new ByteArrayOutputStream();
      // A resource stream is only created for hotload. Otherwise rstr is null, and the translator
      // receives null.
      if (parms.hotload)
        rstr = new ByteArrayOutputStream();
      else
        rstr = null;

      // Both arms pass the page as the same byte stream; a null encoding means the platform default
      // for the writer.
      if (encoding != null) {
        instr = new BufferedInputStream(is);
        outstr = new OutputStreamWriter(ostr, encoding);
      }
      else {
        instr = new BufferedInputStream(is);
        outstr = new OutputStreamWriter(ostr);
      }
      return;
    }//try
    catch (UnsupportedEncodingException uee) {
      out.println(MessageFormat.format(msgs1.getString("bad_encoding"), "sources", encoding));
      errorStatus = FILE_ERROR;
    }//catch
    catch (IOException ioe) {
      out.println(MessageFormat.format(msgs.getString("file_io_err"), srcFile));
      out.println(ioe.getMessage());
      errorStatus = FILE_ERROR;
    }//catch
  }//setupInOutZip

  private void setupZipFileProvider() {
    parms.resourceProvider = new JspZipFileResourceProvider(warFile);
  }//setupZipFileProvider

  public int translateAndLoadOne(ZipEntry ze) {
    /*
     * Reset error status for this file
     */
    if (errorStatus != DB_ERROR)
      errorStatus = SUCCESS;
    zipEntry = ze;
    srcFile = ze.getName();
    if (user == null)
      user = Schema.currentSchema().toString(); // use session schema

    if (debug || verbose)
      out.println(MessageFormat.format(msgs.getString("start_translation"), srcFile));

    final int tmpStatus = prepareAndTranslate();
    if (tmpStatus != SUCCESS)
      if (debug || verbose)
        out.println(MessageFormat.format(msgs.getString("error_translating"), srcFile, new Integer(errorStatus)));

    if (debug || verbose)
      out.println(MessageFormat.format(msgs.getString("done_translating"), srcFile));

    out.flush();

    /* Reset file level parms */
    resetFileLevelDefaults();

    return errorStatus;
  }//translateAndLoadOne

  private static final String MSG_FILE = "oracle.jsp.tools.LocalStrings";
  /**
   * Loaded with the class, so a missing bundle fails class initialization.
   */
  private static ResourceBundle msgs = ResourceBundle.getBundle(MSG_FILE);

  private static final String MSG1_FILE = "oracle.jsp.app.LocalStrings";

  private static ResourceBundle msgs1 = ResourceBundle.getBundle(MSG1_FILE);
}//JspcWebApp
