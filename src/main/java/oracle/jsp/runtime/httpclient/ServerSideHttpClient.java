/*
 * Fetches another resource over HTTP while a servlet request is being handled and returns its body
 * as a String. Both get and post call initCon, which opens one HTTPConnection lazily and takes
 * default protocol, host and port from the incoming request. Each call then resolves the path and
 * builds its headers from the caller's extra headers plus the filtered incoming ones. It sends the
 * request, copies filtered response headers onto the servlet response and decodes the body by its
 * charset. The target setters only matter before the first request, because the connection is
 * built once and then reused.
 */
package oracle.jsp.runtime.httpclient;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;
import HTTPClient.ProtocolNotSuppException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jsp.runtime.OracleJspRuntime;
import oracle.jsp.util.JspUtil;

import sun.io.CharacterEncoding;

public class ServerSideHttpClient
{
  /**
   * Created by the first get or post and reused by every later call on this instance. It is never
   * rebuilt.
   */
  private HTTPConnection con;

  // Server to connect to:
  private String protocol;
  private String host;
  /**
   * A value of -1 means unset. initCon fills it from the incoming request only when host was also
   * unset.
   */
  private int port = -1;

  // What to request from the original server:
  private boolean copyHeadersFromOrigClient = false;
  private boolean copyHeadersToOrigClient = false;
  private boolean copyParameters = false;
  private String[] headersExcludedForCopy = null;
  /**
   * A null include list lets every header through, and a null exclude list excludes none. Names
   * are compared case-sensitively.
   */
  private String[] headersIncludedForCopy = null;

  private static final String MSG_FILE =
    "oracle.jsp.runtime.httpclient.LocalStrings";

  /**
   * Loaded once for the default locale during class initialization and shared by all instances.
   */
  private static ResourceBundle msgs =
    ResourceBundle.getBundle(MSG_FILE);

  // aliasEncoding
  // if the passed string is a known alias of an encoding, convert it
  // to the Java name of that encoding; otherwise return it unchanged.

  private static String aliasEncoding(String encoding)
  {
    if (encoding == null) return encoding;
    // The name is upper-cased before lookup, so for example "utf-8" is looked up as "UTF-8". When
    // the lookup returns null, the caller's spelling is kept.
    String new_encoding = CharacterEncoding.aliasName(encoding.toUpperCase());
    return (new_encoding == null) ? encoding : new_encoding;
  }

  /**
   * Static cache of the cookie module class, filled by the first initCon call and shared by all
   * instances.
   */
  static Class cookieModuleClass;

  /**
   * A missing class is turned into NoClassDefFoundError, an Error, so callers need not declare the
   * checked exception.
   */
  static Class loadClass(String c)
  {
    try
    {
      return Class.forName(c);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private String convertPath(String path, boolean addContext,
                             HttpServletRequest req)
  {
    // An absolute path is used as-is only when no context is wanted. With addContext, "/a.jsp"
    // under context "/app" becomes "/app/a.jsp".
    if (!addContext && path.startsWith("/"))
      return path;
    // A relative path such as "a.jsp" throws whether or not a context is wanted, and the message
    // names the path.
    if (!path.startsWith("/"))
      throw new IllegalArgumentException(
        JspUtil.format(msgs.getString("path_start_root"),
                       new Object[] {path}));
    String context = JspUtil.getContextPath(req);
    return new StringBuffer(String.valueOf(context)).append(path).toString();
  }

  private void copyHeadersToOrig(HttpServletResponse res, HTTPResponse ntrsp)
    throws IOException, ModuleException
  {
    // The filter is checked per header name. Headers are added rather than set, so they join any
    // values already on the servlet response.
    if (!copyHeadersToOrigClient) return;
    for (Enumeration e = ntrsp.listHeaders(); e.hasMoreElements();)
    {
      String hdr = (String)e.nextElement();
      if (headerNeedsCopy(hdr))
        res.addHeader(hdr, ntrsp.getHeader(hdr));
    }
  }

  public String get(String path, NameValuePair[] extraHeaders,
                    boolean addContext,
                    HttpServletRequest oreq, HttpServletResponse ores)
                    throws IOException
  {
    // This must come first, because the connection is created here on the first call.
    initCon(oreq);
    path = convertPath(path, addContext, oreq);
    // Appends the original request parameters to the query string in the request's character
    // encoding, else the response's.
    if (copyParameters)
      path = OracleJspRuntime.addQueryStrFromParameters(
        path, oreq, OracleJspRuntime.getCharacterEncoding(oreq, ores));
    // The caller's extra headers come first in the array, and the copied incoming headers follow
    // them.
    NVPair[] headers = getHeaders(oreq, extraHeaders);
    try
    {
      // Form data is null because any parameters are already in the query string of path.
      HTTPResponse ntrsp = con.Get(path, (NVPair[]) null, headers);
      copyHeadersToOrig(ores, ntrsp);
      return getBodyString(ntrsp);
    }
    catch(ModuleException e)
    {
      // A ModuleException from the HTTPClient library is rethrown unchecked, keeping only its
      // toString text.
      throw new IllegalStateException(e.toString());
    }
  }

  private static String getBodyString(HTTPResponse ntrsp)
    throws IOException, ModuleException
  {
    // The whole response body is read into memory before it is decoded.
    byte[] content = ntrsp.getData();
    String contentType = ntrsp.getHeader("Content-Type");
    String encoding = getCharsetFromContentType(contentType);
    // Without a charset in Content-Type, ISO-8859-1 is used, the HTTP default for text.
    if (encoding == null) encoding = "ISO-8859-1";
    return new String(content, ServerSideHttpClient.aliasEncoding(encoding));
  }

  /**
   * Example: for "text/html; charset=UTF-8", the part after ';' is " charset=UTF-8". The 8
   * characters of "charset=" are skipped and trim gives "UTF-8". The "charset=" match is
   * case-sensitive.
   */
  private static String getCharsetFromContentType(String contentType)
  {
    if (contentType == null) return null;
    int index = contentType.indexOf(";");
    if (index == -1) return null;
    contentType = contentType.substring(index+1);
    index = contentType.indexOf("charset=");
    if (index == -1) return null;
    contentType = contentType.substring(index+8);
    contentType = contentType.trim();
    return contentType;
  }

  private NVPair[] getHeaders(HttpServletRequest req,
                              NameValuePair[] extraHeaders)
  {
    if (extraHeaders == null)
      extraHeaders = new NameValuePair[0];
    // Initial capacity and growth step for the vector of copied headers.
    int NUM_HDRS = 20;
    Vector v = new Vector(NUM_HDRS, NUM_HDRS);
    int numHdrs;
    if (copyHeadersFromOrigClient)
    {
      for (Enumeration headerNames = req.getHeaderNames();
           headerNames.hasMoreElements();)
      {
        String name = (String)headerNames.nextElement();
        // The filter is applied per name. When a name passes, each of its values from getHeaders
        // becomes its own pair.
        if (headerNeedsCopy(name))
        {
          for (Enumeration headers = req.getHeaders(name);
               headers.hasMoreElements();)
          {
            String value = (String)headers.nextElement();
            v.addElement(new NVPair(name, value));
          }
        }
      }
    }
    int numSrcHdrs = extraHeaders.length;
    numHdrs = v.size();
    // Example: 2 extra headers and 3 copied ones give an array of length 5, with the copied
    // headers starting at index 2.
    NVPair[] headers = new NVPair[numSrcHdrs + numHdrs];
    for (int i = 0; i < numSrcHdrs; i++)
      headers[i] = extraHeaders[i].convert();
    for (int i = 0; i < numHdrs; i++)
      headers[numSrcHdrs+i] = (NVPair)v.elementAt(i);
    return headers;
  }

  /**
   * getNames and getValues give parallel arrays, where index i of each comes from the same pair.
   */
  private static String[] getNames(NameValuePair[] params)
  {
    String[] names = new String[params.length];
    for (int i = 0; i < params.length; i++)
      names[i] = params[i].getName();
    return names;
  }

  private static String[] getValues(NameValuePair[] params)
  {
    String[] values = new String[params.length];
    for (int i = 0; i < params.length; i++)
      values[i] = params[i].getValue();
    return values;
  }

  /**
   * A header passes when it is on the include list (or that list is null) and not on the exclude
   * list. A name on both lists is excluded.
   */
  private boolean headerNeedsCopy(String header)
  {
    return isIncluded(header) && !isExcluded(header);
  }

  private void initCon(HttpServletRequest oreq)
  {
    // Later calls reuse the existing connection even if the target setters or the incoming request
    // have changed.
    if (con != null)
      return;
    if (protocol == null)
    {
      // isSecure chooses https or http. Any Throwable it raises falls back to http.
      try
      {
        if (oreq.isSecure())
          protocol = "https";
        else protocol = "http";
      }
      catch (Throwable ignore)
      {
        protocol = "http";
      }
    }
    // When the host was set explicitly, port keeps its set value, including -1.
    if (host == null)
    {
      host = oreq.getServerName();
      if (port == -1)
        port = oreq.getServerPort();
    }
    try
    {
      con = new HTTPConnection(protocol, host, port);
      // Prompting a user is turned off, since no user is present on the server side.
      con.setAllowUserInteraction(false);
    }
    catch (ProtocolNotSuppException e)
    {
      throw new IllegalArgumentException(e.toString());
    }
    // The cookie module is removed from this connection, so the library does not manage cookies
    // for these requests. Its Class is loaded once and cached statically.
    con.removeModule(cookieModuleClass != null ?
                     cookieModuleClass :
                     (cookieModuleClass = loadClass("HTTPClient.CookieModule")));
  }

  private boolean isExcluded(String str)
  {
    return isStrInArray(str, headersExcludedForCopy);
  }

  private boolean isIncluded(String str)
  {
    if (headersIncludedForCopy == null)
      return true;
    return isStrInArray(str, headersIncludedForCopy);
  }

  private boolean isStrInArray(String str, String[] array)
  {
    // A null array or a null string counts as no match. Otherwise the comparison is exact and
    // case-sensitive.
    if (array == null || str == null)
      return false;
    for (int i = 0; i < array.length; i++)
    {
      if (str.equals(array[i]))
        return true;
    }
    return false;
  }

  /**
   * Unlike get, parameters are sent in a form-encoded request body, not in the URL query string.
   */
  public String post(String path, NameValuePair[] params,
                     NameValuePair[] extraHeaders,
                     boolean addContext,
                     HttpServletRequest oreq, HttpServletResponse ores)
                     throws IOException
  {
    initCon(oreq);
    String outpath = convertPath(path, addContext, oreq);
    // The string starts with "?" so the query helpers can extend it like a URL query. That first
    // character is cut off below to form the body.
    String query = "?";
    String encoding = OracleJspRuntime.getCharacterEncoding(oreq, ores);
    if (params != null)
      query = OracleJspRuntime.genPageUrl(query, oreq, getNames(params),
        getValues(params), encoding);
    if(copyParameters)
      query = OracleJspRuntime.addQueryStrFromParameters(
        query, oreq, encoding);
    String queryStr = query.substring(1);//cut off question mark
    // Each char becomes one byte, so the body is exactly as long as the query string.
    byte bodyBytes[] = new byte[queryStr.length()];
    for(int l = 0; l < bodyBytes.length; l++)
      bodyBytes[l] = (byte)queryStr.charAt(l);
    NameValuePair contentTypeNavPair =
      new NameValuePair("Content-type",
                        "application/x-www-form-urlencoded");
    NameValuePair[] allHeaders;
    // The form Content-type pair goes first, ahead of the caller's headers. getHeaders then
    // appends the copied incoming headers after all of them.
    if (extraHeaders != null)
    {
      allHeaders = new NameValuePair[extraHeaders.length+1];
      allHeaders[0] = contentTypeNavPair;
      for (int i = 0; i < extraHeaders.length; i++)
        allHeaders[i+1] = extraHeaders[i];
    }
    else allHeaders = new NameValuePair[] { contentTypeNavPair };
    NVPair[] headers = getHeaders(oreq, allHeaders);
    try
    {
      HTTPResponse ntrsp =
        con.Post(outpath, bodyBytes, headers);
      copyHeadersToOrig(ores, ntrsp);
      return getBodyString(ntrsp);
    }
    catch(ModuleException mex)
    {
      throw new IllegalStateException(mex.toString());
    }
  }

  public void setCopyHeadersFromOrigClient(boolean copyHeadersFromOrigClient)
  {
    this.copyHeadersFromOrigClient = copyHeadersFromOrigClient;
  }

  public void setCopyHeadersToOrigClient(boolean copyHeadersToOrigClient)
  {
    this.copyHeadersToOrigClient = copyHeadersToOrigClient;
  }

  public void setCopyParameters(boolean copyParameters)
  {
    this.copyParameters = copyParameters;
  }

  /**
   * The array is stored by reference, not copied.
   */
  public void setHeadersExcludedForCopy(String[] headersExcludedForCopy)
  {
    this.headersExcludedForCopy = headersExcludedForCopy;
  }

  public void setHeadersIncludedForCopy(String[] headersIncludedForCopy)
  {
    this.headersIncludedForCopy = headersIncludedForCopy;
  }

  /**
   * Host, port and protocol only take effect if they are set before the first get or post creates
   * the connection.
   */
  public void setHost(String host)
  {
    this.host = host;
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public void setProtocol(String protocol)
  {
    this.protocol = protocol;
  }
}
