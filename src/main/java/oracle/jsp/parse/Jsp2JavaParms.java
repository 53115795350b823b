package oracle.jsp.parse;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.tagext.TagLibraryInfo;

import oracle.jsp.parse.tldcache.TldCache;
import oracle.jsp.provider.JspCompiler;
import oracle.jsp.provider.JspResourceProvider;
import oracle.jsp.runtime.tree.OracleJspFileNode;
import oracle.jsp.runtime.tree.OracleJspParseContext;
import oracle.jsp.runtimev2.JspPageTable;
import oracle.jsp.runtimev2.TagFileCompiler;
import oracle.jsp.util.JspConfigDescriptor;

/**
 * Everything one translation needs to know beside the source itself: names and places (class,
 * package, source file, resource providers, class loader), the page properties from web.xml, the
 * code generation options of the servlet or of Jspc, and, on return, what the translation found
 * (line map, dependencies, aux object, node tree). A fresh object is made for each translation.
 */
public class Jsp2JavaParms
{
  /**
   * Where a parameter value came from, which decides the spelling it may use.
   */
  public enum ParameterSource
  {
    /** an init parameter of the servlet in web.xml, e.g. compiletime_with_release */
    WebXML,
    /** the ojspInit section of the container's own web descriptor, e.g. compiletime-with-release */
    OrionWebXML
  }

  /**
   * The installation root from the system property oracle.home, or null when not set.
   */
  public static final String ORACLE_HOME = System.getProperty("oracle.home");

  public static final boolean REDUCE_TAG_EXT_CODE_GEN_DEFAULT = false;
  public static final boolean STATIC_TEXT_IN_BYTES_DEFAULT    = false;

  // values of gensmap
  public static final int SMAP_NONE  = 0;
  public static final int SMAP_CLASS = 1;
  public static final int SMAP_FILE  = 2;

  // values of finallyPopBody
  public static final int FINALLY_POPBODY_DEFAULT = 0;
  public static final int FINALLY_POPBODY_NEVER   = 1;
  public static final int FINALLY_POPBODY_ALWAYS  = 2;

  // --- naming and places
  public String              packageName;
  public String              className;
  public String              sourceFileName;
  public String              pagePath;
  public String              encoding;
  public String              extend;
  public String              implement;
  public String[]            imports;
  public Vector              extraImports;
  public JspResourceProvider resourceProvider;
  public JspResourceProvider tagFileRepository;
  public ClassLoader         classLoader;
  public HttpServletRequest  compileHttpReq;
  public PrintWriter         debugOut;
  public Object              globalInfo;

  // --- tag libraries and tag files
  public CachedConfigTable   cachedConfigTable;
  public TldCache            tldCache;
  public String              wellKnownTLDJarLoc = defaultWellKnownTLDJarLoc();
  public boolean             useContainerTaglibs;
  public JspPageTable        tagFilePageTable;
  public TagFileCompiler     tagFileCompiler;
  /** while translating a tag file: its tag name, class name, library and jar (or null) */
  public String              tagFileName;
  public String              tagClassName;
  public TagLibraryInfo      tlib;
  public String              jarName;
  /** translate only the directives of a tag file, to learn its TagInfo */
  public boolean             parseTagFileDirectivesOnly;

  // --- page properties (web.xml jsp-config)
  public JspConfigDescriptor jspConfig;
  public boolean             webXmlIsPre24;
  public Boolean             isXML;
  public boolean             elIgnored;
  public boolean             deferredSyntaxAllowedAsLiteral;
  public boolean             scriptingInvalid;
  public boolean             trimDirectiveWhitespaces;
  public List                includePrelude = new ArrayList();
  public List                includeCoda    = new ArrayList();
  public String              defaultBufferSz;
  public boolean             xmlStyleSrc;

  // --- code generation options
  public boolean             genLineInfo;
  public int                 gensmap = SMAP_NONE;
  public boolean             reduceTagExtCodeGen = REDUCE_TAG_EXT_CODE_GEN_DEFAULT;
  public boolean             reduceServiceMethodSize;
  public boolean             staticTextInBytes = STATIC_TEXT_IN_BYTES_DEFAULT;
  public boolean             staticTextInSameClass = true;
  public boolean             compileTimeTagReuse;
  public boolean             compileTimeTagReleaseReuse;
  public int                 finallyPopBody = FINALLY_POPBODY_DEFAULT;
  public boolean             forgiveDupDirectiveAttr;
  public boolean             oldIncludeDirective;
  public boolean             requestTimeIntrospection;
  public boolean             validate;
  public boolean             tldXmlValidate = true;
  public boolean             hotload;
  public boolean             inOc4j;
  public boolean             jsfShortCut;
  public JspCompiler         javaCompiler;
  public OracleJspParseContext parseContext;

  // --- results
  public LineInfoMapObj[]    lineMap;
  public JspParseState.DependencyInfo dependencies;
  public JspCompilationAuxObj auxObj;
  public OracleJspFileNode   tree;

  // extra tag library locations of the application
  private String[]           additionalAppTaglibs;
  // set when design-time tooling filled cachedConfigTable itself
  private boolean            configTableLoadedByJdev;


  public Jsp2JavaParms()
  {
  }

  /**
   * Valid values of the debug (JSR-45) parameter: none, class (the source map goes into the
   * class file) and file (a .smap file beside the class). Case is ignored.
   */
  public static boolean isValidJsr45Debug(String value)
  {
    return jsr45Mode(value) != -1;
  }

  /**
   * Valid values of the tag reuse parameter: none, runtime, compiletime and
   * compiletime_with_release; from the container's own descriptor the last one is spelled
   * compiletime-with-release. Case is ignored.
   */
  public static boolean isValidTagReuse(String value, ParameterSource fromWhere)
  {
    if (value == null)
      return false;
    String v = value.trim().toLowerCase();
    if (v.equals("none") || v.equals("runtime") || v.equals("compiletime"))
      return true;
    if (fromWhere == ParameterSource.OrionWebXML)
      return v.equals("compiletime-with-release");
    return v.equals("compiletime_with_release");
  }

  /**
   * Sets compileTimeTagReuse and compileTimeTagReleaseReuse from a tag reuse value; null or an
   * unknown value turns both off.
   */
  public void setCompileTagReuseParms(String value)
  {
    compileTimeTagReuse = false;
    compileTimeTagReleaseReuse = false;
    if (value == null)
      return;
    String v = value.trim().toLowerCase().replace('-', '_');
    if (v.equals("compiletime"))
      compileTimeTagReuse = true;
    else if (v.equals("compiletime_with_release"))
    {
      compileTimeTagReuse = true;
      compileTimeTagReleaseReuse = true;
    }
  }

  /**
   * Sets gensmap from the debug (JSR-45) value; null or an unknown value means none.
   */
  public void setDebugParam(String value)
  {
    int mode = jsr45Mode(value);
    gensmap = mode == -1 ? SMAP_NONE : mode;
  }

  /**
   * "never" (or "false") never wraps pushBody in try/finally, "always" (or "true") always does,
   * anything else, e.g. "default", does it for TryCatchFinally tags and their children only.
   */
  public void setFinallyPopBody(String value)
  {
    finallyPopBody = FINALLY_POPBODY_DEFAULT;
    if (value == null)
      return;
    String v = value.trim().toLowerCase();
    if (v.equals("never") || v.equals("false") || v.equals("1"))
      finallyPopBody = FINALLY_POPBODY_NEVER;
    else if (v.equals("always") || v.equals("true") || v.equals("2"))
      finallyPopBody = FINALLY_POPBODY_ALWAYS;
  }

  public void setReduceServiceMethodSize(boolean reduce)
  {
    reduceServiceMethodSize = reduce;
  }

  public void setAdditionalAppTaglibs(String[] locations)
  {
    additionalAppTaglibs = locations;
  }

  public String[] getAdditionalAppTaglibs()
  {
    return additionalAppTaglibs;
  }

  public boolean hasAdditionalAppTagLibs()
  {
    return additionalAppTaglibs != null && additionalAppTaglibs.length > 0;
  }

  public boolean isConfigTableLoadedByJdev()
  {
    return configTableLoadedByJdev && cachedConfigTable != null;
  }

  /**
   * Whether web.xml and tag library descriptors are parsed with DTD/schema validation.
   */
  public boolean validateXML()
  {
    return validate;
  }

  /**
   * The directory of the tag library jars known to the container, with a trailing separator.
   */
  public String getComputedWellKnownTLDJarDir()
  {
    String loc = wellKnownTLDJarLoc;
    if (loc == null)
      loc = defaultWellKnownTLDJarLoc();
    loc = loc.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    File dir = new File(loc);
    String path = dir.isAbsolute() ? dir.getPath() : dir.getAbsolutePath();
    if (!path.endsWith(File.separator))
      path = path + File.separator;
    return path;
  }


  private static String defaultWellKnownTLDJarLoc()
  {
    String home = ORACLE_HOME == null ? "../.." : ORACLE_HOME;
    return home + "/j2ee/home/jsp/lib/taglib/";
  }

  // -1 for an invalid value
  private static int jsr45Mode(String value)
  {
    if (value == null)
      return -1;
    String v = value.trim().toLowerCase();
    if (v.equals("none"))
      return SMAP_NONE;
    if (v.equals("class"))
      return SMAP_CLASS;
    if (v.equals("file"))
      return SMAP_FILE;
    return -1;
  }
}
