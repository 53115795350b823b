package oracle.jsp.runtime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A request made by the JSP runtime around the container's own request. Besides the request
 * methods it gives the wrapped native request, the response it was made for, and whether
 * parameters are translated to the page's character encoding.
 */
public interface JspHttpRequest 
{
	/**
	 * The container's request under this one (never a JspHttpRequest itself unless wrappers
	 * are nested; callers unwrap in a loop).
	 */
	HttpServletRequest getNativeRequest();

	/**
	 * The response this request was created with.
	 */
	HttpServletResponse getResponse();

	/**
	 * True when parameter names and values are translated to the page's character encoding.
	 */
	boolean getTranslateParams();

	Object getAttribute(String name);

	Enumeration getAttributeNames();

	void setAttribute(String name, Object value);

	void removeAttribute(String name);

	String getCharacterEncoding();

	void setCharacterEncoding(String env) throws UnsupportedEncodingException;

	int getContentLength();

	String getContentType();

	ServletInputStream getInputStream() throws IOException;

	BufferedReader getReader() throws IOException;

	Enumeration getParameterNames();

	String[] getParameterValues(String name);

	String getProtocol();

	String getScheme();

	String getServerName();

	int getServerPort();

	String getRemoteAddr();

	String getRemoteHost();

	String getRealPath(String path);

	Locale getLocale();

	Enumeration getLocales();

	boolean isSecure();

	RequestDispatcher getRequestDispatcher(String path);

	String getAuthType();

	Cookie[] getCookies();

	long getDateHeader(String name);

	String getHeader(String name);

	Enumeration getHeaders(String name);

	Enumeration getHeaderNames();

	int getIntHeader(String name);

	String getMethod();

	String getPathInfo();

	String getPathTranslated();

	String getContextPath();

	String getQueryString();

	String getRemoteUser();

	boolean isUserInRole(String role);

	Principal getUserPrincipal();

	String getRequestedSessionId();

	String getRequestURI();

	StringBuffer getRequestURL();

	String getServletPath();

	HttpSession getSession(boolean create);

	boolean isRequestedSessionIdValid();

	boolean isRequestedSessionIdFromCookie();

	boolean isRequestedSessionIdFromURL();
}
