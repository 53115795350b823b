package oracle.jsp.app;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import javax.servlet.ServletContext;

import oracle.jsp.provider.JspResourceProvider;
import oracle.jsp.runtime.JspServletContext;
import oracle.jsp.util.JspVersion;

/**
 * Holds the Globals instance and its info for one application. Construction registers this object
 * with the application and fires the start event.
 */
public class JspGlobals
{

	// list of constants used for globals info
	public static final String GLOBALS = "Globals";
	public static final String GLOBALS_JSP = "globals.jsa";
	public static final String GLOBALS_JAVA = "Globals.java";
	public static final String GLOBALS_CLASS = "Globals.class";
	public static final String GLOBALS_SERIAL = "globals.ser";

	// instance associated with this globals
	private Object instance;

	// resource provider associated with this globals
	private JspResourceProvider provider;

	// globals serialization resource provider
	private JspResourceProvider repository;

	// application path associated with this globals
	private String path;

	// application associated with this globals
	private JspApplication application;

	// modified time associated with this globals
	private long modified;

	// global information
	private Object globalInfo;

	// flag which indicates that globals info has been serialized
	private boolean hasSerialized;

	/**
	 * Creates a new <code>JspGlobals</code> instance.
	 * @param gInst instance of the Globals class
	 * @param inApp application associated with this globals
	 * @param inPath application path associated with this globals
	 * @param resP resource provider for this globals
	 * @param resR resource provider for globals serialization
	 * @param inModified modified date of the globals page
	 * @param inGlobalInfo globals configuration information
	 *
	 */
	public JspGlobals(Object gInst, JspApplication inApp, String inPath, JspResourceProvider resP,
	JspResourceProvider resR, long inModified, Object inGlobalInfo)
	{
		// set instance variables
		path = inPath;
		provider = resP;
		repository = resR;
		instance = gInst;
		application = inApp;
		modified = inModified;
		globalInfo = inGlobalInfo;
		hasSerialized = false;

		// set globals in application
		ServletContext sc = application.getServletContext();
		
        // JSDK 2.0 Changes
        if(JspVersion.getServletVersion(application.getNativeServletContext()) == 1){
        	((JspServletContext) sc).setAttribute("oracle.jsp.jspGlobals",instance);
		}else{
			// Puts the instance in the context so pages can reach it by attribute name.
			sc.setAttribute("oracle.jsp.jspGlobals",instance);
		}
		// Must precede the start event, because notifyApplicationEvent returns early while the
		// application has no globals.
		application.setGlobals(this);

		// fire/notify application onStart event
		application.notifyApplicationEvent(0);
	}

	/**
	 * Invalidate this globals object.
	 *
	 */
	public void invalidate()
	{
		//process Java lifecycle event now
		ServletContext sc = application.getServletContext();
		// The context flag makes the end event fire at most once per context, even if invalidate
		// runs again or another globals object shares the context.
		String didNotify = (String) sc.getAttribute("oracle.jsp.appOnEndNotified");
		if (didNotify == null)
		{
			application.notifyApplicationEvent(1);

			// set notified flag in servlet context
			if(JspVersion.getServletVersion(sc) == 1){
				((JspServletContext)sc).setAttribute("oracle.jsp.appOnEndNotified","true");
			}else{
				sc.setAttribute("oracle.jsp.appOnEndNotified","true");
			}
		}

            // serialize globals info, if any
            serializeInfo();

            // remove globals attribute from application servlet context
            if(JspVersion.getServletVersion(sc) == 1){
                // JSDK 2.0 Changes
                ((JspServletContext)sc).removeAttribute("oracle.jsp.jspGlobals");
            }else{
                sc.removeAttribute("oracle.jsp.jspGlobals");
            }
	}

	/**
	 * Restores the globals information from an application
	 * resource repository.
	 *
	 */
	static public Object deserializeInfo(JspResourceProvider repository)
	{
		InputStream s = null;
		ObjectInputStream is = null;
		Object info = null;

		try
		{
			// Any failure, including a missing globals.ser, returns null. Closing the object
			// stream also closes the underlying stream.
			s = repository.fromStream(GLOBALS_SERIAL);
			is = new ObjectInputStream(s);
			info = is.readObject();
			is.close();
			return info;
		}
		catch (Exception e)
		{
			try
			{
				if (is != null) is.close();
				else if(s != null)
					s.close();
			}

			catch (Exception ioe) { /* do nothing */ }
			return null;
		}
	}

	/**
	 * Serializes the globals information to an application
	 * resource repository. This method is called during
	 * the invalidation of this globals.
	 *
	 */
	public void serializeInfo()
	{
		// do not serialize more than once!
		if (hasSerialized) return;

		// hasSerialized is set only after a successful write, so a failed write is tried again on
		// the next call. A successful write is never repeated.
		OutputStream s = null;
		ObjectOutputStream os = null;

		try
		{
			s = repository.toStream(GLOBALS_SERIAL);
			os = new ObjectOutputStream(s);
			os.writeObject(globalInfo);
			os.close();
		}
		catch (Exception e)
		{
			try
			{
				if (os != null) os.close();
				else if(s != null)
					s.close();
			}
			catch (Exception ioe) { /* do nothing */ }
			return;
		}

		hasSerialized = true;
	}

	/**
	 * Returns the application path associated with this globals.
	 *
	 */
	public String getPath()
	{
		return path;
	}

	/**
	 * Returns the full application path associated with this globals.
	 *
	 */
	public String getFullPath()
	{
		return provider.translateToContextPath(path);
	}

	/**
	 * Returns the resource provider associated with this globals.
	 *
	 */
	public JspResourceProvider getProvider()
	{
		return provider;
	}

	/**
	 * Returns the instance associated with this globals.
	 *
	 */
	public Object getInstance()
	{
		return instance;
	}

	/**
	 * Returns the application associated with this globals.
	 *
	 */
	public JspApplication getApplication()
	{
		return application;
	}

	/**
	 * Returns the modified time of this globals.
	 *
	 */
	public long getModified()
	{
		return modified;
	}

	/**
	 * Returns global information associated with this globals.
	 *
	 */
	public Object getGlobalInfo()
	{
		return globalInfo;
	}

	/**
	 * Returns <code>true</code> if there is a newer globals page.
	 *
	 */
	public boolean hasChanged() throws IOException
	{
		// get latest globals page modified time
		try { return modified < provider.getLastModified(GLOBALS_JSP); }
		catch (FileNotFoundException fnf) { return true; }
	}

}
