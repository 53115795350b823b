package oracle.jsp.util;

import javax.servlet.ServletContext;

/**
 * Tells which servlet API level the container offers, in the coarse steps the runtimes act on.
 */
public class JspVersion
{
    private JspVersion()
    {
    }

    /**
     * Returns 1 for a servlet 2.0 engine (which has no getMajorVersion and no context
     * attributes of its own), 2 for servlet 2.1 up to 2.5, and the major version itself from
     * servlet 3.0 on, so 3 for Servlet 3.x.
     */
    public static int getServletVersion(ServletContext sc)
    {
        int major;
        int minor;
        try
        {
            major = sc.getMajorVersion();
            minor = sc.getMinorVersion();
        }
        catch (LinkageError e)
        {
            // AbstractMethodError or NoSuchMethodError: the engine predates servlet 2.1
            return 1;
        }
        if (major < 2 || (major == 2 && minor == 0))
            return 1;
        if (major == 2)
            return 2;
        return major;
    }
}
