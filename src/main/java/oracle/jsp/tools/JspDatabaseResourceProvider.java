/*
 * Supplies JSP resources through a class loader. fromStream strips one leading slash and asks the
 * loader for the resource, then retries with the name rewritten by JspUtil.handleDotsInPath, and
 * throws FileNotFoundException when neither lookup gives a stream. Both fromReader overloads wrap
 * that stream. toStream hands out a fresh in-memory buffer. The root, path, writer and listing
 * methods return null, getLastModified returns 0, and both init overloads do nothing, so the
 * loader given at construction is the only state.
 */
package oracle.jsp.tools;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import oracle.jsp.provider.JspResourceProvider;
import oracle.jsp.util.JspUtil;

/** An implementation of JspResourceProvider that load resources from the
    database.
  */
public class JspDatabaseResourceProvider implements JspResourceProvider {
    private ClassLoader classLoader = null;

    /**
     * Package-private, so only code in oracle.jsp.tools can create one; a null loader is accepted,
     * but then every fromStream call ends in FileNotFoundException.
     */
    JspDatabaseResourceProvider(ClassLoader aClassLoader){
	classLoader = aClassLoader;
    }

    /**
     * fromStream either returns a stream or throws, so a missing resource reaches the caller as
     * FileNotFoundException rather than as a null reader; the reader decodes with the platform
     * default charset.
     */
    public InputStreamReader fromReader(String path) throws FileNotFoundException, IOException {
	InputStream is = fromStream(path);
	if (is != null) {
	    return new InputStreamReader(is);
	}
	return null;
    }

    /**
     * An unknown encoding name makes the InputStreamReader constructor throw
     * UnsupportedEncodingException, and a null encoding makes it throw NullPointerException.
     */
    public InputStreamReader fromReader(String path, String encoding) throws FileNotFoundException, IOException, UnsupportedEncodingException {
	InputStream is = fromStream(path);
	if (is != null) {
	    return new InputStreamReader(is, encoding);
	}
	return null;
    }

    public InputStream fromStream(String resPath) throws FileNotFoundException, IOException {
	InputStream is = null;
	
	if (classLoader != null && resPath != null) {
	    // Class loader resource names carry no leading slash, so "/jsp/a.jsp" becomes "jsp/a.jsp";
	    // only one slash is removed, so "//a.jsp" becomes "/a.jsp".
	    if (resPath.startsWith("/")) {
		resPath = resPath.substring(1);
	    }
	    is = classLoader.getResourceAsStream(resPath);
	    // The name rewritten by JspUtil.handleDotsInPath is tried only when the literal name finds
	    // nothing.
	    if (is == null) {
		is = classLoader.getResourceAsStream(JspUtil.handleDotsInPath(resPath));
	    }
	}
	
	// A null loader, a null path and two failed lookups all end here; the message uses the
	// stripped path, e.g. "jsp/a.jsp not found".
	if (is == null) {
	    throw new FileNotFoundException(resPath + " not found");
	}
	return is;
    }

    public String getAbsolutePath(String resPath) {
	return null;
    }

    public String getAppRoot() {
	return null;
    }

    public String getCanonicalPath(String resPath) {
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

    public PrintWriter toPrintWriter(String resFilePath) throws FileNotFoundException, IOException {
	return null;
    }

    public PrintWriter toPrintWriter(String resFilePath, String encoding) throws FileNotFoundException, IOException, UnsupportedEncodingException {
	return null;
    }

    /**
     * Each call returns a new ByteArrayOutputStream that the provider does not keep, so the
     * written bytes are reachable only through the returned stream; resFilePath is ignored.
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
