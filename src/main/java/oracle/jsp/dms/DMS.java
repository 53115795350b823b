package oracle.jsp.dms;

import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import oracle.jsp.runtimev2.JspServlet;

/**
 * The monitoring hooks of one JSP servlet: a phase event for the whole application, which every
 * request to the servlet goes through, and one phase event for each page.
 */
public class DMS
{
    private final String appName;
    private final PhaseEvent webAppPhaseEvent;
    private final ConcurrentHashMap<String, PhaseEvent> pagePhaseEvents =
        new ConcurrentHashMap<String, PhaseEvent>();

    /**
     * @param servlet the servlet whose requests are measured; its context names the application
     */
    public DMS(JspServlet servlet)
    {
        ServletContext sc = servlet.getServletContext();
        String name = (sc == null) ? null : sc.getServletContextName();
        if (name == null)
            name = servlet.getServletName();
        this.appName = name;
        this.webAppPhaseEvent = new PhaseEvent(appName + ":JSP");
    }

    /**
     * The phase event around every request the servlet serves.
     */
    public PhaseEvent getWebAppPhaseEvent()
    {
        return webAppPhaseEvent;
    }

    /**
     * The phase event of a page, created on first use; the same object for the same path.
     *
     * @param pagePath the page path within the application, e.g. "/shop/cart.jsp"
     */
    public PhaseEvent getJspPagePhaseEvent(String pagePath)
    {
        PhaseEvent event = pagePhaseEvents.get(pagePath);
        if (event == null)
        {
            PhaseEvent created = new PhaseEvent(appName + ":" + pagePath);
            event = pagePhaseEvents.putIfAbsent(pagePath, created);
            if (event == null)
                event = created;
        }
        return event;
    }
}
