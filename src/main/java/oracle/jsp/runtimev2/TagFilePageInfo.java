package oracle.jsp.runtimev2;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;

import oracle.jsp.parse.JspCompilationAuxObj;
import oracle.jsp.parse.JspEncodingException;
import oracle.jsp.parse.JspParseException;
import oracle.jsp.parse.JspParseState;
import oracle.jsp.provider.JspClassProvider;
import oracle.jsp.provider.JspCompileException;
import oracle.jsp.provider.JspResourceProvider;
import oracle.jsp.util.JspUtil;

/**
 * The state of one tag file of the page table: its class in the tag file
 * repository and the TagInfo its directives describe. The TagInfo is only
 * known after the tag file has been translated in this run; when the class
 * is up to date only the directives are read again to get it.
 */
public class TagFilePageInfo
{
  private String tagFilePath;
  private JspResourceProvider rProvider;
  private String tagFileRepoRoot;

  /** Milliseconds between two checks of the tag file */
  protected long cacheDelay = 1000;

  private String className;
  private String classFilePath;
  private String auxFileName;
  private TagInfo tagInfo;
  private Class tagClass;
  private long lastCheck = 0;

  public TagFilePageInfo(JspPageTable pageTable, String tagFilePath,
                         ServletConfig config, JspResourceProvider rProvider,
                         String tagFileRepoRoot)
  {
    this.tagFilePath = tagFilePath;
    this.rProvider = rProvider;
    this.tagFileRepoRoot = tagFileRepoRoot;
    this.className = TagFileCompiler.getTagClassName(tagFilePath);
    this.classFilePath = TagFileCompiler.getClassFilePath(tagFilePath);
    this.auxFileName = JspUtil.replaceTargetExtension(classFilePath, ".jpa");
  }

  /**
   * The fully qualified name of the tag handler class.
   */
  public String getClassName()
  {
    return className;
  }

  /**
   * Whether compileAndLoad must run: the TagInfo is not known yet, or the
   * class is missing or older than the tag file or its dependencies.
   */
  public synchronized boolean needsRecompile()
  {
    if (tagInfo == null)
      return true;
    long now = System.currentTimeMillis();
    if (cacheDelay > 0 && now - lastCheck < cacheDelay)
      return false;
    lastCheck = now;
    return isStale();
  }

  /**
   * Translates and compiles the tag file when its class is out of date,
   * otherwise reads its directives only; then loads the class.
   */
  public synchronized void compileAndLoad(TagFileCompiler compiler, String tagFileName,
                                          String tagFilePath, TagLibraryInfo tlib,
                                          JspParseState st, String jarName,
                                          boolean xmlStyleSrc, JspClassProvider classLoader)
    throws JspCompileException, ClassNotFoundException, JspParseException,
           JspEncodingException, IllegalAccessException, ServletException, IOException
  {
    boolean stale = isStale();
    if (!stale && tagInfo != null)
      return;

    compiler.translate(tagFileName, tagFilePath, tlib, st, jarName, xmlStyleSrc, !stale);
    tagInfo = compiler.getTagInfoValue();
    tagClass = null;
    lastCheck = System.currentTimeMillis();
    tagClass = classLoader.loadClass(className);
  }

  /**
   * The TagInfo of the tag file for the library tlib; loads the class with
   * classLoader.
   */
  public synchronized TagInfo getTagFileTagInfo(JspClassProvider classLoader,
                                                TagLibraryInfo tlib)
    throws ClassNotFoundException
  {
    if (tagClass == null || tagClass.getClassLoader() != classLoader)
      tagClass = classLoader.loadClass(className);
    if (tagInfo == null)
      throw new ClassNotFoundException(className + " (tag file " + tagFilePath
                                       + " not translated)");
    if (tlib == null || tagInfo.getTagLibrary() == tlib)
      return tagInfo;

    return new TagInfo(tagInfo.getTagName(), tagInfo.getTagClassName(),
                       tagInfo.getBodyContent(), tagInfo.getInfoString(), tlib,
                       tagInfo.getTagExtraInfo(), tagInfo.getAttributes(),
                       tagInfo.getDisplayName(), tagInfo.getSmallIcon(),
                       tagInfo.getLargeIcon(), tagInfo.getTagVariableInfos(),
                       tagInfo.hasDynamicAttributes());
  }

  /**
   * Forgets the loaded class, so it is loaded again through the next class
   * loader.
   */
  public synchronized void destroyTagFileClassInst()
  {
    tagClass = null;
  }

  // Same rules as for pages: missing or older class, changed dependency.
  private boolean isStale()
  {
    long generated =
      new File(tagFileRepoRoot, classFilePath.replace('/', File.separatorChar)).lastModified();
    if (generated == 0L)
      return true;
    if (rProvider == null)
      return false;
    try
    {
      if (rProvider.getLastModified(tagFilePath) > generated)
        return true;
    }
    catch (IOException e)
    {
      // a tag file in an archive: not checkable here
    }

    Object o = new JspFileAuxObjProvider(tagFileRepoRoot).get(null, auxFileName);
    return o instanceof JspCompilationAuxObj
           && JspPageInfo.isDependencyChanged(rProvider, ((JspCompilationAuxObj) o).dependentFiles,
                                              generated);
  }
}
