/*
 * Wraps the container's native HttpSession so that each JSP application gets its own session
 * object on top of it. The constructor gets or creates the native session, stores the wrapper in
 * it under a per-application key, and fires the start event. Attributes live in a local table;
 * with session sharing on, they are also written to and removed from the native session. Reads
 * fall back to the native session when the local table has no entry. Invalidation or unbinding
 * runs cleanupClientData once, after which every accessor that calls assertValid throws.
 */
package oracle.jsp.provider;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.jsp.PageContext;

import oracle.jsp.event.JspScopeEvent;
import oracle.jsp.event.JspScopeListener;
import oracle.jsp.event.SessionEvent;
import oracle.jsp.event.SessionListener;
import oracle.jsp.runtime.JspHttpRequest;
import oracle.jsp.runtime.JspHttpSession;
import oracle.jsp.runtime.OraclePageContext;
import oracle.jsp.util.JspUtil;

public class JspUniversalHttpSession 
implements JspHttpSession, HttpSession, HttpSessionBindingListener 
{
	// Name of the message table for this class
	private static final String MESSAGE_FILE = "oracle.jsp.provider.LocalStrings";
	/**
	 * Loaded when the class initializes, so a missing bundle makes class loading fail rather than
	 * a later call.
	 */
	private static ResourceBundle msgs = ResourceBundle.getBundle(MESSAGE_FILE);

	/**
	 * Event codes for notifySessionEvent; any value other than SESSION_ONSTART is sent as an end
	 * event.
	 */
	protected final int SESSION_ONSTART = 0;
	protected final int SESSION_ONEND = 1;

	/**
	 * Read from the servlet context in the constructor; when it is null, no start or end events
	 * are sent.
	 */
	private SessionListener sl;
	private ServletContext sc;
	private String appPath;
	private HttpSession session; 
	private boolean isValid;
	/**
	 * Set by cleanupClientData so that a second unbind, such as the one destroy causes when it
	 * removes this wrapper from the native session, does nothing.
	 */
	private boolean unbound;
	private boolean isNew;
	/**
	 * Key under which this wrapper sits in the native session, e.g. "/oracle.jsp.JspSession" when
	 * the context gives no application path; invalidate relies on the shared suffix to find other
	 * applications' wrappers.
	 */
	private String id; 
	/**
	 * Id reported by getId: the native session id, a dot, then the text after the last '@' of the
	 * default toString, e.g. "ABC.1f2e".
	 */
	private String uid; 
	private long createTime;
	private long lastAccessedTime;
	private Hashtable attributes;
	/**
	 * When false, attributes never reach the native session, and putValue, removeValue and
	 * cleanupClientData call binding listeners themselves.
	 */
	private boolean sessionSharing = true;

    public JspUniversalHttpSession(ServletContext inSC, JspHttpRequest request, HttpServletResponse response)
	{
		this(inSC, request, response, true);
	}

    public JspUniversalHttpSession(ServletContext inSC, JspHttpRequest request, HttpServletResponse response, boolean sessionSharing)
	{
		this.sessionSharing = sessionSharing;
		sc = inSC;
		sl = (SessionListener)sc.getAttribute("oracle.jsp.jspGlobals");
		appPath = (String)sc.getAttribute("oracle.jsp.jspFullApplicationPath");

		if (appPath == null) appPath = "/";

		session = request.getNativeRequest().getSession(true); 
		id = appPath + "oracle.jsp.JspSession"; 
		uid = this.toString(); 
		uid = session.getId()+ "." +uid.substring(uid.lastIndexOf("@")+1); 
		isValid = true;
		isNew = true;
		createTime = lastAccessedTime = System.currentTimeMillis();
		attributes = new Hashtable();
		// Being stored in the native session makes the container call valueUnbound on this wrapper
		// when that session is invalidated or this key is removed.
		session.putValue(id, this);

		//-----------------------------------------------------------
		// Make the session available to page context.
		//-----------------------------------------------------------
		PageContext pc = 
				(PageContext) request.getAttribute(PageContext.PAGECONTEXT);

		if (pc != null && pc instanceof OraclePageContext) {
			((OraclePageContext) pc).setSession( this );
		}
    
		// Fired last, after the wrapper is registered and valid, so a start listener can already
		// use attributes.
		notifySessionEvent(SESSION_ONSTART, (HttpServletRequest)request, response);
	}

	public synchronized long getCreationTime() { 
		assertValid(); 
		return createTime; 
	};

	public synchronized String getId() { 
		assertValid(); 
		return uid;
	};

	public synchronized long getLastAccessedTime() { 
		assertValid();
		return lastAccessedTime;
	};

	public int getMaxInactiveInterval() { 
		assertValid();
		return session.getMaxInactiveInterval(); 
	};

	public Object getAttribute(String name) { 
		return getValue(name);
	}

	public synchronized Object getValue(String name) 
	{
		assertValid();

		// The local table wins; the native lookup runs even with sharing off, and any failure
		// there, such as an already invalidated native session, yields null.
		Object o = attributes.get(name); 

		if (o != null)
		{
			return o;
		} 

		try
		{
			return session.getValue(name);
		} 
		catch(Throwable t) 
		{
			return null;
		}
	}; 

	public synchronized Enumeration getAttributeNames() { 
		return getValueNamesVector().elements(); 
	}

	public synchronized String[] getValueNames() 
	{ 
		Vector buf = getValueNamesVector();
		String[] names = new String[buf.size()];
		buf.copyInto(names);
		return names;
	};

	/**
	 * Local names come first; with sharing on, native names missing from the local table are
	 * appended, so a name held in both appears once.
	 */
	private synchronized Vector getValueNamesVector() 
	{ 
		assertValid();

		Vector buf = new Vector();

		Enumeration namesEnum = attributes.keys(); 

		while(namesEnum.hasMoreElements())
		{
			buf.addElement(namesEnum.nextElement()); 
		}

		if (sessionSharing)
		{
		try {																					
			String[] realNames = session.getValueNames();
	
			for (int i = 0; i < realNames.length; i++) {			
				if (attributes.get(realNames[i]) == null) {			
					buf.addElement(realNames[i]);									
				}												
			}													
		} 													
		catch(Throwable t)
		{
		}
		}

		return buf;
	};

	public void setAttribute(String name, Object value) {
		putValue (name, value);
	}

	/**
	 * A null value removes the attribute, as removeValue does. When sharing, the native session sends binding events and
	 * native failures are ignored.
	 */
	public synchronized void putValue(String name, Object value)
	{
		assertValid();

		// Hashtable rejects null values, so null becomes a removal.
		if (value == null)
		{
			removeValue(name);
			return;
		}

		if (sessionSharing)
		{
		try
		{
			session.putValue(name, value); 
		} 
		catch(Throwable t)
		{
		}
		} 
		else 
		{
			// The old value gets valueUnbound before the new value gets valueBound; storing the
			// same object again gives it both calls.
			Object preValue = attributes.get(name);

			if (preValue != null && preValue instanceof HttpSessionBindingListener) 
			{
				HttpSessionBindingListener listener = 
				(HttpSessionBindingListener) preValue;
				listener.valueUnbound(new HttpSessionBindingEvent(this,name));
			}

			if (value instanceof HttpSessionBindingListener)
			{
				HttpSessionBindingListener listener = 
					(HttpSessionBindingListener) value;
				listener.valueBound(new HttpSessionBindingEvent(this,name));
			}
		}

		// Stored locally in both modes, so getValue still finds it if the native write failed.
		attributes.put(name, value);
	};

  	public void removeAttribute(String name) { 
		removeValue(name);
	}

	public synchronized void removeValue(String name)
	{
  		assertValid(); 

		Object value = attributes.remove(name);

		if (sessionSharing)
		{
		try
		{
			session.removeValue(name);
		} 
		catch(Throwable t)
		{
		}
		} 
		else 
		if (value instanceof HttpSessionBindingListener) 
		{
			HttpSessionBindingListener listener = 
				(HttpSessionBindingListener) value;
			listener.valueUnbound(new HttpSessionBindingEvent(this, name));
		}
	}

	public synchronized void invalidate()
	{
		assertValid(); 

		// Another application's wrapper on the same native session has a key with the same suffix
		// but a different prefix; if one exists, only this key is removed, so that wrapper keeps
		// working.
		String[] names = session.getValueNames();
		boolean otherSessions = false;

		for (int i=0; i < names.length; i++)
		{
			if (names[i].endsWith("oracle.jsp.JspSession") && !names[i].equals(id))
			{
				otherSessions = true;
				break;
			}
		}

		if (otherSessions)
		{
			// Either branch unbinds this wrapper from the native session, which calls valueUnbound
			// and so cleanupClientData.
			session.removeValue(id);
		}
		else
		{
			session.invalidate();
		}

		isValid = false;
	};

	/**
	* Nothing is done on binding.
	*/
	public void valueBound(HttpSessionBindingEvent event)
	{
	};

	/**
	* Called when this object is unbound from the native session.
	*/
	public synchronized void valueUnbound(HttpSessionBindingEvent event)
	{
		cleanupClientData();
	};

	public synchronized boolean isNew()
	{
		assertValid();
		return isNew;
	};

	public void setMaxInactiveInterval(int interval)
	{
		assertValid();
		session.setMaxInactiveInterval(interval);
	};

	public synchronized HttpSessionContext getSessionContext()
	{
		return session.getSessionContext();
	};

	public synchronized void setAccessed()
	{
		lastAccessedTime = System.currentTimeMillis();
		isNew = false;
	}

	public synchronized void setNative(HttpSession nativeSession)
	{
		session = nativeSession;
	}


	/**
	 * Cleanup runs before the key is removed, so the valueUnbound that removal triggers finds
	 * unbound already true and does nothing.
	 */
	public synchronized void destroy() { 
		cleanupClientData();    
		try{
			 session.removeValue(id);
		    } catch(Exception e) {
				// still OK if exception is thrown
			}	
	}

	private void cleanupClientData()
	{
		if (unbound)
		{
			return;
		}

		// Notify user's SessionListener class.
		try
		{
			// Sent before attributes are touched and while isValid is still true, so an end
			// listener can still read them; its failures are swallowed so that cleanup goes on.
			notifySessionEvent(SESSION_ONEND, null, null);
		} catch (Throwable t) {}

		Enumeration namesEnum = attributes.keys(); 

		while(namesEnum.hasMoreElements())
		{
			Object name = namesEnum.nextElement();
			Object value = attributes.get(name); 

			// With sharing on, binding listeners are left to the native removals in the second
			// loop; a value that is a binding listener never gets outOfScope, because of the else.
			if (value instanceof HttpSessionBindingListener)
			{
				if (!sessionSharing) {
				HttpSessionBindingListener listener = 
					(HttpSessionBindingListener) value;

				try {
					listener.valueUnbound(
						new HttpSessionBindingEvent(this, (String) name)
					);
				} catch(Throwable t) {}
				}
			} 
			else
			if (value instanceof JspScopeListener)
			{
				JspScopeListener listener = (JspScopeListener) value;

				try {
					listener.outOfScope(
						new JspScopeEvent(
							sc,
							this, 
							(String) name, 
							PageContext.SESSION_SCOPE
						)
					);
				} catch (Throwable t) {}
			}
		}

		if (sessionSharing) {
		namesEnum = attributes.keys(); // Second loop to cleanup all entries.
		while(namesEnum.hasMoreElements())
		{
			Object name = namesEnum.nextElement();
			try {
				session.removeValue((String) name);
			} catch (Throwable th) {
			}
		}
		}

		isValid = false;
		unbound = true;
		attributes = null;
	}

	// Notifies user's SessionListener class.
	private void notifySessionEvent(int event, HttpServletRequest request,
										HttpServletResponse response)
	{
		if (sl == null) return;

		if (event == SESSION_ONSTART) {
			// Only the start event carries the request, the response and the target page taken
			// from the request URI.
			String page = JspUtil.getTarget(JspUtil.getRequestURI(request));
			SessionEvent se = new SessionEvent(
										this, event, sc, this, request, response, page);
			sl.sessionOnStart(se);
		}
		else {
			SessionEvent se = new SessionEvent(
										this, event, sc, this, null, null, null);
			sl.sessionOnEnd(se);
		}
	}

	private void assertValid() throws IllegalStateException
	{
		if (!isValid)
		{
			throw new IllegalStateException(
				MessageFormat.format(msgs.getString("bad_session"), uid)
			);
		}
	}

	public ServletContext getServletContext()
	{
		return sc;
	}

    public void logout(){
	}

}
