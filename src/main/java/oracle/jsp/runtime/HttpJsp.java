/*
 * Base class for generated JSP page servlets. init stores the config, reads lifecycle flags that
 * the page class exposes as public fields, creates or reuses an application-wide globals object,
 * creates a request provider when needed and then calls jspInit. service casts to the HTTP types,
 * sets a default content type, wraps the request through the provider when parameter translation
 * or session events need it, and passes control to _jspService. destroy sends the application-end
 * and out-of-scope notifications at most once per servlet context, then calls jspDestroy. init
 * must run before service or destroy, because both read config and the flags.
 */
package oracle.jsp.runtime;

import java.io.IOException;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

import oracle.jsp.event.ApplicationEvent;
import oracle.jsp.event.ApplicationListener;
import oracle.jsp.event.JspScopeEvent;
import oracle.jsp.event.JspScopeListener;
import oracle.jsp.provider.HttpRequestProvider;
import oracle.jsp.util.JspUtil;
import oracle.jsp.util.JspVersion;

public abstract class HttpJsp
    implements HttpJspPage
{

    public abstract void _jspService(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse)
        throws ServletException, IOException;

    /**
     * Both notifications are guarded by marker attributes in the servlet context. When several
     * pages share one context, only the first page destroyed sends them; later pages find the
     * marker and go straight to jspDestroy.
     */
    public final void destroy()
    {
        ServletContext servletcontext = config.getServletContext();
        if (globalsInst != null && hasApplicationOnEnd && (String)servletcontext.getAttribute("oracle.jsp.appOnEndNotified") == null)
        {
            notifyApplicationEvent((ApplicationListener)globalsInst, ApplicationEvent.APPLICATION_ONEND, config.getServletContext());
            // On a version 1 context the marker is set through the JspServletContext cast instead
            // of the plain interface.
            if (JspVersion.getServletVersion(servletcontext) == 1)
                ((JspServletContext)servletcontext).setAttribute("oracle.jsp.appOnEndNotified", "true");
            else
                servletcontext.setAttribute("oracle.jsp.appOnEndNotified", "true");
        }
        if ((String)servletcontext.getAttribute("oracle.jsp.appReleaseNotified") == null)
        {
            // Both branches walk the context attributes and send an out-of-scope event to each
            // JspScopeListener. They differ only in the context type they pass.
            if (servletcontext instanceof JspServletContext)
            {
                JspServletContext jspservletcontext = (JspServletContext)servletcontext;
                notifyOJSPAppRelease(jspservletcontext);
                jspservletcontext.setAttribute("oracle.jsp.appReleaseNotified", "true");
            } else
            {
                notifyAppRelease(servletcontext);
                servletcontext.setAttribute("oracle.jsp.appReleaseNotified", "true");
            }
        }
        jspDestroy();
    }

    // Reads the lifecycle flags that the generated page class exposes as public fields.
    private final void getLifecycleEventHandler()
        throws ServletException
    {
        Class pageClass = getClass();
        String globalsClassName = null;
        try
        {
            // If the page class has no public field of this name, or reading it fails, the page
            // counts as having no globals and all four has* flags stay false.
            globalsClassName = (String)pageClass.getField(GLOBALS_CLASSNAME).get(this);
        }
        catch (Exception exception)
        {
            return;
        }
        if (globalsClassName == null)
            return;
        try
        {
            // Each flag is read on its own, so a missing or unreadable field leaves only that flag
            // false.
            hasApplicationOnStart = pageClass.getField(HAS_APPLICATION_ONSTART).getBoolean(this);
        }
        catch (Exception exception) { }
        try
        {
            hasApplicationOnEnd = pageClass.getField(HAS_APPLICATION_ONEND).getBoolean(this);
        }
        catch (Exception exception) { }
        try
        {
            hasSessionOnStart = pageClass.getField(HAS_SESSION_ONSTART).getBoolean(this);
        }
        catch (Exception exception) { }
        try
        {
            hasSessionOnEnd = pageClass.getField(HAS_SESSION_ONEND).getBoolean(this);
        }
        catch (Exception exception) { }
        ServletContext servletcontext = config.getServletContext();
        // The globals object is shared through the servlet context. Only the first page to
        // initialise creates it and fires application start; later pages reuse the stored instance
        // and send no second start event.
        globalsInst = servletcontext.getAttribute("oracle.jsp.jspGlobals");
        if (globalsInst == null)
        {
            globalsInst = loadGlobals(servletcontext, globalsClassName);
            notifyApplicationEvent((ApplicationListener)globalsInst, ApplicationEvent.APPLICATION_ONSTART, servletcontext);
        }
    }

    /**
     * Takes the provider class name from the request_provider init parameter, or
     * DEFAULT_REQUEST_PROVIDER when the parameter is absent, and builds it with its no-argument
     * constructor. A failed lookup or construction becomes a ServletException carrying the cause's
     * text.
     */
    private void getRequestProvider(ServletConfig servletconfig)
        throws ServletException
    {
        String providerClassName = servletconfig.getInitParameter(REQUEST_PROVIDER);
        if (providerClassName == null)
            providerClassName = DEFAULT_REQUEST_PROVIDER;
        Class providerClass;
        try
        {
            providerClass = Class.forName(providerClassName);
        }
        catch (ClassNotFoundException classnotfoundexception)
        {
            throw new ServletException(classnotfoundexception.toString());
        }
        try
        {
            requestProvider = (HttpRequestProvider)providerClass.newInstance();
        }
        catch (Exception exception)
        {
            throw new ServletException(exception.toString());
        }
    }

    public final ServletConfig getServletConfig()
    {
        return config;
    }

    public String getServletInfo()
    {
        return "HttpJsp servlet";
    }

    public final void init(ServletConfig servletconfig)
        throws ServletException
    {
        // config must be set first, because getLifecycleEventHandler reads the servlet context
        // from it.
        config = servletconfig;
        getLifecycleEventHandler();
        String translateParam = servletconfig.getInitParameter("translate_params");
        // Boolean.valueOf gives true only for "true" in any case, so a value such as "yes" turns
        // translation off.
        if (translateParam != null)
            translateParams = Boolean.valueOf(translateParam).booleanValue();
        // The provider is created only under these conditions, and service calls it only under
        // conditions that imply them.
        if (translateParams || hasSessionOnStart || hasSessionOnEnd)
            getRequestProvider(servletconfig);
        jspInit();
    }

    public void jspDestroy()
    {
    }

    public void jspInit()
    {
    }

    /**
     * On a version 1 context this logs the no_events message and throws. Otherwise it instantiates
     * the named class and stores it under the shared attribute, so later pages find it there.
     */
    private Object loadGlobals(ServletContext servletcontext, String className)
        throws ServletException
    {
        Object obj = null;
        if (JspVersion.getServletVersion(servletcontext) == 1)
        {
            String message = msgs.getString("no_events");
            servletcontext.log(message);
            throw new ServletException(message);
        }
        try
        {
            obj = Class.forName(className).newInstance();
        }
        catch (Exception exception)
        {
            throw new ServletException(exception.toString());
        }
        servletcontext.setAttribute("oracle.jsp.jspGlobals", obj);
        return obj;
    }

    /**
     * Attributes that are not JspScopeListener instances are skipped. The same scope code 4 is
     * passed here and in notifyOJSPAppRelease.
     */
    private void notifyAppRelease(ServletContext servletcontext)
    {
        Enumeration enumeration = servletcontext.getAttributeNames();
        do
        {
            if (!enumeration.hasMoreElements())
                break;
            String name = (String)enumeration.nextElement();
            Object attribute = servletcontext.getAttribute(name);
            if (attribute != null && (attribute instanceof JspScopeListener))
                ((JspScopeListener)attribute).outOfScope(new JspScopeEvent(servletcontext, servletcontext, name, 4));
        } while (true);
    }

    /**
     * Any event type other than APPLICATION_ONSTART is delivered as applicationOnEnd.
     */
    private void notifyApplicationEvent(ApplicationListener applicationlistener, int eventType, ServletContext servletcontext)
    {
        if (eventType == ApplicationEvent.APPLICATION_ONSTART)
            applicationlistener.applicationOnStart(new ApplicationEvent(this, eventType, servletcontext));
        else
            applicationlistener.applicationOnEnd(new ApplicationEvent(this, eventType, servletcontext));
    }

    private void notifyOJSPAppRelease(JspServletContext jspservletcontext)
    {
        Enumeration enumeration = jspservletcontext.getAttributeNames();
        do
        {
            if (!enumeration.hasMoreElements())
                break;
            String name = (String)enumeration.nextElement();
            Object attribute = jspservletcontext.getAttribute(name);
            if (attribute != null && (attribute instanceof JspScopeListener))
                ((JspScopeListener)attribute).outOfScope(new JspScopeEvent((ServletContext)jspservletcontext, jspservletcontext, name, 4));
        } while (true);
    }

    public final void service(ServletRequest servletrequest, ServletResponse servletresponse)
        throws ServletException, IOException
    {
        // These casts assume HTTP objects; any other request or response type raises
        // ClassCastException.
        HttpServletRequest httpservletrequest = (HttpServletRequest)servletrequest;
        HttpServletResponse httpservletresponse = (HttpServletResponse)servletresponse;
        JspUtil.setDefaultContentType(httpservletrequest, httpservletresponse);
        // The request is wrapped only when it is not already a JspHttpRequest and either
        // translation is on, or session events exist and globals were loaded. Example: with
        // translateParams false, hasSessionOnEnd true and globalsInst null, the request stays
        // unwrapped.
        if (!(httpservletrequest instanceof JspHttpRequest) && (translateParams || globalsInst != null && (hasSessionOnStart || hasSessionOnEnd)))
            httpservletrequest = requestProvider.getRequest(httpservletrequest, httpservletresponse, config.getServletContext(), translateParams);
        _jspService(httpservletrequest, httpservletresponse);
    }

    /**
     * Names of the public fields that getLifecycleEventHandler reads from the generated page class
     * by reflection.
     */
    static final String GLOBALS_CLASSNAME = "_globalsClassName";
    static final String HAS_SESSION_ONSTART = "_has_session_OnStart";
    static final String HAS_SESSION_ONEND = "_has_session_OnEnd";
    static final String HAS_APPLICATION_ONSTART = "_has_application_OnStart";
    static final String HAS_APPLICATION_ONEND = "_has_application_OnEnd";
    static final String REQUEST_PROVIDER = "request_provider";
    static final String DEFAULT_REQUEST_PROVIDER = "oracle.jsp.provider.JspUniversalRequestProvider";
    private HttpRequestProvider requestProvider;
    /**
     * Globals instance shared through the servlet context; it stays null when the page names no
     * globals class.
     */
    private Object globalsInst;
    private boolean hasSessionOnStart;
    private boolean hasSessionOnEnd;
    private boolean hasApplicationOnStart;
    private boolean hasApplicationOnEnd;
    private boolean translateParams;
    private ServletConfig config;
    private static final String MESSAGE_FILE = "oracle.jsp.runtime.LocalStrings";
    private static ResourceBundle msgs = ResourceBundle.getBundle(MESSAGE_FILE);

}
