package oracle.jsp.provider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import oracle.jsp.parse.XMLUtil;
import oracle.jsp.util.JspUtil;
import oracle.jsp.util.JspVersion;

/**
 * Jsp resource provider backed by the ServletContext
 *  
 */

public class JspSCResource
      implements JspResourceProvider
{
   private static final String MESSAGE_FILE  =
     "oracle.jsp.provider.LocalStrings"; 
  /**
   * Loaded when the class is initialized; a missing bundle makes class loading fail.
   */
  private static ResourceBundle msgs = ResourceBundle.getBundle(MESSAGE_FILE);

  
  protected ServletContext   sc;
  protected int              servletVersion;
  protected String           repositoryRoot;
    protected String         contextRoot;
    protected String         appRoot;
  /**
   * Only the first call to either init takes effect; later calls return at once.
   */
  private   boolean          needsInit = true;

  
  public void init(String repositoryRoot, String contextRoot, String appRoot, 
               ServletContext sc, HttpServletRequest req, Hashtable initParams) throws IllegalStateException
  { 
      if(!needsInit)
      return;
    
    this.sc             = sc;
    this.servletVersion = JspVersion.getServletVersion(sc);
    this.repositoryRoot = repositoryRoot;
    this.contextRoot    = contextRoot;
    this.appRoot        = appRoot;
    
    // With a null contextRoot the request's context path is used; without a request (a servlet
    // that sets its providers up in init) it stays null.
    if(contextRoot == null && req != null)
      this.contextRoot = req.getContextPath();


    needsInit = false;
  }

  public void init(JspResourceProvider provider, String appPath) throws IllegalStateException
  {
     if(!needsInit)
      return;

     // The source provider must be a JspSCResource, otherwise a ClassCastException is thrown.
     // Every setting is shared except appRoot, which comes from appPath.
     JspSCResource srp = (JspSCResource) provider;
     this.sc = srp.sc;
     this.servletVersion = srp.servletVersion; 
     this.repositoryRoot = srp.repositoryRoot;
     this.contextRoot = srp.contextRoot;
     this.appRoot = appPath;

    needsInit = false;
  }

  
  // get the root of the repository where we keep the compiled class
  // files
  public String getRepositoryRoot()
  { return repositoryRoot; }

  public String getContextRoot()
  { return contextRoot; }
  
  public String getAppRoot()
  { return appRoot; }


  // This method is called to get an inputstream to a resource.
  public InputStream fromStream(String resource)
    throws FileNotFoundException, IOException
  {
    // The servlet context returns null for a missing resource. This turns it into
    // FileNotFoundException, so this method never returns null.
    InputStream stream = sc.getResourceAsStream(resource);
    if(stream == null)
      throw new FileNotFoundException("resource "+resource+" not found");

    return stream;
  }
    
  // Gets a reader for reading given the fully extended path to
  // the file.
  public InputStreamReader fromReader(String resource) throws FileNotFoundException, IOException
    {
      InputStream ip = fromStream(resource);
      
      if(ip == null)
        return null;
      else
        return new InputStreamReader(ip);
    }

  //Get an inputstream reader in the specified encoding given the
  //fully extended path to the file.
  public InputStreamReader fromReader(String resource,String enc) 
      throws FileNotFoundException, IOException, UnsupportedEncodingException{
     
       InputStream ip = fromStream(resource); 
    if(ip == null)
      return null;
    else
      return new InputStreamReader(ip,enc);
  }
  
  // Writing is not supported; always returns null.
  public OutputStream toStream(String resource)
    throws FileNotFoundException, IOException
    {
      return null;
    }
  
  // Writing is not supported; always returns null.
  public PrintWriter toPrintWriter(String resource) throws FileNotFoundException, IOException
     {
       return null;
     }
   
   // Writing is not supported; always returns null.
  public PrintWriter toPrintWriter(String resource,String enc) throws FileNotFoundException, IOException
    , UnsupportedEncodingException
     {
       return null;
     } 
  
    
    // Writing is not supported; always returns null.
    public OutputStreamWriter toWriter(String resource) throws FileNotFoundException, IOException
      {
        return null;
      }
   // Writing is not supported; always returns null.
  public OutputStreamWriter toWriter(String resource,String enc) throws FileNotFoundException, IOException
    , UnsupportedEncodingException
     {
       return null;
     } 
  
  // Get the timestamp for the last modified date of the file given
  // the fully extended path to the file.
    public long getLastModified(String resource)
      throws FileNotFoundException, IOException
    {
      URL url = sc.getResource(resource);
      if(url == null)
        throw new FileNotFoundException("resource "+resource+" not found");
      URLConnection connection = url.openConnection();
      // URLConnection reports 0 when the time is not known.
      try {
        return connection.getLastModified();
      }
      finally {
        try {
          connection.getInputStream().close();
        }
        catch(IOException e) { }
      }
    }

  // Get the canonical path of a resource -This will basically resolve
  //  "." and ".." references in file paths, so that it doesn't
  //  matter whether we include a file with a full path or using ../ ./
  //  conventions.
  public String getCanonicalPath(String resource)
  {
          return JspUtil.handleDotsInPath(resource);
      }

  
    // list the jar files that are there in the repository directory
    public String[] listClassRepositories(String classPathRoot)
    {
    String[] files;
    String physicalRoot = null;
      File    fPath;
      
     // A failing getRealPath is treated like null, so listing falls back to the servlet context.
     try{
           physicalRoot = sc.getRealPath("/");
    }
    catch(Throwable th){ }

    
    if(physicalRoot == null) {
    		// getResourcePaths gives full context paths such as "/WEB-INF/lib/a.jar". The
    		// filesystem branch gives bare file names.
    		Set paths = sc.getResourcePaths(classPathRoot);
    		if(paths == null)
    			return null;
    		Object[] o = paths.toArray();
    		files = new String[o.length];
    		for(int i=0;i<o.length;i++) {
    			files[i] = (String)o[i];
    	}
    }
    else {
        
        // A leading '/' is removed before appending to physicalRoot, and '/' becomes the platform
        // separator. For example, "/srv/app/" with "/WEB-INF/lib" gives "/srv/app/WEB-INF/lib".
        if(classPathRoot.charAt(0) == '/') {

                fPath = 
                        new File(physicalRoot +
                          classPathRoot.replace('/',
                                    File.separatorChar).substring(1));
             }
                else 
                         fPath = 
                        new File(physicalRoot +
                          classPathRoot.replace('/',
                                    File.separatorChar));
            
             files = fPath.list();
    		
             } // end of else
                          
     // File.list returns null when the path is not a readable directory.
     if(files == null)
         return null;

     // filter and choose only the jar and zip files
     int j=0;
     // Kept names are moved to the front of the same array, and j counts them. An empty directory
     // yields an empty array, not null.
     for(int i=0;i<files.length;i++) {
       if(XMLUtil.isJarFile(files[i]))
             files[j++] = files[i];   
       }

     String[] nFiles = new String[j];
     for(int i=0;i<j;i++)
       nFiles[i] = files[i];

     return nFiles;
  }


  // This method translates a full path (something returned by
  // getResource() to a relative path, relative to the context root.
  public String translateFromFullPath(String fPath) throws FileNotFoundException
  {
    // Case-sensitive prefix match: with contextRoot "/ctx", "/ctx/a.jsp" gives "/a.jsp". A path
    // without the prefix raises FileNotFoundException using the "bad_root" message.
    int crLen = contextRoot.length();
    if(fPath.regionMatches(false, 0, contextRoot, 0, crLen))
      return fPath.substring(crLen);
    else
      throw new FileNotFoundException(MessageFormat.format(msgs.getString("bad_root"),
                                                           new Object[]{contextRoot, fPath}));
  }

  // Paths are already relative to the context root; the path is
  // returned unchanged.
  public String translateToContextPath(String rPath)
  {
    return rPath;
  }

  // This method translates a path relative to the root to a full path
  // like that returned by getResource.
  public String translateToFullPath(String rPath)
  {
    // Plain concatenation with no separator added, the reverse of translateFromFullPath.
    return contextRoot+rPath;
  }

  // This method returns the absolute physical path to the given
  // resource.
  
  public String translateToAbsolutePath(String rPath)
   {
    // The servlet context returns null when the resource has no filesystem location.
    return sc.getRealPath(rPath);
  }

        
  public String getAbsolutePath(String rPath){
          return translateToAbsolutePath(rPath);
          
  }  
}
