/* Stand-in for the application server's shared entity resolver (not the real library): keeps
 * the XML parsers of the JSP container off the network. */
package com.evermind.xml;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class BaseEntityResolverUtil
{
    private static EntityResolver configured = null;

    private BaseEntityResolverUtil()
    {
    }

    /**
     * The resolver that parsers are to use, or null before one is configured.
     */
    public static synchronized EntityResolver getConfiguredEntityResolver()
    {
        return configured;
    }

    /**
     * Configures the default resolver if none is. It answers a DTD or schema named by a remote
     * (http, https or ftp) system ID with an empty document, so descriptors that name the
     * standard DTDs are read without fetching them; local system IDs resolve as usual.
     */
    public static synchronized void initDefault()
    {
        if (configured != null)
            return;
        configured = new EntityResolver()
            {
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    if (systemId != null && (systemId.startsWith("http:")
                                             || systemId.startsWith("https:")
                                             || systemId.startsWith("ftp:")))
                    {
                        InputSource empty = new InputSource(new StringReader(""));
                        empty.setPublicId(publicId);
                        empty.setSystemId(systemId);
                        return empty;
                    }
                    return null;
                }
            };
    }
}
