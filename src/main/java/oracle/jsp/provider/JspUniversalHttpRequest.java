/*
 * Wraps a container's HTTP request so a JSP runtime can control parameter character encoding,
 * application-relative paths, request attributes and sessions. Parameter reads go straight to the
 * wrapped request unless translation is on; then names and values are re-decoded with the encoding
 * the runtime reports. Attributes live in the wrapped request, or in a private Hashtable when the
 * constructor cannot store this wrapper there. Servlet path and path info have an application path
 * stripped, and real paths have it added; that path is read lazily from the context. Sessions come
 * from the container, or are JSP-managed sessions kept inside the container session when the
 * context holds the JSP globals attribute.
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
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.jsp.runtime.JspHttpRequest;
import oracle.jsp.runtime.JspHttpSession;
import oracle.jsp.runtime.OracleJspRuntime;

public class JspUniversalHttpRequest extends HttpServletRequestWrapper implements JspHttpRequest, HttpServletRequest
{
  /** Wrapper around an HttpServletRequest that provides control 
      of character encoding for request parameters.
      Parameter translation is on when translateParams is set, or when
      the underlying request rejects setCharacterEncoding.
  **/
  
  // OC4J 
  public static final String OC4J_SESSION_CLASSNAME = 
                                       "com.evermind.server.http.EvermindHttpSession";
  public static final String OC4J_CLUSTERED_SESSION_CLASSNAME =
                                       "com.evermind.server.http.ClusteredHttpSession";
  /**
   * Set by the static block; stays null when the class cannot be loaded, and then
   * getSession(boolean) treats every session as not being of that class.
   */
  private static Class oc4j_session_class = null;

  // Request properties
  private HttpServletRequest request;
  private HttpServletResponse response;
  private ServletContext sc;
  /**
   * When true, getParameter, getParameterNames and getParameterValues re-decode through
   * translateString; setCharacterEncoding also forces it on when the wrapped request rejects the
   * encoding.
   */
  private boolean translateParams;
  /**
   * Kept only when the wrapped request refused the encoding; while non-null it is what
   * getCharacterEncoding reports.
   */
  private String givenEncoding = null;
  /**
   * Meaningful only after initializeAppPath has set appPath; true when the application path is "/"
   * so no prefix is added or removed.
   */
  private boolean appPathIsRoot;
  private String appPath;
  /**
   * Set once in the constructor when the wrapped request cannot take attributes; from then on
   * attributes holds them instead.
   */
  private boolean localAttributes;
  private Hashtable attributes;
  /**
   * Filled on the first getParameterMap call and returned unchanged afterwards, so later changes
   * to encoding or translation do not reach it.
   */
  private Map parametersMap;
  /**
   * True unless the context holds the JSP globals attribute; chooses between container sessions
   * and getJspSession.
   */
  private boolean nativeSession = true;
  /**
   * Passed to each JspUniversalHttpSession that getJspSession creates.
   */
  private boolean sessionSharing = true;

  // Get any OC4J specific classes that are available

  static
    {
      // Any failure to load the class is swallowed, so the wrapper also works where that session
      // class is absent.
      oc4j_session_class = null;

      try
	{
	  oc4j_session_class = Class.forName( OC4J_SESSION_CLASSNAME );
	}
      catch( Throwable t )
	{
	}
    }
  
  /**
   * Runs the four-argument constructor, then overrides the default session-sharing flag.
   */
  public JspUniversalHttpRequest( HttpServletRequest inReq,
			  HttpServletResponse inResponse,
			  ServletContext inSC,
			  boolean translate,
                          boolean sessionSharing )
  {
    this(inReq, inResponse, inSC, translate);
    this.sessionSharing = sessionSharing;
  }

  public JspUniversalHttpRequest( HttpServletRequest inReq,
				  HttpServletResponse inResponse,
				  ServletContext inSC,
				  boolean translate )
  {
    super(inReq);
    request = inReq;
    response = inResponse;
    sc = inSC;
    translateParams = translate;
    
    // Registering this wrapper in the wrapped request lets code holding only the container request
    // find it; if the request throws, attributes are kept locally for the life of this wrapper.
    try
    {
      // We are going to put ourselves in the native attributes if possible
      request.setAttribute( "oracle.jsp.JspRequest", this );
    }
    catch( Throwable t )
    {
      localAttributes = true;
      attributes = new Hashtable();
    }
    
    // Decided once per wrapper, so adding or removing the globals attribute later does not switch
    // session handling for this request.
    setNativeSession();
  }
  
  private void setNativeSession()
  {
    Object globalInst = sc.getAttribute("oracle.jsp.jspGlobals");
    nativeSession = (globalInst == null);
  }
  
  final public Object getAttribute( String name )
  {
    // Local attributes are checked first and the wrapped request is the fallback; any failure from
    // the wrapped request reads as a missing attribute (null).
    if (localAttributes) 
    {
      Object o = getLocalAttribute(name);
        if (o != null) return o;

        try
        {
          return request.getAttribute(name);
        }
        catch (Throwable t)
        {
          return null;
        }
    }
    else
      return request.getAttribute( name );
  }
  
  synchronized private Object getLocalAttribute( String name )
  {
    return attributes.get( name );
  }
  
  final public Enumeration getAttributeNames()
  {
    // With local attributes only the local names are listed, even though getAttribute can also
    // return values from the wrapped request.
    if( localAttributes )
      return getLocalAttributeNames();
    else return request.getAttributeNames();
  }
  
  synchronized private Enumeration getLocalAttributeNames()
  {
    return attributes.keys();
  }
  
  public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException
  {
    try
    {
      // On failure nothing is rethrown: the encoding is remembered and translation switched on, so
      // this wrapper decodes parameters instead.
      request.setCharacterEncoding( encoding );
    }
    catch( Throwable t )
    {
      // fall back to translating the parameters ourselves
      givenEncoding = encoding;
      translateParams = true;
    }
  }
  
  final public String getCharacterEncoding()
  {
    return (givenEncoding != null) ? givenEncoding : request.getCharacterEncoding();
  }

  final public int getContentLength()
  {
    return request.getContentLength();
  }
  
  final public String getContentType()
  {
    return request.getContentType();
  }
  
  final public ServletInputStream getInputStream() throws IOException
  {
    return request.getInputStream();
  }
  
  final public String getParameter(String name)
  {
    if( translateParams )
      return getTranslatedParameter( name );
    else return request.getParameter( name );
  }

  private String getTranslatedCharacterEncoding()
  {
    return (OracleJspRuntime.getCharacterEncoding(this, response));
  }
  
  private String getTranslatedParameter( String name )
  {
    // The name is first encoded into the one-char-per-byte form the raw parameter uses, then the
    // raw value is re-decoded with the same encoding.
    String encoding = getTranslatedCharacterEncoding();
    String transName = translateParamName( name, encoding );
    return translateString( request.getParameter( transName ), encoding );
  }
  
  final public Enumeration getParameterNames()
  {
    if( translateParams )
      return getTranslatedParameterNames();
    else return request.getParameterNames();
  }

  private Enumeration getTranslatedParameterNames()
  {
    Enumeration e = request.getParameterNames();
    // A null enumeration from the wrapped request is passed through as is.
    if( e == null )
      return e;
    Vector names = new Vector(10,10);
    String encoding = getTranslatedCharacterEncoding();
    while( e.hasMoreElements() )
    {
      // Each raw name is re-decoded; getParameter and getParameterValues map such decoded names
      // back through translateParamName, so the names listed here can be looked up.
      names.addElement( translateString( (String)e.nextElement(), encoding ));
    }

    return names.elements();
  }
  
  final public String[] getParameterValues( String name )
  {
    if( translateParams )
      return getTranslatedParameterValues( name );
    else return request.getParameterValues( name );
  }
  
  private String[] getTranslatedParameterValues( String name )
  {
    String encoding = getTranslatedCharacterEncoding();
    String transName = translateParamName( name, encoding );
    String paramValues[] = request.getParameterValues( transName );
    // Null and empty arrays are returned as they are; otherwise a new array is filled, leaving the
    // wrapped request's array untouched.
    if( (paramValues == null) || (paramValues.length == 0) )
      return paramValues;
    String paramValuesReturn[] = new String[paramValues.length];
    for( int i = 0 ; i < paramValues.length ; i++ )
    {
      paramValuesReturn[ i ] = translateString( paramValues[ i ], encoding );
    }
    return paramValuesReturn;
  }

  final public String getProtocol()
  {
    return request.getProtocol();
  }
  
  final public String getScheme()
  {
    return request.getScheme();
  }
  
  final public String getServerName()
  {
    return request.getServerName();
  }
  
  final public int getServerPort()
  {
    return request.getServerPort();
  }
  
  final public BufferedReader getReader() throws IOException
  {
    return request.getReader();

  }
  
  final public String getRemoteAddr()
  {
    return request.getRemoteAddr();
  }
  
  final public String getRemoteHost()
  {
    return request.getRemoteHost();
  }
  
  final public void setAttribute( String key, Object o )
  {
    if( localAttributes )
      setLocalAttribute( key, o );
    
    else 
    {
      try
      {
        // An IllegalStateException from the wrapped request is ignored, so the attribute is then
        // silently not set.
        request.setAttribute( key, o );
      }
      catch (IllegalStateException ise)
      {
      }
    }
  }
  synchronized private void setLocalAttribute( String key, Object o )
  {
    // A null value removes the key, since Hashtable rejects null values with a
    // NullPointerException.
    if( o == null )
      removeAttribute( key );
    else
      attributes.put( key, o );
  }

  final public String getRealPath(String path)
  {
    // For the request class named here, when the context is a JspUniversalContext, that context
    // resolves the path and no app-path prefix is added.
    if( request.getClass().getName().equals("org.apache.jserv.JServConnection"))
    {
      if( sc instanceof JspUniversalContext )
      {
	JspUniversalContext juc = (JspUniversalContext)sc;
	return juc.getRealPath(path);
      }
    }

    initializeAppPath();
    // Example: appPath "/app/" and path "/x.jsp" are resolved as "/app/x.jsp".
    if( !appPathIsRoot )  // make the path app-relative
    {
      return (request.getRealPath(addAppPath(path)));
    }
    else return (request.getRealPath(path));
  }

  
  final public String getAuthType()
  {
    return request.getAuthType();
  }
  
  final public Cookie[] getCookies()
  {
    return request.getCookies();
  }
  
  final public long getDateHeader(String name)
  {
    return request.getDateHeader( name );
  }
  
  final public String getHeader(String name)
  {
    return request.getHeader( name );
  }
  
  final public Enumeration getHeaderNames()
  {
    return request.getHeaderNames();
  }
  
  final public int getIntHeader(String name)
  {
    return request.getIntHeader( name );
  }
  
  final public String getMethod()
  {
    return request.getMethod();
  }
  
  final public String getPathInfo()
  {
    // Example: appPath "/app/" and container path info "/app/x" give "/x"; path info that does not
    // contain "/app" gives null.
    initializeAppPath();
    if( appPathIsRoot )
      return request.getPathInfo();
    else return removeAppPath( request.getPathInfo() );
  }
  
  final public String getPathTranslated()
  {
    return request.getPathTranslated();
  }
  
  final public String getQueryString()
  {
    return request.getQueryString();
  }
  
  final public String getRemoteUser()
  {
    return request.getRemoteUser();
  }
  
  final public String getRequestedSessionId()
  {
    return request.getRequestedSessionId();
  }
  
  final public String getRequestURI()
  {
    return request.getRequestURI();
  }
  
  final public String getServletPath()
  {
    // Same stripping as getPathInfo, so with appPath "/app/" a container servlet path of "/app"
    // becomes "/".
    initializeAppPath();
    if( appPathIsRoot )
    {
      return request.getServletPath();
    }
    else 
    {
      return removeAppPath( request.getServletPath() );
    }
  }

  final public HttpSession getSession(boolean create)
  {
    /* public HttpSession getSession ()  is actually marked final elsewhere 
       in this class so it is probably wise to do the same here. */ 
    HttpSession session;
    
    if (nativeSession) 
    {
      session = request.getSession(create);
    }
    else
    {
      session = (HttpSession) getJspSession(create);
    }
    
    /* if there is a session, and there is either no oc4j or this session 
    is not a descendant of the oc4j class, then store the session manager 
    directly in the session, and store the session value in the request 
    as an attribute */  
         
    if ((session != null) && (  (oc4j_session_class == null) ||
                                (!oc4j_session_class.isAssignableFrom( session.getClass() ))))
    {
      Object sm = sc.getAttribute("oracle.jsp.jspSessionMgr");
      if (sm != null) 
      {
	// An existing manager value in the session is left in place.
	if (session.getValue("oracle.jsp.jspSessionMgr") == null)
	  session.putValue("oracle.jsp.jspSessionMgr", sm);
      }
      // Goes through setAttribute, so with local attributes the session lands in the private table
      // rather than the wrapped request.
      setAttribute("oracle.jsp.JspSession", session);
    }
    return session;
  }
    
  final public HttpSession getSession()
  {
    // Unlike getSession(boolean), this path neither copies the session manager nor sets the
    // session request attribute.
    if (nativeSession) 
    {
      return request.getSession();
    }
    else
    {
      return (HttpSession) getJspSession(true);
    }
  }
  
  final public boolean isRequestedSessionIdValid()
  {
    return request.isRequestedSessionIdValid();
  }
  
  final public boolean isRequestedSessionIdFromCookie()
  {
    return request.isRequestedSessionIdFromCookie();
  }
  
  final public boolean isRequestedSessionIdFromURL()
  {
    return request.isRequestedSessionIdFromURL();
  }
  
  final public boolean isRequestedSessionIdFromUrl()
  {
    return request.isRequestedSessionIdFromURL();
  }
  
  final public Locale getLocale()
  {
    return request.getLocale();
  }
  
  final public Enumeration getLocales()
  {
    return request.getLocales();
  }
  
  final public boolean isUserInRole( String role )
  {
    return request.isUserInRole( role );
  }
  
  final public Principal getUserPrincipal()
  {
    return request.getUserPrincipal();
  }
  
  final public Enumeration getHeaders( String name )
  {
    return request.getHeaders( name );
  }
  
  final public String getContextPath()
  {
        try
        {
          return request.getContextPath();
        }
        catch (NoSuchMethodError err)
        {
          /** For JServ, rethrow the error if the servlet path
              appears in the request URI **/	
          if (request.getClass().getName().equals("org.apache.jserv.JServConnection"))
          {
            // For this request class the missing-method error is rethrown only when the servlet
            // path occurs inside the request URI; otherwise the path is derived below.
            String sp = request.getServletPath();
            String uri = request.getRequestURI();
            if (uri != null && sp != null && sp.length() != 0 && uri.indexOf(sp) != -1)
              throw err;
          }
                
          //  Just get and intersect the requestURI and the pathInfo.
          String reqURI = getRequestURI();
          // This is the wrapper's own getPathInfo, with the app path already stripped. The context
          // path is the URI before the first occurrence of the path info: URI "/ctx/foo.jsp" and
          // path info "/foo.jsp" give "/ctx"; a null on either side gives "".
          String pathInfo = getPathInfo();
          if (reqURI == null || pathInfo == null)
            return "";
                
          reqURI = reqURI.trim();
          pathInfo = pathInfo.trim();
            
          int i = reqURI.indexOf(pathInfo);
          if (i==-1)
                {
            // should never happen
            // not fully spec complaint behavior
            // but do not want user to get unexpected value
            throw new IllegalArgumentException("no_context_path: requestURI:"+reqURI+" pathInfo:"+pathInfo);
          }
          return reqURI.substring(0,i);
        }
  }

  final public void removeAttribute( String name )
  {
    if( localAttributes )
      attributes.remove( name );
    else request.removeAttribute( name );
  }

  final public boolean isSecure()
  {
    return request.isSecure();
  }

  public RequestDispatcher getRequestDispatcher(String path) 
  {
    return request.getRequestDispatcher(path);
  }

  private JspHttpSession getJspSession (boolean create)
  {
    HttpSession httpSession = null;
    JspHttpSession session = null;

    String fullAppPath = null;
    // Stored JSP sessions are keyed by this path plus a fixed suffix, so each application path has
    // its own entry in one container session; "/" is used when the attribute is absent.
    fullAppPath = (String) sc.getAttribute("oracle.jsp.jspFullApplicationPath");
    if(fullAppPath == null)
      fullAppPath = "/";

    // Never creates a container session; with none, no stored JSP session can be found and only a
    // newly built one can be returned.
    httpSession = request.getSession(false);
    if (httpSession != null) 
    {
      try 
      {
        session = (JspHttpSession) httpSession.getValue(fullAppPath +
				 "oracle.jsp.JspSession");
      }
      catch (IllegalStateException ise)
      {
      }
      if (session != null)
      {
        try 
        {
          // Called only to probe validity: an invalidated stored session throws
          // IllegalStateException.
          session.isNew();
        }
        catch (IllegalStateException ise) 
        {
          // the stored session has been invalidated, drop it
          httpSession.removeValue( fullAppPath + "oracle.jsp.JspSession");
          session = null;
        }
      }
    }
      
    if (session != null) 
    {
      // A found session is rebound to the current container session and marked accessed before
      // being returned.
      session.setNative( httpSession );
      session.setAccessed();
    }
    // A new session is built only when none was found and creation was requested; otherwise the
    // result may be null.
    if ((session == null) && (create)) 
    {
      // let's create one of our own
      return new JspUniversalHttpSession( sc,this,response, this.sessionSharing);
    }
    return session;
  }

  public final HttpServletResponse getResponse()
  {
    return response;
  }

  public HttpServletRequest getNativeRequest()
  {
    return request;
  }

  private JspHttpSession getJspSession()
  {
    return getJspSession(true);
  }
  
  private void initializeAppPath( )
  {
    // Read from the context on first use only; later changes to the context attribute are not seen
    // by this wrapper.
    if( appPath == null )
    {
      appPath = (String)sc.getAttribute( "oracle.jsp.jspApplicationPath" );
      
      // Default to the root when no application path is set.
      if( appPath == null )
        appPath = "/";
      
      if( appPath.equals("/") )
        appPathIsRoot = true;
      else appPathIsRoot = false;
    }
  }

  /**
   * Relies on appPath ending in "/"; a leading slash on path is dropped so the two are not
   * doubled.
   */
  private String addAppPath( String path )
  {
    if( (path != null) && (!appPathIsRoot) )
    {
      if( path.charAt( 0 ) == '/' )
      {
        return (appPath + path.substring(1));
      }
      else return (appPath + path);
    }
    else return path;
  }
  
  /**
   * Drops the trailing "/" from appPath, finds that in path and returns what follows it: with
   * appPath "/app/", path "/app/x.jsp" gives "/x.jsp", "/app" gives "/", and a path lacking "/app"
   * gives null. Callers run initializeAppPath first so appPath is set.
   */
  private String removeAppPath( String path )
  {
    if( path == null )
      return path;
    // e.g. appPath = /appname/ , path = /appname/servlet
    String localAppPath = appPath.substring(0, appPath.length() - 1);
    int loc = path.indexOf( localAppPath );
    
    if (loc == -1)
      return null;
    
    // The path is exactly the application path
    if (path.length() == localAppPath.length()) 
    {
      return "/" ;
    }
    else
      return (path.substring(loc + localAppPath.length() ));
  }

  // Methods to control the character encoding
  public boolean getTranslateParams()
  {
    return translateParams;
  }

  public void setTranslateParams(boolean translateParams)
  {
    this.translateParams = translateParams;
  }
  
  /**
   * Each char's low eight bits become one byte, undoing a decode that turned each byte into one
   * char; the bytes are then decoded again with the given encoding, or the platform default when
   * it is null. Example: chars 0xC3 0xA9 decoded as UTF-8 give the single char "é". Null or empty
   * input, and an unsupported encoding, return the input unchanged.
   */
  public static String translateString( String untranslatedParam,
				 String httpCharEncoding )
  {
    if( (untranslatedParam == null) || (untranslatedParam.length() == 0) )
      return untranslatedParam;
    String translatedParam;
    // get String characters as regular Java characters
    char[] ca = untranslatedParam.toCharArray();
    // create byte array to then be converted
    byte[] ba = new byte[ca.length];
    for( int i = 0 ; i < ca.length ; i++ )
      ba[ i ] = (byte)ca[ i ];
    
    // Now convert byte array to hopefully proper String
    try
      {
  if( httpCharEncoding == null )
    translatedParam = new String(ba);
  else translatedParam = new String(ba, httpCharEncoding);
      }
    catch(UnsupportedEncodingException e)
      {
  translatedParam = untranslatedParam;
      }
    return translatedParam;
  }
  
  /**
   * Works in the opposite direction to translateString: the name is encoded with the given
   * encoding, or the platform default when null, and the bytes are read back as ISO-8859-1, one
   * char per byte. Example: "é" with UTF-8 becomes the two chars 0xC3 0xA9. An unsupported
   * encoding returns the name unchanged.
   */
  public static String translateParamName( String untranslatedParamName,
				    String httpCharEncoding )
  {
    String translatedParamName;
    try
      {
  if( httpCharEncoding == null )
    translatedParamName = new String(untranslatedParamName.getBytes(),
				     "ISO8859_1");
  else translatedParamName = new String(untranslatedParamName.getBytes(httpCharEncoding),
					"ISO8859_1");
      }
    catch(UnsupportedEncodingException e)
      {
  translatedParamName = untranslatedParamName;
      }
    return translatedParamName;
  }
  
  /**
   * During an include the include servlet-path attribute wins, with the app path stripped unless
   * it is root; otherwise the regular servlet path is returned.
   */
  public String getIncludedServletPath() 
    {  
      // check to see if this request was included
      // if so, return included servlet path, otherwise just return servlet path
      
      String path = (String)this.getAttribute("javax.servlet.include.servlet_path");
      if( path != null ) 
        {
          initializeAppPath();
          if( appPathIsRoot )
            {
        return path;
            }
          else 
            {
              return removeAppPath( path );
            }
        }
      else if(path != null) 
        {
          return path;
        }
      else
        {
          return( getServletPath() );
        }
    }
  
  /**
   * During an include the include path-info attribute wins, with the app path stripped unless it
   * is root; otherwise the regular path info is returned.
   */
  public String getIncludedPathInfo() 
  {
    // check to see if this request was included
    // if so, return included path info, otherwise just return path info
    
    String path = (String)this.getAttribute("javax.servlet.include.path_info");
    if( path != null ) 
      {
        initializeAppPath();
        if( appPathIsRoot )
          {
      return path;
          }
        else 
          {
      return removeAppPath( path );
          }
      }
    else if(path != null) 
      {
        return path;
      }
    else
      {
        return( getPathInfo() );
      }
  }

  /**
   * Keys come from getParameterNames and values from getParameterValues, so with translation on,
   * the map holds decoded names mapped to decoded value arrays.
   */
  public Map getParameterMap() {

        if(parametersMap != null)
               return parametersMap;

        Enumeration keyEnum =this.getParameterNames();
        HashMap hm = new HashMap();
        while( keyEnum.hasMoreElements() ){
          String key = (String) keyEnum.nextElement();
          String[] paramValue = this.getParameterValues(key);
          hm.put(key,paramValue);
      }

        parametersMap = hm;
        return parametersMap;
  }

  public StringBuffer getRequestURL() {
    return request.getRequestURL();
  }

  public int getRemotePort() {
    return 0;
  }

  public String getLocalName() {
    return null;
  }
  public String getLocalAddr() {
    return null;
  }
  public int getLocalPort() {
    return 0;
  }
}
