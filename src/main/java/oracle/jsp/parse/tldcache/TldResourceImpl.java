package oracle.jsp.parse.tldcache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.DataFormatException;
import java.util.zip.ZipException;

import oracle.classloader.Resource;
import oracle.jsp.logger.JspMessages;
import oracle.jsp.parse.FilteredZipExtractor;
import oracle.jsp.parse.JspParseState;
import oracle.jsp.parse.OracleTagLibraryInfo;
import oracle.jsp.parse.StandardTagLibIncludedException;

/**
 * One resource of the cache that may hold TLDs: a jar, or a single TLD file. It knows the
 * resource's timestamp, what the cache must do with it (the action codes of TldCacheImpl) and the
 * TLDs found in it (cachedTldList).
 * <p>
 * In the cache file a resource is one line of fields separated by '^', followed by one line per
 * TLD (see CachedTldImpl):
 * <pre>
 *   file:path^timestamp^hasTlds^outSideOfWar
 * </pre>
 * for example "file:/app/WEB-INF/lib/x.jar^1200000000000^true^false". hasTlds is "false" for a
 * resource in which no TLD was cached, and no TLD line follows it then.
 * <p>
 * Besides the cache file, the document of every cached TLD is kept as its parsed form (see
 * TldUtil.generateParsedFormName), and loading the cache reads the tag libraries from those.
 */
public class TldResourceImpl {

    /**
     * What the cache must do with the resource: one of the action codes of TldCacheImpl.
     */
    public int action;

    /**
     * The resource: "file:" and its absolute path.
     */
    public URL url;

    /**
     * Last modification time of the resource, as written in the cache file.
     */
    public String timestamp;

    /**
     * "true" when TLDs of the resource are cached, "false" otherwise.
     */
    public String hasTlds = "false";

    /**
     * True when the resource is not inside the application's root directory (a shared or
     * container jar), so its TLDs are known by their uri and absolute location only.
     */
    public boolean outSideOfWar;

    /**
     * The cached TLDs of the resource (CachedTldImpl).
     */
    public List cachedTldList = new ArrayList();

    /**
     * The TLD resources of the jar that the application's class loader offers, or null to take
     * every TLD of the jar.
     */
    private List resources;

    private JspParseState st;

    /**
     * A resource found now.
     *
     * @param action the action code
     * @param url "file:" and the absolute path of the jar or TLD file
     * @param resources the jar's TLD resources as the class loader offers them, or null for all
     * @param timestamp last modification time of the jar or file
     * @param st the parse state of the application; it decides outSideOfWar and reads the TLDs
     */
    public TldResourceImpl(int action, URL url, List resources, long timestamp, JspParseState st) {
        this.action = action;
        this.url = url;
        this.resources = resources;
        this.timestamp = String.valueOf(timestamp);
        this.st = st;
        this.outSideOfWar = !isInsideApplication(url, st);
    }

    /**
     * A resource read from its line in the cache file.
     */
    public TldResourceImpl(StringTokenizer strTok) throws IOException {
        try {
            this.action = TldCacheImpl.UNKNOWN_ACTION;
            this.url = new URL(strTok.nextToken());
            this.timestamp = strTok.nextToken();
            this.hasTlds = strTok.nextToken();
            this.outSideOfWar = Boolean.valueOf(strTok.nextToken()).booleanValue();
        } catch (NoSuchElementException e) {
            throw new IOException("Incomplete TLD cache entry: " + e);
        }
    }

    /**
     * Reads the TLD line that follows the resource's line in the cache file and adds the TLD to
     * cachedTldList. With loadDom, its tag library is read too, from the parsed form (or from
     * the TLD itself when the parsed form is missing, which then writes the parsed form again).
     *
     * @param strTok the fields of the TLD line
     * @param loadDom whether to read the tag library
     * @param cacheDirectory the cache directory
     * @param st the parse state to read the tag library with
     * @param uriTable uri to CachedTldImpl of all TLDs read; the TLD is added when it has a uri
     * @throws IOException if the line is bad or the tag library cannot be read; the TLD is then
     *         not added
     */
    public void loadTldLine(StringTokenizer strTok, boolean loadDom, String cacheDirectory, JspParseState st, Hashtable uriTable)
            throws IOException {
        CachedTldImpl cti = new CachedTldImpl(strTok);
        if (loadDom) {
            String parsedFormName = TldUtil.generateParsedFormName(cti.url, cacheDirectory, st);
            File parsedForm = new File(parsedFormName);
            byte[] buf;
            if (parsedForm.isFile()) {
                buf = readFile(parsedForm);
            } else {
                buf = readUrl(cti.url);
                writeParsedForm(parsedForm, buf);
            }
            String jarName = "jar".equals(cti.url.getProtocol()) ? new File(url.getPath()).getAbsolutePath() : null;
            try {
                cti.tlibInfo = TldUtil.readTagLib(buf, st, jarName, tldName(cti.url));
            } catch (IOException e) {
                throw e;
            } catch (StandardTagLibIncludedException e) {
                throw new IOException("Standard tag library in " + cti.url, e);
            } catch (Exception e) {
                throw new IOException("Unable to read " + cti.url, e);
            }
        }
        if (cti.getUriAttribute() != null)
            uriTable.put(cti.uriElement, cti);
        cachedTldList.add(cti);
    }

    /**
     * Finds the TLDs of the resource again and reads them: every TLD under META-INF of a jar (those
     * the class loader offers, when it named them), or the TLD file itself. Each TLD that can be
     * read is cached with its parsed form. One that cannot be parsed is logged and left out, and
     * so is one without a uri when uriRequired is set.
     *
     * @param cacheDirectory the cache directory
     * @param uriTable uri to CachedTldImpl of all cached TLDs; the TLDs read are added
     * @param uriRequired true when only TLDs with a uri can be used (the global cache)
     * @param debug whether to warn about a uri that two TLDs declare
     * @throws StandardTagLibIncludedException when a jar under /WEB-INF/lib holds a standard tag
     *         library while the container's are used; the jar must then be left out
     */
    public void buildTlds(String cacheDirectory, Hashtable uriTable, boolean uriRequired, boolean debug) throws IOException {
        cachedTldList.clear();
        long ts = Long.parseLong(timestamp);
        File file = new File(url.getPath());
        List names = new ArrayList();
        List docs = new ArrayList();
        String jarName = null;

        if (isTldFile(file.getName())) {
            names.add(file.getAbsolutePath());
            docs.add(readFile(file));
        } else {
            jarName = file.getAbsolutePath();
            FilteredZipExtractor fze = new FilteredZipExtractor(new FilteredZipExtractor.TLDZipFilter());
            try {
                fze.processZip(new RandomAccessFile(file, "r"));
            } catch (DataFormatException e) {
                throw new ZipException("Corrupt entry in " + file + ": " + e.getMessage());
            }
            names.addAll(fze.getNames());
            docs.addAll(fze.getExplodedEntries());
        }

        Set offered = getOfferedPaths();
        for (int i = 0; i < names.size(); i++) {
            String name = (String)names.get(i);
            if (jarName != null && offered != null && !offered.contains(name))
                continue;
            byte[] buf = (byte[])docs.get(i);
            URL tldUrl = (jarName == null) ? url : new URL("jar:" + url.toString() + "!/" + name);

            OracleTagLibraryInfo tlib;
            try {
                tlib = TldUtil.readTagLib(buf, st, jarName, name);
            } catch (StandardTagLibIncludedException e) {
                throw e;
            } catch (Exception e) {
                JspMessages.logTldCacheException("While reading " + tldUrl + " for the TLD cache.", e);
                continue;
            }
            String uri = tlib.getReliableURN();
            if (uri == null && uriRequired)
                continue;

            List listeners = new ArrayList();
            for (int j = 0; j < tlib.listenerList.size(); j++) {
                String listener = (String)tlib.listenerList.get(j);
                if (listener != null)
                    listeners.add(listener.trim());
            }
            CachedTldImpl cti = new CachedTldImpl(tldUrl, uri, ts, listeners);
            cti.tlibInfo = tlib;
            writeParsedForm(new File(TldUtil.generateParsedFormName(tldUrl, cacheDirectory, st)), buf);

            if (uri != null) {
                CachedTldImpl other = (CachedTldImpl)uriTable.get(uri);
                if (debug && other != null && !other.url.toString().equals(tldUrl.toString()))
                    JspMessages.warningDuplicateURI(uri, tldUrl.toString(), other.url.toString());
                uriTable.put(uri, cti);
            }
            cachedTldList.add(cti);
        }
        hasTlds = cachedTldList.isEmpty() ? "false" : "true";
    }

    /**
     * Writes the resource's line and the lines of its TLDs.
     */
    public void format(PrintWriter pw) {
        pw.println(url.toString() + "^" + timestamp + "^" + hasTlds + "^" + outSideOfWar);
        if ("true".equals(hasTlds)) {
            for (int i = 0; i < cachedTldList.size(); i++) {
                ((CachedTldImpl)cachedTldList.get(i)).format(pw);
            }
        }
    }

    /**
     * The entry names of the TLDs the class loader offers, or null when it named none.
     */
    private Set getOfferedPaths() {
        if (resources == null || resources.isEmpty())
            return null;
        Set paths = new HashSet();
        for (int i = 0; i < resources.size(); i++) {
            String path = ((Resource)resources.get(i)).getResourcePath();
            if (path == null)
                continue;
            path = path.replace('\\', '/');
            while (path.startsWith("/"))
                path = path.substring(1);
            paths.add(path);
        }
        return paths;
    }

    /**
     * For example "META-INF/c.tld" for "jar:file:/a/x.jar!/META-INF/c.tld", and the file's path
     * for a TLD file.
     */
    private static String tldName(URL tldUrl) {
        String s = tldUrl.toString();
        int idx = s.lastIndexOf("!/");
        if (idx != -1)
            return s.substring(idx + 2);
        return new File(tldUrl.getPath()).getAbsolutePath();
    }

    private static boolean isTldFile(String name) {
        return name.endsWith(".tld") || name.endsWith(".TLD") || name.endsWith(".otld");
    }

    /**
     * A resource is inside the application when its path starts with the application's root.
     */
    private static boolean isInsideApplication(URL url, JspParseState st) {
        if (st == null || st.parms == null || st.parms.resourceProvider == null)
            return false;
        String root = st.parms.resourceProvider.getRepositoryRoot();
        if (root == null || root.length() == 0)
            return false;
        String rootPath = new File(root).getAbsolutePath().replace('\\', '/');
        if (!rootPath.endsWith("/"))
            rootPath += "/";
        String path = new File(url.getPath()).getAbsolutePath().replace('\\', '/');
        return path.startsWith(rootPath);
    }

    private static byte[] readFile(File f) throws IOException {
        return readFully(new FileInputStream(f));
    }

    /**
     * Reads without the URL cache, so that the jar is not kept open.
     */
    private static byte[] readUrl(URL u) throws IOException {
        URLConnection conn = u.openConnection();
        conn.setUseCaches(false);
        return readFully(conn.getInputStream());
    }

    private static byte[] readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(10240);
            byte[] buf = new byte[8192];
            for (int len = in.read(buf); len != -1; len = in.read(buf)) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void writeParsedForm(File parsedForm, byte[] buf) throws IOException {
        File dir = parsedForm.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs())
            throw new FileNotFoundException("Cannot create " + dir);
        OutputStream out = new FileOutputStream(parsedForm);
        try {
            out.write(buf);
        } finally {
            out.close();
        }
    }
}
