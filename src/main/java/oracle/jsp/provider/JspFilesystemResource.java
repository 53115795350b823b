package oracle.jsp.provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import oracle.jsp.parse.XMLUtil;
import oracle.jsp.util.JspUtil;

/**
 * Resource provider over a directory of the file system, the default
 * repository of the generated files (java sources, classes, auxiliary
 * objects). Resource paths use '/' and are relative to the repository
 * root; directories are created as files are written.
 */
public class JspFilesystemResource implements JspResourceProvider
{
  protected ServletContext sc;
  /** Directory of the repository, ending with a separator; may be null */
  protected String repositoryRoot;
  protected String contextRoot;
  protected String appRoot;
  /**
   * Only the first call to either init takes effect; later calls return at once.
   */
  private boolean needsInit = true;

  public JspFilesystemResource()
  {
  }

  public void init(String repositoryRoot, String contextRoot, String appRoot,
                   ServletContext sc, HttpServletRequest req,
                   Hashtable initParams) throws IllegalStateException
  {
    if (!needsInit)
      return;

    if (sc != null)
      this.sc = sc;
    this.repositoryRoot = withSeparator(repositoryRoot);
    this.appRoot = appRoot;
    if (repositoryRoot != null && repositoryRoot.length() > 0)
      new File(repositoryRoot).mkdirs();
    if (contextRoot != null)
      this.contextRoot = contextRoot;
    else
      this.contextRoot = (req == null) ? "" : req.getContextPath();

    needsInit = false;
  }

  public void init(JspResourceProvider provider, String appPath)
    throws IllegalStateException
  {
    if (!needsInit)
      return;

    if (provider instanceof JspFilesystemResource)
      sc = ((JspFilesystemResource) provider).sc;
    repositoryRoot = withSeparator(provider.getRepositoryRoot());
    contextRoot = provider.getContextRoot();
    appRoot = appPath;

    needsInit = false;
  }

  public String getRepositoryRoot()
  {
    return repositoryRoot;
  }

  public String getContextRoot()
  {
    return contextRoot;
  }

  public String getAppRoot()
  {
    return appRoot;
  }

  public InputStream fromStream(String resource)
    throws FileNotFoundException, IOException
  {
    File f = toFile(resource);
    if (f == null || !f.isFile())
      throw new FileNotFoundException(resource);
    return new FileInputStream(f);
  }

  public InputStreamReader fromReader(String resource)
    throws FileNotFoundException, IOException
  {
    return new InputStreamReader(fromStream(resource));
  }

  public InputStreamReader fromReader(String resource, String enc)
    throws FileNotFoundException, IOException, UnsupportedEncodingException
  {
    return new InputStreamReader(fromStream(resource), enc);
  }

  // Creates the missing directories of the file and opens it for writing.
  public OutputStream toStream(String resource)
    throws FileNotFoundException, IOException
  {
    File f = toFile(resource);
    if (f == null)
      throw new FileNotFoundException(resource);
    File dir = f.getParentFile();
    if (dir != null && !dir.isDirectory())
      dir.mkdirs();
    return new FileOutputStream(f);
  }

  public PrintWriter toPrintWriter(String resource)
    throws FileNotFoundException, IOException
  {
    return new PrintWriter(toWriter(resource));
  }

  public PrintWriter toPrintWriter(String resource, String enc)
    throws FileNotFoundException, IOException, UnsupportedEncodingException
  {
    return new PrintWriter(toWriter(resource, enc));
  }

  public OutputStreamWriter toWriter(String resource)
    throws FileNotFoundException, IOException
  {
    return new OutputStreamWriter(toStream(resource));
  }

  public OutputStreamWriter toWriter(String resource, String enc)
    throws FileNotFoundException, IOException, UnsupportedEncodingException
  {
    OutputStream out = toStream(resource);
    try
    {
      return new OutputStreamWriter(out, enc);
    }
    catch (UnsupportedEncodingException e)
    {
      out.close();
      throw e;
    }
  }

  // A missing file is reported as FileNotFoundException.
  public long getLastModified(String resource)
    throws FileNotFoundException, IOException
  {
    File f = toFile(resource);
    if (f == null || !f.exists())
      throw new FileNotFoundException(resource);
    return f.lastModified();
  }

  public String getCanonicalPath(String resource)
  {
    return JspUtil.handleDotsInPath(resource);
  }

  // Names of the jar and zip files in the given directory, or null if it
  // is not a directory.
  public String[] listClassRepositories(String classPathRoot)
  {
    File dir = toFile(classPathRoot);
    String[] files = (dir == null) ? null : dir.list();
    if (files == null)
      return null;
    return jarsOnly(files);
  }

  public String translateFromFullPath(String fPath) throws FileNotFoundException
  {
    if (contextRoot == null)
      return fPath;
    int crLen = contextRoot.length();
    if (fPath.regionMatches(false, 0, contextRoot, 0, crLen))
      return fPath.substring(crLen);
    throw new FileNotFoundException(fPath + " is not under the context root " + contextRoot);
  }

  public String translateToContextPath(String rPath)
  {
    return rPath;
  }

  public String translateToFullPath(String rPath)
  {
    return (contextRoot == null) ? rPath : contextRoot + rPath;
  }

  public String translateToAbsolutePath(String rPath)
  {
    File f = toFile(rPath);
    return (f == null) ? null : f.getAbsolutePath();
  }

  public String getAbsolutePath(String rPath)
  {
    return translateToAbsolutePath(rPath);
  }

  /**
   * The file of a resource: the path under the application root inside
   * the repository (the application root is the package path of the
   * application when the loader of the older runtime sets it). Null when
   * there is no root.
   */
  protected File toFile(String resource)
  {
    if (appRoot == null || resource == null)
      return fileUnderRoot(resource);
    return fileUnderRoot(appRoot + '/' + resource);
  }

  /**
   * The file of a path with its leading separators removed, under the
   * repository root. Null when there is no root.
   */
  protected File fileUnderRoot(String resource)
  {
    if (repositoryRoot == null || resource == null)
      return null;
    String path = resource.replace('/', File.separatorChar);
    while (path.length() > 0 && path.charAt(0) == File.separatorChar)
      path = path.substring(1);
    return new File(repositoryRoot + path);
  }

  // Keeps the jar and zip names of the list, in order.
  protected static String[] jarsOnly(String[] files)
  {
    List jars = new ArrayList();
    for (int i = 0; i < files.length; i++)
    {
      if (XMLUtil.isJarFile(files[i]))
        jars.add(files[i]);
    }
    return (String[]) jars.toArray(new String[jars.size()]);
  }

  // Adds a trailing separator to a directory path; null stays null.
  protected static String withSeparator(String dir)
  {
    if (dir == null || dir.length() == 0)
      return dir;
    char last = dir.charAt(dir.length() - 1);
    if (last == '/' || last == File.separatorChar)
      return dir;
    return dir + File.separatorChar;
  }
}
