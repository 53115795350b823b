package oracle.jsp.parse.tldcache;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import oracle.jsp.parse.JspParseState;

/**
 * A persistent cache of the tag library descriptors (TLDs) visible to an application. The cache
 * finds the TLDs once, keeps an index of them in a cache file between restarts, and fills the
 * translator's cached configuration table from that index, so pages can import a library by its
 * uri without the jars being scanned again.
 */
public interface TldCache
{
    /**
     * True when the cache file exists.
     */
    boolean isCachePresent();

    /**
     * Prepares the cache: a parse state for the application at realPath with the given class
     * loader, and the list of TLD resources the application can see now.
     *
     * @param realPath the application's root directory
     * @param loader the application's class loader
     * @param verbosity the log level; above 4 debug output is turned on
     */
    void initCache(String realPath, ClassLoader loader, int verbosity) throws IOException;

    /**
     * The class names of the listener elements of all cached TLDs.
     */
    List getTldListeners() throws IOException;

    /**
     * True when the cache was updated since the configuration table was last filled from it.
     */
    boolean getReloadNeeded();

    void setReloadNeeded(boolean val);

    /**
     * Loads every cached TLD. Given a CachedConfigTable, each library is registered in it under
     * its uri and location, and the table is returned. Given a Map, the tag handler class names of
     * all libraries are put in it as keys, and the map is returned.
     */
    Object loadAllTlds(Object table, JspParseState st) throws IOException;

    boolean getDebug();

    /**
     * The search level the cache was made with (one of the TLD_CACHE_LEVEL values).
     */
    int getSearchLevel();

    /**
     * The tag handler class names of all cached libraries as the keys of a map, or null when they
     * were not collected.
     */
    Map getTagClassMap();
}
