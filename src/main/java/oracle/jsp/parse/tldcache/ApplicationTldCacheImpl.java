package oracle.jsp.parse.tldcache;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * The TLD cache of one application. It covers the TLDs in the jars that the application's class
 * loader offers (the loader must be a PolicyClassLoader). The cache file is made or brought up to
 * date when the cache is created, and the tag handler class names of all cached libraries are
 * collected then.
 */
public class ApplicationTldCacheImpl extends TldCacheImpl {

    /**
     * Name of the cache file in the cache directory.
     */
    public static final String CACHE_NAME = "_tldcache";

    /**
     * Scans the TLDs the application can see and makes the cache file, or updates it when it
     * exists and a jar was added, changed or removed.
     *
     * @param realPath the application's root directory
     * @param loader the application's class loader
     * @param jspCacheDir a file URL of the directory for the cache file and the parsed forms
     * @param verbosity the log level; above 4 debug output is turned on
     * @param searchLevel one of the TLD_CACHE_LEVEL values
     * @param useContainerTaglibs true when the container's standard tag libraries are used, so
     *        that jars under /WEB-INF/lib that hold one are left out
     */
    public ApplicationTldCacheImpl(String realPath, ClassLoader loader, URL jspCacheDir, int verbosity, int searchLevel,
            boolean useContainerTaglibs) throws IOException {
        load(this, toDirectory(jspCacheDir), CACHE_NAME, realPath, loader, verbosity, searchLevel, useContainerTaglibs);
        buildTagClassMap(st);
    }

    /**
     * Sets cache up with its cache file cacheName in the directory dir, takes the current resources
     * and makes the cache file, or updates it when it exists.
     */
    static void load(TldCacheImpl cache, File dir, String cacheName, String realPath, ClassLoader loader, int verbosity,
            int searchLevel, boolean useContainerTaglibs) throws IOException {
        String path = dir.getAbsolutePath();
        if (!path.endsWith(File.separator))
            path += File.separator;
        cache.cacheDirectory = path;
        cache.cacheName = cacheName;
        cache.searchLevel = searchLevel;
        cache.useContainerTaglibs = useContainerTaglibs;
        new File(cache.cacheDirectory).mkdirs();

        cache.initCache(realPath, loader, verbosity);
        cache.st.parms.useContainerTaglibs = useContainerTaglibs;
        if (cache.isCachePresent()) {
            cache.refreshCache();
        } else {
            cache.updateCache(true);
        }
    }

    /**
     * The TLD resources the application's class loader offers. When there is no cache file yet,
     * all of them are to be inserted.
     */
    @Override
    protected void getCurrentResources(ClassLoader loader) throws IOException {
        getCurrentResources(loader, "Application", !isCachePresent());
    }

    /**
     * The directory a file URL names.
     */
    private static File toDirectory(URL dir) throws IOException {
        if (dir == null || !"file".equals(dir.getProtocol()))
            throw new IOException("The TLD cache directory must be a file URL: " + dir);
        try {
            return new File(dir.toURI());
        } catch (URISyntaxException e) {
            return new File(dir.getPath());
        } catch (IllegalArgumentException e) {
            return new File(dir.getPath());
        }
    }
}
