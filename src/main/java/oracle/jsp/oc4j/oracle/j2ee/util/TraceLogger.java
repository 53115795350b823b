package oracle.jsp.oc4j.oracle.j2ee.util;

import java.util.logging.Logger;

/**
 * Gives each class of the JSP container its trace logger. Trace output is developer detail
 * (mostly FINE and below), kept apart from the messages of JspMessages: the loggers are named
 * after the class, under the "oracle.jsp" tree, so one logging setting covers all of them.
 */
public class TraceLogger
{
    private TraceLogger()
    {
    }

    /**
     * The java.util.logging logger named after the class, e.g. "oracle.jsp.runtimev2.JspServlet".
     */
    public static Logger getLogger(Class<?> c)
    {
        return Logger.getLogger(c.getName());
    }
}
