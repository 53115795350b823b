package oracle.jsp.provider;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jsp.parse.Jsp2JavaParms;

/**
 * Compiles the Java source generated for a page into class files. The
 * source is read from, and the classes are written to, the page
 * repository. Subclasses pick the Java compiler.
 */
public abstract class JspCompiler
{
  /** Classes whose locations always go on the class path of a page */
  private static final String[] KNOWN_CLASSES =
    {"javax.servlet.Servlet", "javax.servlet.jsp.JspPage",
     "javax.el.ELContext", "oracle.jsp.runtime.OracleJspBase"};

  /** Init parameters of the servlet, keys in lower case */
  protected Hashtable initParams = new Hashtable();

  /**
   * Called once with the init parameters of the servlet (keys in lower
   * case) before any compile.
   */
  public void init(Hashtable initParams)
  {
    if (initParams != null)
      this.initParams = initParams;
  }

  /**
   * Compiles javaPage of the repository.
   * @param javaPage path of the generated source in the repository
   * @param language language code returned by the translator, 0 for Java
   * @param encoding Java name of the encoding of the source
   * @param repository where the source is and the classes go
   * @param provider where the page source is
   * @return the time stamp of the compiled class
   */
  public long compile(String javaPage, int language, String encoding,
                      JspResourceProvider repository,
                      JspResourceProvider provider)
    throws JspCompileException, IOException
  {
    return compile(javaPage, language, encoding, repository, provider, null);
  }

  /**
   * As above; parms holds the translation parameters of the page (class
   * loader, line map), or null.
   */
  public abstract long compile(String javaPage, int language, String encoding,
                               JspResourceProvider repository,
                               JspResourceProvider provider,
                               Jsp2JavaParms parms)
    throws JspCompileException, IOException;

  /**
   * The generated source javaPage of the repository as a file of the file
   * system, which the compilers need.
   */
  protected static File getSourceFile(String javaPage, JspResourceProvider repository)
    throws JspCompileException
  {
    String sourcePath = repository.getAbsolutePath(javaPage);
    if (sourcePath == null)
      throw new JspCompileException("Cannot locate the generated source " + javaPage
                                    + " on the file system.");
    return new File(sourcePath);
  }

  /**
   * Builds the class path for compiling a page loaded through loader: the
   * repository of the page class loader, the URLs of every URLClassLoader
   * among the loader, the context class loader and the loader of this
   * class and their parents, the locations of the servlet, JSP, EL and
   * runtime classes, and java.class.path. A loader that is not a
   * URLClassLoader gives no entries itself, which is why the known classes
   * are located one by one.
   */
  protected static String getClassPath(ClassLoader loader)
  {
    Set entries = new LinkedHashSet();

    if (loader instanceof oracle.jsp.app.JspClassLoader)
    {
      Vector rep = ((oracle.jsp.app.JspClassLoader) loader).getRepository();
      if (rep != null)
      {
        for (Enumeration e = rep.elements(); e.hasMoreElements(); )
          entries.add(((File) e.nextElement()).getAbsolutePath());
      }
    }

    addLoaderEntries(entries, loader);
    addLoaderEntries(entries, Thread.currentThread().getContextClassLoader());
    addLoaderEntries(entries, JspCompiler.class.getClassLoader());

    for (int i = 0; i < KNOWN_CLASSES.length; i++)
    {
      String location = locationOf(KNOWN_CLASSES[i], loader);
      if (location != null)
        entries.add(location);
    }

    String javaClassPath = System.getProperty("java.class.path");
    if (javaClassPath != null)
    {
      StringTokenizer st = new StringTokenizer(javaClassPath, File.pathSeparator);
      while (st.hasMoreTokens())
        entries.add(new File(st.nextToken()).getAbsolutePath());
    }

    StringBuffer sb = new StringBuffer();
    for (Iterator it = entries.iterator(); it.hasNext(); )
    {
      if (sb.length() > 0)
        sb.append(File.pathSeparatorChar);
      sb.append((String) it.next());
    }
    return sb.toString();
  }

  // Adds the file URLs of loader and its parents.
  private static void addLoaderEntries(Set entries, ClassLoader loader)
  {
    for (ClassLoader cl = loader; cl != null; cl = cl.getParent())
    {
      if (cl instanceof URLClassLoader)
      {
        URL[] urls = ((URLClassLoader) cl).getURLs();
        for (int i = 0; i < urls.length; i++)
        {
          String path = toPath(urls[i]);
          if (path != null)
            entries.add(path);
        }
      }
    }
  }

  // The file or directory a class was loaded from, or null.
  private static String locationOf(String className, ClassLoader loader)
  {
    Class c = null;
    ClassLoader[] loaders = {loader,
                             Thread.currentThread().getContextClassLoader(),
                             JspCompiler.class.getClassLoader()};
    for (int i = 0; i < loaders.length && c == null; i++)
    {
      if (loaders[i] == null)
        continue;
      try
      {
        c = Class.forName(className, false, loaders[i]);
      }
      catch (ClassNotFoundException e) { }
      catch (LinkageError e) { }
    }
    if (c == null)
      return null;

    CodeSource cs = c.getProtectionDomain().getCodeSource();
    if (cs != null && cs.getLocation() != null)
      return toPath(cs.getLocation());

    // No code source: find the class file as a resource.
    String res = className.replace('.', '/') + ".class";
    URL url = c.getClassLoader() == null ? null : c.getClassLoader().getResource(res);
    if (url == null)
      return null;
    String s = url.toString();
    if (s.startsWith("jar:file:") && s.indexOf("!/") > 0)
    {
      try
      {
        return toPath(new URL(s.substring(4, s.indexOf("!/"))));
      }
      catch (java.net.MalformedURLException e)
      {
        return null;
      }
    }
    if (s.startsWith("file:") && s.endsWith(res))
    {
      try
      {
        return toPath(new URL(s.substring(0, s.length() - res.length())));
      }
      catch (java.net.MalformedURLException e)
      {
        return null;
      }
    }
    return null;
  }

  // The local path of a file: URL, or null for any other URL.
  private static String toPath(URL url)
  {
    if (!"file".equals(url.getProtocol()))
      return null;
    try
    {
      return new File(url.toURI()).getAbsolutePath();
    }
    catch (URISyntaxException e)
    {
      return new File(url.getPath()).getAbsolutePath();
    }
    catch (IllegalArgumentException e)
    {
      return new File(url.getPath()).getAbsolutePath();
    }
  }
}
