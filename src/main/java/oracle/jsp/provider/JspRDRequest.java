/*
 * Wraps an existing JSP request for a dispatch to another URI, so that the target sees the
 * parameters from that URI's query string together with the original ones. Nearly every call goes
 * straight to the wrapped JspHttpRequest; only the parameter methods behave differently. The first
 * parameter lookup runs concatQueryStrings, which parses the query part of uri, optionally
 * re-encodes it when translateParams is set, merges in the wrapped request's parameters and caches
 * the result in parameters. getParameterMap copies that same table once into a cached HashMap, and
 * subclasses can use removeAppPath to strip appPath from paths.
 */
package oracle.jsp.provider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

import oracle.jsp.runtime.JspHttpRequest;

public abstract class JspRDRequest extends HttpServletRequestWrapper implements JspHttpRequest, HttpServletRequest {

  /**
   * Target URI of the dispatch; only the part after its first '?' is read, as extra parameters.
   */
  protected String uri;
  protected JspHttpRequest request;
  /**
   * Application path, expected to end with '/', because removeAppPath drops its last character.
   */
  protected String appPath;
  /**
   * Lazily built table mapping names to String[] values; it stays null until the first parameter
   * lookup and is then kept for the life of this wrapper.
   */
  protected Hashtable parameters;
  /**
   * HashMap copy of parameters, built on the first getParameterMap call and returned unchanged
   * after that.
   */
  protected Map parametersMap;
  protected boolean translateParams;

  public JspRDRequest(JspHttpRequest origRequest, String newUri, String inAppPath) {
    // The wrapped object must also be an HttpServletRequest, or this cast throws
    // ClassCastException.
    super((HttpServletRequest) origRequest);
    this.request = origRequest;
    // Read from the wrapped request only once; setTranslateParams later changes only this
    // wrapper's flag.
    translateParams = request.getTranslateParams();
    this.uri = newUri;
    this.appPath = inAppPath;
    parameters = null;
  }

  public Object getAttribute(String name) {
    return request.getAttribute(name);
  }

  public Enumeration getAttributeNames() {
    return request.getAttributeNames();
  }

  public final String getCharacterEncoding() {
    return request.getCharacterEncoding();
  }

  public final int getContentLength() {
    return request.getContentLength();
  }

  public final String getContentType() {
    return request.getContentType();
  }

  public final ServletInputStream getInputStream() throws IOException {
    return request.getInputStream();
  }

  public final String getProtocol() {
    return request.getProtocol();
  }

  public final String getScheme() {
    return request.getScheme();
  }

  public final String getServerName() {
    return request.getServerName();
  }

  public final int getServerPort() {
    return request.getServerPort();
  }

  public final BufferedReader getReader() throws IOException {
    return request.getReader();
  }

  public final String getRemoteAddr() {
    return request.getRemoteAddr();
  }

  public final String getRemoteHost() {
    return request.getRemoteHost();
  }

  public void setAttribute(String key, Object o) {
    request.setAttribute(key, o);
  }

  public final String getRealPath(String path) {
    return request.getRealPath(path);
  }

  public final String getAuthType() {
    return request.getAuthType();
  }

  public final Cookie[] getCookies() {
    return request.getCookies();
  }

  public final long getDateHeader(String name) {
    return request.getDateHeader(name);
  }

  public final String getHeader(String name) {
    return request.getHeader(name);
  }

  public final Enumeration getHeaderNames() {
    return request.getHeaderNames();
  }

  public final int getIntHeader(String name) {
    return request.getIntHeader(name);
  }

  public final String getMethod() {
    return request.getMethod();
  }

  public final String getRemoteUser() {
    return request.getRemoteUser();
  }

  public final String getRequestedSessionId() {
    return request.getRequestedSessionId();
  }

  public final HttpSession getSession(boolean create) {
    return request.getSession(create);
  }

  public final HttpSession getSession() {
    // Follows the servlet API's no-argument form, so a session is created if none exists.
    return getSession(true);
  }

  public final boolean isRequestedSessionIdValid() {
    return request.isRequestedSessionIdValid();
  }

  public final boolean isRequestedSessionIdFromCookie() {
    return request.isRequestedSessionIdFromCookie();
  }

  public final boolean isRequestedSessionIdFromURL() {
    return request.isRequestedSessionIdFromURL();
  }

  public final boolean isRequestedSessionIdFromUrl() {
    return request.isRequestedSessionIdFromURL();
  }

  public final HttpServletRequest getNativeRequest() {
    return request.getNativeRequest();
  }

  public final HttpServletResponse getResponse()
  {
    return request.getResponse();
  }

  public final boolean getTranslateParams() {
    return translateParams;
  }

  /**
   * This has no effect on a parameter table that is already built, since concatQueryStrings runs
   * only while parameters is null.
   */
  public final void setTranslateParams(boolean translateParams) {
    this.translateParams = translateParams;
  }


  // extended to support multiple queries
  public final String getParameter(String name) {
      // Included values come first in each merged array, so for uri "/b.jsp?a=1" and an original
      // request with a=2 this returns "1".
      if (parameters == null) parameters = concatQueryStrings();
        Object param = parameters.get(name);
        if (param == null) return null;
        if (param instanceof String[]) return ((String[])param)[0];
        return (String) param;
    }

  public final Enumeration getParameterNames() {
        if (parameters == null) parameters = concatQueryStrings();
        return parameters.keys();
    }

  // extended to support multiple queries
  public final String[] getParameterValues(String name) {
      // Returns the cached array itself; a lone String entry is wrapped in a one-element array.
      if (parameters == null) parameters = concatQueryStrings();
      Object params = parameters.get(name);
      if (params == null) return null;
        if (params instanceof String) {
        String[] p = { (String) params };
        return p;
      }
      return (String[]) params;
  }

  public String getPathInfo() {
    return request.getPathInfo();
   }

  public String getPathTranslated() {
    return request.getPathTranslated();
    }

  public String getQueryString() {
    return request.getQueryString();
    }

   public String getRequestURI() {
    return request.getRequestURI();
  }

    public String getServletPath() {
    return request.getServletPath();
  }

  private Hashtable concatQueryStrings() {
    // A null or malformed included query string becomes an empty table through parseQueryString,
    // so the merge below still runs.
    Hashtable includeParams = parseQueryString(getIncludedQueryString(uri));

    // When the flag is set, both the names and the values from the URI go through translateString
    // with the wrapped request's character encoding; the original request's parameters are not
    // translated here.
    if (translateParams) {
      Enumeration includeNames = includeParams.keys();
      Hashtable newIncludeParams = new Hashtable();
      String encoding = request.getCharacterEncoding();
      while (includeNames.hasMoreElements()) {
        String name = (String) includeNames.nextElement();
        // HttpUtils stores every value as a String[], even when a name occurs only once.
        String[] values = (String[]) includeParams.get(name);
        String newValues[] = new String[values.length];
        for (int j=0; j<values.length; j++) {
          newValues[j] = oracle.jsp.provider.JspUniversalHttpRequest.translateString(values[j], encoding);
        }
        newIncludeParams.put(oracle.jsp.provider.JspUniversalHttpRequest.translateString(name, encoding), newValues);
      }
      includeParams = newIncludeParams;
    }


    // For a name present in both sources, the arrays are joined with the included values first:
    // a=1&a=2 in uri plus a=3 in the request gives {"1","2","3"}. Names found only in the request
    // are copied over as they are.
    Enumeration names = request.getParameterNames();
    while (names.hasMoreElements()) {
      String name = (String)names.nextElement();
      if (includeParams.containsKey(name)) {
        String[] includeValues = (String[])includeParams.get(name);
        String[] requestValues = request.getParameterValues(name);
        String[] mergedValues = new String[includeValues.length +
                requestValues.length];
        int i = 0;
        for (int j = 0; j < includeValues.length; j++) {
          mergedValues[i++] = includeValues[j];
        }
        for (int j = 0; j < requestValues.length; j++) {
          mergedValues[i++] = requestValues[j];
        }
        includeParams.put(name, mergedValues);
      } else {
        includeParams.put(name, request.getParameterValues(name));
      }
    }
    return includeParams;
  }

  private String getIncludedQueryString(String uri) {
    // Splits at the first '?': "/p.jsp?x=1" gives "x=1", while "/p.jsp" and "/p.jsp?" both give
    // null. uri must not be null.
    int index = uri.indexOf('?');

    if (index == -1 || index == uri.length()-1) {
      return null;
    } else {
      return uri.substring(index + 1);
    }
  }

  /**
   * An appPath of "/" leaves path unchanged. Otherwise the trailing '/' is dropped and the first
   * occurrence of the rest is searched for anywhere in path. With appPath "/app/", "/app/x.jsp"
   * gives "/x.jsp", "/app" gives "/", and a path lacking "/app" gives null. appPath must be
   * non-null and non-empty.
   */
  protected String removeAppPath(String path) {
    if ((path == null) || appPath.equals("/")) {
      return path;
    } else {
      String localAppPath = appPath.substring(0, appPath.length()-1);
      int loc = path.indexOf(localAppPath);
      if (loc == -1) {
        return null;
      } else {
        if (path.length() == localAppPath.length()) {
          return "/";
        } else {
          return path.substring(loc+localAppPath.length());
        }
      }
    }
  }

    /**
     * HttpUtils.parseQueryString throws IllegalArgumentException for a null or badly formed
     * string; both cases give an empty table instead of an error.
     */
    protected Hashtable parseQueryString(String queryString) {
        try {
            return HttpUtils.parseQueryString(queryString);
        } catch (IllegalArgumentException e) {
            return new Hashtable();
        }
    }

    public final java.util.Locale getLocale()
    {
      return request.getLocale();
    }

    public final java.util.Enumeration getLocales()
    {
      return request.getLocales();
    }

     public final boolean isUserInRole(java.lang.String s) {
      return request.isUserInRole(s);
    }

     public final Principal getUserPrincipal(){
      return request.getUserPrincipal();
    }

     public final Enumeration getHeaders(java.lang.String s) {
      return request.getHeaders(s);
    }

     public final String getContextPath() {
      return request.getContextPath();
    }

  public final void removeAttribute(java.lang.String s) {
      request.removeAttribute(s);
    }

  public final boolean isSecure(){
      return request.isSecure();
    }

  public RequestDispatcher getRequestDispatcher(java.lang.String s) {
    return request.getRequestDispatcher(s);
  }


  public void setCharacterEncoding(java.lang.String enc) throws UnsupportedEncodingException {
      request.setCharacterEncoding(enc);
    }

  /**
   * Shallow copy: the keys and value objects, including the String[] arrays, are shared with the
   * table.
   */
  protected static Map convHashtableToMap(Hashtable t){
        Enumeration keyEnum = t.keys();
        HashMap hm = new HashMap();
        while (keyEnum.hasMoreElements()) {
            Object key = keyEnum.nextElement();
            Object paramValue = t.get(key);
            if (paramValue instanceof String[]) {
                hm.put(key, (String[])paramValue);
            } else {
                hm.put(key, paramValue);
            }
        }//end of while loop
        return hm;
    }//end of convHashtableToMap method

  /**
   * The map is built from the parameter table once and then returned as is; later calls do not
   * rebuild it.
   */
  public Map getParameterMap(){
     // get the parameters from the request and add it to the map
      if(parametersMap != null){
          return this.parametersMap;
      }
      if (parameters == null) {
          parameters = concatQueryStrings();
        }
        parametersMap = convHashtableToMap(parameters);
        return this.parametersMap;
    }

  public StringBuffer getRequestURL(){
      return this.request.getRequestURL();
    }

  public int getRemotePort(){
    return 0;
}

  public String getLocalName(){
    return null;
  }

  public String getLocalAddr(){
    return null;
}

  public int getLocalPort(){
  return 0;
}
}
