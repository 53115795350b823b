package oracle.jsp.runtimev2;

import java.io.BufferedInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;

import oracle.jsp.parse.Jsp2JavaParms;
import oracle.jsp.parse.JspEncodingException;
import oracle.jsp.parse.JspParseException;
import oracle.jsp.parse.JspParseState;
import oracle.jsp.parse.OracleJsp2Java;
import oracle.jsp.parse.XMLUtil;
import oracle.jsp.provider.JspCompileException;
import oracle.jsp.provider.JspCompiler;
import oracle.jsp.provider.JspResourceProvider;
import oracle.jsp.util.JspUtil;

/**
 * Translates tag files into tag handler classes and compiles them into
 * the tag file repository of the page being translated. The Java compiler
 * is the one named by the init parameter jspjavacompiler, as for pages.
 * The TagInfo of the last tag file translated by the current thread is
 * kept for getTagInfoValue.
 */
public class TagFileCompiler
{
  private static final String MSG_FILE = "oracle.jsp.LocalStrings";
  /** Package of all tag handler classes made from tag files */
  static final String TAGFILE_PACKAGE_ROOT = "_tagfiles";
  /** Page encoding when neither the tag file nor the application names one */
  private static final String DEFAULT_ENCODING = "ISO-8859-1";

  private ServletConfig config;
  private String appDefaultEncoding;
  private JspCompiler javaCompiler;
  private ThreadLocal tagInfoValue = new ThreadLocal();

  /**
   * @param config configuration of the JSP servlet; may be null (the
   *        default compiler is used then)
   * @param appDefaultEncoding default page encoding of the application, or null
   */
  public TagFileCompiler(ServletConfig config, String appDefaultEncoding)
  {
    this.config = config;
    this.appDefaultEncoding = appDefaultEncoding;
  }

  /**
   * Translates and compiles the tag file at tagFilePath (in the archive
   * jarName when not null) for the page whose parse state is st.
   */
  public void compileTagFile(String tagFileName, String tagFilePath,
                             TagLibraryInfo tlib, JspParseState st,
                             String jarName, boolean xmlStyleSrc)
    throws JspParseException, JspEncodingException, JspCompileException,
           ServletException, IOException
  {
    translate(tagFileName, tagFilePath, tlib, st, jarName, xmlStyleSrc, false);
  }

  /**
   * The TagInfo of the tag file last translated by this thread.
   */
  public TagInfo getTagInfoValue()
  {
    return (TagInfo) tagInfoValue.get();
  }

  /**
   * The fully qualified name of the class made from the tag file.
   */
  static String getTagClassName(String tagFilePath)
  {
    return getPackageName(tagFilePath) + "." + JspUtil.getClassNameFromURL(tagFilePath);
  }

  /**
   * Path of the class made from the tag file, in the tag file repository.
   */
  static String getClassFilePath(String tagFilePath)
  {
    return getPackageName(tagFilePath).replace('.', '/') + "/"
           + JspUtil.getClassNameFromURL(tagFilePath) + ".class";
  }

  // The package of a tag file class: its directory under TAGFILE_PACKAGE_ROOT.
  private static String getPackageName(String tagFilePath)
  {
    String dir = JspUtil.getPackageNameFromRelPath(tagFilePath, '/');
    return (dir.length() == 0) ? TAGFILE_PACKAGE_ROOT : TAGFILE_PACKAGE_ROOT + "." + dir;
  }

  /**
   * Translates the tag file. With directivesOnly only its directives are
   * read, to get its TagInfo, and nothing is written or compiled.
   */
  void translate(String tagFileName, String tagFilePath, TagLibraryInfo tlib,
                 JspParseState st, String jarName, boolean xmlStyleSrc,
                 boolean directivesOnly)
    throws JspParseException, JspEncodingException, JspCompileException,
           ServletException, IOException
  {
    Jsp2JavaParms pageParms = st.parms;
    JspResourceProvider provider = pageParms.resourceProvider;
    JspResourceProvider repository = pageParms.tagFileRepository;
    if (repository == null && !directivesOnly)
      throw new ServletException("No tag file repository to compile " + tagFilePath + " into.");

    String className = JspUtil.getClassNameFromURL(tagFilePath);
    String packageName = getPackageName(tagFilePath);
    String classFilePath = getClassFilePath(tagFilePath);
    String javaPath = JspUtil.replaceTargetExtension(classFilePath, ".java");

    String encoding = pageParms.encoding;
    if (encoding == null)
      encoding = (appDefaultEncoding != null) ? appDefaultEncoding : DEFAULT_ENCODING;

    OracleJsp2Java translator = new OracleJsp2Java();
    Jsp2JavaParms parms = null;
    CharArrayWriter source = null;
    int language = 0;

    InputStream in = (jarName != null)
      ? XMLUtil.getTagFileFromJarFile(provider, tagFilePath, jarName)
      : XMLUtil.getFromStream(provider, tagFilePath);
    BufferedInputStream inStream = new BufferedInputStream(in);
    try
    {
      inStream.mark(1024 * 1024);
      // A second try when the tag file names another encoding.
      for (int attempt = 0; ; attempt++)
      {
        parms = newParms(pageParms, tagFileName, tagFilePath, tlib, jarName, xmlStyleSrc,
                         directivesOnly, packageName, className, encoding);
        source = new CharArrayWriter();
        PrintWriter out = new PrintWriter(source);
        try
        {
          inStream.reset();
          language = translator.transform(parms, inStream, out, 2);
          break;
        }
        catch (JspEncodingException jee)
        {
          if (attempt > 0 || jee.getSpecifiedEncoding() == null)
            throw jee;
          encoding = jee.getSpecifiedEncoding();
        }
        finally
        {
          out.close();
        }
      }
    }
    finally
    {
      inStream.close();
    }

    tagInfoValue.set(translator.getTagInfo());
    if (directivesOnly)
      return;

    String jdkEncoding = JspUtil.convIANAtoJavaEncoding(encoding, true);
    if (jdkEncoding == null)
      throw new IOException(MessageFormat.format(
        ResourceBundle.getBundle(MSG_FILE).getString("bad_page_encoding"),
        new Object[] {encoding, tagFilePath}));
    if (!Charset.isSupported(jdkEncoding) || jdkEncoding.equalsIgnoreCase("GB18030"))
      jdkEncoding = "UTF-8";

    PrintWriter srcFileWriter = repository.toPrintWriter(javaPath, jdkEncoding);
    try
    {
      srcFileWriter.write(source.toCharArray());
    }
    finally
    {
      srcFileWriter.close();
    }

    new JspFileAuxObjProvider(repository.getRepositoryRoot())
      .put(repository, JspUtil.replaceTargetExtension(classFilePath, ".jpa"), parms.auxObj);

    getJavaCompiler().compile(javaPath, language, jdkEncoding, repository, provider, parms);
    JspPageCompiler.addSMAP(parms.gensmap, className, classFilePath, repository, parms.lineMap);
  }

  // Parameters of the tag file translation, taken from those of the page.
  private Jsp2JavaParms newParms(Jsp2JavaParms pageParms, String tagFileName,
                                 String tagFilePath, TagLibraryInfo tlib, String jarName,
                                 boolean xmlStyleSrc, boolean directivesOnly,
                                 String packageName, String className, String encoding)
    throws ServletException
  {
    Jsp2JavaParms parms = new Jsp2JavaParms();
    parms.packageName = packageName;
    parms.className = className;
    parms.tagClassName = packageName + "." + className;
    parms.tagFileName = tagFileName;
    parms.tlib = tlib;
    parms.jarName = jarName;
    parms.encoding = encoding;
    parms.sourceFileName = tagFilePath;
    parms.xmlStyleSrc = xmlStyleSrc;
    parms.parseTagFileDirectivesOnly = directivesOnly;
    parms.pagePath = JspUtil.stripTarget(tagFilePath) + "/";
    parms.resourceProvider = pageParms.resourceProvider;
    parms.classLoader = pageParms.classLoader;
    parms.cachedConfigTable = pageParms.cachedConfigTable;
    parms.tldCache = pageParms.tldCache;
    parms.tagFilePageTable = pageParms.tagFilePageTable;
    parms.tagFileRepository = pageParms.tagFileRepository;
    parms.tagFileCompiler = this;
    parms.jspConfig = pageParms.jspConfig;
    parms.webXmlIsPre24 = pageParms.webXmlIsPre24;
    parms.useContainerTaglibs = pageParms.useContainerTaglibs;
    parms.inOc4j = pageParms.inOc4j;
    parms.compileHttpReq = pageParms.compileHttpReq;
    parms.gensmap = pageParms.gensmap;
    if (!directivesOnly)
      parms.javaCompiler = getJavaCompiler();
    return parms;
  }

  // The compiler named by jspjavacompiler, made on first use.
  private synchronized JspCompiler getJavaCompiler() throws ServletException
  {
    if (javaCompiler == null)
    {
      String name = (config == null) ? null
                    : config.getInitParameter(JspPageCompiler.JSPJAVACOMPILER);
      if (name == null)
        name = JspPageCompiler.JSPJAVACOMPILER_DEFAULT;
      try
      {
        javaCompiler = (JspCompiler) JspServlet.loadClass(name).newInstance();
      }
      catch (ClassNotFoundException e)
      {
        throw new ServletException(e);
      }
      catch (InstantiationException e)
      {
        throw new ServletException(e);
      }
      catch (IllegalAccessException e)
      {
        throw new ServletException(e);
      }
      javaCompiler.init(config == null ? new java.util.Hashtable()
                                       : JspServlet.readProperties(config));
    }
    return javaCompiler;
  }
}
