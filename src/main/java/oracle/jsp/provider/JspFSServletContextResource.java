package oracle.jsp.provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * The default page provider: reads the pages of the application from the
 * file system under the real path of the application, and falls back to
 * the servlet context for resources that have no file there (resources in
 * an unpacked archive, for example).
 */
public class JspFSServletContextResource extends JspFilesystemResource
{
  public JspFSServletContextResource()
  {
  }

  public JspFSServletContextResource(ServletContext sc)
  {
    this.sc = sc;
  }

  /**
   * Without a repository root the real path of the context root is used.
   */
  public void init(String repositoryRoot, String contextRoot, String appRoot,
                   ServletContext sc, HttpServletRequest req,
                   Hashtable initParams) throws IllegalStateException
  {
    super.init(repositoryRoot, contextRoot, appRoot, sc, req, initParams);
    if (this.repositoryRoot == null && this.sc != null)
      this.repositoryRoot = withSeparator(this.sc.getRealPath("/"));
  }

  /**
   * Pages are addressed by their path in the context: the file under the
   * real path of the context, whatever the application root. A name
   * without a leading '/' (globals.jsa) is in the application root.
   */
  protected File toFile(String resource)
  {
    if (resource != null && !resource.startsWith("/") && appRoot != null)
      return fileUnderRoot(appRoot + '/' + resource);
    return fileUnderRoot(resource);
  }

  public InputStream fromStream(String resource)
    throws FileNotFoundException, IOException
  {
    File f = toFile(resource);
    if (f != null && f.isFile())
      return new FileInputStream(f);

    InputStream stream = (sc == null) ? null : sc.getResourceAsStream(resource);
    if (stream == null)
      throw new FileNotFoundException(resource);
    return stream;
  }

  public long getLastModified(String resource)
    throws FileNotFoundException, IOException
  {
    File f = toFile(resource);
    if (f != null && f.exists())
      return f.lastModified();

    URL url = (sc == null) ? null : sc.getResource(resource);
    if (url == null)
      throw new FileNotFoundException(resource);
    // URLConnection reports 0 when the time is not known.
    URLConnection conn = url.openConnection();
    try
    {
      return conn.getLastModified();
    }
    finally
    {
      try
      {
        conn.getInputStream().close();
      }
      catch (IOException e)
      {
      }
    }
  }

  public String translateToAbsolutePath(String rPath)
  {
    if (repositoryRoot == null && sc != null)
      return sc.getRealPath(rPath);
    return super.translateToAbsolutePath(rPath);
  }

  /**
   * Jar and zip names of the directory; through the servlet context when
   * the directory is not on the file system.
   */
  public String[] listClassRepositories(String classPathRoot)
  {
    String[] files = super.listClassRepositories(classPathRoot);
    if (files != null || sc == null)
      return files;

    Set paths = sc.getResourcePaths(classPathRoot);
    if (paths == null)
      return null;
    String[] names = new String[paths.size()];
    int i = 0;
    for (Iterator it = paths.iterator(); it.hasNext(); i++)
    {
      String path = (String) it.next();
      names[i] = path.substring(path.lastIndexOf('/', path.length() - 2) + 1);
    }
    return jarsOnly(names);
  }
}
