package oracle.jsp.provider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * A source of resources for the JSP engine: page sources are read through
 * it, and generated files (java sources, classes, auxiliary objects) are
 * written through it. Paths are relative to the root given to init.
 */
public interface JspResourceProvider
{
  /**
   * Sets the roots of the provider. Only the first call has an effect.
   * @param repositoryRoot root of the repository (a directory for file based
   *        providers)
   * @param contextRoot context path of the application; null means the
   *        context path of the request
   * @param appRoot root of the application inside the repository
   * @param sc the servlet context, may be null
   * @param req the current request, may be null
   * @param initParams init parameters of the servlet, may be null
   */
  public void init(String repositoryRoot, String contextRoot, String appRoot,
                   ServletContext sc, HttpServletRequest req,
                   Hashtable initParams) throws IllegalStateException;

  /**
   * Initializes this provider from another one of the same kind, with
   * appPath as the application root.
   */
  public void init(JspResourceProvider provider, String appPath)
    throws IllegalStateException;

  // get the root of the repository
  public String getRepositoryRoot();

  // get the context root
  public String getContextRoot();

  // get the application root
  public String getAppRoot();

  // Returns an InputStream to the resource; never null.
  public InputStream fromStream(String resource)
    throws FileNotFoundException, IOException;

  // Gets a reader for the resource in the platform encoding.
  public InputStreamReader fromReader(String resource)
    throws FileNotFoundException, IOException;

  // Gets a reader for the resource in the given encoding.
  public InputStreamReader fromReader(String resource, String enc)
    throws FileNotFoundException, IOException, UnsupportedEncodingException;

  // Returns a stream to write the resource; null when writing is not supported.
  public OutputStream toStream(String resource)
    throws FileNotFoundException, IOException;

  // Returns a writer in the platform encoding; null when writing is not supported.
  public PrintWriter toPrintWriter(String resource)
    throws FileNotFoundException, IOException;

  // Returns a writer in the given encoding; null when writing is not supported.
  public PrintWriter toPrintWriter(String resource, String enc)
    throws FileNotFoundException, IOException, UnsupportedEncodingException;

  // Returns a writer in the platform encoding; null when writing is not supported.
  public OutputStreamWriter toWriter(String resource)
    throws FileNotFoundException, IOException;

  // Returns a writer in the given encoding; null when writing is not supported.
  public OutputStreamWriter toWriter(String resource, String enc)
    throws FileNotFoundException, IOException, UnsupportedEncodingException;

  // Time stamp of the last modification of the resource.
  public long getLastModified(String resource)
    throws FileNotFoundException, IOException;

  // Resolves "." and ".." in the path of a resource.
  public String getCanonicalPath(String resource);

  // Lists the jar and zip files of the given repository directory.
  public String[] listClassRepositories(String classPathRoot);

  // Translates a full path (as returned by getResource) to a path relative
  // to the context root.
  public String translateFromFullPath(String fPath)
    throws FileNotFoundException;

  // Translates a path to a path relative to the context.
  public String translateToContextPath(String rPath);

  // Translates a path relative to the root to a full path.
  public String translateToFullPath(String rPath);

  // Translates a path relative to the root to an absolute physical path.
  public String translateToAbsolutePath(String rPath);

  // The absolute physical path of the resource.
  public String getAbsolutePath(String rPath);

  /**
   * Returns the path under which the provider knows the page requested as
   * servletPath; the page table keys its entries by it. A provider whose
   * pages are addressed as requested keeps the default, which returns the
   * path unchanged.
   */
  public default String getProviderURI(String servletPath)
  {
    return servletPath;
  }
}
