package oracle.jsp.parse.tldcache;

/**
 * Put into a cached configuration table once the table has been filled from the TLD cache. The
 * table is asked whether it holds an object of this class to learn whether the TLDs still have
 * to be loaded into it.
 */
public class TldCacheInitializedMarker
{
}
