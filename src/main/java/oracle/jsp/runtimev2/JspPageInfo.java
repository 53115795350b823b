package oracle.jsp.runtimev2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import oracle.jsp.dms.DMS;
import oracle.jsp.dms.PhaseEvent;
import oracle.jsp.parse.DependencyFile;
import oracle.jsp.parse.JspCompilationAuxObj;
import oracle.jsp.parse.JspEncodingException;
import oracle.jsp.parse.JspParseException;
import oracle.jsp.parse.JspTreeAuxObj;
import oracle.jsp.parse.OracleJsp2Java;
import oracle.jsp.provider.JspClassProvider;
import oracle.jsp.provider.JspCompileException;
import oracle.jsp.provider.JspResourceProvider;
import oracle.jsp.runtime.OracleJspRuntime;
import oracle.jsp.runtime.tree.OracleJspFileNode;
import oracle.jsp.util.JspUtil;

/**
 * The state of one page of the page table: where its source and its
 * generated files are, whether it must be translated again, its loaded
 * servlet (through a JspPageInstFacade), and its use counters.
 * <p>
 * A page is out of date when its class file is missing or older than the
 * page source or than one of the files the page included when it was
 * translated (the dependencies kept in its auxiliary object). In generic
 * servlet mode the page is not compiled; its parsed tree is kept instead
 * and run by a servlet of its own.
 */
public class JspPageInfo
{
  /** Page encoding when neither the page nor the application names one */
  private static final String DEFAULT_PAGE_ENCODING = "ISO-8859-1";

  private JspPageTable pageTable;
  private ServletConfig config;
  private JspResourceProvider rProvider;
  private String pageRepositoryRoot;

  /** Path of the page from the context root; the key of the page table */
  protected String pathFromContext;
  /** Milliseconds between two checks of the page files */
  protected long cacheDelay = 1000;

  private String className;
  private String javaClassFilePath;
  private String auxFileName;

  private JspPageInstFacade instFacade;
  private Servlet shortCutServlet;
  private JspCompilationAuxObj auxObj;
  private PhaseEvent jspPagePhaseEvent;

  /** The parsed page in generic servlet mode */
  private OracleJspFileNode treeNode;
  /** When treeNode was parsed */
  private long treeTime;

  private long lastCheck = 0;
  private volatile long lastAccessed;
  private int refCount = 0;

  /**
   * @param pageTable the table holding this page
   * @param request the request that first asked for the page, may be null
   * @param servletPath path of the page from the context root
   * @param config configuration of the JSP servlet, given to the page
   * @param rp provider of the page sources, null when pages are not checked
   * @param pageRepositoryRoot directory of the generated files
   */
  public JspPageInfo(JspPageTable pageTable, HttpServletRequest request,
                     String servletPath, ServletConfig config,
                     JspResourceProvider rp, String pageRepositoryRoot)
  {
    this.pageTable = pageTable;
    this.pathFromContext = servletPath;
    this.config = config;
    this.rProvider = rp;
    this.pageRepositoryRoot = pageRepositoryRoot;
    this.lastAccessed = System.currentTimeMillis();

    // Same names as the page compiler gives the generated files.
    String shortName = JspUtil.getClassNameFromURL(servletPath);
    this.className = JspUtil.getFullClassNameFromURL(servletPath);
    this.javaClassFilePath =
      JspUtil.encodeToJavaIdentifier(JspUtil.stripTarget(servletPath).toLowerCase(), '/')
      + "/" + shortName + ".class";
    this.auxFileName = JspUtil.replaceTargetExtension(javaClassFilePath, ".jpa");
  }

  /**
   * The fully qualified name of the page class.
   */
  public String getClassName()
  {
    return className;
  }

  /**
   * Whether the page must be translated (and compiled) before it can run.
   * The files are looked at no more than once per cacheDelay while the page
   * is loaded.
   */
  public boolean needsRecompile(HttpServletRequest request)
  {
    synchronized (this)
    {
      boolean loaded = pageTable.jsfShortCut ? treeNode != null : instFacade != null;
      long now = System.currentTimeMillis();
      if (loaded && cacheDelay > 0 && now - lastCheck < cacheDelay)
        return false;
      lastCheck = now;
      if (pageTable.jsfShortCut && treeNode == null && !loadPersistedTree())
        return true;
    }
    return isStale();
  }

  /**
   * Translates and compiles the page if it is still out of date (another
   * request may have done it meanwhile), and loads it with classLoader.
   */
  public synchronized JspPageInstFacade compileAndLoad(HttpServletRequest request,
                                                       HttpServletResponse response,
                                                       JspPageCompiler pageCompiler,
                                                       JspResourceProvider pageRepository,
                                                       JspClassProvider classLoader)
    throws FileNotFoundException, IOException, IllegalAccessException,
           ServletException, JspParseException, JspEncodingException,
           JspCompileException, ClassNotFoundException
  {
    String encoding = pageTable.getAppDefaultEncoding();
    if (encoding == null)
      encoding = DEFAULT_PAGE_ENCODING;

    if (pageTable.jsfShortCut)
    {
      if (treeNode == null || isStale())
      {
        long start = System.currentTimeMillis();
        OracleJspFileNode node =
          pageCompiler.parseAndGetTreeNode(pageTable, rProvider, pageRepository, classLoader,
                                           request, response, pathFromContext, encoding);
        setTree(node, start);
      }
      lastCheck = System.currentTimeMillis();
      return getInstFacade(classLoader, request);
    }

    if (instFacade == null || isStale())
    {
      destroyInstFacade();
      pageCompiler.compilePage(pageTable, rProvider, pageRepository, classLoader,
                               request, response, pathFromContext, encoding);
      auxObj = null;
    }
    lastCheck = System.currentTimeMillis();
    return getInstFacade(classLoader, request);
  }

  /**
   * The facade of the loaded page, loading the page class with classLoader
   * first if needed.
   */
  public synchronized JspPageInstFacade getInstFacade(JspClassProvider classLoader,
                                                      HttpServletRequest request)
    throws ClassNotFoundException
  {
    if (instFacade == null)
    {
      if (pageTable.jsfShortCut)
      {
        if (treeNode == null && !loadPersistedTree())
          throw new ClassNotFoundException(pathFromContext);
        treeNode.setClassLoader(classLoader);
        instFacade = new JspPageInstFacade(new TreeServlet(treeNode), config);
      }
      else
      {
        instFacade = new JspPageInstFacade(classLoader.loadClass(className), config);
      }
    }
    return instFacade;
  }

  /**
   * Destroys the servlet instances of the page; the next request loads
   * the page again.
   */
  public synchronized void destroyInstFacade()
  {
    shortCutServlet = null;
    if (instFacade != null)
    {
      instFacade.destroy();
      instFacade = null;
    }
  }

  /**
   * Called when the page leaves the table for lack of use: frees its
   * instances and what was kept of its translation.
   */
  public synchronized void timeout()
  {
    destroyInstFacade();
    treeNode = null;
    auxObj = null;
  }

  public synchronized boolean containsServletInst()
  {
    return instFacade != null && instFacade.containsServletInst();
  }

  /**
   * The auxiliary object saved by the translator (line map and
   * dependencies), or null.
   */
  public JspCompilationAuxObj getAuxObj()
  {
    JspCompilationAuxObj aux = auxObj;
    if (aux == null)
    {
      Object o = pageTable.getAuxObjProvider().get(null, auxFileName);
      if (o instanceof JspCompilationAuxObj)
      {
        aux = (JspCompilationAuxObj) o;
        auxObj = aux;
      }
    }
    return aux;
  }

  public synchronized PhaseEvent getJspPagePhaseEvent()
  {
    if (jspPagePhaseEvent == null)
    {
      JspServlet servlet = pageTable.getJspServlet();
      DMS dms = servlet.getDMS();
      if (dms == null)
        dms = new DMS(servlet);
      jspPagePhaseEvent = dms.getJspPagePhaseEvent(pathFromContext);
    }
    return jspPagePhaseEvent;
  }

  public void updateLastAccessed()
  {
    lastAccessed = System.currentTimeMillis();
  }

  public long getLastAccessed()
  {
    return lastAccessed;
  }

  public synchronized void incCount()
  {
    refCount++;
  }

  public synchronized void decCount()
  {
    refCount--;
  }

  public synchronized int getRefCount()
  {
    return refCount;
  }

  public synchronized Servlet getShortCutServlet()
  {
    return shortCutServlet;
  }

  public synchronized void setShortCutServlet(Servlet servlet)
  {
    shortCutServlet = servlet;
  }

  /**
   * Whether the generated class (or the parsed tree) is older than the
   * page or one of its dependencies. A page the provider cannot find is out
   * of date, so that compiling it reports it missing. A dependency that
   * cannot be checked is taken as unchanged.
   */
  private boolean isStale()
  {
    long generated;
    if (pageTable.jsfShortCut)
      generated = treeTime;
    else
      generated = new File(pageRepositoryRoot, javaClassFilePath.replace('/', File.separatorChar)).lastModified();
    if (generated == 0L)
      return true;
    if (rProvider == null)
      return false;

    try
    {
      if (rProvider.getLastModified(pathFromContext) > generated)
        return true;
    }
    catch (IOException e)
    {
      return true;
    }

    JspCompilationAuxObj aux = getAuxObj();
    return aux != null && isDependencyChanged(rProvider, aux.dependentFiles, generated);
  }

  /**
   * Whether one of the files deps lists (paths of rProvider) has changed
   * since it was read or, where its time was not kept, is newer than the
   * generated class; a partly parsed file counts as changed. A file that
   * cannot be checked is taken as unchanged.
   */
  static boolean isDependencyChanged(JspResourceProvider rProvider, DependencyFile[] deps,
                                     long generated)
  {
    if (deps == null)
      return false;
    for (int i = 0; i < deps.length; i++)
    {
      if (deps[i] == null || deps[i].fileName == null)
        continue;
      if (OracleJsp2Java.PARTIALLY_PARSED_FILE_MARKER.equals(deps[i].fileName))
        return true;
      try
      {
        long lm = rProvider.getLastModified(deps[i].fileName);
        // Changed since it was read, or newer than the generated class.
        if (deps[i].lastModified > 0 ? lm != deps[i].lastModified : lm > generated)
          return true;
      }
      catch (IOException e)
      {
        // not checkable here (in an archive, for example)
      }
    }
    return false;
  }

  private void setTree(OracleJspFileNode node, long time)
  {
    destroyInstFacade();
    treeNode = node;
    treeTime = time;
    auxObj = null;
  }

  /**
   * In single_and_persist mode, takes the tree saved in the .nodejpa file
   * when it is newer than the page. Returns whether a tree was taken.
   */
  private boolean loadPersistedTree()
  {
    if (!pageTable.persistNode)
      return false;
    File f = new File(pageRepositoryRoot,
                      JspUtil.replaceTargetExtension(javaClassFilePath, ".nodejpa")
                      .replace('/', File.separatorChar));
    if (!f.isFile())
      return false;
    treeTime = f.lastModified();
    if (isStale())
    {
      treeTime = 0L;
      return false;
    }

    ObjectInputStream in = null;
    InputStream is = null;
    try
    {
      is = new java.io.FileInputStream(f);
      in = new ObjectInputStream(is);
      JspTreeAuxObj treeAux = (JspTreeAuxObj) in.readObject();
      treeNode = (OracleJspFileNode) treeAux.nodeObj;
    }
    catch (Exception e)
    {
      treeNode = null;
    }
    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (IOException ioe) { }
      }
      else if (is != null)
      {
        try
        {
          is.close();
        }
        catch (IOException ioe) { }
      }
    }
    if (treeNode == null)
      treeTime = 0L;
    return treeNode != null;
  }

  /**
   * Runs the parsed tree of a page for each request (generic servlet mode).
   */
  private static class TreeServlet extends HttpServlet
  {
    private OracleJspFileNode node;

    TreeServlet(OracleJspFileNode node)
    {
      this.node = node;
    }

    public void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
    {
      JspFactory factory = JspFactory.getDefaultFactory();
      PageContext pageContext = node.getPageContext(this, request, response);
      try
      {
        node.service(pageContext);
      }
      catch (Throwable t)
      {
        // as a compiled page: the page's output is dropped, and a skipped page is no error
        if (!(t instanceof SkipPageException))
        {
          try
          {
            pageContext.getOut().clear();
          }
          catch (IOException clearException) { }
          pageContext.handlePageException(t);
        }
      }
      finally
      {
        OracleJspRuntime.extraHandlePCFinally(pageContext, true);
        factory.releasePageContext(pageContext);
      }
    }
  }
}
