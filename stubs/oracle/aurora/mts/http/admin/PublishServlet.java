/* Stand-in for the database's servlet publishing command (not the real library): a published
 * servlet is recorded in the properties file servlets.properties of the schema root (the folder
 * named by the system property aurora.schema.root, see oracle.aurora.rdbms.Schema), under
 *   <context>/servlets/<servlet name>/class        the class, as SCHEMA:package.Class
 *   <context>/servlets/<servlet name>/virtualpath  the path the servlet is published at
 *   <context>/servlets/<servlet name>/stateless    true or false
 * A servlet published again under the same name replaces the earlier record. */
package oracle.aurora.mts.http.admin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

import oracle.aurora.namespace.shell.ToolImpl;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.rdbms.SchemaNotFoundException;

public class PublishServlet extends ToolImpl
{
    /** The name of the file of the published servlets in the schema root */
    static final String REGISTRY = "servlets.properties";
    /** Serializes the changes of the file within this Java VM */
    static final Object LOCK = new Object();

    private final String context;
    private final String servletName;
    private final String className;
    private final String virtualPath;
    private final boolean stateless;

    /**
     * @param context the servlet context to publish in, e.g. /webdomains/contexts/default
     * @param servletName the name of the servlet in the context
     * @param className the class of the servlet, as SCHEMA:package.Class
     * @param virtualPath the path the servlet is reached at in the context
     * @param stateless whether the servlet keeps no state between requests
     */
    public PublishServlet(String context, String servletName, String className,
                          String virtualPath, boolean stateless)
    {
        this.context = context;
        this.servletName = servletName;
        this.className = className;
        this.virtualPath = virtualPath;
        this.stateless = stateless;
    }

    /**
     * Records the servlet.
     * @throws NamingException if a setting is missing, the schema of the class does not exist,
     *         another servlet of the context is published at the same virtual path, or the file
     *         of the published servlets cannot be read or written
     */
    public void invoke() throws NamingException
    {
        String prefix = servletPrefix(context, servletName);
        if (className == null || className.trim().length() == 0)
            throw new NamingException("no class given for servlet " + servletName);
        if (virtualPath == null || virtualPath.trim().length() == 0)
            throw new NamingException("no virtual path given for servlet " + servletName);
        String cls = className.trim();
        int colon = cls.indexOf(':');
        if (colon <= 0 || colon == cls.length() - 1)
            throw new NamingException("the class of servlet " + servletName
                                      + " is not given as SCHEMA:class: " + cls);
        try
        {
            Schema.lookup(cls.substring(0, colon));
        }
        catch (SchemaNotFoundException e)
        {
            throw new NamingException("the schema of class " + cls + " does not exist: "
                                      + e.getMessage());
        }
        String path = virtualPath.trim();
        if (!path.startsWith("/"))
            path = "/" + path;

        synchronized (LOCK)
        {
            File file = registryFile();
            Properties servlets = load(file);
            String servletsPrefix = contextPrefix(context);
            for (Iterator it = servlets.keySet().iterator(); it.hasNext();)
            {
                String key = (String) it.next();
                if (key.startsWith(servletsPrefix) && key.endsWith("/virtualpath")
                    && !key.equals(prefix + "virtualpath")
                    && path.equals(servlets.getProperty(key)))
                {
                    String other = key.substring(servletsPrefix.length(),
                                                 key.length() - "/virtualpath".length());
                    throw new NameAlreadyBoundException(context + path
                                                        + " is published already, as servlet "
                                                        + other);
                }
            }
            if (servlets.getProperty(prefix + "class") != null)
                output.println("Servlet " + servletName + " in " + context
                               + " was published already; its record is replaced.");
            servlets.setProperty(prefix + "class", cls);
            servlets.setProperty(prefix + "virtualpath", path);
            servlets.setProperty(prefix + "stateless", String.valueOf(stateless));
            store(file, servlets);
        }
    }

    // "<context>/servlets/", the context without a trailing '/'.
    static String contextPrefix(String context) throws NamingException
    {
        if (context == null || context.trim().length() == 0)
            throw new NamingException("no servlet context given");
        String c = context.trim();
        while (c.length() > 1 && c.endsWith("/"))
            c = c.substring(0, c.length() - 1);
        return c + "/servlets/";
    }

    // "<context>/servlets/<name>/".
    static String servletPrefix(String context, String servletName) throws NamingException
    {
        if (servletName == null || servletName.trim().length() == 0)
            throw new NamingException("no servlet name given");
        return contextPrefix(context) + servletName.trim() + "/";
    }

    // The file of the published servlets in the schema root.
    static File registryFile() throws NamingException
    {
        File root = Schema.getRoot();
        if (root == null || !root.isDirectory())
            throw new NamingException("no database: set the system property "
                                      + Schema.ROOT_PROPERTY + " to the folder of the schemas");
        return new File(root, REGISTRY);
    }

    static Properties load(File file) throws NamingException
    {
        Properties servlets = new Properties();
        if (!file.isFile())
            return servlets;
        try
        {
            InputStream in = new FileInputStream(file);
            try
            {
                servlets.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            throw failure("cannot read " + file.getPath(), e);
        }
        return servlets;
    }

    static void store(File file, Properties servlets) throws NamingException
    {
        try
        {
            OutputStream out = new FileOutputStream(file);
            try
            {
                servlets.store(out, "Servlets published in the database");
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            throw failure("cannot write " + file.getPath(), e);
        }
    }

    private static NamingException failure(String message, IOException cause)
    {
        NamingException e = new NamingException(message + ": " + cause.getMessage());
        e.setRootCause(cause);
        return e;
    }
}
