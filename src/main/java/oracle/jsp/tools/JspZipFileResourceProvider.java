/*
 * Serves JSP resources read-only from an open ZipFile. The constructor indexes every entry by name
 * once, so later lookups are hash lookups against that snapshot. fromStream normalizes the
 * requested path through locateEntryByName and opens the matching entry. It throws IOException for
 * a null path and FileNotFoundException for an unknown one, with messages taken from the
 * LocalStrings bundle. The reader overloads wrap that stream, toStream returns a throwaway
 * in-memory buffer, and the remaining queries return null or 0.
 */
package oracle.jsp.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import oracle.jsp.provider.JspResourceProvider;
import oracle.jsp.util.JspUtil;

/** An implementation of JspResourceProvider that load resources from a zip archive.
  */
public class JspZipFileResourceProvider implements JspResourceProvider {
    /**
     * The class reads from this archive but never closes it.
     */
    private ZipFile zipFile = null;
    /**
     * Maps each entry name to its ZipEntry; it is filled in the constructor and only read
     * afterwards, and when two entries share a name the one enumerated later replaces the earlier.
     */
    private Hashtable manifest = new Hashtable();

    private static final String MSG_FILE = "oracle.jsp.tools.LocalStrings";
    private static ResourceBundle msgs;
    
    static {
	// Loaded once per class for the default locale; a missing bundle throws during class
	// initialization, so no instance can be created.
	msgs = ResourceBundle.getBundle(MSG_FILE); // default locale
    }

    /**
     * The archive must already be open: entries() on a closed ZipFile throws
     * IllegalStateException, and a null file throws NullPointerException.
     */
    JspZipFileResourceProvider(ZipFile file){
	zipFile = file;
	Enumeration e = zipFile.entries();
	while(e.hasMoreElements()) {
	    ZipEntry entry = (ZipEntry) e.nextElement();
	    manifest.put(entry.getName(), entry);
	}
    }

    public InputStreamReader fromReader(String path) throws FileNotFoundException, IOException {
	InputStream is = fromStream(path);
	if (is != null) {
	    return new InputStreamReader(is);
	}
	return null;
    }

    /**
     * An unknown encoding name throws UnsupportedEncodingException from the InputStreamReader
     * constructor.
     */
    public InputStreamReader fromReader(String path, String encoding) throws FileNotFoundException, IOException, UnsupportedEncodingException {
	InputStream is = fromStream(path);
	if (is != null) {
	    return new InputStreamReader(is, encoding);
	}
	return null;
    }

    public InputStream fromStream(String resourcePath) throws FileNotFoundException, IOException {
	// Checked here because locateEntryByName calls startsWith on the name and would otherwise fail
	// with a NullPointerException.
	if (resourcePath == null) {
	    throw new IOException(msgs.getString("null_resource"));
	}
	ZipEntry ze = locateEntryByName(resourcePath);

	InputStream is = null;
	if (ze != null) {
	    is = zipFile.getInputStream(ze);
	}

	if (is == null) {
	    // MessageFormat inserts the path as the caller gave it, leading slash included, into the
	    // bundle's pattern.
	    throw new FileNotFoundException(MessageFormat.format(msgs.getString("resource_not_found"), resourcePath));
	}
	return is;
    }

    public String getAbsolutePath(String resFilePath) {
	return null;
    }

    public String getAppRoot() {
	return null;
    }

    public String getCanonicalPath(String resFilePath) {
	return null;
    }

    public String getContextRoot() {
	return null;
    }

    public long getLastModified(String path) throws FileNotFoundException, IOException {
	return 0;
    }

    public String getRepositoryRoot() {
	return null;
    }

    public void init(String appRoot, String repRoot, String ctxRoot, ServletContext config, HttpServletRequest request, Hashtable classpath) throws IllegalStateException {
	// nothing to do
    }
    
    public void init(JspResourceProvider rp, String ctxRoot) throws IllegalStateException {
	// nothing to do
    }

    public String[] listClassRepositories(String resFilePath) {
	return null;
    }

    /**
     * Only one leading '/' is removed, since entry names always use '/'. The normalized name must
     * then equal an entry name exactly; "/jsp/a.jsp" matches entry "jsp/a.jsp".
     */
    private ZipEntry locateEntryByName(String name) {
	// strip out leading file separator, if present
	if (name.startsWith("/")) {
	    name = name.substring(1, name.length());
	}
	
	// Only the name rewritten by JspUtil.handleDotsInPath with '/' is looked up, so an entry is
	// found only if its stored name equals that rewritten form.
	return (ZipEntry)manifest.get(JspUtil.handleDotsInPath(name, '/'));
    }

    public PrintWriter toPrintWriter(String resFilePath) throws FileNotFoundException, IOException {
	return null;
    }

    public PrintWriter toPrintWriter(String resFilePath, String encoding) throws FileNotFoundException, IOException, UnsupportedEncodingException {
	return null;
    }

    /**
     * Each call returns a new ByteArrayOutputStream that nothing here keeps, so the archive itself
     * is never modified; resFilePath is ignored.
     */
    public OutputStream toStream(String resFilePath) throws FileNotFoundException, IOException {
	// We force the compile into writing to a RAMfile.

	return new ByteArrayOutputStream();	
    }

    public OutputStreamWriter toWriter(String resFilePath) throws FileNotFoundException, IOException {
	return null;
    }

    public OutputStreamWriter toWriter(String resFilePath, String encoding) throws FileNotFoundException, IOException, UnsupportedEncodingException {
	return null;
    }

    public String translateFromFullPath(String resFilePath) throws FileNotFoundException {
	return null;
    }

    public String translateToAbsolutePath(String resFilePath) {
	return null;
    }

    public String translateToContextPath(String resFilePath) {
	return null;
    }

    public String translateToFullPath(String resFilePath) {
	return null;
    }

}
