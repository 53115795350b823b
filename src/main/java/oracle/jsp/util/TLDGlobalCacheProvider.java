package oracle.jsp.util;

/**
 * Holds the one global cache of the TLDs found in jar files, shared by every application in
 * this class loader. It maps the path of a jar to what was read from it: {Vector of the TLD
 * documents as byte arrays, Vector of their entry names}.
 * <p>
 * The system property oracle.jsp.tldGlobalCache set to false turns the cache off; the property
 * oracle.jsp.tldGlobalCacheExpiry sets, in seconds, how long an unused entry is held firmly
 * (600 by default).
 */
public class TLDGlobalCacheProvider
{
    public static final String ENABLED_PROPERTY = "oracle.jsp.tldGlobalCache";
    public static final String EXPIRY_PROPERTY = "oracle.jsp.tldGlobalCacheExpiry";
    private static final long DEFAULT_EXPIRY_SECONDS = 600;

    private static WeakExpiringCache<String, Object[]> cache = null;
    private static boolean initialized = false;

    private TLDGlobalCacheProvider()
    {
    }

    /**
     * The global cache, or null when it is turned off.
     */
    public static synchronized WeakExpiringCache<String, Object[]> getInstance()
    {
        if (!initialized)
        {
            initialized = true;
            if (!"false".equalsIgnoreCase(System.getProperty(ENABLED_PROPERTY)))
            {
                long seconds = DEFAULT_EXPIRY_SECONDS;
                String value = System.getProperty(EXPIRY_PROPERTY);
                if (value != null)
                {
                    try
                    {
                        seconds = Long.parseLong(value.trim());
                    }
                    catch (NumberFormatException e)
                    {
                        seconds = DEFAULT_EXPIRY_SECONDS;
                    }
                }
                cache = new WeakExpiringCache<String, Object[]>(seconds * 1000);
            }
        }
        return cache;
    }
}
