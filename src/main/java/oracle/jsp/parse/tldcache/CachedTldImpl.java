package oracle.jsp.parse.tldcache;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import oracle.jsp.parse.OracleTagLibraryInfo;

/**
 * One TLD of the cache: where it is, the uri it declares, the timestamp of the file it came from,
 * its listener classes and, once the cache has been loaded, the tag library read from it.
 * <p>
 * In the cache file a TLD is one line of fields separated by '^':
 * <pre>
 *   location^uri^timestamp^listener count^listener...
 * </pre>
 * for example "jar:file:/app/WEB-INF/lib/x.jar!/META-INF/c.tld^http://x/c^1200000000000^1^x.L".
 * A TLD without a uri element has the uri "null".
 */
public class CachedTldImpl implements CachedTld {

    /**
     * The TLD's location: "jar:file:...!/..." for a TLD in a jar, "file:..." for a TLD file.
     */
    public URL url;

    /**
     * The uri element, or "null" when the TLD has none.
     */
    public String uriElement;

    /**
     * Last modification time of the jar or file the TLD came from.
     */
    public long timestamp;

    /**
     * Class names of the listener elements.
     */
    public List listeners = new ArrayList();

    /**
     * The tag library read from the TLD, or null when the cache was read without its documents.
     */
    public OracleTagLibraryInfo tlibInfo;

    /**
     * @param url the TLD's location
     * @param uriElement the uri element, or null
     * @param timestamp last modification time of the TLD's jar or file
     * @param listeners the listener class names
     */
    CachedTldImpl(URL url, String uriElement, long timestamp, List listeners) {
        this.url = url;
        this.uriElement = (uriElement == null) ? "null" : uriElement;
        this.timestamp = timestamp;
        this.listeners.addAll(listeners);
    }

    /**
     * Reads the fields of a TLD line.
     * 
     * @throws IOException if the line is not a TLD line
     */
    CachedTldImpl(StringTokenizer strTok) throws IOException {
        try {
            this.url = new URL(strTok.nextToken());
            this.uriElement = strTok.nextToken();
            this.timestamp = Long.parseLong(strTok.nextToken());
            int count = Integer.parseInt(strTok.nextToken());
            for (int i = 0; i < count; i++) {
                this.listeners.add(strTok.nextToken());
            }
        } catch (NoSuchElementException e) {
            throw new IOException("Incomplete TLD cache entry: " + e);
        } catch (NumberFormatException e) {
            throw new IOException("Bad number in TLD cache entry: " + e.getMessage());
        }
    }

    /**
     * Writes the TLD line.
     */
    void format(PrintWriter pw) {
        StringBuffer sb = new StringBuffer();
        sb.append(url.toString()).append('^').append(uriElement).append('^').append(timestamp);
        sb.append('^').append(listeners.size());
        for (int i = 0; i < listeners.size(); i++) {
            sb.append('^').append((String)listeners.get(i));
        }
        pw.println(sb.toString());
    }

    @Override
    public void setURL(URL tldUrl) {
        this.url = tldUrl;
    }

    @Override
    public URL getURL() {
        return url;
    }

    /**
     * "jar" for a TLD inside a jar, "file" for a TLD file.
     */
    @Override
    public String getSourceType() {
        return "jar".equals(url.getProtocol()) ? "jar" : "file";
    }

    /**
     * The uri element, or null when the TLD has none.
     */
    @Override
    public String getUriAttribute() {
        return "null".equals(uriElement) ? null : uriElement;
    }
}
