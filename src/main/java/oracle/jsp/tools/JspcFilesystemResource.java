package oracle.jsp.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import oracle.jsp.provider.JspFilesystemResource;

/**
 * The resource provider of the offline translator: one for the pages under
 * -appRoot, one for the generated sources under -srcdir and one for the
 * binary output under -dir. Paths are relative to the root given to init;
 * a page named by an absolute path of the file system that is not under the
 * root is read from where it is.
 */
public class JspcFilesystemResource extends JspFilesystemResource
{
  /** Whether the directories created and the files renamed are reported */
  private boolean verbose;

  /**
   * @param verbose report on the standard output each directory created
   *        for an output file and each file renamed
   */
  public JspcFilesystemResource(boolean verbose)
  {
    this.verbose = verbose;
  }

  /**
   * The repository root is made absolute, so the paths this provider hands
   * out (to the compiler, for example) do not depend on the working
   * directory any more.
   */
  public void init(String repositoryRoot, String contextRoot, String appRoot,
                   ServletContext sc, HttpServletRequest req,
                   Hashtable initParams) throws IllegalStateException
  {
    if (repositoryRoot != null && repositoryRoot.length() > 0)
      repositoryRoot = new File(repositoryRoot).getAbsoluteFile().toPath().normalize().toString();
    super.init(repositoryRoot, contextRoot, appRoot, sc, req, initParams);
  }

  /**
   * Creates the missing directories of the file (reporting them when
   * verbose) and opens it for writing.
   */
  public OutputStream toStream(String resource)
    throws FileNotFoundException, IOException
  {
    if (verbose)
    {
      File f = toFile(resource);
      File dir = (f == null) ? null : f.getParentFile();
      if (dir != null && !dir.isDirectory())
        System.out.println("Creating directory " + dir.getPath());
    }
    return super.toStream(resource);
  }

  /**
   * Renames the resource from to the resource to, both under the root. An
   * existing file named to is replaced.
   * @throws FileNotFoundException if from does not exist
   * @throws IOException if the file cannot be renamed
   */
  public void rename(String from, String to)
    throws FileNotFoundException, IOException
  {
    File source = toFile(from);
    File target = toFile(to);
    if (source == null || !source.isFile())
      throw new FileNotFoundException(from);
    if (target == null)
      throw new IOException("Cannot rename " + source.getPath() + " to " + to);
    if (target.isFile() && !target.equals(source))
      target.delete();
    File dir = target.getParentFile();
    if (dir != null && !dir.isDirectory())
      dir.mkdirs();
    if (!source.renameTo(target))
      throw new IOException("Cannot rename " + source.getPath() + " to " + target.getPath());
    if (verbose)
      System.out.println("Renamed " + source.getPath() + " to " + target.getPath());
  }

  /**
   * The file of a resource under the root; when there is none and the
   * resource is an absolute path of an existing file, that file.
   */
  protected File toFile(String resource)
  {
    File f = super.toFile(resource);
    if ((f == null || !f.exists()) && resource != null)
    {
      File direct = new File(resource);
      if (direct.isAbsolute() && direct.exists())
        return direct;
    }
    return f;
  }
}
