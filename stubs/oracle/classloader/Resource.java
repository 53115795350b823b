/* Stand-in for the application server's class loader resource (not the real library): a named
 * resource inside a code source of a policy loader. */
package oracle.classloader;

public class Resource
{
    private final String resourcePath;
    private final CodeSource codeSource;
    private final PolicyClassLoader loader;

    Resource(String resourcePath, CodeSource codeSource, PolicyClassLoader loader)
    {
        this.resourcePath = resourcePath;
        this.codeSource = codeSource;
        this.loader = loader;
    }

    /**
     * The resource's path within its code source, with '/' separators and no leading '/', e.g.
     * "META-INF/c.tld".
     */
    public String getResourcePath()
    {
        return resourcePath;
    }

    public CodeSource getCodeSource()
    {
        return codeSource;
    }

    /**
     * The policy loader through which the resource is visible; its scope tells whether it is
     * the application's own.
     */
    public PolicyClassLoader getLoader()
    {
        return loader;
    }

    public String toString()
    {
        return codeSource.getFile() + "!/" + resourcePath;
    }
}
