package oracle.jsp.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jsp.app.JspApplication;
import oracle.jsp.provider.JspResourceProvider;

/**
 * Static helpers shared by the translator and both runtimes: page path to class name mapping,
 * path clean-up, encoding names and byte order marks, and small request and HTML utilities.
 * <p>
 * Page class names follow one scheme everywhere, so a class compiled offline is found again at
 * run time: the directory part of the page path, lower-cased, gives the package (each segment
 * turned into a Java identifier), and the file name, prefixed with '_', gives the class name.
 * For example "/Shop/cart.jsp" gives the class "shop._cart".
 */
public class JspUtil
{
    private static final String MESSAGE_FILE = "oracle.jsp.util.LocalStrings";
    private static ResourceBundle msgs = ResourceBundle.getBundle(MESSAGE_FILE);

    /**
     * When true, a character that cannot be part of a Java identifier is encoded as '_' followed
     * by its four hex digits (and '_' itself is doubled), so distinct names never share a class.
     * When false such a character simply becomes '_'. True by default; set from the
     * encode_to_java parameter.
     */
    public static boolean encodeToJavaFlag = true;

    private static final String[] JAVA_KEYWORDS = {
        "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class",
        "const", "continue", "default", "do", "double", "else", "enum", "extends", "false",
        "final", "finally", "float", "for", "goto", "if", "implements", "import", "instanceof",
        "int", "interface", "long", "native", "new", "null", "package", "private", "protected",
        "public", "return", "short", "static", "strictfp", "super", "switch", "synchronized",
        "this", "throw", "throws", "transient", "true", "try", "void", "volatile", "while"
    };

    private static final String INCLUDE_REQUEST_URI = "javax.servlet.include.request_uri";

    /** Checked once, on first use. */
    private static Boolean fileCaseSensitive = null;

    private JspUtil()
    {
    }

    // ------------------------------------------------------------------
    // Page paths and class names
    // ------------------------------------------------------------------

    /**
     * Returns the directory part of a path, without its trailing separator: "/a/b/x.jsp" gives
     * "/a/b" and "/x.jsp" gives "". Both '/' and the platform separator count.
     */
    public static String stripTarget(String path)
    {
        if (path == null)
            return null;
        int i = lastSeparator(path);
        return (i < 0) ? "" : path.substring(0, i);
    }

    /**
     * Returns the last segment of a path, without any query string: "/a/b.jsp?x=1" gives "b.jsp".
     */
    public static String getTarget(String path)
    {
        if (path == null)
            return null;
        int q = path.indexOf('?');
        if (q >= 0)
            path = path.substring(0, q);
        return path.substring(lastSeparator(path) + 1);
    }

    /**
     * Removes a leading "scheme://authority" from a URI, so "http://h:80/a/x.jsp" gives
     * "/a/x.jsp". A URI without one is returned unchanged.
     */
    public static String stripProtocol(String uri)
    {
        if (uri == null)
            return null;
        int i = uri.indexOf("://");
        if (i < 0 || uri.indexOf('/') < i)
            return uri;
        int slash = uri.indexOf('/', i + 3);
        return (slash < 0) ? "/" : uri.substring(slash);
    }

    /**
     * Replaces the extension of the last segment of a path. The extension may be given with or
     * without its dot: ("a/_x.class", "java") and ("a/_x.class", ".java") both give "a/_x.java".
     * A name without an extension gets the new one appended.
     */
    public static String replaceTargetExtension(String path, String extension)
    {
        if (!extension.startsWith("."))
            extension = "." + extension;
        int dot = path.lastIndexOf('.');
        if (dot <= lastSeparator(path))
            return path + extension;
        return path.substring(0, dot) + extension;
    }

    /**
     * Turns every separator-delimited segment of name into a Java identifier and joins them with
     * the same separator. Empty segments stay empty, so "/shop/cart" with '/' gives "/shop/cart",
     * and "" gives "". A segment that starts with a character not allowed first, or that is a
     * keyword, gets a leading '_': "2010/new" gives "_2010/_new".
     */
    public static String encodeToJavaIdentifier(String name, char separator)
    {
        if (name == null)
            return null;
        StringBuffer result = new StringBuffer(name.length() + 8);
        int start = 0;
        while (true)
        {
            int end = name.indexOf(separator, start);
            String segment = (end < 0) ? name.substring(start) : name.substring(start, end);
            if (segment.length() > 0)
            {
                String encoded = encodeChars(segment);
                if (!Character.isJavaIdentifierStart(encoded.charAt(0)) || isJavaKeyword(encoded))
                    encoded = "_" + encoded;
                result.append(encoded);
            }
            if (end < 0)
                break;
            result.append(separator);
            start = end + 1;
        }
        return result.toString();
    }

    /**
     * Class name of a page, keeping a non-".jsp" extension in the name: "/a/x.jsp" gives "_x" and
     * "/a/x.jspx" gives "_x_002ejspx".
     */
    public static String getClassNameFromURL(String url)
    {
        return getClassNameFromURL(url, false);
    }

    /**
     * Class name of a page: '_' followed by the file name with every character that is not
     * allowed in an identifier encoded. With excludeFileExt the extension is dropped in every
     * case; otherwise only a ".jsp" extension is.
     */
    public static String getClassNameFromURL(String url, boolean excludeFileExt)
    {
        String target = getTarget(url);
        int dot = target.lastIndexOf('.');
        if (dot > 0 && (excludeFileExt || target.substring(dot).equals(".jsp")))
            target = target.substring(0, dot);
        return "_" + encodeChars(target);
    }

    /**
     * Fully qualified class name of a page: "/Shop/cart.jsp" gives "shop._cart", and "/cart.jsp"
     * (no directory) gives "_cart" in the default package.
     */
    public static String getFullClassNameFromURL(String url)
    {
        String packageName = getPackageName(url, '/');
        String className = getClassNameFromURL(url);
        return (packageName.length() == 0) ? className : packageName + "." + className;
    }

    /**
     * Package name of a page given by a path relative to the application root, with separator as
     * its separator. It agrees with getFullClassNameFromURL: "Shop/cart.jsp" gives "shop". No
     * path (null) gives null.
     */
    public static String getPackageNameFromRelPath(String relPath, char separator)
    {
        if (relPath == null)
            return null;
        return getPackageName(relPath, separator);
    }

    /**
     * Class name of a page given by a path relative to the application root; the extension rule
     * is that of getClassNameFromURL(String).
     */
    public static String getClassNameFromRelPath(String relPath, char separator)
    {
        return getClassNameFromRelPath(relPath, separator, false);
    }

    /**
     * Class name of a page given by a path relative to the application root; the extension rule
     * is that of getClassNameFromURL(String, boolean). No path (null) gives null.
     */
    public static String getClassNameFromRelPath(String relPath, char separator,
                                                 boolean excludeFileExt)
    {
        if (relPath == null)
            return null;
        return getClassNameFromURL(relPath.replace(separator, '/'), excludeFileExt);
    }

    /**
     * Returns the part of filePath below appPath, starting with a separator: with appPath "/w",
     * "/w/dir/x.jsp" gives "/dir/x.jsp". A relative filePath (or appPath) is taken from the
     * working directory, as a file named on the command line is. A path outside appPath is
     * returned unchanged.
     */
    public static String filePathAfterAppPath(String filePath, String appPath)
    {
        File file = new File(filePath);
        String root = new File(appPath).getAbsolutePath();
        String path = file.getAbsolutePath();
        try
        {
            root = new File(root).getCanonicalPath();
            path = file.getCanonicalPath();
        }
        catch (IOException e)
        {
            // keep the absolute forms
        }
        if (!root.endsWith(File.separator))
            root = root + File.separator;
        if (!path.startsWith(root))
            return filePath;
        return path.substring(root.length() - 1);
    }

    /**
     * Resolves "." and ".." segments of a path whose separator is '/', or the platform separator
     * when the path only uses that one.
     */
    public static String handleDotsInPath(String path)
    {
        char separator = '/';
        if (File.separatorChar != '/' && path.indexOf('/') < 0
            && path.indexOf(File.separatorChar) >= 0)
            separator = File.separatorChar;
        return handleDotsInPath(path, separator);
    }

    /**
     * Resolves "." and ".." segments of a path: "/a/./b/../c.jsp" gives "/a/c.jsp". Leading and
     * trailing separators are kept.
     *
     * @throws IllegalArgumentException if a ".." would lead above the start of the path
     */
    public static String handleDotsInPath(String path, char separator)
    {
        if (path == null || path.indexOf('.') < 0)
            return path;
        String sep = String.valueOf(separator);
        boolean leading = path.startsWith(sep);
        boolean trailing = path.length() > 1 && path.endsWith(sep);
        List<String> segments = new ArrayList<String>();
        StringTokenizer tokens = new StringTokenizer(path, sep);
        while (tokens.hasMoreTokens())
        {
            String segment = tokens.nextToken();
            if (segment.equals("."))
                continue;
            if (segment.equals(".."))
            {
                if (segments.isEmpty())
                    throw new IllegalArgumentException(msgs.getString("invalid_dots") + " " + path);
                segments.remove(segments.size() - 1);
                continue;
            }
            segments.add(segment);
        }
        StringBuffer result = new StringBuffer(path.length());
        if (leading)
            result.append(separator);
        for (int i = 0; i < segments.size(); i++)
        {
            if (i > 0)
                result.append(separator);
            result.append(segments.get(i));
        }
        if (trailing && segments.size() > 0)
            result.append(separator);
        return result.toString();
    }

    /**
     * Splits the value of an extra imports parameter into its class or package names. Names may
     * be separated by commas, semicolons or white space.
     */
    public static Vector parseExtraImports(String imports)
    {
        Vector result = new Vector();
        if (imports == null)
            return result;
        StringTokenizer tokens = new StringTokenizer(imports, ",; \t\r\n");
        while (tokens.hasMoreTokens())
        {
            result.addElement(tokens.nextToken());
        }
        return result;
    }

    // ------------------------------------------------------------------
    // Files
    // ------------------------------------------------------------------

    /**
     * Whether the file system of the temporary directory tells names apart by letter case. It
     * is probed once with a temporary file; if the probe cannot run, the answer is true.
     */
    public static synchronized boolean isFileCaseSensitive()
    {
        if (fileCaseSensitive == null)
        {
            boolean sensitive = true;
            try
            {
                File probe = File.createTempFile("ojspcase", ".tmp");
                try
                {
                    File upper = new File(probe.getParentFile(), probe.getName().toUpperCase());
                    sensitive = !upper.exists();
                }
                finally
                {
                    probe.delete();
                }
            }
            catch (IOException e)
            {
                sensitive = true;
            }
            catch (SecurityException e)
            {
                sensitive = true;
            }
            fileCaseSensitive = Boolean.valueOf(sensitive);
        }
        return fileCaseSensitive.booleanValue();
    }

    /**
     * On a file system that ignores case, tells whether the stored file has exactly the letter
     * case of path in every segment of path. A resource without a file, or a file that does not
     * exist, counts as a match (the caller then reports it missing in its own way).
     */
    public static boolean isExactFileMatch(JspResourceProvider provider, String path)
    {
        String absolute = provider.getAbsolutePath(path);
        if (absolute == null)
            return true;
        File requested = new File(absolute);
        if (!requested.exists())
            return true;
        try
        {
            File stored = requested.getCanonicalFile();
            int count = new StringTokenizer(path.replace('\\', '/'), "/").countTokens();
            for (int i = 0; i < count && requested != null && stored != null; i++)
            {
                if (!requested.getName().equals(stored.getName()))
                    return false;
                requested = requested.getParentFile();
                stored = stored.getParentFile();
            }
            return true;
        }
        catch (IOException e)
        {
            return true;
        }
    }

    /**
     * On a file system that ignores case, renames an existing file whose name differs from the
     * requested one only in letter case to the requested name, so a file written under that name
     * afterwards carries the requested case.
     */
    public static void renameExistingFileToMatch(JspResourceProvider provider, String path)
    {
        String absolute = provider.getAbsolutePath(path);
        if (absolute == null)
            return;
        File requested = new File(absolute);
        if (!requested.exists())
            return;
        try
        {
            File stored = requested.getCanonicalFile();
            if (!stored.getName().equals(requested.getName()))
                stored.renameTo(new File(stored.getParentFile(), requested.getName()));
        }
        catch (IOException e)
        {
            // the file keeps its name
        }
    }

    /**
     * File system path of a file: URL, with '/' as separator and symbolic links resolved.
     * Returns null when the path cannot be resolved.
     */
    public static String cononicalPath(URL url)
    {
        File file;
        try
        {
            file = new File(url.toURI());
        }
        catch (URISyntaxException e)
        {
            file = new File(decode(url.getPath()));
        }
        catch (IllegalArgumentException e)
        {
            file = new File(decode(url.getPath()));
        }
        try
        {
            return file.getCanonicalPath().replace(File.separatorChar, '/');
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * File system root of the application, with '/' as separator and a trailing '/', or null
     * (with a note in the context log) when the application is not unpacked on disk.
     */
    public static String getAppRootFromServletContext(ServletContext sc)
    {
        String root = sc.getRealPath("/");
        if (root == null)
        {
            sc.log(msgs.getString("no_app_path"));
            return null;
        }
        root = root.replace(File.separatorChar, '/');
        if (!root.endsWith("/"))
            root = root + "/";
        return root;
    }

    // ------------------------------------------------------------------
    // Encodings and byte order marks
    // ------------------------------------------------------------------

    /**
     * Java (canonical charset) name of an encoding given by its IANA name or one of its aliases,
     * e.g. "utf8" gives "UTF-8" and "latin1" gives "ISO-8859-1". Returns null for null or for a
     * name this Java runtime does not support.
     *
     * @param lenient also accept the name with surrounding white space or quotes, as it may be
     *        written in a page directive or content type
     */
    public static String convIANAtoJavaEncoding(String encoding, boolean lenient)
    {
        if (encoding == null)
            return null;
        String name = encoding;
        if (lenient)
        {
            name = name.trim();
            if (name.length() > 1 && (name.charAt(0) == '"' || name.charAt(0) == '\'')
                && name.charAt(name.length() - 1) == name.charAt(0))
                name = name.substring(1, name.length() - 1).trim();
        }
        try
        {
            if (!Charset.isSupported(name))
                return null;
            return Charset.forName(name).name();
        }
        catch (IllegalArgumentException e)
        {
            // illegal charset name
            return null;
        }
    }

    /**
     * Reads the first bytes of a stream and returns the encoding its byte order mark names
     * ("UTF-8", "UTF-16BE", "UTF-16LE", "UTF-32BE" or "UTF-32LE"), or null without one. The bytes
     * are consumed: the caller resets the stream.
     */
    public static String scanForByteOrderMark(InputStream in) throws IOException
    {
        byte[] b = new byte[4];
        int n = 0;
        while (n < b.length)
        {
            int r = in.read(b, n, b.length - n);
            if (r < 0)
                break;
            n += r;
        }
        if (n >= 4 && b[0] == 0 && b[1] == 0 && (b[2] & 0xFF) == 0xFE && (b[3] & 0xFF) == 0xFF)
            return "UTF-32BE";
        if (n >= 4 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE && b[2] == 0 && b[3] == 0)
            return "UTF-32LE";
        if (n >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF)
            return "UTF-8";
        if (n >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF)
            return "UTF-16BE";
        if (n >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE)
            return "UTF-16LE";
        return null;
    }

    /**
     * Length in bytes of the byte order mark of an encoding returned by scanForByteOrderMark: 3
     * for UTF-8, 2 for UTF-16, 4 for UTF-32, 0 for any other.
     */
    public static int getBOMLengthInBytes(String bomEncoding)
    {
        if (bomEncoding == null)
            return 0;
        String name = bomEncoding.toUpperCase();
        if (name.equals("UTF-8"))
            return 3;
        if (name.startsWith("UTF-16"))
            return 2;
        if (name.startsWith("UTF-32"))
            return 4;
        return 0;
    }

    /**
     * Whether the byte order mark must be skipped before decoding with the given encoding. The
     * "UTF-16" and "UTF-32" decoders without a byte order in their name consume the mark
     * themselves; every other decoder would return it as a character.
     */
    public static boolean needToSkipBOM(String bomEncoding, String encoding)
    {
        if (bomEncoding == null)
            return false;
        String name = convIANAtoJavaEncoding(encoding, true);
        if (name == null)
            return true;
        return !(name.equals("UTF-16") || name.equals("UTF-32"));
    }

    // ------------------------------------------------------------------
    // Requests, responses and messages
    // ------------------------------------------------------------------

    /**
     * URI of the page being served: the included page's URI during an include, otherwise the
     * request URI. An engine that reports no request URI gets servlet path plus path info.
     */
    public static String getRequestURI(HttpServletRequest request)
    {
        String uri = getRequestURIOrion(request);
        if (uri == null)
        {
            uri = request.getServletPath();
            String pathInfo = request.getPathInfo();
            if (pathInfo != null)
                uri = (uri == null) ? pathInfo : uri + pathInfo;
        }
        return uri;
    }

    /**
     * The include-aware request URI as a servlet 2.2 or later container gives it: the included
     * page's URI during an include, otherwise the request URI.
     */
    public static String getRequestURIOrion(HttpServletRequest request)
    {
        String uri = (String) request.getAttribute(INCLUDE_REQUEST_URI);
        return (uri != null) ? uri : request.getRequestURI();
    }

    /**
     * Context path of the request. Where the engine predates getContextPath, it is the part of
     * the request URI in front of the servlet path.
     *
     * @throws IllegalStateException if that engine's servlet path is not in the request URI
     */
    public static String getContextPath(HttpServletRequest request)
    {
        try
        {
            return request.getContextPath();
        }
        catch (LinkageError e)
        {
            String uri = request.getRequestURI();
            String servletPath = request.getServletPath();
            int i = (uri == null || servletPath == null) ? -1 : uri.indexOf(servletPath);
            if (i < 0)
                throw new IllegalStateException(format(msgs.getString("no_context_path"),
                                                       new Object[] { uri, servletPath }));
            return uri.substring(0, i);
        }
    }

    /**
     * Whether the servlet path names the servlet itself, as when the page servlet is invoked as
     * /servlet/NAME/..., so that the page is all in the path info.
     */
    public static boolean servletPathContainsServletName(HttpServletRequest request)
    {
        String servletPath = request.getServletPath();
        return servletPath != null && servletPath.startsWith("/servlet/");
    }

    /**
     * Gives the response the default content type of a page, text/html, unless the request is an
     * include (an included page cannot set it).
     */
    public static void setDefaultContentType(HttpServletRequest request,
                                             HttpServletResponse response)
    {
        if (request.getAttribute(INCLUDE_REQUEST_URI) == null)
            response.setContentType("text/html");
    }

    /**
     * Whether errors are to be sent with sendError rather than as an HTML report: the servlet's
     * send_error init parameter.
     */
    public static boolean needToSendError(ServletConfig config)
    {
        return config != null && Boolean.valueOf(config.getInitParameter("send_error")).booleanValue();
    }

    /**
     * needToSendError for the servlet config of an application.
     */
    public static boolean needToSendError(JspApplication application)
    {
        return application != null && needToSendError(application.getServletConfig());
    }

    /**
     * MessageFormat.format of a pattern with its arguments.
     */
    public static String format(String pattern, Object[] arguments)
    {
        return MessageFormat.format(pattern, arguments);
    }

    /**
     * Escapes the HTML special characters &amp;, &lt;, &gt;, " and ' of a text; null gives "null".
     */
    public static String escapeHTML(String text)
    {
        if (text == null)
            return "null";
        StringBuffer result = new StringBuffer(text.length() + 16);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
            case '&': result.append("&amp;"); break;
            case '<': result.append("&lt;"); break;
            case '>': result.append("&gt;"); break;
            case '"': result.append("&quot;"); break;
            case '\'': result.append("&#39;"); break;
            default: result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * The stack trace of a throwable, escaped for an HTML page.
     */
    public static String escapeThrowable(Throwable t) throws IOException
    {
        StringWriter trace = new StringWriter();
        PrintWriter out = new PrintWriter(trace);
        t.printStackTrace(out);
        out.flush();
        if (out.checkError())
            throw new IOException("Unable to write the stack trace of " + t);
        return escapeHTML(trace.toString());
    }

    // ------------------------------------------------------------------
    // Internal helpers
    // ------------------------------------------------------------------

    private static int lastSeparator(String path)
    {
        int i = path.lastIndexOf('/');
        if (File.separatorChar != '/')
            i = Math.max(i, path.lastIndexOf(File.separatorChar));
        return i;
    }

    /**
     * Package of a page path: the directory part, lower-cased, with separators turned into dots
     * and each segment into an identifier. Leading and trailing separators do not count.
     */
    private static String getPackageName(String path, char separator)
    {
        path = path.replace(separator, '/');
        String dir = stripTarget(path).toLowerCase();
        while (dir.startsWith("/"))
            dir = dir.substring(1);
        while (dir.endsWith("/"))
            dir = dir.substring(0, dir.length() - 1);
        // Segments are encoded before the dots are put in, so a '.' inside a directory name is
        // encoded like any other character, as in the class file path.
        return encodeToJavaIdentifier(dir, '/').replace('/', '.');
    }

    /**
     * Replaces the characters of a name that cannot be part of a Java identifier, as set by
     * encodeToJavaFlag.
     */
    private static String encodeChars(String name)
    {
        StringBuffer result = new StringBuffer(name.length() + 8);
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (encodeToJavaFlag)
            {
                if (c == '_')
                    result.append("__");
                else if (Character.isJavaIdentifierPart(c) && c != '$')
                    result.append(c);
                else
                {
                    String hex = Integer.toHexString(c);
                    result.append('_');
                    for (int k = hex.length(); k < 4; k++)
                        result.append('0');
                    result.append(hex);
                }
            }
            else
            {
                result.append(Character.isJavaIdentifierPart(c) && c != '$' ? c : '_');
            }
        }
        return result.toString();
    }

    private static boolean isJavaKeyword(String name)
    {
        for (int i = 0; i < JAVA_KEYWORDS.length; i++)
        {
            if (JAVA_KEYWORDS[i].equals(name))
                return true;
        }
        return false;
    }

    private static String decode(String path)
    {
        try
        {
            return URLDecoder.decode(path, "UTF-8");
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            return path;
        }
    }
}
