/* Stand-in for the application server's policy class loader (not the real library): a class
 * loader over an ordinary one, which it delegates every class and resource to, with a scope
 * that tells the application's own loader from the shared (global) loaders above it. Its code
 * sources are those of the loader it stands for: the URLs of a URLClassLoader, or the class
 * path of the system class loader. */
package oracle.classloader;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class PolicyClassLoader extends ClassLoader
{
    /**
     * Whether a loader belongs to the application or is shared by all of them.
     */
    public enum Scope
    {
        APPLICATION, GLOBAL;

        public boolean isApplication()
        {
            return this == APPLICATION;
        }
    }

    private final ClassLoader loader;
    private final Scope scope;

    /**
     * The application's policy loader over loader, typically the web application's class loader.
     */
    public PolicyClassLoader(ClassLoader loader)
    {
        this(loader, Scope.APPLICATION);
    }

    PolicyClassLoader(ClassLoader loader, Scope scope)
    {
        super(loader);
        this.loader = loader;
        this.scope = scope;
    }

    public Scope getScope()
    {
        return scope;
    }

    /**
     * The ordinary loader this one stands for.
     */
    ClassLoader getDelegate()
    {
        return loader;
    }

    /**
     * The directories and archives the delegate loads from, as absolute files, in its order.
     */
    List<File> getCodeSourceFiles()
    {
        List<File> files = new ArrayList<File>();
        if (loader instanceof URLClassLoader)
        {
            for (URL url : ((URLClassLoader) loader).getURLs())
            {
                if (!"file".equals(url.getProtocol()))
                    continue;
                try
                {
                    files.add(new File(url.toURI()).getAbsoluteFile());
                }
                catch (URISyntaxException e)
                {
                    files.add(new File(url.getPath()).getAbsoluteFile());
                }
                catch (IllegalArgumentException e)
                {
                    // a file: URL with an authority or query: not a local file
                }
            }
        }
        else if (loader == ClassLoader.getSystemClassLoader())
        {
            String classPath = System.getProperty("java.class.path", "");
            for (String entry : classPath.split(File.pathSeparator))
            {
                if (entry.length() > 0)
                    files.add(new File(entry).getAbsoluteFile());
            }
        }
        return files;
    }
}
