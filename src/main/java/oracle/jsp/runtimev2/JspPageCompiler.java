/*
 * Translates a requested JSP page into Java source, compiles it with a pluggable compiler class,
 * and can attach a source map to the result. The constructor reads settings from servlet init
 * parameters first and then from an "ojsp.next.ojspInit" map on the servlet context, which
 * overrides them. Only after both are applied does it load and initialise the compiler class named
 * by the final setting. compilePage and parseAndGetTreeNode both go through compileBothModes,
 * which opens the page once and re-runs attemptCompilePage after an XML-source or encoding
 * exception with adjusted settings. Each attempt fills a Jsp2JavaParms, translates into memory,
 * saves auxiliary objects, and then either returns the parse tree or writes the .java file,
 * compiles it and calls addSMAP.
 */
package oracle.jsp.runtimev2;

import java.io.BufferedInputStream;
import java.io.CharArrayWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

import oracle.jsp.logger.JspMessages;
import oracle.jsp.parse.Jsp2JavaParms;
import oracle.jsp.parse.JspEncodingException;
import oracle.jsp.parse.JspParseException;
import oracle.jsp.parse.JspTreeAuxObj;
import oracle.jsp.parse.JspUtils;
import oracle.jsp.parse.JspXMLSrcException;
import oracle.jsp.parse.LineInfoMapObj;
import oracle.jsp.parse.OracleJsp2Java;
import oracle.jsp.parse.SDE;
import oracle.jsp.parse.XMLUtil;
import oracle.jsp.provider.JspClassProvider;
import oracle.jsp.provider.JspCompileException;
import oracle.jsp.provider.JspCompiler;
import oracle.jsp.provider.JspResourceProvider;
import oracle.jsp.runtime.tree.OracleJspFileNode;
import oracle.jsp.runtime.tree.OracleJspParseContext;
import oracle.jsp.util.JspConfigDescriptor;
import oracle.jsp.util.JspUtil;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Unknown;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;

public class JspPageCompiler {
  // get message resource bundle
  private static final String MSG_FILE = "oracle.jsp.LocalStrings";
  /**
   * Loaded once per class; its keys supply the texts of the ServletExceptions thrown for invalid
   * jsr45 debug, tags-reuse and page-encoding values.
   */
  private static final ResourceBundle msgs = ResourceBundle.getBundle(MSG_FILE);

  // Jsp compiler parameter name
  public static final String EXT_RES = "external_resource";
  /**
   * The constants from here down are init-parameter names looked up in the ServletConfig, not
   * setting values.
   */
  public static final String EMIT_DEBUG_INFO = "emit_debuginfo";
  public static final String JSR45DEBUG = "debug";
  public static final String JSPJAVACOMPILER = "jspjavacompiler";
  public static final String JSPJAVACOMPILER_DEFAULT =
                                 "oracle.jsp.app.JspJavacCompiler";
  public static final String JAVACCMD = "javaccmd";
  public static final String USE_OLD_COMPILER = "use_old_compiler";
  public static final String REDUCE_TAGEXT_CODEGEN = "reduce_tag_code";
  public static final String STATIC_TEXT_IN_CHARS = "static_text_in_chars";
  public static final String OLD_INCLUDE_DIRECTIVE = "old_include_from_top";
  /** Path to the directory where well known taglibs are packaged */
  public static final String WELL_KNOWN_TLD_LOC = "well_known_taglib_loc";
  public static final String FORGIVE_DUP_DIR_ATTR = "forgive_dup_dir_attr";
  public static final String STATIC_TEXT_IN_SAME_CLASS =
                               "static_text_in_same_class";
  public static final String NO_TLD_XML_VALIDATE = "no_tld_xml_validate";
  public static final String XML_VALIDATE_PARAM = "xml_validate";
  // Names of parameters removed in 11g
  public static final String EXTRA_IMPORTS_PARAM = "extra_imports";
  public static final String TAGS_REUSE_DEFAULT_PARAM = "tags_reuse_default";
  public static final String SETPROPERTY_ONERR_CONTINUE =
                               "setproperty_onerr_continue";
  /**
   * If any name in this array is present as an init parameter, warnUnsupportedParamsUsage only
   * logs a warning; applyInitParameters does not read the value of any of these names.
   */
  public static final String[] UNSUPPORTED_PARMS_AS_OF_11G =
                               {OLD_INCLUDE_DIRECTIVE, EXTRA_IMPORTS_PARAM,
                                SETPROPERTY_ONERR_CONTINUE, USE_OLD_COMPILER, JAVACCMD,
                                FORGIVE_DUP_DIR_ATTR, NO_TLD_XML_VALIDATE,
                                XML_VALIDATE_PARAM, EXT_RES};
  /** Compile time parameter holding the finally_popbody setting */
  public static final String FINALLY_POPBODY = "finally_popbody";
  /** Compile time parameter indicating whether to reduce generated size of _jspService */
  public static final String REDUCE_SERVICE_METHOD_SIZE = "reduce_service_method_size";

  /**
   * Created once in the constructor from the class named by jspJavaCompiler; each translation both
   * hands it to the translator through Jsp2JavaParms and calls it to compile the generated source.
   */
  private JspCompiler javaCompiler;
  private boolean emitDebugInfo = false;
  /**
   * Starts as "none"; only a value accepted by Jsp2JavaParms.isValidJsr45Debug replaces it, and
   * any other value aborts construction with a ServletException.
   */
  private String jsr45debug = "none";
  private boolean reduceTagExtCodeGen =
                    Jsp2JavaParms.REDUCE_TAG_EXT_CODE_GEN_DEFAULT;
  private String wellKnownTLDJarLoc = null;
  /**
   * Holds the inverse of the static_text_in_chars setting, so "true" for that parameter makes this
   * false.
   */
  private boolean staticTextinBytes =
    Jsp2JavaParms.STATIC_TEXT_IN_BYTES_DEFAULT;
  private boolean staticTextInSameClass = true;

  // Reduce the generated _jspService size by default
  private boolean reduceServiceMethodSize = true;
  /**
   * Replaced only by a value that passes Jsp2JavaParms.isValidTagReuse for its source, then passed
   * to setCompileTagReuseParms on every translation.
   */
  private String tagsReuseParamValue = "COMPILETIME";
  /** value of the finally_popbody parameter */
  private String finallyPopBodyValue = "default";
  /** Semicolon-separated list of additional locations which may contain application level taglibs */
  protected String additionalAppTaglibLocations;

  /**
   * Read only after both configuration sources are applied, so an ojspInit "JspJavaCompiler" entry
   * wins over the jspjavacompiler init parameter.
   */
  private String jspJavaCompiler = JSPJAVACOMPILER_DEFAULT;

  protected boolean useContainerTaglibs;
  /**
   * The constructor leaves this false; whatever value it holds when a page is compiled is copied
   * into that page's Jsp2JavaParms.
   */
  public boolean inOc4j;

  public JspPageCompiler(ServletConfig config) throws ServletException {
    // With no context given, the servlet's own context is used for ojspInit values only if it is
    // flagged as an HTTP application.
    this (config, null);
  }

  public JspPageCompiler(ServletConfig config, ServletContext app) throws ServletException{
    // Warnings are logged first and never stop construction.
    warnUnsupportedParamsUsage(config);
    /**
     * Perform only the necessary initialization.
     * It appears that we only need to apply the 'ojsp.next.ojspInit' values to the ServletConfig.
     */
    if(app == null)
    {
      ServletContext sc = config.getServletContext();
      // Only a Boolean TRUE attribute makes the config's context the source of ojspInit; a missing
      // or false attribute leaves app null, so no ojspInit map is read.
      Boolean isHttpApplication = (Boolean)sc.getAttribute("ojsp.next.isHttpApplication");
      if(isHttpApplication != null && isHttpApplication.booleanValue())
      {
        app = sc;
      }
    }
    Map ojspInit = app == null ? null : (Map)app.getAttribute("ojsp.next.ojspInit");
    // Order matters: init parameters are applied first and ojspInit values then overwrite the
    // settings both define; for example, jspjavacompiler "A" with ojspInit JspJavaCompiler "B"
    // leads to class B being loaded.
    applyInitParameters(config);
    if (ojspInit != null) {
      applyOjspInitValues(ojspInit);
    }

    // Logging after both sources records the effective values.
    logConfigParams();
    Class jspjavacompilerClass;
    try {
      // Load and instantiation failures are wrapped in ServletException, so a wrong compiler class
      // name fails construction rather than a later request.
      jspjavacompilerClass = JspServlet.loadClass(jspJavaCompiler);
    } catch (ClassNotFoundException e) {
      throw new ServletException(e);
    }
    try {
      javaCompiler = (JspCompiler)jspjavacompilerClass.newInstance();
    }catch (InstantiationException ie) {
      throw new ServletException(ie);
    }catch (IllegalAccessException iae) {
      throw new ServletException(iae);
    }
    // The compiler is initialised with properties read from the same ServletConfig.
    javaCompiler.init(JspServlet.readProperties(config));
  }
  
  /**
   * A setting changes only when its parameter is present; absent parameters keep the field
   * defaults. Booleans go through Boolean.valueOf, so any text other than "true" in any letter
   * case gives false. Invalid jsr45 debug or tags-reuse values throw ServletException.
   */
  private void applyInitParameters(ServletConfig config) throws ServletException{
    String tempValue = config.getInitParameter(EMIT_DEBUG_INFO);
    if (tempValue != null) {
      emitDebugInfo = Boolean.valueOf(tempValue).booleanValue();
    }
    tempValue = config.getInitParameter(JSR45DEBUG);
    if (tempValue != null) {
      validateAndSetJsr45Debug(tempValue);
    }
    tempValue = config.getInitParameter(JSPJAVACOMPILER);
    if (tempValue != null) {
      jspJavaCompiler = tempValue;
    }
    tempValue= config.getInitParameter(TAGS_REUSE_DEFAULT_PARAM);
      if (tempValue != null) {
        // Validate the tags reuse parameter
        validateAndSetTagsReuse(tempValue, Jsp2JavaParms.ParameterSource.WebXML);
      }
    tempValue = config.getInitParameter(FINALLY_POPBODY);
    if (tempValue != null) {
      finallyPopBodyValue = tempValue;
    }
    
    tempValue =
      config.getInitParameter(REDUCE_TAGEXT_CODEGEN);
  
    if (tempValue != null) {
      reduceTagExtCodeGen = Boolean.valueOf(tempValue).booleanValue();
    }
  
    tempValue =
      config.getInitParameter(WELL_KNOWN_TLD_LOC);
  
    if(tempValue != null) {
      wellKnownTLDJarLoc = config.getInitParameter(WELL_KNOWN_TLD_LOC);
    }
  
  
    tempValue = config.getInitParameter(STATIC_TEXT_IN_CHARS);
  
    if (tempValue != null) {
      // Inverted: "true" gives false here, while "yes" gives true because Boolean.valueOf("yes")
      // is false.
      staticTextinBytes = !Boolean.valueOf(tempValue).booleanValue();
    }
    
    tempValue = config.getInitParameter(STATIC_TEXT_IN_SAME_CLASS);

    if (tempValue != null) {
      this.staticTextInSameClass = Boolean.valueOf(tempValue).booleanValue();
    }
    tempValue = config.getInitParameter(REDUCE_SERVICE_METHOD_SIZE);

    if (tempValue != null) {
      this.reduceServiceMethodSize = Boolean.valueOf(tempValue).booleanValue();
    }
  }

  private void logConfigParams(){
    JspMessages.logConfigParamValue(JSR45DEBUG, jsr45debug);
    // Logs the negated field so the value appears in the sense of static_text_in_chars itself.
    JspMessages.logConfigParamValue(STATIC_TEXT_IN_CHARS, !staticTextinBytes);
    JspMessages.logConfigParamValue(TAGS_REUSE_DEFAULT_PARAM, tagsReuseParamValue);
    JspMessages.logConfigParamValue(JSPJAVACOMPILER, jspJavaCompiler);
  }

  private void warnUnsupportedParamsUsage(ServletConfig config) {
    // Logs one warning for each listed name that is present.
    for (int i = 0; i < UNSUPPORTED_PARMS_AS_OF_11G.length; i++) {
      if (config.getInitParameter(UNSUPPORTED_PARMS_AS_OF_11G[i]) != null)
        JspMessages.warningUnsupportedParameterAsOf11g(UNSUPPORTED_PARMS_AS_OF_11G[i]);
    }
  }

  /**
   * A null value leaves the field untouched, which lets applyOjspInitValues pass a missing
   * "Jsr45Debug" entry without effect. An invalid value is logged together with the exception, and
   * that same exception is then thrown.
   */
  private void validateAndSetJsr45Debug(String val) throws ServletException {
    if (val != null) {
      if (!Jsp2JavaParms.isValidJsr45Debug(val)) {
        ServletException se = new ServletException(MessageFormat.format(msgs.getString("invalid_jsr45_debug_value"),
                                                                        val));
        JspMessages.warningInvalidJsr45DebugValue(val, se);
        throw se;
      }
      this.jsr45debug = val;
    }
  }
  
  private void validateAndSetTagsReuse(String val, Jsp2JavaParms.ParameterSource fromWhere) throws ServletException {
    if (val != null) {
      if (!Jsp2JavaParms.isValidTagReuse(val, fromWhere)) {
        String messageKey = null;
        // The message key records where the value came from: WebXML for the init parameter,
        // OrionWebXML for the ojspInit map.
        if (fromWhere == Jsp2JavaParms.ParameterSource.WebXML)   {
          messageKey = "invalid_tags_reuse_webXml";
        }
        else if (fromWhere == Jsp2JavaParms.ParameterSource.OrionWebXML)   {
          messageKey = "invalid_tags_reuse_orionWebXml";
        }      
        ServletException se = new ServletException(MessageFormat.format(msgs.getString(messageKey), val));
        JspMessages.warningInvalidTagsReuseValue(val, se);
        throw se;
      }
      this.tagsReuseParamValue = val;
    }
  }

  /**
   * Map keys differ from the init-parameter names, and each value is cast to String. Absent
   * entries keep the current value. An invalid Jsr45Debug or TagsReuse entry throws partway
   * through, leaving entries read before it already applied.
   */
  protected void applyOjspInitValues(Map ojspInit) throws ServletException {
    if (ojspInit == null) {
      return;
    }
    String tempValue = (String)ojspInit.get("Jsr45Debug");
    
    validateAndSetJsr45Debug(tempValue);
    
    tempValue = (String)ojspInit.get("ReduceTagCode");
    if (tempValue != null)
      reduceTagExtCodeGen = Boolean.valueOf(tempValue).booleanValue();

    tempValue = (String)ojspInit.get("StaticTextInChars");
    if (tempValue != null)
      staticTextinBytes = !Boolean.valueOf(tempValue).booleanValue();
    
    tempValue = (String)ojspInit.get("TagsReuse");
    validateAndSetTagsReuse(tempValue, Jsp2JavaParms.ParameterSource.OrionWebXML);
    
    tempValue = (String)ojspInit.get("AdditionalAppTaglibLocations");
    if (tempValue != null)
      additionalAppTaglibLocations = tempValue;

    tempValue = (String)ojspInit.get("JspJavaCompiler");
    if (tempValue != null)
      jspJavaCompiler = tempValue;

  }
  
  public long compilePage(JspPageTable pageTable,
                          JspResourceProvider pageProvider,
                          JspResourceProvider pageRepository,
                          JspClassProvider classLoader,
                          HttpServletRequest req,
                          HttpServletResponse resp,
                          String requestPage,
                          String encoding)
    throws FileNotFoundException, IOException, IllegalAccessException,
           ServletException, JspParseException, JspEncodingException,
           JspCompileException {
    // Unwraps the Long that attemptCompilePage returns from its compile path, which is the value
    // the Java compiler reported.
    Long result = (Long)compileBothModes(pageTable, pageProvider, pageRepository, classLoader, req, resp,
                                    requestPage, encoding);
    return result.longValue();
  }

  public OracleJspFileNode parseAndGetTreeNode(JspPageTable pageTable,
                          JspResourceProvider pageProvider,
                          JspResourceProvider pageRepository,
                          JspClassProvider classLoader,
                          HttpServletRequest req,
                          HttpServletResponse resp,
                          String requestPage,
                          String encoding)
    throws FileNotFoundException, IOException, IllegalAccessException,
           ServletException, JspParseException, JspEncodingException,
           JspCompileException {

      // Returns the parse tree node that attemptCompilePage yields when the page table's
      // jsfShortCut flag is set.
      return (OracleJspFileNode)compileBothModes(pageTable, pageProvider, pageRepository, classLoader, req, resp,
                                    requestPage, encoding);
      
  }

  /**
   * The result is either a Long from compilation or an OracleJspFileNode, depending on
   * pageTable.jsfShortCut.
   */
  public Object compileBothModes(JspPageTable pageTable,
                          JspResourceProvider pageProvider,
                          JspResourceProvider pageRepository,
                          JspClassProvider classLoader,
                          HttpServletRequest req,
                          HttpServletResponse resp,
                          String requestPage,
                          String encoding)
    throws FileNotFoundException, IOException, IllegalAccessException,
           ServletException, JspParseException, JspEncodingException,
           JspCompileException {

    boolean isXML = false;
    // On a case-insensitive file system, the page must pass JspUtil.isExactFileMatch, or it is
    // reported as not found.
    if(!JspUtil.isFileCaseSensitive() &&
      !JspUtil.isExactFileMatch(pageProvider, requestPage))
    {
      // JSP page not found
      throw new FileNotFoundException(requestPage);
    }

    // A single stream serves every attempt and is closed in the finally block whatever the
    // outcome.
    BufferedInputStream inStream = new BufferedInputStream(XMLUtil.getFromStream(pageProvider, requestPage));

    // Wrap whole translateJsp2Java inside a try-block to close the inStream in
    // a finally once we are all done.
    try {
      // This relies on no more than 1M available to read without block which is true
      // for file inputstream which likely be here when encoding is specified
      // in jsp.
      inStream.mark(1024*1024);
      // These flags allow each kind of exception to trigger at most one retry.
      boolean jspXMLSrcExceptionOccured = false;
      boolean jspEncodingExceptionOccured = false;
      OracleJsp2Java pageTranslator = new OracleJsp2Java();

      /* Try at most three times. But each catch clause must be careful not
       * cause a loop, i.e. requesting translation which certain condition is likely
       * to persist and cause the repeated of the error conditioun.
       */
      for (int i = 0; i < 3; i++) {
        try {
          // Rewinds to the mark so each attempt re-reads the page from its first byte; if more
          // than 1 MiB was read since the mark, reset throws IOException.
          inStream.reset();
          return attemptCompilePage(pageTable, pageProvider, pageRepository, classLoader, req, resp,
                                    requestPage, encoding, isXML, inStream, pageTranslator);
        } catch (JspXMLSrcException jxse) {
          if (jspXMLSrcExceptionOccured)
            throw jxse;
          jspXMLSrcExceptionOccured = true;
          // The retry treats the page as XML source and forces UTF-8; a second XML-source
          // exception is rethrown.
          isXML = true;
          encoding = "UTF-8";
        } catch (JspEncodingException jee) {
          if (jspEncodingExceptionOccured)
            throw jee;
          jspEncodingExceptionOccured = true;
          // The next attempt uses the encoding the exception reports; if that charset was stated
          // explicitly and a response exists, it is also set in the response content type.
          if (resp != null && jee.isExplicitCharsetSpecified()) {
            resp.setContentType("text/html;charset=" + jee.getSpecifiedEncoding());
          }
          encoding = jee.getSpecifiedEncoding();
        }
      }
    } finally {
      if (inStream != null) {
        // Close up inStream now that we're done with translating.
        inStream.close();
        inStream = null;
      }
    }
    // Trace: attempt 1 fails with an XML exception, attempt 2 with an encoding exception, and
    // attempt 3 rethrows either one, so the loop ends only by return or throw and this line is not
    // reached on those paths.
    throw new RuntimeException("Internal Error: Unexpectedly completed the for loop.");
  }


  // One translation and compilation attempt; the caller retries once on
  // JspXMLSrcException or JspEncodingException.
  private Object attemptCompilePage(JspPageTable pageTable,
                                            JspResourceProvider pageProvider,
                                            JspResourceProvider pageRepository,
                                            JspClassProvider classLoader,
                                            HttpServletRequest req,
                                            HttpServletResponse resp,
                                            String requestPage,
                                            String encoding,
                                            boolean xmlStyleSrc,
                                            InputStream inStream,
                                            OracleJsp2Java pageTranslator)
    throws FileNotFoundException, IOException, IllegalAccessException,
           ServletException, JspParseException, JspEncodingException,
           JspCompileException {

    // One pass: derive class and file names, build Jsp2JavaParms, translate into a memory buffer,
    // save auxiliary objects, then return the tree for jsfShortCut or write, compile and map the
    // Java source. The local encoding may be replaced by a property group's page encoding, or by
    // UTF-8 for XML sources.
    long modified = 0L;
    int language = 0;
    PrintWriter writeS = null;
    String fullClassName =
      JspUtil.getFullClassNameFromURL(requestPage);

    String className =
      JspUtil.getClassNameFromURL(requestPage);

    // Example: full name "x.y.Foo" and class "Foo" give "x.y.", which the next step trims to
    // "x.y"; a bare "Foo" gives an empty package.
    String packageName =
      fullClassName.substring(0, fullClassName.length() - className.length());

    // Remove trailing '.' from packageName.
    packageName =
      (packageName.length() == 0) ?
      packageName :
      packageName.substring(0, packageName.length() - 1);

    // The directory comes from the lowercased, target-stripped request path passed through
    // encodeToJavaIdentifier; the .jpa, .nodejpa, .java and .smap names are all derived from this
    // path, so every artefact sits beside the class file.
    String javaClassFilePath =
      JspUtil.encodeToJavaIdentifier(JspUtil.stripTarget(requestPage).toLowerCase(),
                                     '/') + "/" + className + ".class";

    String auxFileName = JspUtil.replaceTargetExtension(javaClassFilePath, ".jpa");

    // Create temporary CharArrayWriter for caching generated java code.
    CharArrayWriter caWriter = new CharArrayWriter();
    // Generated source goes to an in-memory buffer first, so if translation throws, this method
    // writes nothing to the repository.
    writeS = new PrintWriter(caWriter);

    // Create parameters
    Jsp2JavaParms parmNames = new Jsp2JavaParms();

    parmNames.packageName = packageName;
    parmNames.className = className;
    parmNames.encoding = encoding;
    parmNames.resourceProvider = pageProvider;
    parmNames.compileHttpReq = req;
    parmNames.pagePath = JspUtil.stripTarget(requestPage)+"/";
    parmNames.classLoader = classLoader;
    // Config and TLD caches come from the page table and are shared by every page compiled through
    // it.
    parmNames.cachedConfigTable = pageTable.cachedConfigTable;
    parmNames.tagFilePageTable = pageTable;
    
    //tld caching.

    parmNames.tldCache = pageTable.tldCache;

    parmNames.setCompileTagReuseParms(tagsReuseParamValue);
      parmNames.setReduceServiceMethodSize(reduceServiceMethodSize);
    parmNames.setFinallyPopBody(finallyPopBodyValue);

    parmNames.reduceTagExtCodeGen = this.reduceTagExtCodeGen;
    parmNames.jspConfig = pageTable.getJspServlet().getConfig();
  
    if(wellKnownTLDJarLoc != null) {
      parmNames.wellKnownTLDJarLoc =  wellKnownTLDJarLoc;
    }

    // Every generated page class extends OracleJspBase.
    parmNames.extend = "oracle.jsp.runtime.OracleJspBase";

    parmNames.staticTextInBytes = staticTextinBytes;
    parmNames.setDebugParam(jsr45debug);
    parmNames.genLineInfo = emitDebugInfo;
    parmNames.sourceFileName = requestPage;
    parmNames.xmlStyleSrc = xmlStyleSrc;
    parmNames.useContainerTaglibs = pageTable.useContainerTaglibs;
    parmNames.tagFileRepository = pageTable.tagFileRepository;
    
    parmNames.javaCompiler = this.javaCompiler;
    
    if(additionalAppTaglibLocations != null)
      parmNames.setAdditionalAppTaglibs(additionalAppTaglibLocations.split(";"));

    parmNames.inOc4j = inOc4j;
    parmNames.jsfShortCut = pageTable.jsfShortCut;
    // The parse context wraps a page context from the default JspFactory with no error page, no
    // session, a zero buffer and no auto-flush.
    parmNames.parseContext = new OracleJspParseContext(JspFactory.getDefaultFactory().getPageContext(pageTable.jspServlet,req,resp,null,false,0,false));
    
    
    if (parmNames.jspConfig != null) {
      JspConfigDescriptor jspConfig = parmNames.jspConfig;

      // Whether web.xml is pre-2.4 decides both the EL default below and whether property groups
      // are honoured.
      parmNames.webXmlIsPre24 = jspConfig.isPre24WebXml();

      // default is true if web.xml is pre-2.4, but false if web.xml is 2.4
      parmNames.elIgnored = jspConfig.isPre24WebXml();

      // When a pre-2.4 web.xml has matching groups, they are not applied and only a warning is
      // logged; otherwise the first matching group alone supplies page settings.
      List matches = JspUtils.getJspPropertyGroups(requestPage, jspConfig, false);

      if (matches != null && matches.size() > 0) {
        if (parmNames.webXmlIsPre24)  {
          // The warning names the web.xml found under the context's real root path.
          String path = pageTable.getJspServlet().getServletContext().getRealPath("/");
          path += "WEB-INF/web.xml";
          JspMessages.warningJspConfigIn23WebXml(path); 
        }
        else                          {
          // Code to implement logic in the above "warning Jsp configuration
          // in 2.3 web.xml file" message. There should be only first group
          // used for properties.
          JspConfigDescriptor.JspPropertyGroup propgroup =
            (JspConfigDescriptor.JspPropertyGroup)matches.get(0);
          if (propgroup != null) {
            parmNames.isXML = propgroup.isXML;
            parmNames.elIgnored = propgroup.elIgnored;
            parmNames.trimDirectiveWhitespaces = propgroup.trimDirectiveWhitespaces;

            parmNames.deferredSyntaxAllowedAsLiteral =
              propgroup.deferredSyntaxAllowedAsLiteral;
            parmNames.scriptingInvalid = propgroup.scriptingInvalid;
            // A non-empty group page encoding replaces both the parameter and the local variable,
            // since the local value later selects the Java charset.
            if (!propgroup.pageEncoding.equals("")) {
              parmNames.encoding = propgroup.pageEncoding;
              // encoding must be set to this value too since 'encoding' will
              // be used later in this method for extent other than parmNames.
              encoding = parmNames.encoding;
            }
          }

          // Apply every include prelude and coda from all applicable jsp property groups - this works with the assumption that we have
          // an optimal number of property a jsp-property-group elements
          List includes = JspUtils.getJspPropertyGroups(requestPage, jspConfig, true);
          
          // This second lookup, with true, supplies groups for preludes and codas; they are sorted
          // into their natural order, and each group's prelude and coda entries are appended in
          // that order.
          if (includes != null && includes.size() > 0) {
            
            Collections.sort(includes);
            
            Iterator i = includes.iterator();
            while( i.hasNext()) {
              propgroup = (JspConfigDescriptor.JspPropertyGroup)i.next();
              Iterator j = propgroup.includePrelude.iterator();
              while( j.hasNext()) {
                parmNames.includePrelude.add(j.next());
              }
              Iterator codaIterator = propgroup.includeCoda.iterator();
              while( codaIterator.hasNext()) {
                parmNames.includeCoda.add(codaIterator.next());
              }
            }
          }
        } // if (parmNames.webXmlIsPre24 + else ends
      }
    }

    /* A .jspx source file is treated as an XML file even when web.xml
     * does not say so. isXML has three states TRUE, FALSE or
     * nothing-stated to be able to do that.
     */
    if ((parmNames.isXML!=null && parmNames.isXML) ||
      (
      parmNames.isXML==null &&
      parmNames.sourceFileName.endsWith(".jspx") &&
      ! parmNames.webXmlIsPre24
      )
      ) {
      // Example: "/a.jspx" with no isXML in any group and a 2.4 web.xml is read as XML in UTF-8;
      // an explicit isXML of false keeps it in standard syntax.
      parmNames.xmlStyleSrc = true;
      encoding = "UTF-8";
    }

    String jdkEncoding = null;

    if (encoding != null) {
      // Maps the IANA name to a Java charset name; a null encoding or an unmapped name ends in an
      // IOException naming both the encoding and the page.
      jdkEncoding = JspUtil.convIANAtoJavaEncoding(encoding, true);
    }

    if (jdkEncoding == null){
      throw new IOException(MessageFormat.format(msgs.getString("bad_page_encoding"), encoding, requestPage));
    }

    try {
      // transform returns the language code later passed to the compiler; the writer is closed
      // even if transform throws.
      language = pageTranslator.transform(parmNames, inStream, writeS, 0);
    } finally {
      if (writeS != null) {
        writeS.close();
      }
    }

    if(!JspUtil.isFileCaseSensitive())
      JspUtil.renameExistingFileToMatch(pageRepository, auxFileName);
    // Captured before jsfShortCut clears parmNames.tree, so the tree is still available to persist
    // and return.
    OracleJspFileNode tempNode = parmNames.tree;

    if(pageTable.jsfShortCut) {
      if(tempNode != null)
        tempNode.setLastModified(System.currentTimeMillis());
      //this is to mark that the tree is being reused.
      parmNames.tree = null;
    }

    JspTreeAuxObj treeAuxObj = null;
    ObjectOutputStream treeAuxObjectOutStream = null;

    // The tree stream is opened before the aux object is saved and written after; a write failure
    // is only logged, and the stream is closed and its node reference cleared in every case.
    if (pageTable.persistNode) {
      treeAuxObj = new JspTreeAuxObj();
      treeAuxObj.nodeObj = tempNode;

      String treeAuxFileName = JspUtil.replaceTargetExtension(javaClassFilePath,".nodejpa");

      // Save the treeAuxObj into a file too.
      OutputStream treeOutStream = pageRepository.toStream(treeAuxFileName);
      treeAuxObjectOutStream = new ObjectOutputStream(treeOutStream);
    }

    // Save the auxObj into a file
    pageTable.getAuxObjProvider().put(pageRepository, auxFileName, parmNames.auxObj );

    if (treeAuxObjectOutStream != null) {
      try {
        treeAuxObjectOutStream.writeObject(treeAuxObj);
      }
      catch(IOException ioe) {
        JspMessages.infoWriteAuxObjFailed("WriteAuxObj:",
                                          new Throwable(ioe));
      }
      finally {
        treeAuxObjectOutStream.close();
        if(treeAuxObj != null)
          treeAuxObj.nodeObj = null;
      }
    }

    // Returns before any Java file is written or compiled.
    if(pageTable.jsfShortCut)
    {
      // jsfShortCut - return the parsed tree instead of compiling the page
      return tempNode;
    }

    String javaPage =
      JspUtil.replaceTargetExtension(javaClassFilePath, ".java");

    if(!JspUtil.isFileCaseSensitive())
          JspUtil.renameExistingFileToMatch(pageRepository,javaPage);

      PrintWriter srcFileWriter;

    // get encoding for java file
     if (!Charset.isSupported(jdkEncoding) ||                       //if the encoding is not supported
       jdkEncoding.equalsIgnoreCase("GB18030"))     //or is GB18030, explicitly set it to UTF-8
       jdkEncoding = "UTF-8";

      srcFileWriter =
        pageRepository.toPrintWriter(javaPage, jdkEncoding);

    try
    {
      // The whole buffered source is written in one call, and the writer is closed even if writing
      // fails.
      srcFileWriter.write(caWriter.toCharArray());
    }
    finally
    {
      srcFileWriter.close();
    }

    if(!JspUtil.isFileCaseSensitive())
          JspUtil.renameExistingFileToMatch(pageRepository, javaClassFilePath);

      // The long the compiler returns becomes this method's result; language comes from transform.
      modified =
        javaCompiler.compile(javaPage,
                             language,
                             jdkEncoding,
                             pageRepository,
                             pageProvider,
                             parmNames);
      // Runs after compilation because SMAP_CLASS mode rewrites the class file just produced.
      addSMAP(parmNames.gensmap,
              parmNames.className,
              javaClassFilePath,
              pageRepository,
              parmNames.lineMap);

    return new Long(modified);
  }


  private InputStreamReader fromReader(JspResourceProvider rp,
                                       String resource,
                                       String enc,
                                       HttpServletRequest req)
                            throws FileNotFoundException,
                                   IOException {
    return rp.fromReader(resource, enc);
  }

  private InputStream fromStream(JspResourceProvider rp,
                                 String resource,
                                 HttpServletRequest req)
                           throws FileNotFoundException,
                                  IOException {
    return rp.fromStream(resource);
  }

  /**
   * Builds SMAP text from the line map against className + ".java", then, depending on genmode,
   * writes it as a .smap file beside the class file or embeds it in the class file.
   */
  public static void addSMAP(int genmode, String className, 
         String javaClassFilePath, 
        JspResourceProvider pageRepository, 
        LineInfoMapObj[] lineMap) throws IOException {
    // modes 0 and 3 produce no SMAP
    if (genmode == Jsp2JavaParms.SMAP_NONE ||
        genmode == 3)
    {
      return;
    }
         
    // create SMAP based on linemap
    String smap = SDE.createSMAP(className + ".java", 
           lineMap);
    
    // put smap to .smap text file and/or .class annotated
    if (genmode == Jsp2JavaParms.SMAP_FILE) {
      
      // write .smap text file
      String smapFileName = JspUtil.replaceTargetExtension(javaClassFilePath, ".smap");
      // The text is printed, flushed and closed at once, so the .smap file is complete when this
      // method returns.
      PrintWriter smapOut = pageRepository.toPrintWriter(smapFileName);
      smapOut.print(smap);
      smapOut.flush();
      smapOut.close();
    }

    if (genmode == Jsp2JavaParms.SMAP_CLASS ) {

        // The class is parsed with BCEL; an existing "SourceDebugExtension" constant in the pool
        // is reused, otherwise one is added.
        InputStream classin = pageRepository.fromStream(javaClassFilePath);
        
      // parse the class file as a BCEL class
      ClassParser cparser = new ClassParser(classin, "");
      JavaClass jclass = cparser.parse();
      ClassGen gclass = new ClassGen(jclass);
      ConstantPoolGen constPool = gclass.getConstantPool();
      
      // add SourceDebugExtension attribute
      String attribute_name = "SourceDebugExtension";
      int attribute_name_index = constPool.lookupUtf8(attribute_name);
      if(attribute_name_index < 0)
        attribute_name_index = constPool.addUtf8(attribute_name);
      // The attribute length is the UTF-8 byte count, not the character count; for example, an
      // SMAP containing "é" adds two bytes for that one character.
      byte[] smapBytes = smap.getBytes("UTF-8");
      Unknown smap_attr = new Unknown(attribute_name_index, smapBytes.length, smapBytes, constPool.getConstantPool());
      gclass.addAttribute(smap_attr);
      
      // write out the class file
        OutputStream classout = pageRepository.toStream( javaClassFilePath);
      jclass = gclass.getJavaClass();
      jclass.dump(classout);
      classout.flush();
      classout.close();
    }
  }
}
