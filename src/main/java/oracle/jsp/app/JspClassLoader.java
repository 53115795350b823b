package oracle.jsp.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import oracle.jsp.provider.JspClassProvider;
import oracle.jsp.provider.JspResourceProvider;

//-----
//
// It is used to create the class loader used to 
// dynamically load JSPs.
// It provides the following functionality
// ..maintain class path for all related requests
// ..verify class path repositories
// ..load dynamically generated classes
// ..control access to base classes
// ..respond to shouldReload
// ..provide Resources (files) that may be needed
// ..provide a URL for classes loaded from the repository
// ..optionally check that reflection is allowed on the classes
//-----
public class JspClassLoader extends JspClassProvider
{
  // Directories for which we should add to the class repository
  static final String APPLICATION_CLASSES = "/WEB-INF/classes";
  static final String APPLICATION_JARS = "/WEB-INF/lib";

  // the generation counter numbers each initialized loader.
  private static int generationCounter=0;
  private boolean needsInit;
  private int generation;

  // The cache of loaded classes, keyed by class name.
  private Hashtable cache;

  // The class path repositories (File objects).
  private Vector repository;

  // Action returning the parent class loader.
  private GetParentAction getparent;

  private static final String MSG_FILE
    = "oracle.jsp.app.LocalStrings";
  private static ResourceBundle msgs
    = ResourceBundle.getBundle( MSG_FILE );

  private boolean verifyReflection = false;

  // Simple data structure, served as value of the hashtable.
  private static class ClassCacheEntry
    {
    Class loadedClass;
    File origin;
    long lastModified;

    public boolean isSystemClass() { return origin == null; }
    }

  // split a path string into a Vector of path strings.
  // This will not check the contents.
  public static Vector classRepositoryFromString(String classRepository)
    {
    // Empty segments are skipped: with ':' as separator, "a::b" gives ["a","b"]. The elements stay
    // Strings, while init expects Files; makeRepository turns Strings into checked File entries.
    Vector v = new Vector();
    StringTokenizer toker = new StringTokenizer( classRepository,
						 File.pathSeparator );
    while( toker.hasMoreTokens() )
      v.addElement( toker.nextToken() );
    return v;
    }
  //-----
  // Creates a loader whose repository is set later by init().
  //-----
  public JspClassLoader()
    {
    // The parent is the thread's context loader at construction time, or null if that cannot be
    // read.
    super(getCurrentThreadClassLoader()); 
    getparent = new GetParentAction();
    needsInit = true;
    }

  //-----
  // This constructor is used to create a new classloader
  // all startup stuff is done here.
  //-----
  public JspClassLoader(Vector classRepository)
    {
    super(getCurrentThreadClassLoader()); 
    getparent = new GetParentAction();
    needsInit = true;
    init(classRepository);
    }

  public void init( Vector classRepository )
    throws IllegalArgumentException
    {
    // Only the first call has any effect. The flag is cleared before entries are checked, so later
    // calls return at once even if this call throws.
    if( !needsInit )
      return;
    needsInit = false;
    cache = new Hashtable();
    // Every element must be a File naming a readable directory or zip/jar archive; otherwise
    // IllegalArgumentException is thrown before repository is set. A null vector leaves repository
    // null.
    if (classRepository != null)
      for( Enumeration e = classRepository.elements(); e.hasMoreElements(); )
        verifyRepository(e.nextElement());
    repository = classRepository;
    generation = generationCounter++;
    }

  public synchronized void setVerifyReflection( boolean verifyReflection )
  {
    this.verifyReflection = verifyReflection;
  }

  // Get the class repository.
  public Vector getRepository()
    {
    return repository;
    }

  //-----
  // Add the classPath to the repository, if the dir exists, etc.
  //-----
  public synchronized void addClassPath( String classPath, boolean skipErrors )
    throws IllegalArgumentException
    {
    Vector v = new Vector();
    StringTokenizer toker = new StringTokenizer( classPath,
               File.pathSeparator );
    while( toker.hasMoreTokens() )
      v.addElement( toker.nextToken() );

    // A path with no entries, either empty or only separators, is rejected even when skipErrors is
    // true.
    if (v.isEmpty())
      throw new IllegalArgumentException(msgs.getString("no_clspath"));

    if( repository == null )
      repository = new Vector( v.size(), 5);
    for( Enumeration e = v.elements(); e.hasMoreElements(); )
      {
      try
        {
        repository.addElement( verifyPath( e.nextElement() ) );
        }
      catch (IllegalArgumentException ia)
        {
        // With skipErrors, a bad entry is dropped and the remaining entries are still added.
        if (!skipErrors) throw ia;
        }
      }
    }

  public synchronized void addClassPath( JspResourceProvider provider,
      String classPath, boolean skipErrors )
   throws IllegalArgumentException
   {
   throw new IllegalArgumentException(msgs.getString("pcp_not_impl"));
   }

  public synchronized void addApplicationPath(JspResourceProvider provider)
    {
    // Add the /WEB-INF/classes directory
    try
      {
      // Any failure here, including a missing /WEB-INF/classes, is ignored so the jar files are
      // still added.
      addClassPath(provider.getAbsolutePath(APPLICATION_CLASSES), true);
      }
    catch (Throwable t) { }

    // Add the Jar files
    String[] theJars 
      = provider.listClassRepositories( APPLICATION_JARS );
    if( theJars == null ) return;
    for( int i=0; i < theJars.length; i++ )
      try
        {
        // Each archive is added as its own path, so one failing archive does not keep the others
        // out.
        addClassPath( provider.getAbsolutePath(APPLICATION_JARS
                                               + "/" + theJars[i]), true );
        }
      catch (Throwable t) { }
    }


  public synchronized void addProvider( JspResourceProvider provider )
    {
    throw new IllegalArgumentException(msgs.getString("racp_not_impl"));
    }

  // create but do not assign a class repository vector.
  public Vector makeRepository( Vector classPath, boolean skipErrors )
    throws IllegalArgumentException
    {
    // Elements must be Strings. Returns the checked Files and leaves this loader's repository
    // untouched.
    Vector classRepository = new Vector( classPath.size(), 5);
    for( Enumeration e = classPath.elements(); e.hasMoreElements(); )
      {
      try
        {
        classRepository.addElement( verifyPath( e.nextElement() ) );
        }
      catch (IllegalArgumentException ia)
        {
        if (!skipErrors) throw ia;
        }
      }
    return classRepository;
    }

  //-----
  // Verifies that there is a directory or a jar file with the name o.
  // The object is cast to a string and then to a file. It is possible that
  // the cast to string fails.
  //-----
  private File verifyPath(Object o)
    throws IllegalArgumentException
    {
    String s;
    try
      {
      // A null element passes this cast; new File(null) then throws NullPointerException.
      s = (String) o;
      }
    catch (ClassCastException objectIsNotString)
      {
      throw new IllegalArgumentException(
          MessageFormat.format(msgs.getString("bad_string"), o));
      }
    return verifyRepository(new File(s));
    }

  private File verifyRepository(Object o)
    throws IllegalArgumentException
    {
    File file;
    try
      {
      file = (File) o;
      }
    catch (ClassCastException objectIsNotFile)
      {
      throw new IllegalArgumentException(
          MessageFormat.format(msgs.getString("bad_file"), o));
      }
    // Checks run as existence, then readability, then directory-or-archive, so the message names
    // the first one that fails.
    if (!file.exists())
      throw new IllegalArgumentException(
        MessageFormat.format(msgs.getString("bad_rep"), 
                             file.getAbsolutePath()));

    if (!file.canRead())
      throw new IllegalArgumentException(
        MessageFormat.format(msgs.getString("no_read"), 
                             file.getAbsolutePath()));

    if (!file.isDirectory() && !isZipOrJarArchive(file))
      throw new IllegalArgumentException(
        MessageFormat.format(msgs.getString("bad_jar"), 
                             file.getAbsolutePath()));
    return file;
    }
 
  //-----
  // Check whether a file is a zip file or not.
  //-----
  private boolean isZipOrJarArchive(File file) 
  {
    // Anything ZipFile can open counts, whatever its extension. The file is opened only for this
    // test and closed again.
    boolean isArchive = true;
    ZipFile zipFile = null;
    try 
    {
	    zipFile = new ZipFile(file);
    } 
    catch (ZipException zipCurrupted)
    {
	    isArchive = false;
    }
    catch (IOException anyIOError)
    {
	    isArchive = false;
    } 
    finally 
    {
	    if (zipFile != null) 
      {
        try 
	      {
          zipFile.close();
	      }
        catch (IOException ignored) 
        {
        } // ignore
	    }
    }
    return isArchive;
  }

  public synchronized boolean shouldReload( String classname )
    {
    // If we've never even seen the class, we shouldn't reload
    ClassCacheEntry entry = (ClassCacheEntry) cache.get( classname );
    if( entry == null )
      {
      return false;
      }

    // If it is one of the system classes, do not reload
    if( entry.isSystemClass() )
      {
      return false;
      }

    // If the class was loaded, check whether one of the sources has changed
    return entry.origin.lastModified() != entry.lastModified;
    }

  public synchronized boolean shouldReload()
    {
    for( Enumeration e = cache.elements(); e.hasMoreElements(); )
      {
      ClassCacheEntry entry = (ClassCacheEntry) e.nextElement();
      if( entry.isSystemClass() )
        continue;
      long msOrigin = entry.origin.lastModified();
      // A vanished origin reports 0. A change to any single non-system entry is enough to reload.
      if (msOrigin == 0L)
        return true;
      if(msOrigin != entry.lastModified)
        return true;
      }
    return false;
    }

  //-----
  // Whether the class has an entry in the cache.
  //-----
  public boolean entryExists(String classname)
    {
    return cache.get(classname) != null;
    }

  public JspClassProvider reinstantiate()
    {
    return (JspClassProvider) AccessController.doPrivileged
      (new PrivilegedAction() {
	  public Object run() {
	    // The new loader starts with an empty cache, so classes are defined again from the same
	    // repository, which is verified afresh. Its parent is the current thread's context loader,
	    // not this loader's parent.
	    return new JspClassLoader(repository);
	  }});
    }


  /**
   * getMethods loads the types named in method signatures, so a missing dependency surfaces here
   * as a LinkageError thrown to the caller.
   */
  private void checkReflection(Class c) throws LinkageError {
    // allow reflection (this may also load other base classes)
    if (verifyReflection) c.getMethods();
  }

  public synchronized Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException
    {
    // Runs with this class's own permissions, so the lookup is not limited by the calling code.
    PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
      public Object run() throws ClassNotFoundException {
	return privilegedLoadClass(name, resolve);
      }
    };
    
    try {
      return (Class)AccessController.doPrivileged( action );
    } catch (PrivilegedActionException ex) {
      // Only checked exceptions arrive wrapped, and run can throw only ClassNotFoundException.
      // Errors and runtime exceptions pass through unwrapped.
      Exception cause = ex.getException();
      if (cause instanceof ClassNotFoundException) {
	throw (ClassNotFoundException)cause;
      }
      else {
	throw new RuntimeException("Internal error", ex);
      }
    }
  }

  /**
   * Search order: the parent loader, then this class's loader via Class.forName, the cache, the
   * system loader, and finally the repository entries in order. A class either loader can supply
   * always wins over a repository copy, and the cache is consulted only after both fail.
   */
  protected synchronized Class privilegedLoadClass(String name, boolean resolve)
    throws ClassNotFoundException
    {
    Class c = null;

    // if the parent can load it, do that.
    try {
      ClassLoader cl =
	(ClassLoader)AccessController.doPrivileged( getparent );
      if (cl != null) {
        c = cl.loadClass(name);
        checkReflection(c); // reflection trigger
        return c;
      }
    } catch(ClassNotFoundException cnfe) {
      // maybe the class has been dynamically updated, or something
    } catch(LinkageError le) {
      // referenced class(es) may not be available or their upgrades
      // may have been removed.  Let the JSP servlet recompile
      // (hoping the references resolve).
    }

    // if the current (JSP engine) classloader can load it, do that
    try {
      c = Class.forName(name);
      checkReflection(c); // reflection trigger
      return c;
    } catch(ClassNotFoundException cnfe) {
      // maybe the class has been dynamically updated, or something
    } catch(LinkageError le) {
      // referenced class(es) may not be available or their upgrades
      // may have been removed.  Let the JSP servlet recompile
      // (hoping the references resolve).
    }

    // if we have already loaded it, then return the same class
    ClassCacheEntry entry = (ClassCacheEntry) cache.get(name);
    if (entry != null) {
      // Returns the earlier Class, so this loader never defines the same name twice.
      c = entry.loadedClass;
      if (resolve) resolveClass(c); // parameter signals executable code
      return c;
    }

    // does the security manager allow loading of classes in this package?
    if( !securityAllowsClass(name) ) {
      // just load it, never use the cache
      c = loadSystemClass(name, resolve);
      checkReflection(c); // reflection trigger
      return c;
    }

    /*
    ** Check . for system class
    ** Can't call super.loadClass, because that invokes
    ** findClass on failure, even if we did not enable
    ** reloading of a class in a certain package.
    */
    try {
      // Failures here are swallowed so the repository is tried next. A class found here is cached
      // as a system entry and never reloaded.
      c = loadSystemClass(name, resolve);
      checkReflection(c); // reflection trigger
      if (c != null) {
        if (resolve) resolveClass(c);
        return c;
      }
    } catch (Exception e ) {
      // maybe the class has been dynamically updated, or something
      c = null;
    } catch (LinkageError le) {
      // referenced class(es) may not be available or their upgrades
      // may have been removed.  Let the JSP servlet recompile
      // (hoping the references resolve).
      c = null;
    }

    // With no repository, lookup ends after the system loader.
    if( repository == null )
      throw new ClassNotFoundException ();

    // otherwise, look in the repository
    ClassCacheEntry classCache = new ClassCacheEntry();
    // Entries are tried in order, and the first that yields bytes defines the class. An
    // IOException on one entry only skips that entry. classCache is shared across the loop, but
    // origin is set only by the entry that holds the class.
    for( Enumeration repEnum = repository.elements();
   repEnum.hasMoreElements(); )
      {
      File file = (File) repEnum.nextElement();
      byte []classData;
      File resFile = null; // location used for the code source URL

      try
        {
        if( file.isDirectory() )
          {
          classData = loadClassFromDirectory( file, name, classCache );
            // For a directory, the code source is the class file itself; for an archive, it is the
            // whole archive.
            resFile = new File( file, name.replace('.', File.separatorChar) + ".class" );
          }
        else
          {
          classData = loadClassFromZipfile( file, name, classCache );
            resFile = file;
          }
        }
      catch( IOException ioe )
        {
        classData = null;
        // OK
        }

      if( classData != null )
        {
        CodeSource cs = null;
        try {
            cs = new CodeSource(makeURL(resFile), (Certificate[]) null);
        } catch (MalformedURLException badurl) {
            throw new ClassNotFoundException(name);
        }

        c = defineClass (name, classData, 0, classData.length, cs);
        classCache.loadedClass = c;
        // make sure there is an origin. At this point, there should always be one...
        classCache.lastModified = classCache.origin.lastModified();
        cache.put( name, classCache );
        if (resolve) resolveClass( c );
        return c;
        }
      }

    throw new ClassNotFoundException(name);
    }

    public static ClassLoader getCurrentThreadClassLoader() {
        try
          {
          // Any failure yields null instead of an exception.
          return Thread.currentThread().getContextClassLoader();
          }catch(Throwable th)
          {
          return null;
          }
    }

  private Class loadSystemClass( String name, boolean resolve )
    throws NoClassDefFoundError, ClassNotFoundException
    {
    Class c = findSystemClass( name );
    ClassCacheEntry cacheEntry = new ClassCacheEntry();
    // A null origin with Long.MAX_VALUE marks a system entry, which both shouldReload methods
    // skip.
    cacheEntry.origin = null;
    cacheEntry.loadedClass = c;
    cacheEntry.lastModified = Long.MAX_VALUE;
    cache.put( name, cacheEntry );
    if( resolve )
      resolveClass(c);
    return c;
    }

  private boolean securityAllowsClass(String className)
    {
    try
      {
      SecurityManager security = System.getSecurityManager();
      if (security == null) return true;
      // check package name
      int lastDot = className.lastIndexOf('.');
      // A name without a dot is checked as the empty package name.
      security
   .checkPackageDefinition(lastDot > -1
         ? className.substring(0, lastDot) : "");
      return true;
      }
    catch (SecurityException e)
      {
      return false;
      }
    }

  private byte[] loadClassFromDirectory(File dir, String name,
      ClassCacheEntry cache)
    throws IOException
    {
    String classFileName = name.replace('.', File.separatorChar) + ".class";
    if (!Character.isJavaIdentifierStart(classFileName.charAt(0))) {
      int start = 1;
      while (!Character.isJavaIdentifierStart(classFileName.charAt(start))) start++;
      classFileName = classFileName.substring(start);
    }
    File classFile = new File(dir, classFileName);
    if( classFile.exists() )
      {
      // lets tell the cache which file holds this class
      cache.origin = classFile;
      InputStream in = new FileInputStream( classFile );

      try
   {
   // The file length is cast to int, and the whole class is read into one buffer.
   return loadBytesFromStream( in, (int) classFile.length() );
   }
      finally
   {
   in.close();
   }
      }

    // File does not exist
    return null;
    }

  private byte[] loadClassFromZipfile(File file, String name,
        ClassCacheEntry cache)
    throws IOException
    {
    String classFileName = name.replace('.', '/') + ".class";
    ZipFile zipfile = new ZipFile(file);
    try
      {
      ZipEntry entry = zipfile.getEntry(classFileName);

      // The entry does not exist
      if (entry == null)
        return null;

      // lets tell the cache which file holds this class
      cache.origin = file;

      return loadBytesFromStream( zipfile.getInputStream( entry ),
        (int) entry.getSize() );
      }
    finally
      {
      // Closed only after the bytes are read, because closing a ZipFile closes its entry streams.
      zipfile.close();
      }
    }

  private byte[] loadBytesFromStream(InputStream in, int length)
    throws IOException
    {
    // The array is always length long; if the stream ends early, the remaining bytes stay zero.
    byte buf[] = new byte[length];
    int count = 0, nRead;
    while( length>0 && (nRead = in.read( buf, count, length )) != -1 )
      {
      count += nRead;
      length -= nRead;
      }
    return buf;
    }

  /**
   * Lookup order: parent, system resources, then repository entries in order. Returns null when
   * nothing matches.
   */
  public InputStream getResourceAsStream( String name )
    {
    // See if the parent can find the resource
    ClassLoader cLoader
      = (ClassLoader)AccessController.doPrivileged( getparent );
    if (cLoader != null) {
	InputStream is = cLoader.getResourceAsStream(name);
	if (is != null) return is;
    }

    // See if it is a system resource
    InputStream s = getSystemResourceAsStream( name );
    if( s != null )
      return s;
    
    if( repository == null )
      return s;

    // otherwise, check the repository
    for( Enumeration repEnum = repository.elements();
   repEnum.hasMoreElements(); )
      {
      File file = (File) repEnum.nextElement();
      if( file.isDirectory() )
        s = loadResourceFromDirectory( file, name );
      else
        s = loadResourceFromZipfile( file, name );
      if( s == null )
        continue;
      break;
      }
    return s;
    }

  private InputStream loadResourceFromDirectory(File dir, String name)
    {
    String fileName = name.replace('/', File.separatorChar);
    File resFile = new File(dir, fileName);
    if( resFile.exists() )
      {
      try
   {
   return new FileInputStream( resFile );
   }
      catch (FileNotFoundException shouldnothappen)
   {
   return null;
   }
      }
    return null;
    }

  private InputStream loadResourceFromZipfile(File file, String name)
    {
    ZipFile zipfile = null;
    try
      {
      zipfile = new ZipFile(file);
      ZipEntry entry = zipfile.getEntry(name);
      if (entry == null)
        {
        zipfile.close();
        return null;
        }
      // The ZipFile stays open because the returned stream reads from it. It is closed here only
      // after an IOException.
      return zipfile.getInputStream(entry);
      }
    catch (IOException e)
      {
      // fall through to return null
      try
        {
        if (zipfile != null)
          zipfile.close();
        }
      catch (IOException ioe)
        {
        // ignore
        }
      }
    return null;
    }

  /**
   * Unlike getResourceAsStream, the repository step looks only at directories, and a URL that
   * cannot be built ends the search with null.
   */
  public URL getResource(String name)
    {
    // See if the parent can find the resource
    ClassLoader cLoader
      = (ClassLoader)AccessController.doPrivileged( getparent );
    if (cLoader != null) {
	URL u = cLoader.getResource(name);
	if (u != null) return u;
    }

    // See if it is a system resource
    URL u = getSystemResource( name );
    if( u != null )
      return u;
    
    if( repository == null )
      return u;

    // otherwise, look in the repository directories
    for( Enumeration repEnum = repository.elements();
   repEnum.hasMoreElements(); )
      {
      File file = (File) repEnum.nextElement();
      if( file.isDirectory() )
        {
        String fileName = name.replace('/', File.separatorChar);
        File resFile = new File(file, fileName);
        if( resFile.exists() )
            try {
                return makeURL(resFile);
            } catch (MalformedURLException badurl) {
                return null;
            }
        }
      }
    return null;
    }

  /* Build a URL out of a File. */
  public URL makeURL( File resFile )
       throws MalformedURLException {
      if (File.separatorChar == '/') {
          return new URL("file://" + resFile.getAbsolutePath());
      } else {
          return new URL("file:/" + resFile.getAbsolutePath());
      }
  }


  //-----
  // Inner class to retrieve parent class loader at invocation time.
  //-----
  private class GetParentAction implements PrivilegedAction {
    /**
     * getParent can require a permission the caller lacks, so each lookup calls it inside
     * doPrivileged.
     */
    public Object run() {
      return getParent();
    }
  }

}
