package oracle.jsp.provider;

import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the class loaders that load the classes generated for pages
 * and tag files. A provider keeps a class path of its own, tells whether a
 * loaded class has changed on disk since it was loaded, and can make a
 * fresh instance of itself when classes have to be loaded again.
 */
public abstract class JspClassProvider extends ClassLoader
{
  /** Protection domains by code source, one per class path entry */
  private Map domains = new HashMap();
  /** Number of classes this provider defined itself */
  private int definedCount = 0;

  protected JspClassProvider(ClassLoader parent)
  {
    super(parent);
  }

  /**
   * Adds the entries of classPath (separated by File.pathSeparator) to the
   * class path. An entry that is not a readable directory or archive throws
   * IllegalArgumentException.
   */
  public void addClassPath(String classPath)
    throws IllegalArgumentException
  {
    addClassPath(classPath, false);
  }

  /**
   * Adds the entries of classPath; with skipErrors, bad entries are left
   * out instead of throwing IllegalArgumentException.
   */
  public abstract void addClassPath(String classPath, boolean skipErrors)
    throws IllegalArgumentException;

  /**
   * Whether this provider has loaded the named class.
   */
  public abstract boolean entryExists(String className);

  /**
   * Whether the file the named class was loaded from has changed since.
   */
  public abstract boolean shouldReload(String className);

  /**
   * Whether the file of any class loaded from the class path has changed.
   */
  public abstract boolean shouldReload();

  /**
   * Returns a new provider with the same class path and none of the
   * classes loaded, so changed classes can be loaded again.
   */
  public abstract JspClassProvider reinstantiate();

  /**
   * True while this provider has defined no class of its own. Classes
   * defined once cannot be replaced in the same loader.
   */
  public synchronized boolean isEmpty()
  {
    return definedCount == 0;
  }

  /**
   * Defines a class from the bytes read from the given code source. Classes
   * of the same code source share one protection domain.
   */
  protected final Class defineClass(String name, byte[] b, int off, int len,
                                    CodeSource cs)
  {
    Class c = defineClass(name, b, off, len, getProtectionDomain(cs));
    synchronized (this)
    {
      definedCount++;
    }
    return c;
  }

  private ProtectionDomain getProtectionDomain(CodeSource cs)
  {
    if (cs == null)
      return null;

    synchronized (domains)
    {
      ProtectionDomain pd = (ProtectionDomain) domains.get(cs);
      if (pd == null)
      {
        // No static permissions: the policy in force is consulted when a
        // permission is checked.
        pd = new ProtectionDomain(cs, null, this, null);
        domains.put(cs, pd);
      }
      return pd;
    }
  }
}
