package oracle.jsp.tools;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.naming.NamingException;

import oracle.aurora.mts.http.admin.PublishServlet;
import oracle.aurora.namespace.shell.ToolImpl;
import oracle.aurora.rdbms.DbmsJava;
import oracle.aurora.rdbms.InvalidResolverPatternException;
import oracle.aurora.rdbms.OracleClassLoader;
import oracle.aurora.rdbms.Resolver;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.rdbms.SchemaNotFoundException;
import oracle.aurora.server.tools.loadjava.DatabaseOptions;
import oracle.aurora.server.tools.loadjava.LoadJava;
import oracle.aurora.server.tools.loadjava.ToolsException;
import oracle.jsp.parse.Jsp2JavaParms;
import oracle.jsp.parse.JspEncodingException;
import oracle.jsp.parse.JspParseException;
import oracle.jsp.parse.OracleJsp2Java;
import oracle.jsp.util.JspUtil;

import sun.io.CharacterEncoding;

//
//   This is an alternate version of Jspc. The publishing step is done inside
//   the Aurora server.
//

public class JspcJServer extends ToolImpl
{
  public static final String   SQLJ_TRANSLATOR   = "sqlj_translator";

  public static final String   SQLJ_EXTENSION    = "sqlj";
  public static final String   RES_EXTENSION     = "res";

  public static final String   SQLJSP_EXTENSION  = "sqljsp";
  public static final String   JAVA_EXTENSION    = "java";

  private static final String GLOBALS_EXT = "jsa";

  private static final char FILE_SEP = '/';

  // Our exit status values.
  public static final int SUCCESS        = 0;
  public static final int JSP_ERROR      = -1;
  public static final int SQLJ_ERROR     = -2;
  public static final int JAVAC_ERROR    = -3;
  public static final int ARG_ERROR      = -4;
  public static final int FILE_ERROR     = -5;
  public static final int DB_ERROR       = -6;
  public static final int PUBLISH_ERROR  = -7;
  

  private Properties m_options = null;

  private boolean verbose = false;

  private boolean debug = false;

  private String   givenEncoding  = "ISO-8859-1"; 

  private String extend      = null;
  private String implement   = null;
  private String imports     = null;
  private String givenPackageName   = null;
  private String packageName = "";
  private String className   = null;

  private ClassLoader classLoader = null;
  private String      pagePath  = null;
  private boolean     genLineInfo = false;
  private boolean     hotload = false;
  private boolean     noCompile = false;

  private LoadJava lj = new LoadJava();

  private String user         = null;
  private String givenServletName    = null;
  private String resolverSpec = null;

  private String srcFile = null;
  private String outFile = null;
  private String resFile = null;
  private PrintWriter out = null;
  private InputStream instr = null;
  private OutputStreamWriter outstr = null;
  private ByteArrayOutputStream ostr = null;
  private ByteArrayOutputStream rstr = null;

  private String givenVPath = null;
  private String context       = "/webdomains/contexts/default";
  private boolean givenStatelessFlag = false;

  private Jsp2JavaParms    parms = new Jsp2JavaParms();
  private OracleJsp2Java   pageTranslator = null;
  private String           rootPagePath = parms.pagePath;

  private String []        jspFileList = null;
  /**
   * Counts files processed without error, the global file included.
   */
  private int              numFiles    = 0;
  /**
   * Index of the global .jsa file in jspFileList, or -1 when there is none.
   */
  private int              globalFile  = -1;
  /**
   * SUCCESS or one of the negative codes above. It is shared by every step, so each step checks it
   * after the one before.
   */
  private int              errorStatus = SUCCESS;

  private boolean helpDone      = false;

  private static final String MSG_FILE = "oracle.jsp.tools.LocalStrings";
  private static ResourceBundle msgs = ResourceBundle.getBundle(MSG_FILE);
  private static final String MSG1_FILE = "oracle.jsp.app.LocalStrings";
  private static ResourceBundle msgs1 = ResourceBundle.getBundle(MSG1_FILE);

  
  
  //  ---------------------------------------
  //  Public Methods
  //  ---------------------------------------
  
  //
  //  We assume that getting invoked from command line or by running
  //  classname from JVM. Output goes to STDOUT.
  //
  public JspcJServer() 
  {
    // Autoflush, so each println reaches standard output at once.
    out = new PrintWriter(System.out, true);
  }

  
  //
  //  We are getting called from another Java classes that has a
  //  PrintWriter to perform output.
  //
  public JspcJServer(PrintWriter out) 
  {
    this.out = out;
  }

  
  // ----------------------------------------------------------------
  // Kodeless's ToolImpl private methods
  //
  private void callHotLoadMainMethod()
  {
    Object jspinstance = null;
    if (!hotload)
      return;
    
    try
    {
      Class jspClass;
      Method hotMethod = null;

      jspClass = getJspClass();
      if ( jspClass == null )
        return;

      jspinstance = jspClass.newInstance();
      
      if ( jspinstance == null )
        return;

      // The class must have a public no-argument constructor and a public no-argument
      // __jsp_hotload_class method.
      hotMethod = jspClass.getMethod("__jsp_hotload_class", null);
      if ( hotMethod == null )
        return;
      
      hotMethod.invoke(jspinstance, null);
      
      if (verbose)
        out.println(jspClass.getName() + msgs.getString("hotloaded"));
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  
  // ----------------------------
  //  "Properties" Methods ...
  // ----------------------------

  /**
   ** Get hold of the <code>context</code> property
   ** @return the default context
   **/
  public String getContext()
  {
    return context;
  }

  
  /**
   ** Get hold of the <code>debug level</code> property
   ** @return the debug indicator
   **/
  public boolean getDebug()
  {
    return debug;
  }

  
  /**
   ** Get hold of the <code>encoding type</code> property
   **/
  public String getEncoding()
  {
    return  givenEncoding;
  }
  
  
  //
  //  Private help to retrieve the Java object ...
  //
  private Class getJspClass() throws ClassNotFoundException
  {
    String  jspClassString = null;

    // The class name is built the same way here as in publishServlet, so the checked class is the
    // one that gets published.
    if (packageName == null || packageName.length()==0)
    {
      jspClassString = className;
    }
    else
    {
      jspClassString = packageName + "." + className;
    }
    // Looked up in the configured schema, not through this tool's own class loader.
    return DbmsJava.classForNameAndSchema(jspClassString, user);
  }

  /**
   ** Get hold of the <code>JSP file</code> property
   **/
  public String getJspFile()
  {
    // After translate() runs, this entry may name the generated source rather than the page.
    return jspFileList[0];
  }

  
  /**
   ** Get hold of the <code>package name</code> property
   **/
  public String getPackageName()
  {
    return packageName;
  }
  

  /**
   ** Get hold of the <code>Resolver spec</code> property
   **/
  public String getResolver()
  {
    return resolverSpec;
  }
  
  
  /**
   ** Get hold of the <code>Schema</code> property
   **/
  public String getSchema()
  {
    return user;
  }
  

  /**
   ** Get hold of the <code>Servlet name</code> property
   **/
  public String getServletName()
  {
    return givenServletName;
  }

  /**
   ** Get hold of the <code>File stateless</code> property
   **/
  public boolean getStatelessFlag()
  {
    return givenStatelessFlag;
  }

  /**
   ** Get hold of host-based virtual path
   **/
  public String getVPath()
  {
    return givenVPath;
  }
  
  
  /**
   ** Get hold of the <code>verbose level</code> property
   **/
  public  boolean getVerbose()
  {
    return verbose;
  }


  // --------------------------
  // Extra methods
  // --------------------------

  /**
   ** Translates and publishes the configured JSP resources,
   ** writing messages to the given writer.
   **
   **   @param writer the writer for messages
   **/
  public void goPublish(Writer writer)
  {
    this.out = new PrintWriter(writer); 
    // A null argv skips option parsing, so only properties set through the setters apply.
    translate(null);
  }
  
  
  // ------------------------------------------------------------------
  //  Toolimpl invoke()
  //
  public void invoke() throws NamingException
  {
    // Same as goPublish but with the current writer; flushed here because that writer may not
    // autoflush.
    translate(null);
    out.flush();    
  }


  //  --------------------------------------------------
  //  Private methods
  //  --------------------------------------------------

  //
  //  Is JSP generated class exist ? 
  //
  private boolean isJspClassExist()
  {
    try
    {
      Class jspClass = getJspClass();
    }
    catch (ClassNotFoundException e)
    {
      return false;
    }
    return true;
  }

  
  
  //
  //  Determines if a filename is of a known source type.
  //
  private boolean isSource(String name) 
  {
    // The first argument that is not an option and ends in one of these extensions starts the file
    // list. The java and sqlj checks are case-sensitive; jsp, sqljsp and jsa also accept all upper
    // case.
    if ((!name.endsWith("." + SQLJ_EXTENSION))
        && (!name.endsWith("." + JAVA_EXTENSION))
        && (!name.endsWith(".jsp"))
        && (!name.endsWith(".JSP"))
        && (!name.endsWith("." + SQLJSP_EXTENSION))
        && (!name.endsWith("." + SQLJSP_EXTENSION.toUpperCase()))
        && (!name.endsWith("." + GLOBALS_EXT)) 
        && (!name.endsWith("." + GLOBALS_EXT.toUpperCase())))
    {
      return false;
    }
    else 
    {
      return true;
    }
  }

  

  
  
  
  //
  // Run the Jsp2Java parser on a single file.
  //
  private void jspTranslate(int i, int fileAttempt, String encoding)
  {
    InputStream pageIn = null;
    try 
    {
      int isGlobal;

      if (verbose)
        out.println(MessageFormat.format(msgs.getString("file_msg"),
                                         srcFile));

      String closeInEnc = null;

      //
      // Open the input resource using the given encoding.
      //
      if (encoding != null) 
      {
        closeInEnc = CharacterEncoding.aliasName(encoding);
        if (closeInEnc == null) 
        {
          out.println(MessageFormat.format(msgs1.getString("bad_encoding"), 
                                           "sources", encoding));
          errorStatus = ARG_ERROR;
          return;
        }
      }

      parms.encoding = encoding;
      setupInOut(closeInEnc);
      pageIn = instr;
      if (errorStatus != SUCCESS) 
      {
        return;
      }
      // 
      //  If the file we are processing is a global_file.jsa, then
      //  setup the global file indicator.
      //
      if (srcFile.endsWith(GLOBALS_EXT))
      {
        isGlobal = 1;
      }
      else
      {
        isGlobal = 0;
      }
      
      //
      //  Generate Java or SQLJ code.
      //
      instr.mark(1024*1024);
      int genSqlj =
        pageTranslator.transform(parms, instr, outstr, rstr, isGlobal);
      // The translator reports SQLJ output for a page not named .sqljsp, so the generated name is
      // changed to .sqlj for loadjava.
      if (genSqlj == 1 && !srcFile.endsWith(SQLJSP_EXTENSION)) 
      {
        outFile = JspUtil.replaceTargetExtension(outFile, SQLJ_EXTENSION);
      }
      
      // From here on the list entry names the generated source; each failure path puts the page
      // name back, and translate() prints this entry when reporting an error.
      jspFileList[i] = outFile;

      //
      // We have generated Java or SQLJ code. It's time to call loadjava
      //
      loadTranslated(outFile, closeInEnc, ostr.toByteArray());
      // The resource stream only exists in hotload mode, because setupInOut creates it only then.
      if (hotload && rstr != null)
           loadTranslated(resFile, null, rstr.toByteArray());
    }
    catch (JspEncodingException e) 
    {
      // Loadjava is switched to the page's encoding so it reads the generated bytes in the
      // encoding they are written in.
      lj.setEncoding(e.getSpecifiedEncoding());
      if (fileAttempt == 1) 
      {
        // The exception carries the encoding named inside the page. The page is retried exactly
        // once with it. A second encoding exception means the page's encodings conflict and is
        // reported as a parse error.
        jspTranslate(i, fileAttempt+1, e.getSpecifiedEncoding());
      }
      else 
      {
        out.println(MessageFormat.format(msgs.getString("parse_error"), 
                                         srcFile));
        out.println(MessageFormat.format(msgs.getString("multiple_encoding"),
                                         srcFile));
        errorStatus = JSP_ERROR;
        jspFileList[i] = srcFile;
      }
    }
    catch (JspParseException e) 
    {
      out.println(MessageFormat.format(msgs.getString("parse_error"),
                                       srcFile));
      out.println(e);
      errorStatus = JSP_ERROR;
      jspFileList[i] = srcFile;
    }
    catch (FileNotFoundException e) 
    {
      out.println(MessageFormat.format(msgs.getString("no_file"),
                                       e.getMessage()));
      errorStatus = FILE_ERROR;
      jspFileList[i] = srcFile;
    }
    catch (IOException e) 
    {
      out.println(MessageFormat.format(msgs.getString("file_io_err"),
                                       srcFile));
      out.println(e.getMessage());
      errorStatus = FILE_ERROR;
      jspFileList[i] = srcFile;
    }
    finally
    {
      if (pageIn != null)
      {
        try
        {
          pageIn.close();
        }
        catch (IOException e)
        {
        }
      }
    }
  }

  
  
  
  /** Calls LoadJava to load the Source into the DB
   *  @param sourceName  The name of the Java/SQLJ source to be loaded
   *  @param string_encode The source encoding (not used)
   *  @param ostr The source bytes
   **/
  private void loadTranslated(String sourceName, 
                              String string_encode,
                              byte [] ostr)
  {
    String inFile;
    
    if (verbose)
      out.println(msgs.getString("calling_loadjava_file") + sourceName);
    
    inFile = sourceName;
    ByteArrayInputStream sqlj = new ByteArrayInputStream(ostr);
    lj.add(sqlj, inFile); 

    
    // Each call adds one source and finishes it, so every generated file is loaded and resolved on
    // its own.
    try 
    { 
      if (verbose)
      {
        out.println(); // end loading info
        out.println(msgs.getString("calling_loadjava"));
      }
      lj.processFinish();
    }
    catch (ToolsException e) 
    {
      errorStatus = JAVAC_ERROR;
      out.println(msgs.getString("loadjava_exception") + e.getMessage());
    }
  }

  
  
  //
  // Cheater's entry point.
  //
  public static void main(String[] argv) 
  {
    JspcJServer jspc;
    // This writer has no autoflush, unlike the one in the no-argument constructor, so output is
    // flushed explicitly on both paths.
    jspc = new JspcJServer(new PrintWriter(System.out));
    
    try 
    {
      jspc.translate(argv);

      // Make sure all messages get printed !
      jspc.out.flush();
    }
    catch (Exception e) 
    {
      e.printStackTrace(jspc.out);
      jspc.out.flush();
    }
  }


  //
  // processOptions returns the index of the last argument it consumed.
  //
  public void parseArgs(String[] argv) 
  {
    for (int i = 0; i < argv.length; i++) 
    {
      // processOptions returns the index of the last argument it consumed, and the loop's own
      // increment steps past it. After a file list that index is argv.length, which ends the loop.
      i = processOptions(argv, i);
      if (errorStatus != SUCCESS) 
        return;
    }
  }

  private int prepareAndTranslate(int i)
  {
    //
    // Set up another common parms.
    //
    srcFile = jspFileList[i];
    
    // Must run first, because it sets the package and class names that the output file name below
    // is built from.
    setupFileParms();
    
    //
    // Figure out the outFile name, so that we can tell
    // the outstream what to name it.
    if (packageName == null || packageName.length()==0)
    {
      outFile = className;
    }
    else
    {
      outFile = packageName + "." + className;
    }
    // For package a.b and class Hello this gives a/b/Hello.class, whose extension is then replaced
    // with sqlj for a .sqljsp page and with java otherwise.
    outFile = outFile.replace('.', '/') + ".class";
    if (srcFile.endsWith(SQLJSP_EXTENSION)) 
    {
      outFile = JspUtil.replaceTargetExtension(outFile, SQLJ_EXTENSION);
    }
    else 
    {
      outFile = JspUtil.replaceTargetExtension(outFile, JAVA_EXTENSION);
    }
    resFile = JspUtil.replaceTargetExtension(outFile, RES_EXTENSION);

    if (errorStatus != SUCCESS)
      return errorStatus;

    // Step 1: JSP -> Java or SQLJ
    lj.setEncoding(CharacterEncoding.aliasName(givenEncoding));
    jspTranslate(i, 1, givenEncoding);

    // A loading error is cleared when the class is found under the schema all the same. After a
    // translation error nothing was loaded, so a class found then is an earlier run's.
    if ( errorStatus == JAVAC_ERROR && isJspClassExist() )
      errorStatus = SUCCESS;

     
    // Step 2: Java or SQLJ -> Class
    // ... this is done by jspTranslate()

    if ( errorStatus == SUCCESS )
    {
      // Step 3: Call hotload's main to initialize JSP
      callHotLoadMainMethod();
      
      // Step 4: Publish the page
      if (verbose)
        out.println(msgs.getString("publishing"));
      // The global file is translated and loaded but never published as a servlet.
      if (i!=globalFile) 
      {
        publishServlet();
        if( verbose )
        {
          if (errorStatus==SUCCESS)
            out.println(msgs.getString("publish_succeeded"));
        }
      }
    }
    
    // Step 5: Done
    if( verbose )
      out.println();
    
    return errorStatus;
  }
  
  //
  // Print the description
  //
  private void printDescription()
  {
    out.println(msgs.getString("print_desc")); 
  }

  //
  // Print the long help message
  //
  private void printLongHelp() 
  {
    if (helpDone) 
      return;
    
    helpDone = true;
    out.println(msgs.getString("usage") +
                " publishjsp <options> <JSP resource> ");
    out.println(msgs.getString("options"));
    out.println("  -context <context>           " + msgs.getString("context"));
    out.println("  -extend <class name>         " + msgs.getString("extend"));
    out.println("  -implement <class name>      " + msgs.getString("implement"));
    out.println("  -hotload                     " + msgs.getString("hotload"));
    out.println("  -packageName <package name>  " + msgs.getString("package"));
    out.println("  -resolver <resolver>         Resolver spec for class loading");
    out.println("  -schema <schema>             " + msgs.getString("schema"));
    out.println("  -servletName <name>          " + msgs.getString("servletname"));
    out.println("  -showVersion                 " + msgs.getString("version"));
    out.println("  -stateless                   " + msgs.getString("stateless"));
    out.println("  -usage                       " + msgs.getString("print_usage"));
    out.println("  -verbose                     " + msgs.getString("verbose"));
    out.println("  -virtualpath <path>          " + msgs.getString("virtualpath"));
  }

  //
  // Print the short help message
  //
  private void printShortHelp() 
  {
    out.println(msgs.getString("usage") + "publishjsp <options> < file list> ");
    out.println(msgs.getString("help"));
  }

  //
  // Print version
  //
  private void printVersion() 
  {
    out.println(msgs.getString("print_version") +
                 "1.1.3.5.2");
  }


  //
  // Examine the string arg for command line option and update
  // global variables (static list) appropriately
  //
  private int processOptions(String[] argv, int j) 
  {
    int i = j;
    
    try 
    {
      if (argv[i].equalsIgnoreCase("-debug")) 
      {
        // Despite its name, this option turns on line information in the generated code; the debug
        // field is set only through setDebug.
        genLineInfo = true;
      }
      else if (argv[i].equalsIgnoreCase("-encoding")) 
      { // specifically sources
        i++;
        givenEncoding = argv[i];
        String closeInEnc = CharacterEncoding.aliasName(givenEncoding);
        if (closeInEnc == null) 
        {
          out.println(MessageFormat.format(msgs1.getString("bad_encoding"), 
                                           "sources", givenEncoding));
          errorStatus = ARG_ERROR;
        }
      }
      else if (argv[i].equalsIgnoreCase("-extend")) 
      {
        i++;
        extend = argv[i];
      }
      else if (argv[i].equalsIgnoreCase("-usage") ||
               argv[i].equalsIgnoreCase("-help"))
      {
        printLongHelp();
      }
      else if (argv[i].equalsIgnoreCase("-h")) 
      {
        printShortHelp();
      }
      else if (argv[i].equalsIgnoreCase("-d")) 
      {
        printDescription();
      }
      else if (argv[i].equalsIgnoreCase("-implement")) 
      {
        i++;
        implement = argv[i];
      }
      else if (argv[i].equalsIgnoreCase("-packageName")) 
      {
        i++;
        // Once set, this package replaces the one derived from each page's path in setupFileParms.
        givenPackageName = argv[i];
      }
      else if (argv[i].equalsIgnoreCase("-schema")) 
      {
        i++;
        user = argv[i];
        // Schema names are kept upper-cased here and in setSchema, so the class lookup, resolver
        // and published class name all use the same form.
        if (user != null)
          user = user.toUpperCase();
      }
      else if (argv[i].equalsIgnoreCase("-hotload")) 
      {
        hotload = true;
      }
      else if (argv[i].equalsIgnoreCase("-resolver")) 
      {
        i++;
        resolverSpec = argv[i];
      }
      else if (argv[i].equalsIgnoreCase("-servletName")) 
      {
        i++;
        givenServletName = argv[i];
      }
      else if (argv[i].equalsIgnoreCase("-verbose")) 
      {
        verbose = true;
      }
      else if (argv[i].equalsIgnoreCase("-version") ||
               argv[i].equalsIgnoreCase("-v") || 
               argv[i].equalsIgnoreCase("-showVersion"))
      {
        printVersion();
      }
      else if (argv[i].equalsIgnoreCase("-context")) 
      {
        i++;
        context = argv[i];
      }
      else if (argv[i].equalsIgnoreCase("-vpath") ||
               argv[i].equalsIgnoreCase("-virtualpath"))
      {
        i++;
        givenVPath = argv[i];
      }
      else if (argv[i].equalsIgnoreCase("-stateless")) 
      {
        givenStatelessFlag = true;
      }
      else 
      {
        if (isSource(argv[i])) 
        { // the file list starts here
          i = readFileList(argv, i);
        }
        else 
        {
          out.println(MessageFormat.format(msgs.getString("bad_option"),
                                           argv[i]));
          errorStatus = ARG_ERROR;
        }
      }
    } 
    catch (ArrayIndexOutOfBoundsException e) 
    {
      out.println(msgs.getString("bad_opt_list"));
      errorStatus = ARG_ERROR;
    }
    catch (Exception e)
    {
      out.println(msgs.getString("option_error") + e);
      errorStatus = ARG_ERROR;
    }

    return i;
  }


  //
  // Register this application
  //
  private void publishServlet()
  {
    String    jspClassString = null;
    String    realVPath      = null;
    String    realServletName= null;
    
    // Compose full name of our JSP Class
    if (packageName == null || packageName.length()==0)
    {
      jspClassString = className;
    }
    else
    {
      jspClassString = packageName + "." + className;
    }
      
    // if givenVPath is not set, we need to overwrite with the current
    // srcFile
    if (givenVPath==null)
    {
      // Without a given virtual path, the page is published under its own resource path; without a
      // servlet name, under its full class name.
      realVPath = srcFile;
    }
    else
    {
      realVPath      = givenVPath;
    }

    // if servlet name is not set, we should overwrite with the class name
    if (givenServletName==null)
    {
      realServletName = jspClassString;
    }
    else
    {
      realServletName = givenServletName;
    }
    
    // Construct appropriate fully qualify class name
    jspClassString = user + ":" + jspClassString;
    
    PublishServlet jspptool;
    
    try
    {
      if (verbose)
      {
        out.println(msgs.getString("publish_param"));
        out.println("context = " + context);
        out.println("virtualpath = " + realVPath);
        out.println("servletName = " +  realServletName);
        out.println("className = " +  jspClassString);
        out.println("stateless = " +  givenStatelessFlag);
      }
      jspptool =  new PublishServlet(context,
                                     realServletName,
                                     jspClassString,
                                     realVPath,
                                     givenStatelessFlag);
      ((ToolImpl) jspptool).initializeFrom(this);
      jspptool.invoke();
    }
    catch (Exception e)
    {
      errorStatus = PUBLISH_ERROR;
      out.println(msgs.getString("publish_error"));
      out.println(e.getMessage());
     }
  }

  //
  //
  // Build up the list of JSP&SQLJSP files to parse. Jspc assumes that
  // all the remaining arguments after all the options have been parsed
  // and intepreted are JSP files.
  //
  //
  private int readFileList(String[] argv, int i) 
  {
    // Every argument from here to the end is taken as a file, even one that looks like an option.
    int count = argv.length - i;

    jspFileList = new String[count];
    for (int j = 0; j < count; j++) 
    {
      jspFileList[j] = argv[i++];
      
      if (errorStatus != SUCCESS) 
        return errorStatus;

      if (jspFileList[j].endsWith("." + GLOBALS_EXT))
      {
        // At most one global .jsa file is allowed; its index is kept so it can be processed first
        // and skipped in the main loop.
        if (globalFile != -1) // only one sharedclass allowed
        {
          out.println(msgs.getString("many_globals"));
          errorStatus = ARG_ERROR;
          return errorStatus;
        }
        globalFile = j;  // save shared class away
      }
    }
    return argv.length;
  }


  
  // ----------------
  //  "Properties" Setters : Should be called before invoke() is called.
  // ----------------

  /**
   ** Set the  <code>context</code> property
   ** @param the default context associated with resources
   **/
  public void setContext(String c)
  {
    context  = c;
  }

  /**
   ** Set the <code>debug level</code> property
   ** @param the debug level -- if "true" then the debug level is set
   **/
  public void setDebug(String l) 
  {
    if (l.equalsIgnoreCase("true")) 
    {
      debug = true;
    }
  }
  
  /**
   ** Set the <code>encoding type</code> property
   **   @param s a string that denotes the encoding
   **/
  public void setEncoding(String s)
  {
    givenEncoding = s;
  }

  /**
   ** Set the <code>JSP file</code> property
   **   @param s a string that denotes JSP resource path
   **/
  public void setJspFile(String s)
  {
    jspFileList= new String[1];
    jspFileList[0] = s;
  }
  
  
  /**
   ** Set the <code>package name</code> property
   **   @param s a string that denotes the package name
   **/
  public void setPackageName(String s)
  {
    givenPackageName = s;
    packageName = s;
  }

  
  /**
   ** Set the <code>Resolver spec</code> property
   **   @param s a string that denotes the resolver spec in EZResolver notation
   **/
  public void setResolver(String s)
  {
    resolverSpec = s;
  }

  
  
  
  /**
   ** Set the schema (or what comes after 'dot' in a DBMS_JAVA
   ** classname.  
   **
   **  @param s the Schema
   **/
  public void setSchema(String s) 
  {
    user = s;
    if (user != null)
      user = user.toUpperCase();
  }

  
  
  
  /**
   ** Set the <code>servlet name</code> property
   **   @param s a string that denotes the servlet name
   **/
  public void setServletName(String s)
  {
    givenServletName = s;
  }
  
  /**
   ** Set the <code>server-stateless</code> property
   **   @param flag a flag that denotes server-stateless or not
   **/
  public void setStatelessFlag(boolean flag)
  {
    givenStatelessFlag = flag;
  }
  
  
  /**
   ** Set the <code>vpath</code> property
   **   @param s a string that denotes vpath
   **/
  public void setVPath(String s)
  {
    givenVPath = s;
  }

  /**
   ** Set <code>verbose</code>
   **/
  public void setVerbose(String l) 
  {
    if (l.equalsIgnoreCase("true")) 
    {
      verbose = true;
    }
  }

  
  
  //  --------------------------------------------------
  //  Initialization
  //

  //
  // Prepare the common parameter block for all JSP files.
  // These include global SQLJ/Java info, and database
  // connection information.
  //
  private void setupCommonParms()
  {
    parms.globalInfo = null;
    parms.debugOut   = null;
    parms.genLineInfo = genLineInfo;
    parms.hotload = hotload;
    pageTranslator = new OracleJsp2Java();

    // Setup Resolver
    if (resolverSpec==null)
    {
      // Without a given spec, classes resolve from the schema and then from PUBLIC. User must
      // already be set, which is why translate() fills it in before this runs.
      resolverSpec = "((* " + user + ") (* PUBLIC))";
    }
    else
    {
      // put schema name in here since the resolverSpec does not provide it
      String tmp = resolverSpec.trim();
      // A given spec must be wrapped in one outer pair of parentheses, since the first and last
      // characters are dropped unchecked. With user APP, "((* LIB) (* PUBLIC))" becomes "((* APP)
      // (* LIB) (* PUBLIC))", so the schema's own classes are searched first.
      tmp = tmp.substring(1, tmp.length()-1);
      resolverSpec = "((* " + user + ") " + tmp +")";
    }

    // Prepare our ClassLoader for runtime
    try 
    {
      parms.classLoader = OracleClassLoader.get(
        new Resolver(resolverSpec),
        Schema.lookup(user),
        false,
        false, null);
      // A missing class loader or resource provider leaves errorStatus at DB_ERROR, and translate()
      // then returns it before processing the pages.
      if (parms.classLoader==null)
      {
        out.println(msgs.getString("no_classloader")+user);
        errorStatus = DB_ERROR;
        return;
      }
      parms.resourceProvider =
        new JspDatabaseResourceProvider(parms.classLoader);
      if (parms.resourceProvider == null)
      {
        out.println(msgs.getString("no_res_provider"));
        errorStatus = DB_ERROR;
        return;
      }      
    }
    catch(InvalidResolverPatternException e)
    {
      out.println(msgs.getString("invalid_resolver")+e.getMessage());
      errorStatus = DB_ERROR;
      return;
    }
    catch(SchemaNotFoundException e)
    {
      out.println(msgs.getString("invalid_schema")+e.getMessage());
      errorStatus = DB_ERROR;
      return;
    }
    
    // Setup LoadJava Tool
    lj.setOutput(out);
    // Force loading with resolve on means each load replaces any earlier copy and is resolved
    // against resolverSpec.
    lj.setResolve(true);
    lj.setResolver(resolverSpec);
    lj.setSchema(user);
    lj.setVerbose(verbose);
    // Together with setResolve above, this keeps repeated publishing of the same page from failing
    // on an existing copy.
    lj.setForceLoading(true);
    lj.setEncoding(CharacterEncoding.aliasName(givenEncoding));
    
    // Setup the Database Options
    DatabaseOptions options = new DatabaseOptions();
    try
    {
      options.parseArgs(new String[] { "-kprb" } );
    }
    catch(ToolsException e)
    {
      // A failed option parse is only printed; the options are still handed to loadjava.
      out.println(msgs.getString("db_conn_error")+e.getMessage());
    }
    lj.setDatabase(options);
  }
  
  
  //
  //  Prepare the per-file parameters before each translation.
  //
  private void setupFileParms()
  {
    // Determine the package and class names
    parms.sourceFileName = srcFile;
    
    if (givenPackageName == null) // -package not specified
    {
      packageName = JspUtil.getPackageNameFromRelPath(srcFile, FILE_SEP);
    }
    else
    {
      packageName = givenPackageName;
    }
   
    className   = JspUtil.getClassNameFromRelPath(srcFile, FILE_SEP);
    
    // Setup the parameter block
    parms.packageName = packageName;
    parms.className   = className;
    parms.extend      = extend;
    parms.implement   = implement;
    parms.imports     = null;
    String path = JspUtil.stripTarget(srcFile);
    
    // The page path is set only when the stripped path is not "/"; otherwise the translator's
    // default page path is restored.
    if (!path.equals("/"))
    {
      parms.pagePath  = path;
    }
    else
    {
      parms.pagePath  = rootPagePath;
    }
  }
  
  //
  // Open the page resource from the database for reading and prepare
  // the in-memory output buffers, using the given encoding if any.
  //
  private void setupInOut(String closeInEnc)
  {
    try 
    {
      // First need to resolve that file based on the schema
      // we need to get the InputStream from it.
      InputStream is;
      is = parms.classLoader.getResourceAsStream(srcFile);
      if (is == null)
      {
        out.println(msgs.getString("cannot_find_jsp_a") + srcFile + 
                    " " + msgs.getString("cannot_find_jsp_b") +
                    user);
        errorStatus = DB_ERROR;
        return;
      }
      
      ostr = new ByteArrayOutputStream();
      // The resource buffer is created only for hotload; jspTranslate relies on it being null
      // otherwise.
      if (hotload)
        rstr = new ByteArrayOutputStream();
      else
        rstr = null;

      // Both arms pass the page as the same byte stream; without an encoding the writer falls back
      // to the platform default.
      if (closeInEnc != null) 
      {
        instr = new BufferedInputStream(is);
        outstr = new OutputStreamWriter(ostr, closeInEnc);
      } 
      else 
      {
        instr = new BufferedInputStream(is);
        outstr = new OutputStreamWriter(ostr);
      }
    } 
    catch (UnsupportedEncodingException e) 
    { 
      // Shouldn't happen ...
      out.println(MessageFormat.format(msgs1.getString("bad_encoding"), 
                                       "sources", closeInEnc));
      errorStatus = FILE_ERROR;
    }
    catch (IOException e) 
    {
      out.println(MessageFormat.format(msgs.getString("file_io_err"), 
                                       srcFile));
      out.println(e.getMessage());
      errorStatus = FILE_ERROR;
    }
  }

  
  
  // --------------------------
  // The MAIN Method
  // --------------------------

  /**
   ** Translate a set of JSP/SQLJSP resource
   **   @return the status value
   **/
  public int translate(String[] argv) 
  {
    
    //
    //  Handling parsing first
    //
    if (argv != null)
    {
      parseArgs(argv);
      if (errorStatus != SUCCESS)
        return errorStatus;
    }

    //
    // If user is null she must not have specified it on the command line
    //
    if (user==null)
    {
      // The schema must be known before setupCommonParms builds the resolver, class loader and
      // loadjava settings from it.
      user = Schema.currentSchema().toString();
    }

    //
    //  If the user hasn't given any JSP resources, print out the help.
    //
    
    if (jspFileList==null || jspFileList.length==0) 
    {
      printLongHelp();
      errorStatus = FILE_ERROR;
      return errorStatus;
    }
    
    //
    // Prepare the common parms for all JSPs.
    //
    setupCommonParms();
    if (errorStatus != SUCCESS)
      return errorStatus;
    
    //
    // Process the global files first.
    //
    if (globalFile!=-1)
    {
      // The global .jsa file is handled before every page, and any error from it ends the run
      // before a page is touched.
      prepareAndTranslate(globalFile);
      
      if (errorStatus != SUCCESS)
        return errorStatus;
      
      numFiles++;
    }
    
    //
    // Loop through the JSP files, parse them into Java or SQLJ, and
    // then load them with loadjava.
    //
    for (int i=0; i<jspFileList.length; i++) 
    {
      if (i==globalFile)
        continue;

      prepareAndTranslate(i);
      
      // An error on an ordinary page is reported and then cleared, so the remaining pages are
      // still processed; only the global file's failure stops the whole run.
      if (errorStatus != SUCCESS) 
      {
        out.println("Error/Warnings (code "+errorStatus+"):" + jspFileList[i]);
        errorStatus = SUCCESS;
      }
      else 
      {
        numFiles++;
      }
    }

    //
    // Summarize and exit.
    //
    if (errorStatus != SUCCESS)
      return errorStatus;

    if (verbose) 
    {
      out.println(MessageFormat.format(msgs.getString("jsp_translate"), 
                                       new Integer(numFiles)));
    }
    
    return errorStatus;
  }


  public void validateArgs()
  {
  }
}
