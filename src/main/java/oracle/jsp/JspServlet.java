/*
 * Routes each HTTP request through a JspAppLoader to the JspApplication that owns it, and turns
 * failures into a status error or an HTML report for the client. init must run first: it installs
 * the OracleJspFactory, builds the loader from the lower-cased init parameters, and reads the
 * debug, parameter-translation, reload and error-encoding settings that later calls share. service
 * calls internalService, which repeats doDispatch until an attempt ends without a
 * JspReloadException. doDispatch wraps the request when needed and releases the application's
 * reference count. Failures go to reportException, which logs them and then answers the client.
 */
package oracle.jsp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

import oracle.jsp.app.JspAppLoader;
import oracle.jsp.app.JspApplication;
import oracle.jsp.app.JspReloadException;
import oracle.jsp.app.JspRequestContext;
import oracle.jsp.parse.JspParseException;
import oracle.jsp.provider.JspCompileException;
import oracle.jsp.provider.JspReqResourceException;
import oracle.jsp.runtime.JspHttpRequest;
import oracle.jsp.runtime.OracleJspFactory;
import oracle.jsp.runtime.OracleJspWriter;
import oracle.jsp.util.JspUtil;
import oracle.jsp.util.JspVersion;

/**
 * Servlet that hands each JSP request to the JspApplication it belongs to,
 * retries the dispatch when a page is reloaded, and reports translation,
 * compilation and missing-file errors to the client.
 */
public class JspServlet extends HttpServlet
{
    /**
     * Base name of the resource bundle that supplies every log and error-page text; msgs loads it
     * once for the class.
     */
    private final static String       MSG_FILE = "oracle.jsp.LocalStrings";
                    


    /**
     * When true, logs and error pages carry full stack traces and exception details.
     */
    private boolean                 debug = false;
    private static ResourceBundle   msgs = ResourceBundle.getBundle(MSG_FILE);
    private JspAppLoader            appLoader;
    /**
     * Handed to the request provider when doDispatch wraps a request.
     */
    private boolean                 translateParams = false;
    /**
     * When true, doDispatch rethrows a reload exception at once, without checking the request
     * reference count, so internalService simply retries.
     */
    private boolean                 unsafeReload = false;
    /**
     * Charset for the HTML report sent for a missing file when sendError is not used.
     */
    private String                  defaultErrorEncoding = null;

    /**
     * Invoked when servlet is first inited.
     */
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);

        // JspFactory.setDefaultFactory is static, so every init of any instance of this servlet
        // replaces the process-wide factory.
        JspFactory.setDefaultFactory(new OracleJspFactory());
        this.appLoader = new JspAppLoader(readProperties(config), config);

        // Boolean.valueOf yields true only for "true" in any case, so a value such as "yes" gives
        // false; an absent parameter keeps the default.
        String debugInit = config.getInitParameter("debug_mode");
        if (debugInit != null)
            debug = (Boolean.valueOf(debugInit)).booleanValue();
        
        String tstrparams = config.getInitParameter("translate_params");
        if (tstrparams != null)
            translateParams = (Boolean.valueOf(tstrparams)).booleanValue();

        String unsafeReload_p = config.getInitParameter("unsafe_reload");
        if (unsafeReload_p != null)
            unsafeReload = (Boolean.valueOf(unsafeReload_p)).booleanValue();
        
        defaultErrorEncoding = config.getInitParameter("default_error_encoding");   
        if (defaultErrorEncoding  == null)
            defaultErrorEncoding = "UTF-8";

        ServletContext context = config.getServletContext();
        // The attribute is published only when JspVersion reports a servlet version above 1.
        if (JspVersion.getServletVersion(context) > 1) {
            context.setAttribute("oracle.jsp.versionNumber", "1.1.3.5.2");
        }
    }

    /**
     * Collects the servlet init parameters, keyed by lower-cased parameter name.
     */
    private Hashtable readProperties(ServletConfig config)
        throws ServletException
    {
        Hashtable props = new Hashtable();
        Enumeration initParameters = config.getInitParameterNames();
        while (initParameters.hasMoreElements()) {
            String paramName = (String)initParameters.nextElement();
            // Lower-casing makes the loader's lookups case-insensitive; if two names differ only
            // in case, the one enumerated last wins.
            props.put(paramName.toLowerCase(), config.getInitParameter(paramName));
        }
        return props;
    }
    

    public void destroy()
    {
        appLoader.destroy();
        appLoader = null;
    }


    /**
     * Services a request by dispatching it to the applicable JspApplication.
     * The dispatch is repeated whenever the page is reloaded; parse, compile
     * and missing-file errors are reported to the client.
     */
    public void internalService(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException, JspReqResourceException {
        JspUtil.setDefaultContentType(request,response);

        boolean dispatched = false;
        // One context is built per request and reused by every retry.
        JspRequestContext ctx = new JspRequestContext(getServletConfig(), getServletContext(), request, response); 
        // The loop ends on a successful dispatch or on one of the three reported exceptions; any
        // other exception propagates to service, and each JspReloadException starts another
        // attempt.
        while (!dispatched) {
            try {
                doDispatch(ctx);
                dispatched = true;
            } 
            catch (JspReloadException e) {
                continue;
            }
            catch (JspParseException e) {
                reportException(e, request, response);
                return;
            }
            catch (JspCompileException e) {
                reportException(e, request, response);
                return;
            }
            catch (FileNotFoundException e) {
                reportException(e, request, response);
                return;
            }
        }
    }
      
    
    private void doDispatch(JspRequestContext ctx) throws ServletException, IOException, JspReloadException, JspCompileException, JspParseException, JspReqResourceException {
        HttpServletRequest    req = null;
        // Obtained outside the try, so if getApplication throws, the decrement in finally is not
        // run for it.
        JspApplication    app = appLoader.getApplication(ctx);

        try {
            req = ctx.getRequest();
            HttpServletResponse  resp = ctx.getResponse();
            // A request that is already a JspHttpRequest is used as is; any other is wrapped with
            // the application's context and the translateParams setting.
            if (!(req instanceof JspHttpRequest)) {
                req = appLoader.getRequestProvider().getRequest(req, resp, app.getServletContext(), translateParams);
            }
            // On version-1 containers the servlet instance is stored on the wrapped request as an
            // attribute.
            if (JspVersion.getServletVersion(ctx.getServletContext()) == 1) {
                if (req instanceof JspHttpRequest) {
                    ((JspHttpRequest)req).setAttribute("oracle.jsp.JspServlet", this);
                }
            }
            app.dispatchRequest(req,resp);
        }
        catch (JspReloadException e) {
            if (unsafeReload)
                throw e;
            else {
                // The page cannot be reloaded while this request is still
                // being processed elsewhere.
                Integer requestRefCount = (Integer)req.getAttribute("oracle.jsp.requestRefCount");
                // For example, a count of 2 raises a ServletException naming the URI, which
                // internalService does not catch, so service reports it; a missing count or 0
                // rethrows the reload, which is then retried.
                if (requestRefCount != null && requestRefCount.intValue() > 0)
     		        throw new ServletException(MessageFormat.format(msgs.getString("cannot_reload_page"), 
                        JspUtil.getRequestURI(req)));
		        throw e;
            }
        }
        finally {
            // Runs after success and after every exception thrown inside the try.
            app.decrementRefCount();
        }    }

    
    /**
     * Runs the request and reports any failure to the client.
     */
    public void service(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        try {
            internalService(req, resp);
        } catch (Throwable e) {
            // Catching Throwable keeps runtime exceptions and errors from leaving service; the
            // parse, compile and missing-file cases were already reported inside internalService.
            reportException(e, req, resp);
        }
    }
    
    
    /**
     * Writes the given log message to the servlet log.
     */
    private void logException(String logMsg, Throwable e, ServletContext ctx)
    {        
        // In debug mode the message is followed directly by the full stack trace; otherwise by the
        // bundle's header text and e.toString().
        if (debug) {
        	// log the whole stack trace
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ctx.log(logMsg + sw.toString());
        }
        else
			ctx.log(logMsg + msgs.getString("exception_hdr") + e.toString());
    }

    /**
     * Reports the given exception onto the client side. I.e. the client gets
     * a <code>text/html</code> page with an explanation of the exception.
     */
    private void
    reportException(Throwable e, HttpServletRequest req, HttpServletResponse resp)
    {                
        if (msgs == null)
            logException("No resource file!", new Exception(), getServletContext());    
        logException(msgs.getString("cannot_dispatch_page"), e, getServletContext());
        

        // If needToSendError allows it, parse and compile errors become a 500 with HTML-escaped
        // text; an IOException from sendError falls through to the HTML page below.
        if ((e instanceof JspParseException) || (e instanceof JspCompileException)) {
            if (JspUtil.needToSendError(getServletConfig())) {
                try {
                    resp.sendError(500, "OracleJSP: " + JspUtil.escapeHTML(e.toString()));
                    return;
                } catch (IOException eio) {}
            }
        }
        if (e instanceof FileNotFoundException) {
            if (JspUtil.needToSendError(getServletConfig())) {
                try {
                    // Outside debug mode the 404 gives only the exception class name, leaving out
                    // its message.
                    if (debug)
                        resp.sendError(404, "OracleJSP: " + JspUtil.escapeHTML(e.toString()));
                    else
                        resp.sendError(404, "OracleJSP: java.io.FileNotFoundException");
                    return;
                } catch (IOException eio) {}
            }
            else {
                // Without sendError, the HTML page below is sent with this charset, for example
                // text/html;charset=UTF-8 by default.
                if (defaultErrorEncoding != null)
                {
                    resp.getCharacterEncoding();
                    resp.setContentType("text/html;charset=" + defaultErrorEncoding);
                }
            }   
        }

       
        PrintWriter                     out;

        // If no writer can be acquired the client gets no report; the failure has already been
        // logged.
        try {
            out = OracleJspWriter.acquireHTMLReportWriter(resp);
        }
        catch (Exception out_e) {
            return;
        }
       
       
        out.println("<HTML><BODY>");
        out.println("<P> <H2  ALIGN=CENTER>" +  msgs.getString("jspError_hdr") + "</H2> <HR  ALIGN=CENTER> <P>");
        out.println("<P><H3>" +  msgs.getString("requestURI_hdr") + JspUtil.escapeHTML(req.getRequestURI()) + "</H3><P>");
        // Debug mode shows the escaped stack trace in a PRE block; otherwise only e.toString(), or
        // just the class name for a missing file.
        if (debug) {
            out.println("<BR><H3>" + msgs.getString("exception_hdr") + "</H3><PRE>");
            try {
                out.print(JspUtil.escapeThrowable(e)); 
            } catch (IOException io_e) { }
            out.println("</PRE>");
        } else {
            if (e instanceof FileNotFoundException) {
                out.println("<H3>" +  msgs.getString("exception_hdr") + "</H3>" + "java.io.FileNotFoundException");
            }
            else {
                out.println("<H3>" +  msgs.getString("exception_hdr") + "</H3>" + JspUtil.escapeHTML(e.toString()));
            }
            
        }
      
        out.println("<P><P><HR ALIGN=CENTER>");
        out.println("</HTML></BODY>");
        out.close();
    }

}
