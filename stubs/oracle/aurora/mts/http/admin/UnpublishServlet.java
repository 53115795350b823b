/* Stand-in for the database's servlet unpublishing command (not the real library): removes the
 * record of a servlet from the file of the published servlets (see PublishServlet). */
package oracle.aurora.mts.http.admin;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import oracle.aurora.namespace.shell.ToolImpl;

public class UnpublishServlet extends ToolImpl
{
    private final String context;
    private final String servletName;

    /**
     * @param context the servlet context the servlet is published in
     * @param servletName the name of the servlet in the context
     */
    public UnpublishServlet(String context, String servletName)
    {
        this.context = context;
        this.servletName = servletName;
    }

    /**
     * Removes the record of the servlet.
     * @throws NameNotFoundException if no servlet of that name is published in the context
     * @throws NamingException if the file of the published servlets cannot be read or written
     */
    public void invoke() throws NamingException
    {
        String prefix = PublishServlet.servletPrefix(context, servletName);
        synchronized (PublishServlet.LOCK)
        {
            File file = PublishServlet.registryFile();
            Properties servlets = PublishServlet.load(file);
            List keys = new ArrayList();
            for (Iterator it = servlets.keySet().iterator(); it.hasNext();)
            {
                String key = (String) it.next();
                if (key.startsWith(prefix) && key.indexOf('/', prefix.length()) < 0)
                    keys.add(key);
            }
            if (keys.isEmpty())
                throw new NameNotFoundException("no servlet " + servletName
                                                + " is published in " + context);
            for (int i = 0; i < keys.size(); i++)
                servlets.remove(keys.get(i));
            PublishServlet.store(file, servlets);
        }
    }
}
