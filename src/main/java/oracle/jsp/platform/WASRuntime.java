package oracle.jsp.platform;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.jsp.oc4j.oracle.j2ee.util.TraceLogger;

/**
 * What the JSP container needs to know when it runs inside a WebSphere server, which is told by
 * the system property was.install.root that the server sets. The jars it names are searched
 * for TLDs in place of WEB-INF/lib.
 */
public class WASRuntime
{
    private String [] sharedLibraryLocation;
    private String [] pluginsWithTldLocation;
    private static Map<String, WASRuntime> wasRuntimes = new HashMap<String, WASRuntime>();
    private static Logger traceLogger = TraceLogger.getLogger(WASRuntime.class);

    private WASRuntime(String installRoot, String appRoot)
    {
        buildSharedLibraryLocations(appRoot);
        buildPluginsWithTldLocations(installRoot);
    }

    /**
     * The instance for an application, created on first use. Returns null while
     * was.install.root is unset, and in that case nothing is cached.
     *
     * @param appRoot the repository root of the application
     */
    public static synchronized WASRuntime getInstance(String appRoot)
    {
        String installRoot = System.getProperty("was.install.root");
        if (installRoot == null)
            return null;
        WASRuntime runtime = wasRuntimes.get(appRoot);
        if (runtime == null)
        {
            runtime = new WASRuntime(installRoot, appRoot);
            wasRuntimes.put(appRoot, runtime);
            traceLogger.log(Level.FINE, "WebSphere runtime is created from was.install.root system property for " + appRoot);
        }
        return runtime;
    }

    /**
     * The jars on the application's class path, which are searched in place of WEB-INF/lib:
     * those of the application's WEB-INF/lib, those of the directories in the ws.ext.dirs system
     * property (separated like a class path) and, when the application is a module unpacked in
     * an enterprise archive, those of the archive's lib directory.
     */
    public String [] getSharedLibraryLocations() { return sharedLibraryLocation; }

    /**
     * The jars of the server's plugins directory that hold TLDs under META-INF.
     */
    public String [] getPlugginsWithTldLocations() { return pluginsWithTldLocation; }

    private void buildSharedLibraryLocations(String appRoot)
    {
        List<String> jars = new ArrayList<String>();
        if (appRoot != null)
            addJars(new File(appRoot, "WEB-INF/lib"), jars);
        String extDirs = System.getProperty("ws.ext.dirs");
        if (extDirs != null)
        {
            String [] dirs = extDirs.split(File.pathSeparator);
            for (int i = 0; i < dirs.length; i++)
            {
                if (dirs[i].length() > 0)
                    addJars(new File(dirs[i]), jars);
            }
        }
        if (appRoot != null)
        {
            File module = new File(appRoot).getAbsoluteFile();
            File ear = module.getParentFile();
            if (ear != null && ear.getName().toLowerCase().endsWith(".ear"))
                addJars(new File(ear, "lib"), jars);
        }
        sharedLibraryLocation = jars.toArray(new String[0]);
    }

    private void buildPluginsWithTldLocations(String installRoot)
    {
        List<String> jars = new ArrayList<String>();
        addJars(new File(installRoot, "plugins"), jars);
        List<String> withTlds = new ArrayList<String>();
        for (String jar : jars)
        {
            if (hasTld(jar))
                withTlds.add(jar);
        }
        pluginsWithTldLocation = withTlds.toArray(new String[0]);
    }

    /**
     * Adds location itself if it is a jar, or else the jars directly in it, as canonical paths.
     */
    private static void addJars(File location, List<String> jars)
    {
        File [] files = location.isDirectory() ? location.listFiles() : new File [] { location };
        if (files == null)
            return;
        for (int i = 0; i < files.length; i++)
        {
            if (!files[i].isFile() || !files[i].getName().toLowerCase().endsWith(".jar"))
                continue;
            try
            {
                String path = files[i].getCanonicalPath();
                if (!jars.contains(path))
                    jars.add(path);
            }
            catch (IOException ex)
            {
                traceLogger.log(Level.WARNING, "Unable to access " + files[i]);
            }
        }
    }

    private static boolean hasTld(String jar)
    {
        ZipFile zip = null;
        try
        {
            zip = new ZipFile(jar);
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); )
            {
                String name = e.nextElement().getName();
                if (name.startsWith("META-INF/") && name.endsWith(".tld"))
                    return true;
            }
            return false;
        }
        catch (IOException ex)
        {
            traceLogger.log(Level.WARNING, "Unable to read " + jar);
            return false;
        }
        finally
        {
            if (zip != null)
            {
                try { zip.close(); } catch (IOException ex) { }
            }
        }
    }
}
