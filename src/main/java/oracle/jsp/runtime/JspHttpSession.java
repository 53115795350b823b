/*
 * Declares the session operations the JSP runtime works through: the HttpSession calls plus calls
 * that mark an access, swap the native session and tear the wrapper down.
 */
package oracle.jsp.runtime;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionContext;

public interface JspHttpSession 
{
	/**
	 * JspUniversalHttpSession clears its new flag here and records the access time.
	 */
	void setAccessed();

	void setNative(HttpSession nativeSession);

	/**
	 * JspUniversalHttpSession runs its cleanup and removes itself from the native session, which
	 * is not invalidated.
	 */
	void destroy();

	long getCreationTime(); 

	String getId(); 

	long getLastAccessedTime(); 

	int getMaxInactiveInterval(); 

	Object getValue(String name); 

	String[] getValueNames(); 

	void putValue(String name, Object value);

	void removeValue(String name);

	void invalidate();

	void valueBound(HttpSessionBindingEvent event);

	void valueUnbound(HttpSessionBindingEvent event);

	boolean isNew();

	void setMaxInactiveInterval(int interval);

	Object getAttribute(String name); 

	Enumeration getAttributeNames();

	void setAttribute(String name, Object value); 

  	void removeAttribute(String name);

	HttpSessionContext getSessionContext();

	ServletContext getServletContext();

}
