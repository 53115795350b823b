/*
 * Locates JBoss runtime resources that JSP compilation and tag-library lookup need, using JVM
 * system properties and a per-application descriptor. A lazily created single instance takes the
 * common lib directory from jboss.common.lib.url and builds the compiler class path from it. At
 * the same time it builds the jar paths for JSTL and JSF under jboss.server.home.dir.
 * buildTagLibsPath later fills the shared-library locations from /WEB-INF/jrf-jboss.xml, and the
 * getters hand these arrays out directly.
 */
package oracle.jsp.platform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import oracle.jrf.jboss.ApplicationDescriptor;
import oracle.jrf.jboss.ApplicationDescriptorXMLFactory;
import oracle.jrf.jboss.Library;
import oracle.jrf.jboss.LibraryRef;
import oracle.jrf.jboss.SharedLibraryResolver;
import oracle.jsp.oc4j.oracle.j2ee.util.TraceLogger;

public class JBossRuntime
{
    private String compilerClassPath;
    private String [] sharedLibraryLocation;
    private String [] wellKnownTLDLocation;
    /**
     * Cached instance shared by every caller; getInstance sets it once the common lib path is
     * known.
     */
    private static JBossRuntime jbossRuntime = null;
    private static Logger traceLogger = TraceLogger.getLogger(JBossRuntime.class);
   
    private JBossRuntime(String commonLibPath) 
    { 
        initJBossRuntime(commonLibPath);
        buildWellKnownTLDLocations();
    }

    /**
     * Gives null when the property is unset or is not a valid URL; otherwise it turns the URL's
     * file part into a File.
     */
    private static File getCommonLibPath()
    {
       URL jbossCommonLibURL = null;
       String jbossCommonLib = System.getProperty("jboss.common.lib.url");
      
       if (jbossCommonLib == null)
           return null;

       try {
           jbossCommonLibURL = new URL(jbossCommonLib);
       }catch(MalformedURLException ex) { 
              traceLogger.log(Level.WARNING,
                              "Unable to construct URL from JBoss system property jboss.common.lib.url.");
              return null;
       }

       if (jbossCommonLibURL == null)
           return null;
       
       //  Access the directory
       File commonLibPath = new File(jbossCommonLibURL.getFile());
       // A directory that does not exist is still returned; it only logs a warning.
       if (!commonLibPath.exists())
       {
             traceLogger.log(Level.WARNING,
                             "Unable to access JBoss system property jboss.common.lib.url.");
       }
       return commonLibPath;
    }    
    public static JBossRuntime getInstance()
    {
        // If the property is missing, null is returned and nothing is cached, so the next call
        // tries again.
        if (jbossRuntime == null)
        {
            File commonLibPath = getCommonLibPath();
            if (commonLibPath == null)
               return null;

            jbossRuntime = new JBossRuntime(commonLibPath.getPath());
           
            traceLogger.log(Level.FINE,"JBoss runtime is created from jboss.common.lib.url system property." );
        }   
        return jbossRuntime;
    }
    public String getCompilerClassPath() { return compilerClassPath; }        
    public String [] getSharedLibraryLocations() { return sharedLibraryLocation; }
    /**
     * Without the descriptor the shared-library locations keep their earlier value, which is null
     * before any successful call.
     */
    public void buildTagLibsPath(ServletContext sc)
    {       
       InputStream is = sc.getResourceAsStream("/WEB-INF/jrf-jboss.xml");
       if (is != null)
       {
          try
          {
          //  Place-holder for the shared-lib tlds
          HashSet<String> files = new HashSet<>();
              
          ApplicationDescriptor descriptor = new ApplicationDescriptorXMLFactory().parse(is);
          for(LibraryRef ref : descriptor.getLibraryRefs()) 
          {
              // References the resolver cannot find are skipped; the set merges paths that several
              // libraries share, and its order is not kept.
              Library lib = SharedLibraryResolver.getInstance().resolveRef(ref);
              if(lib != null) {
                  files.addAll(lib.getPaths());
              }
          }               
          
          sharedLibraryLocation = files.toArray(new String[0]);
          }
          finally
          {
             // Closing happens even when parsing throws, and close failures are ignored so they do
             // not hide the real error.
             try { is.close(); } catch (IOException ex) { }
          }
       }
    } 
    public String [] getWellKnownTLDLocations() { return wellKnownTLDLocation;}
    // Resolves the jstl and jsf-impl jars under the JBoss server home deploy directory
    private void buildWellKnownTLDLocations()
    {
        // Each result goes to the index of its jar name, so element 0 is JSTL and element 1 is
        // jsf-impl; an entry whose path lookup fails stays null.
        String [] jarNames = new String [] { "jstl.jar", "jsf-impl.jar" };        
        String jbossServerHome = System.getProperty("jboss.server.home.dir");        
        String jstlJbossWebSar = jbossServerHome + "/deploy/jbossweb.sar";        
        String jsfJbossWebSar = jbossServerHome + "/deploy/jbossweb.sar" + "/jsf-libs";
        wellKnownTLDLocation = new String[jarNames.length];
        for (int i = 0; i < jarNames.length; i++) 
        {
            String jarName = jarNames[i];
            try
            {
                // For example, with server home /srv, jstl.jar resolves to
                // /srv/deploy/jbossweb.sar/jstl.jar and jsf-impl.jar to
                // /srv/deploy/jbossweb.sar/jsf-libs/jsf-impl.jar.
                if (jarName.equalsIgnoreCase("jstl.jar"))
                    wellKnownTLDLocation[i] = new File(jstlJbossWebSar, jarName).getCanonicalPath();
                else    
                    wellKnownTLDLocation[i] = new File(jsfJbossWebSar, jarName).getCanonicalPath();    
            }catch(IOException ex) {
                 traceLogger.log(Level.WARNING,
                                 "Unable to access " + jarName + "from JBoss system property jboss.server.hom.dir.");
            }
        }
    }
    public static Object getJBossInjectionProvider()
    {
       try {
              // Returns the Class object, not an instance; any Throwable, including linkage
              // errors, gives null.
              return Class.forName("org.jboss.web.jsf.integration.injection.JBossInjectionProvider");
            }catch(Throwable t) { return null; }
    }    
    private void initJBossRuntime(String commonLibPath) 
    {
        // With common lib /opt/lib on Unix this gives
        // /opt/lib/servlet-api.jar:/opt/lib/el-api.jar:/opt/lib/jsp-api.jar: with a trailing
        // separator.
        compilerClassPath  = commonLibPath + File.separator + "servlet-api.jar" + File.pathSeparator;
        compilerClassPath += commonLibPath + File.separator + "el-api.jar" + File.pathSeparator;
        compilerClassPath += commonLibPath + File.separator + "jsp-api.jar" + File.pathSeparator;       
    }    
}
