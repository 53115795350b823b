package oracle.jsp.runtime.tree;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.el.FunctionMapper;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import oracle.jsp.el.OracleUnifiedFunctionMapperImpl;
import oracle.jsp.parse.JspUtils;

/**
 * The root of a page's tree: its children are the page's top-level nodes.
 */
public class OracleJspFileNode extends OracleJspNode
{
  private String contentType = "text/html";
  private String errorPage;
  private boolean needsSession = true;
  private int bufferSize = JspWriter.DEFAULT_BUFFER;
  private boolean autoFlush = true;
  /** The page's EL functions, each a String[] of prefix, name, class and signature. */
  private List functions = Collections.EMPTY_LIST;
  /** The loader of the page table, which also sees the compiled tag files (not saved). */
  transient ClassLoader classLoader;

  public void setClassLoader(ClassLoader classLoader)
  {
    this.classLoader = classLoader;
  }

  /** The page compiler gives the time the tree was made; nothing reads it. */
  public void setLastModified(long lastModified)
  {
  }

  /**
   * The settings of the page directive that a compiled page uses to set up its response and
   * page context.
   */
  public void setPageSettings(String contentType, String errorPage, boolean needsSession,
                              int bufferSize, boolean autoFlush)
  {
    this.contentType = contentType;
    this.errorPage = errorPage;
    this.needsSession = needsSession;
    this.bufferSize = bufferSize;
    this.autoFlush = autoFlush;
  }

  /** Sets the content type and makes the page context of one request, as a compiled page does. */
  public PageContext getPageContext(Servlet servlet, ServletRequest request,
                                    ServletResponse response)
  {
    response.setContentType(contentType);
    return JspFactory.getDefaultFactory().getPageContext(servlet, request, response, errorPage,
                                                         needsSession, bufferSize, autoFlush);
  }

  /**
   * The EL functions the page uses, as the translator found them in the taglibs. The mapper is
   * made from them on first use (it is not saved with the tree), by the request's class loader.
   */
  public void setFunctions(List functions)
  {
    this.functions = functions;
  }

  protected FunctionMapper functionMapper()
  {
    if (fnMapper == null && !functions.isEmpty())
      fnMapper = mapFunctions();
    return fnMapper;
  }

  private FunctionMapper mapFunctions()
  {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    OracleUnifiedFunctionMapperImpl mapper = new OracleUnifiedFunctionMapperImpl();
    for (Iterator it = functions.iterator(); it.hasNext(); ) {
      String[] f = (String[]) it.next();
      // "java.lang.String concat(java.lang.String, int)": return type, method, parameter types
      String sig = f[3];
      StringTokenizer head = new StringTokenizer(sig.substring(0, sig.indexOf('(')));
      head.nextToken();
      String method = head.nextToken();
      StringTokenizer args =
        new StringTokenizer(sig.substring(sig.indexOf('(') + 1, sig.lastIndexOf(')')).trim(), ",");
      Class[] types = new Class[args.countTokens()];
      for (int i = 0; i < types.length; i++)
        types[i] = classFor(args.nextToken().trim(), loader);
      mapper.mapFunction(f[0], f[1], classFor(f[2].trim(), loader), method, types);
    }
    return mapper;
  }

  private static Class classFor(String name, ClassLoader loader)
  {
    if (name.endsWith("[]"))
      return Array.newInstance(classFor(name.substring(0, name.length() - 2).trim(), loader), 0)
        .getClass();
    Class c = JspUtils.getBaseTypeClass(name, true);
    try {
      return c != null ? c : Class.forName(name, false, loader);
    }
    catch (ClassNotFoundException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  /** Runs the whole page for one request. */
  public void service(PageContext pc) throws JspException, IOException
  {
    execute(pc, null);
  }
}
