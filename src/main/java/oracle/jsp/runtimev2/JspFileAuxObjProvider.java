/*
 * Serializes each auxiliary object into the repository's stream for its name, or into a file under
 * repositoryRoot when no repository is given, and deserializes it back the same way on every get.
 * Neither direction throws: put logs a warning and get logs at finest level and returns null.
 */
package oracle.jsp.runtimev2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jsp.oc4j.oracle.j2ee.util.TraceLogger;
import oracle.jsp.provider.JspResourceProvider;

/**
 * Saves each auxiliary object serialized in its own file and reads it back
 * from there on every get.
 */
public class JspFileAuxObjProvider extends JspAuxObjProvider
{
  private static Logger m_traceLogger = TraceLogger.getLogger(JspFileAuxObjProvider.class);

  public JspFileAuxObjProvider(String repositoryRoot)
  {
    super(repositoryRoot);
  }

  public void put(JspResourceProvider repository, String name, Object obj)
  {
    ObjectOutputStream out = null;
    try
    {
      // If toStream throws, out stays null and the finally block has nothing to close.
      out = new ObjectOutputStream(toStream(repository, name));
      out.writeObject(obj);
    }
    catch (IOException ioe)
    {
      m_traceLogger.log(Level.WARNING, "Cannot save the auxiliary object " + name, ioe);
    }
    finally
    {
      if (out != null)
      {
        try
        {
          out.close();
        }
        catch (IOException ioe) { }
      }
    }
  }

  public Object get(JspResourceProvider repository, String name)
  {
    ObjectInputStream in = null;
    InputStream raw = null;
    try
    {
      // If the ObjectInputStream constructor fails, for example on an empty file, in stays null
      // and the else branch below closes raw by itself; closing in also closes raw.
      raw = fromStream(repository, name);
      in = new ObjectInputStream(raw);
      return in.readObject();
    }
    catch (Exception e)
    {
      // missing, unreadable or from another version of the classes
      m_traceLogger.log(Level.FINEST, "No auxiliary object " + name, e);
      return null;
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
      else if (raw != null)
      {
        try
        {
          raw.close();
        }
        catch (IOException ioe) { }
      }
    }
  }

  private OutputStream toStream(JspResourceProvider repository, String name)
    throws IOException
  {
    if (repository != null)
      return repository.toStream(name);
    File f = toFile(name);
    // Creates missing directories first, so "a/b/x.jpa" makes repositoryRoot/a/b before the file
    // is opened.
    f.getParentFile().mkdirs();
    return new FileOutputStream(f);
  }

  private InputStream fromStream(JspResourceProvider repository, String name)
    throws IOException
  {
    if (repository != null)
      return repository.fromStream(name);
    return new FileInputStream(toFile(name));
  }

  private File toFile(String name)
  {
    String path = name.replace('/', File.separatorChar);
    // Strips leading separators, so "/WEB-INF/x.jpa" becomes "WEB-INF/x.jpa" and resolves as a
    // relative path under repositoryRoot.
    while (path.length() > 0 && path.charAt(0) == File.separatorChar)
      path = path.substring(1);
    return new File(repositoryRoot, path);
  }
}
