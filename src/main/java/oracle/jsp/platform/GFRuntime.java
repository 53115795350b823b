package oracle.jsp.platform;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jsp.oc4j.oracle.j2ee.util.TraceLogger;

/**
 * What the JSP container needs to know when it runs inside a GlassFish server, which is told
 * by the system property com.sun.aas.installRoot that the server sets.
 */
public class GFRuntime
{
    private String [] wellKnownTLDLocation;
    private static GFRuntime gfRuntime = null;
    private static Logger traceLogger = TraceLogger.getLogger(GFRuntime.class);

    private GFRuntime(File installRoot)
    {
        buildWellKnownTLDLocations(installRoot);
    }

    /**
     * Lazily creates the single instance. Returns null while com.sun.aas.installRoot is unset,
     * and in that case nothing is cached, so every later call checks again.
     */
    public static GFRuntime getInstance()
    {
        if (gfRuntime == null)
        {
            String installRoot = System.getProperty("com.sun.aas.installRoot");
            if (installRoot == null)
                return null;

            gfRuntime = new GFRuntime(new File(installRoot));

            traceLogger.log(Level.FINE, "GlassFish runtime is created from com.sun.aas.installRoot system property.");
        }
        return gfRuntime;
    }

    /**
     * Canonical paths of the server's JSTL and JSF implementation jars that exist, in that
     * order; an empty array if neither does.
     */
    public String [] getWellKnownTLDLocations() { return wellKnownTLDLocation; }

    // The jars sit in the lib directory of older servers and in the modules directory of newer
    // ones; the first existing one of each kind is taken.
    private void buildWellKnownTLDLocations(File installRoot)
    {
        String [][] candidates = new String [][] {
            { "lib/appserv-jstl.jar", "modules/javax.servlet.jsp.jstl.jar" },
            { "lib/jsf-impl.jar", "modules/jsf-impl.jar", "modules/javax.faces.jar" } };
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < candidates.length; i++)
        {
            for (int j = 0; j < candidates[i].length; j++)
            {
                File jar = new File(installRoot, candidates[i][j]);
                if (!jar.isFile())
                    continue;
                try
                {
                    found.add(jar.getCanonicalPath());
                }
                catch (IOException ex)
                {
                    traceLogger.log(Level.WARNING,
                                    "Unable to access " + jar + " under com.sun.aas.installRoot.");
                }
                break;
            }
        }
        wellKnownTLDLocation = found.toArray(new String[0]);
    }
}
