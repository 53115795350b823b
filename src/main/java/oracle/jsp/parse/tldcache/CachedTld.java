/*
 * Exposes a cached tag library descriptor's location, source type and uri attribute.
 */
package oracle.jsp.parse.tldcache;

import java.net.URL;

/**
 * TLD caching
 */
public interface CachedTld
{  
  void setURL(URL tldUrl);
  URL getURL();
  String getSourceType();
  String getUriAttribute();
}
