package oracle.jsp.runtime;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
 * Default base class of generated JSP page classes. init, service and destroy are final and call
 * the page's own hooks: jspInit, _jspService and jspDestroy. Being an HttpServlet, it gives page
 * code getServletContext, getInitParameter and log.
 */
public abstract class OracleJspBase extends HttpServlet
    implements HttpJspPage
{

    public OracleJspBase()
    {
    }

    public abstract void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException;

    /**
     * The servlet is initialised first, so jspInit already sees the config.
     */
    public final void init(ServletConfig config)
        throws ServletException
    {
        super.init(config);
        jspInit();
    }

    public void jspInit()
    {
    }

    public void jspDestroy()
    {
    }

    public final void destroy()
    {
        jspDestroy();
    }

    public String getServletInfo()
    {
        return "OracleJspBase servlet";
    }

    /**
     * Runs the page, unless the request was marked redirected
     * (OracleJspRuntime.JSP_REQUEST_REDIRECTED): pages of this base class leave that check to
     * here. The casts assume an HTTP request and response.
     */
    public final void service(ServletRequest request, ServletResponse response)
        throws ServletException, IOException
    {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        if (httpRequest.getAttribute(OracleJspRuntime.JSP_REQUEST_REDIRECTED) != null)
            return;
        _jspService(httpRequest, httpResponse);
    }
}
