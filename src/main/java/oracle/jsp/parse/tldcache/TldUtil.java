package oracle.jsp.parse.tldcache;

import java.io.File;
import java.net.URL;

import org.w3c.dom.Document;

import oracle.jsp.parse.JspParseState;
import oracle.jsp.parse.OracleTagLibraryInfo;
import oracle.jsp.parse.XMLUtil;

/**
 * Helpers of the TLD cache: the parse state the cache reads TLDs with, the names of the parsed
 * forms it keeps beside its cache file, and the reading of a TLD into a tag library the way the
 * translator's own TLD scans read it.
 */
public class TldUtil extends XMLUtil {

    /**
     * Directory, below the cache directory, that holds the parsed forms.
     */
    private static final String PARSED_FORM_DIR = "_tlds";

    /**
     * Longest part of a parsed form's name taken from the TLD's location.
     */
    private static final int MAX_NAME_LEN = 120;

    /**
     * A parse state for the application at realPath that is tied to no page. TLDs read with it
     * load their TagExtraInfo classes through loader.
     */
    public JspParseState initJspParseState(String realPath, ClassLoader loader) {
        return XMLUtil.initializeJspDummyParseState(realPath, loader, null, null);
    }

    /**
     * The file that holds the parsed form (the TLD document) of the TLD at url. The name is made
     * from the TLD's location, without the application root when the TLD is inside the
     * application, with every character other than letters, digits, '.', '-' and '_' turned into
     * '_', and ends with the hash of the whole location so that two TLDs never share a file. For
     * example "jar:file:/app/WEB-INF/lib/x.jar!/META-INF/c.tld" with application root "/app/"
     * gives "&lt;cacheDirectory&gt;_tlds/WEB-INF_lib_x.jar__META-INF_c.tld_&lt;hash&gt;.tld".
     *
     * @param url the TLD's location
     * @param cacheDirectory the cache directory, ending with a separator
     * @param st the parse state of the application, or null
     */
    public static String generateParsedFormName(URL url, String cacheDirectory, JspParseState st) {
        String location = url.toString();
        String name = location;
        String root = null;
        if (st != null && st.parms != null && st.parms.resourceProvider != null)
            root = st.parms.resourceProvider.getRepositoryRoot();
        if (root != null && root.length() > 0) {
            root = root.replace('\\', '/');
            int idx = name.indexOf(root);
            if (idx != -1)
                name = name.substring(idx + root.length());
        }
        StringBuffer sb = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_')
                sb.append(c);
            else
                sb.append('_');
        }
        // Leading dots would make a hidden file or "..": they are cut off.
        while (sb.length() > 0 && sb.charAt(0) == '.')
            sb.deleteCharAt(0);
        if (sb.length() > MAX_NAME_LEN)
            sb.delete(0, sb.length() - MAX_NAME_LEN);
        sb.append('_').append(Integer.toHexString(location.hashCode())).append(".tld");
        return cacheDirectory + PARSED_FORM_DIR + File.separator + sb.toString();
    }

    /**
     * Reads a TLD document into a tag library as the translator's TLD scans do. A TLD that is well
     * formed but wrong gives a library that carries the error.
     *
     * @param buf the TLD document
     * @param st the parse state to read it with
     * @param jarName the jar the TLD is in, or null
     * @param tldName the TLD's name in the jar, or its path
     * @throws oracle.jsp.parse.StandardTagLibIncludedException when a jar under /WEB-INF/lib
     *         holds a standard tag library while the container's are used
     * @throws Exception when the document cannot be parsed
     */
    static OracleTagLibraryInfo readTagLib(byte[] buf, JspParseState st, String jarName, String tldName) throws Exception {
        Object[] result = getTLDDoc(st, buf);
        Document doc = (Document)result[0];
        Integer tldVersion = (Integer)result[1];
        return domDocToTagLib(null, null, doc, tldVersion, st, jarName, tldName);
    }
}
