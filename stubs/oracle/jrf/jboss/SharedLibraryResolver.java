/* Stand-in for the platform layer's shared library resolver (not the real library). A library
 * is looked up by name in the server's library directories, taken from system properties the
 * way the JBoss runtime helper takes them: jboss.server.home.dir + "/lib", then the directory
 * of the jboss.common.lib.url URL. In each, a directory NAME gives the jars in it, and a jar
 * NAME-SPECVERSION.jar (when the reference has a specification version) or NAME.jar gives
 * itself. */
package oracle.jrf.jboss;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedLibraryResolver
{
    private static final SharedLibraryResolver INSTANCE = new SharedLibraryResolver();

    private SharedLibraryResolver()
    {
    }

    public static SharedLibraryResolver getInstance()
    {
        return INSTANCE;
    }

    /**
     * The library a reference names, or null if no library directory has it.
     */
    public Library resolveRef(LibraryRef ref)
    {
        String name = ref.getName();
        for (File root : libraryRoots())
        {
            File dir = new File(root, name);
            if (dir.isDirectory())
            {
                File[] files = dir.listFiles();
                List<String> jars = new ArrayList<String>();
                if (files != null)
                {
                    Arrays.sort(files);
                    for (File f : files)
                    {
                        if (f.isFile() && f.getName().toLowerCase().endsWith(".jar"))
                            jars.add(f.getAbsolutePath());
                    }
                }
                return new Library(jars);
            }
            List<String> candidates = new ArrayList<String>();
            if (ref.getSpecificationVersion() != null)
                candidates.add(name + "-" + ref.getSpecificationVersion() + ".jar");
            candidates.add(name + ".jar");
            for (String candidate : candidates)
            {
                File jar = new File(root, candidate);
                if (jar.isFile())
                {
                    List<String> jars = new ArrayList<String>();
                    jars.add(jar.getAbsolutePath());
                    return new Library(jars);
                }
            }
        }
        return null;
    }

    private static List<File> libraryRoots()
    {
        List<File> roots = new ArrayList<File>();
        String serverHome = System.getProperty("jboss.server.home.dir");
        if (serverHome != null)
            roots.add(new File(serverHome, "lib"));
        String commonLib = System.getProperty("jboss.common.lib.url");
        if (commonLib != null)
        {
            try
            {
                roots.add(new File(new URL(commonLib).getFile()));
            }
            catch (MalformedURLException e)
            {
                // not a URL: no such root
            }
        }
        return roots;
    }
}
