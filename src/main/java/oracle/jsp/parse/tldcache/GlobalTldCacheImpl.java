package oracle.jsp.parse.tldcache;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * The TLD cache shared by all applications: the TLDs of the jars (and TLD files) named by the
 * global resources. There is one per server; an application's cache loads it before its own
 * TLDs, so an application's library wins over a global one with the same uri. Only TLDs that
 * declare a uri are kept, since a global library can be imported by its uri alone.
 */
public class GlobalTldCacheImpl extends TldCacheImpl {

    /**
     * Name of the cache file in the cache directory.
     */
    public static final String CACHE_NAME = "_tldcache_global";

    private static GlobalTldCacheImpl instance = null;

    /**
     * The global resources, separated by the path separator.
     */
    private String globalResources;

    /**
     * The global cache, made on the first call. Later calls return it whatever they pass.
     *
     * @param realPath the root directory of the application asking first
     * @param loader the class loader to load TagExtraInfo classes with
     * @param verbosity the log level; above 4 debug output is turned on
     * @param globalResources jar files, TLD files and directories, separated by the path
     *        separator; a directory stands for the jar and TLD files directly in it
     * @param globalCacheLocBase the directory for the cache file and the parsed forms
     * @param searchLevel one of the TLD_CACHE_LEVEL values
     * @param useContainerTaglibs true when the container's standard tag libraries are used
     */
    public static synchronized GlobalTldCacheImpl getInstance(String realPath, ClassLoader loader, int verbosity, String globalResources,
            String globalCacheLocBase, int searchLevel, boolean useContainerTaglibs) throws IOException {
        if (instance == null) {
            instance = new GlobalTldCacheImpl(realPath, loader, verbosity, globalResources, globalCacheLocBase, searchLevel,
                    useContainerTaglibs);
        }
        return instance;
    }

    private GlobalTldCacheImpl(String realPath, ClassLoader loader, int verbosity, String globalResources, String globalCacheLocBase,
            int searchLevel, boolean useContainerTaglibs) throws IOException {
        this.globalResources = globalResources;
        ApplicationTldCacheImpl.load(this, new File(globalCacheLocBase), CACHE_NAME, realPath, loader, verbosity, searchLevel,
                useContainerTaglibs);
    }

    /**
     * The jar and TLD files the global resources name, in the order given; those in a directory
     * in name order. Entries that do not exist are skipped.
     */
    @Override
    protected void getCurrentResources(ClassLoader loader) throws IOException {
        if (globalResources == null)
            return;
        int action = isCachePresent() ? UNKNOWN_ACTION : INSERT_ACTION;
        StringTokenizer tok = new StringTokenizer(globalResources, File.pathSeparator);
        while (tok.hasMoreTokens()) {
            String entry = tok.nextToken().trim();
            if (entry.length() == 0)
                continue;
            File f = new File(entry);
            if (f.isDirectory()) {
                File[] files = f.listFiles();
                if (files == null)
                    continue;
                Arrays.sort(files);
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile() && isResource(files[i].getName()))
                        addResource(files[i], action);
                }
            } else if (f.isFile() && isResource(f.getName())) {
                addResource(f, action);
            }
        }
    }

    private void addResource(File f, int action) throws IOException {
        URL url = new URL("file:" + f.getAbsolutePath());
        currentResources.add(new TldResourceImpl(action, url, null, f.lastModified(), st));
    }

    private static boolean isResource(String name) {
        return name.endsWith(".jar") || name.endsWith(".JAR") || name.endsWith(".tld") || name.endsWith(".TLD")
                || name.endsWith(".otld");
    }
}
