/* Stand-in for the application server's META-INF resource collector (not the real library): it
 * lists the resources under META-INF (subdirectories included) whose names end with a suffix,
 * in the archives and directories of an application's loader and of the shared loaders above
 * it. */
package oracle.classloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MetaInfResourceCollector implements Iterable<Resource>
{
    private static final String META_INF = "META-INF/";

    private final String suffix;
    private final List<Resource> resources = new ArrayList<Resource>();

    /**
     * @param suffix the end of the names to collect, e.g. ".tld"
     */
    public MetaInfResourceCollector(String suffix)
    {
        this.suffix = suffix;
    }

    /**
     * Collects from the code sources of the application loader first, then from those of each
     * loader above it, nearest first (the latter with the global scope). A code source reached
     * twice is read once. The resources of one code source come one after the other.
     */
    public void visitApplicationAndGlobalLoadersInSearchOrder(PolicyClassLoader loader)
    {
        Set<File> visited = new HashSet<File>();
        visit(loader, visited);
        for (ClassLoader parent = loader.getDelegate() == null ? null : loader.getDelegate().getParent();
             parent != null; parent = parent.getParent())
        {
            visit(new PolicyClassLoader(parent, PolicyClassLoader.Scope.GLOBAL), visited);
        }
    }

    /**
     * The resources collected so far, in the order found.
     */
    public Iterator<Resource> iterator()
    {
        return resources.iterator();
    }

    private void visit(PolicyClassLoader loader, Set<File> visited)
    {
        for (File file : loader.getCodeSourceFiles())
        {
            if (!visited.add(file))
                continue;
            CodeSource codeSource = new CodeSource(file);
            if (file.isDirectory())
                collectFromDirectory(new File(file, "META-INF"), META_INF, codeSource, loader);
            else if (file.isFile())
                collectFromArchive(codeSource, loader);
        }
    }

    private void collectFromArchive(CodeSource codeSource, PolicyClassLoader loader)
    {
        ZipFile zip = null;
        try
        {
            zip = new ZipFile(codeSource.getFile());
            List<String> names = new ArrayList<String>();
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); )
            {
                ZipEntry entry = e.nextElement();
                String name = entry.getName();
                if (!entry.isDirectory() && name.startsWith(META_INF) && name.endsWith(suffix))
                    names.add(name);
            }
            for (String name : names)
                resources.add(new Resource(name, codeSource, loader));
        }
        catch (IOException e)
        {
            // not a readable archive: it holds no resources
        }
        finally
        {
            if (zip != null)
            {
                try { zip.close(); } catch (IOException e) { }
            }
        }
    }

    private void collectFromDirectory(File dir, String path, CodeSource codeSource,
                                      PolicyClassLoader loader)
    {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        Arrays.sort(files);
        for (File f : files)
        {
            if (f.isDirectory())
                collectFromDirectory(f, path + f.getName() + "/", codeSource, loader);
            else if (f.getName().endsWith(suffix))
                resources.add(new Resource(path + f.getName(), codeSource, loader));
        }
    }
}
