package oracle.jsp.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.el.ELContext;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.Tag;

import oracle.aurora.mts.http.HttpResponseBase;
import oracle.jsp.event.JspScopeEvent;
import oracle.jsp.event.JspScopeListener;

/**
 * The page context of the runtime. OracleJspFactory pools instances: initialize prepares one for
 * a request and release makes it reusable.
 * <p>
 * Besides the PageContext API it keeps what the static helpers of OracleJspRuntime need per
 * request: which pushBodyIfNeeded calls really pushed a body, the tag handlers handed out (they
 * are released, or kept for reuse, when the page ends), and the handlers kept for reuse across
 * requests when OracleJspRuntime.tagReuseDefault is on.
 * <p>
 * When the page context is released, page-scope attributes that are JspScopeListeners are told
 * they went out of scope, unless the page set OracleJspRuntime.JSP_PAGE_DONTNOTIFY.
 */
public class OraclePageContext extends PageContext
{
    /**
     * Extensions of files that are included as static text: they are read and copied into the
     * page output instead of being dispatched to.
     */
    public static final String[] STATIC_EXTENSION = {
        ".html", ".htm", ".txt", ".xml", ".css", ".js"
    };

    // The message table for this class
    private static final String MSG_FILE = "oracle.jsp.runtime.LocalStrings";
    private static ResourceBundle msgs = ResourceBundle.getBundle(MSG_FILE);

    private static final String INCLUDE_SERVLET_PATH = "javax.servlet.include.servlet_path";
    private static final String INCLUDE_PATH_INFO = "javax.servlet.include.path_info";

    private Servlet servlet;
    private ServletConfig config;
    private ServletContext context;
    private ServletRequest request;
    private ServletResponse response;
    private HttpSession session;
    private String errorPageURL;

    private OracleJspWriter baseOut;
    private JspWriter out;
    // Writers saved by pushBody, and the body contents kept per depth for reuse
    private JspWriter[] outStack = new JspWriter[8];
    private OracleBodyContent[] bodyContents = new OracleBodyContent[8];
    private int depth;
    // One entry per pushBodyIfNeeded: whether that call pushed a body
    private boolean[] pushMarks = new boolean[8];
    private int markDepth;

    private HashMap pageAttributes = new HashMap();
    private Object previousPageContext;
    private ELContext elContext;

    // Tag handlers handed out during this request, and whether each is released at the end
    private List usedHandlers = new ArrayList();
    private List releaseAtEnd = new ArrayList();
    // Handlers kept for reuse across requests (class -> list of free handlers)
    private HashMap handlerPool = new HashMap();

    public OraclePageContext()
    {
    }

    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response,
                           String errorPageURL, boolean needsSession, int bufferSize,
                           boolean autoFlush)
        throws IOException, IllegalStateException, IllegalArgumentException
    {
        this.servlet = servlet;
        this.config = servlet.getServletConfig();
        this.context = config.getServletContext();
        this.request = request;
        this.response = response;
        this.errorPageURL = errorPageURL;
        if (needsSession && request instanceof HttpServletRequest)
            session = ((HttpServletRequest) request).getSession(true);
        else
            session = null;

        baseOut = new OracleJspWriter(response, bufferSize, autoFlush);
        out = baseOut;
        depth = 0;
        markDepth = 0;

        pageAttributes.put(PAGE, servlet);
        pageAttributes.put(REQUEST, request);
        pageAttributes.put(RESPONSE, response);
        pageAttributes.put(CONFIG, config);
        pageAttributes.put(APPLICATION, context);
        pageAttributes.put(PAGECONTEXT, this);
        pageAttributes.put(OUT, out);
        if (session != null)
            pageAttributes.put(SESSION, session);

        // The request knows the current page context (a session wrapper made later during the
        // request hands itself over through it); the previous one comes back on release.
        previousPageContext = request.getAttribute(PAGECONTEXT);
        request.setAttribute(PAGECONTEXT, this);
    }

    /**
     * Sends what is still buffered, tells page-scope listeners the page is over, and drops
     * everything that belongs to the request. Handlers kept for reuse stay.
     */
    public void release()
    {
        try
        {
            if (baseOut != null)
                baseOut.flushBuffer();
        }
        catch (IOException e) { }
        catch (IllegalStateException e) { }

        if (pageAttributes.get(OracleJspRuntime.JSP_PAGE_DONTNOTIFY) == null)
            notifyPageScopeEnd();

        if (request != null)
        {
            if (previousPageContext != null)
                request.setAttribute(PAGECONTEXT, previousPageContext);
            else
                request.removeAttribute(PAGECONTEXT);
        }
        endPage(true);

        for (int i = 0; i < bodyContents.length; i++)
            bodyContents[i] = null;
        pageAttributes.clear();
        servlet = null;
        config = null;
        context = null;
        request = null;
        response = null;
        session = null;
        errorPageURL = null;
        baseOut = null;
        out = null;
        previousPageContext = null;
        elContext = null;
    }

    private void notifyPageScopeEnd()
    {
        Object[] names = pageAttributes.keySet().toArray();
        for (int i = 0; i < names.length; i++)
        {
            Object value = pageAttributes.get(names[i]);
            if (value instanceof JspScopeListener)
                ((JspScopeListener) value).outOfScope(
                    new JspScopeEvent(context, this, (String) names[i], PAGE_SCOPE));
        }
    }

    /**
     * Ends the page's use of this context: body contents still pushed are popped, and when
     * <tt>releaseTagHandlers</tt> is set the tag handlers handed out are released, or kept for
     * reuse if tag reuse is on.
     */
    void endPage(boolean releaseTagHandlers)
    {
        while (depth > 0)
            popBody();
        markDepth = 0;
        if (!releaseTagHandlers)
            return;
        for (int i = 0; i < usedHandlers.size(); i++)
        {
            Object handler = usedHandlers.get(i);
            if (OracleJspRuntime.tagReuseDefault)
                poolHandler(handler);
            else if (((Boolean) releaseAtEnd.get(i)).booleanValue() && handler instanceof Tag)
            {
                try
                {
                    ((Tag) handler).release();
                }
                catch (RuntimeException e)
                {
                    if (context != null)
                        context.log("Tag handler " + handler.getClass().getName() + " failed in release()", e);
                }
            }
        }
        usedHandlers.clear();
        releaseAtEnd.clear();
    }

    /**
     * A handler of <tt>tagClass</tt> kept from an earlier request, or null.
     */
    JspTag takePooledHandler(Class tagClass)
    {
        List free = (List) handlerPool.get(tagClass);
        if (free == null || free.isEmpty())
            return null;
        return (JspTag) free.remove(free.size() - 1);
    }

    /**
     * Records a handler handed out for this request; the page end releases it (if
     * <tt>release</tt>) or keeps it for reuse.
     */
    void handedOut(JspTag handler, boolean release)
    {
        usedHandlers.add(handler);
        releaseAtEnd.add(Boolean.valueOf(release));
    }

    /**
     * Keeps a handler that is no longer in use for a later request.
     */
    void poolHandler(Object handler)
    {
        List free = (List) handlerPool.get(handler.getClass());
        if (free == null)
        {
            free = new ArrayList();
            handlerPool.put(handler.getClass(), free);
        }
        free.add(handler);
    }

    /**
     * Notes whether a pushBodyIfNeeded call pushed a body, so the matching popBodyIfNeeded pops
     * only then.
     */
    void markBodyPush(boolean pushed)
    {
        if (markDepth == pushMarks.length)
        {
            boolean[] larger = new boolean[pushMarks.length * 2];
            System.arraycopy(pushMarks, 0, larger, 0, pushMarks.length);
            pushMarks = larger;
        }
        pushMarks[markDepth++] = pushed;
    }

    /**
     * Takes the note of the matching markBodyPush: true if a body was pushed.
     */
    boolean unmarkBodyPush()
    {
        if (markDepth == 0)
            return false;
        return pushMarks[--markDepth];
    }

    /**
     * Gives the page context the session made for this request after initialize (by the session
     * wrapper of the request provider).
     */
    public void setSession(HttpSession session)
    {
        this.session = session;
        if (session != null)
            pageAttributes.put(SESSION, session);
    }

    // ---- attributes

    private static void checkName(String name)
    {
        if (name == null)
            throw new NullPointerException("attribute name is null");
    }

    /**
     * The session for session-scope attributes: the page's own, else one the request already
     * has.
     */
    private HttpSession getScopeSession()
    {
        if (session == null && request instanceof HttpServletRequest)
            return ((HttpServletRequest) request).getSession(false);
        return session;
    }

    public void setAttribute(String name, Object value)
    {
        setAttribute(name, value, PAGE_SCOPE);
    }

    public void setAttribute(String name, Object value, int scope)
    {
        checkName(name);
        if (value == null)
        {
            removeAttribute(name, scope);
            return;
        }
        switch (scope)
        {
        case PAGE_SCOPE:
            pageAttributes.put(name, value);
            break;
        case REQUEST_SCOPE:
            request.setAttribute(name, value);
            break;
        case SESSION_SCOPE:
            HttpSession s = getScopeSession();
            if (s == null)
                throw new IllegalStateException("The page does not take part in a session");
            s.setAttribute(name, value);
            break;
        case APPLICATION_SCOPE:
            context.setAttribute(name, value);
            break;
        default:
            throw new IllegalArgumentException("Invalid scope " + scope);
        }
    }

    public Object getAttribute(String name)
    {
        checkName(name);
        return pageAttributes.get(name);
    }

    public Object getAttribute(String name, int scope)
    {
        checkName(name);
        switch (scope)
        {
        case PAGE_SCOPE:
            return pageAttributes.get(name);
        case REQUEST_SCOPE:
            return request.getAttribute(name);
        case SESSION_SCOPE:
            HttpSession s = getScopeSession();
            return s == null ? null : s.getAttribute(name);
        case APPLICATION_SCOPE:
            return context.getAttribute(name);
        default:
            throw new IllegalArgumentException("Invalid scope " + scope);
        }
    }

    public Object findAttribute(String name)
    {
        int scope = getAttributesScope(name);
        return scope == 0 ? null : getAttribute(name, scope);
    }

    public void removeAttribute(String name)
    {
        checkName(name);
        pageAttributes.remove(name);
        request.removeAttribute(name);
        HttpSession s = getScopeSession();
        if (s != null)
        {
            try
            {
                s.removeAttribute(name);
            }
            catch (IllegalStateException e) { } // invalidated session
        }
        context.removeAttribute(name);
    }

    public void removeAttribute(String name, int scope)
    {
        checkName(name);
        switch (scope)
        {
        case PAGE_SCOPE:
            pageAttributes.remove(name);
            break;
        case REQUEST_SCOPE:
            request.removeAttribute(name);
            break;
        case SESSION_SCOPE:
            HttpSession s = getScopeSession();
            if (s != null)
                s.removeAttribute(name);
            break;
        case APPLICATION_SCOPE:
            context.removeAttribute(name);
            break;
        default:
            throw new IllegalArgumentException("Invalid scope " + scope);
        }
    }

    /**
     * The first scope (page, request, session, application) holding <tt>name</tt>, or 0.
     */
    public int getAttributesScope(String name)
    {
        checkName(name);
        if (pageAttributes.get(name) != null)
            return PAGE_SCOPE;
        if (request.getAttribute(name) != null)
            return REQUEST_SCOPE;
        HttpSession s = getScopeSession();
        if (s != null)
        {
            try
            {
                if (s.getAttribute(name) != null)
                    return SESSION_SCOPE;
            }
            catch (IllegalStateException e) { } // invalidated session
        }
        if (context.getAttribute(name) != null)
            return APPLICATION_SCOPE;
        return 0;
    }

    public Enumeration getAttributeNamesInScope(int scope)
    {
        switch (scope)
        {
        case PAGE_SCOPE:
            return Collections.enumeration(new ArrayList(pageAttributes.keySet()));
        case REQUEST_SCOPE:
            return request.getAttributeNames();
        case SESSION_SCOPE:
            HttpSession s = getScopeSession();
            if (s == null)
                return Collections.enumeration(Collections.EMPTY_LIST);
            return s.getAttributeNames();
        case APPLICATION_SCOPE:
            return context.getAttributeNames();
        default:
            throw new IllegalArgumentException("Invalid scope " + scope);
        }
    }

    // ---- implicit objects

    public JspWriter getOut()
    {
        return out;
    }

    public HttpSession getSession()
    {
        return session;
    }

    public Object getPage()
    {
        return servlet;
    }

    public ServletRequest getRequest()
    {
        return request;
    }

    public ServletResponse getResponse()
    {
        return response;
    }

    /**
     * The exception an error page was called for, or null.
     */
    public Exception getException()
    {
        Object t = request.getAttribute(EXCEPTION);
        if (t == null || t instanceof Exception)
            return (Exception) t;
        return new JspException((Throwable) t);
    }

    public ServletConfig getServletConfig()
    {
        return config;
    }

    public ServletContext getServletContext()
    {
        return context;
    }

    // ---- EL

    public ELContext getELContext()
    {
        if (elContext == null)
            elContext = OracleUnifiedELRuntime.createELContext(this);
        return elContext;
    }

    public ExpressionEvaluator getExpressionEvaluator()
    {
        return OracleUnifiedELRuntime.createExpressionEvaluator(this);
    }

    public VariableResolver getVariableResolver()
    {
        return variableResolver;
    }

    /**
     * Resolves names as a top-level EL identifier does: implicit objects, then the scoped
     * attributes.
     */
    private VariableResolver variableResolver = new VariableResolver()
    {
        public Object resolveVariable(String name) throws ELException
        {
            ELContext elc = getELContext();
            elc.setPropertyResolved(false);
            try
            {
                return elc.getELResolver().getValue(elc, null, name);
            }
            catch (javax.el.ELException e)
            {
                throw new ELException(e.getMessage(), e);
            }
        }
    };

    // ---- body contents

    public BodyContent pushBody()
    {
        saveOut();
        OracleBodyContent body = bodyContents[depth];
        // A kept body content is reused only over the same enclosing writer.
        if (body == null || body.getEnclosingWriter() != out)
        {
            body = new OracleBodyContent(out);
            bodyContents[depth] = body;
        }
        else
            body.clearBody();
        depth++;
        out = body;
        pageAttributes.put(OUT, out);
        return body;
    }

    /**
     * Sends the output to <tt>writer</tt> until the matching popBody.
     */
    public JspWriter pushBody(Writer writer)
    {
        saveOut();
        depth++;
        out = new OracleJspWriter(writer);
        pageAttributes.put(OUT, out);
        return out;
    }

    private void saveOut()
    {
        if (depth == outStack.length)
        {
            JspWriter[] largerOut = new JspWriter[depth * 2];
            System.arraycopy(outStack, 0, largerOut, 0, depth);
            outStack = largerOut;
            OracleBodyContent[] largerBodies = new OracleBodyContent[depth * 2];
            System.arraycopy(bodyContents, 0, largerBodies, 0, depth);
            bodyContents = largerBodies;
        }
        outStack[depth] = out;
    }

    public JspWriter popBody()
    {
        if (depth == 0)
            return out;
        depth--;
        out = outStack[depth];
        outStack[depth] = null;
        pageAttributes.put(OUT, out);
        return out;
    }

    // ---- dispatching

    /**
     * A path starting with '/' is relative to the context; any other is relative to the
     * directory of the current page (the included one while including).
     */
    private String resolvePath(String relativeUrlPath) throws ServletException
    {
        if (relativeUrlPath.startsWith("/"))
            return relativeUrlPath;
        String base = (String) request.getAttribute(INCLUDE_SERVLET_PATH);
        String pathInfo;
        if (base != null)
            pathInfo = (String) request.getAttribute(INCLUDE_PATH_INFO);
        else if (request instanceof HttpServletRequest)
        {
            base = ((HttpServletRequest) request).getServletPath();
            pathInfo = ((HttpServletRequest) request).getPathInfo();
        }
        else
            throw new ServletException(msgs.getString("no_page_path"));
        if (pathInfo != null)
            base = base + pathInfo;
        int slash = base.lastIndexOf('/');
        return base.substring(0, slash + 1) + relativeUrlPath;
    }

    /**
     * Clears the page output and forwards. Once part of the output has been sent this is an
     * IllegalStateException.
     */
    public void forward(String relativeUrlPath) throws ServletException, IOException
    {
        String path = resolvePath(relativeUrlPath);
        try
        {
            out.clear();
            if (out != baseOut)
                baseOut.clear();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(MessageFormat.format(msgs.getString("forward_failed"),
                                                                 new Object[] {path}));
        }
        RequestDispatcher rd = context.getRequestDispatcher(path);
        if (rd == null)
            throw new ServletException(MessageFormat.format(msgs.getString("bad_forward_url"),
                                                            new Object[] {path}));
        rd.forward(request, response);
    }

    public void include(String relativeUrlPath) throws ServletException, IOException
    {
        include(relativeUrlPath, true);
    }

    /**
     * Includes a resource in the page output. Files with a STATIC_EXTENSION are read and copied
     * as text. Other resources are dispatched to: straight into the response when
     * <tt>flush</tt> is set and the page writes to its own buffer (which is flushed first),
     * otherwise through a capturing response from an IncludeResponseWrapperGenerator, whose
     * output is then written to the current writer.
     */
    public void include(String relativeUrlPath, boolean flush) throws ServletException, IOException
    {
        String path = resolvePath(relativeUrlPath);
        if (flush && !(out instanceof BodyContent))
            out.flush();

        if (isStaticFile(path))
        {
            includeStaticFile(path);
            return;
        }
        RequestDispatcher rd = context.getRequestDispatcher(path);
        if (rd == null)
            throw new ServletException(MessageFormat.format(msgs.getString("bad_include_url"),
                                                            new Object[] {path}));
        if (flush && out == baseOut)
        {
            rd.include(request, response);
            return;
        }
        if (!(response instanceof HttpServletResponse))
            throw new ServletException(MessageFormat.format(msgs.getString("include_failed"),
                                                            new Object[] {path}));
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        IncludeResponseWrapper wrapper = getIncludeResponseWrapperGenerator(httpResponse).generate(httpResponse);
        rd.include(request, wrapper);
        char[] chars = wrapper.getCharBuffer();
        if (chars != null)
            out.write(chars, 0, chars.length);
        byte[] bytes = wrapper.getByteBuffer();
        if (bytes != null)
            out.write(new String(bytes, getResponseEncoding()));
    }

    /**
     * The database's servlet engine needs its own response class; every other engine gets the
     * plain capturing response.
     */
    private static IncludeResponseWrapperGenerator getIncludeResponseWrapperGenerator(HttpServletResponse response)
    {
        if (response instanceof HttpResponseBase)
            return new OseInclRespGenerator();
        return new Servlet20InclRespGenerator();
    }

    private String getResponseEncoding()
    {
        String encoding = response.getCharacterEncoding();
        return encoding != null ? encoding : "ISO-8859-1";
    }

    private static boolean isStaticFile(String path)
    {
        int query = path.indexOf('?');
        if (query != -1)
            path = path.substring(0, query);
        for (int i = 0; i < STATIC_EXTENSION.length; i++)
        {
            if (path.endsWith(STATIC_EXTENSION[i]))
                return true;
        }
        return false;
    }

    /**
     * Copies a static text file into the page output, decoded in the response's encoding.
     */
    private void includeStaticFile(String path) throws ServletException, IOException
    {
        int query = path.indexOf('?');
        if (query != -1)
            path = path.substring(0, query);
        String mime = context.getMimeType(path);
        if (mime != null && !mime.startsWith("text/") && mime.indexOf("xml") == -1 &&
            mime.indexOf("javascript") == -1)
            throw new ServletException(MessageFormat.format(msgs.getString("bad_include_mime"),
                                                            new Object[] {path}));
        InputStream in = context.getResourceAsStream(path);
        if (in == null)
            throw new ServletException(MessageFormat.format(msgs.getString("bad_include_url"),
                                                            new Object[] {path}));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1)
                bytes.write(chunk, 0, n);
        }
        finally
        {
            in.close();
        }
        try
        {
            out.write(bytes.toString(getResponseEncoding()));
        }
        catch (UnsupportedEncodingException e)
        {
            out.write(bytes.toString("ISO-8859-1"));
        }
    }

    // ---- errors

    public void handlePageException(Exception e) throws ServletException, IOException
    {
        handlePageException((Throwable) e);
    }

    /**
     * With an error page, the exception is put in the request (for the error page and the
     * servlet error attributes) and the request is forwarded to it, or included when output has
     * already been sent. Without one, the exception is thrown on, wrapped in a ServletException
     * when it is not an IOException, ServletException or unchecked.
     */
    public void handlePageException(Throwable t) throws ServletException, IOException
    {
        if (t == null)
            throw new NullPointerException("null exception");
        if (errorPageURL != null && errorPageURL.length() > 0)
        {
            request.setAttribute(EXCEPTION, t);
            request.setAttribute("javax.servlet.error.exception", t);
            request.setAttribute("javax.servlet.error.status_code", new Integer(500));
            request.setAttribute("javax.servlet.error.servlet_name", config.getServletName());
            if (request instanceof HttpServletRequest)
                request.setAttribute("javax.servlet.error.request_uri",
                                     ((HttpServletRequest) request).getRequestURI());
            try
            {
                forward(errorPageURL);
            }
            catch (IllegalStateException ise)
            {
                include(errorPageURL);
            }
            request.removeAttribute(EXCEPTION);
            request.removeAttribute("javax.servlet.error.exception");
            request.removeAttribute("javax.servlet.error.status_code");
            request.removeAttribute("javax.servlet.error.servlet_name");
            request.removeAttribute("javax.servlet.error.request_uri");
            return;
        }
        if (t instanceof IOException)
            throw (IOException) t;
        if (t instanceof ServletException)
            throw (ServletException) t;
        if (t instanceof RuntimeException)
            throw (RuntimeException) t;
        if (t instanceof Error)
            throw (Error) t;
        throw new ServletException(t);
    }
}
