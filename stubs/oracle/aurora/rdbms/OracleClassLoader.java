/* Stand-in for the database's class loader (not the real library): loads the classes and
 * resources of a schema folder (see Schema) and of the schemas its resolver names. A name is
 * looked for in the schema's own folder first and then in the folders of the resolver's schemas
 * whose pattern matches it; schemas without a folder are skipped. */
package oracle.aurora.rdbms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OracleClassLoader extends ClassLoader
{
    /** The loaders made with shared set, by schema, resolver spec, order and parent */
    private static final Map shared = new HashMap();

    private final Resolver resolver;
    private final Schema schema;
    private final boolean schemaFirst;

    private OracleClassLoader(Resolver resolver, Schema schema, boolean schemaFirst,
                              ClassLoader parent)
    {
        super(parent);
        this.resolver = resolver;
        this.schema = schema;
        this.schemaFirst = schemaFirst;
    }

    /**
     * A class loader for the classes of schema, resolving names through resolver.
     * @param resolver where names are looked for after the schema's own folder
     * @param schema the schema whose classes the loader defines
     * @param share true to get the loader made before for the same arguments; false for a new
     *        loader, which sees the classes as they are in the folders now
     * @param schemaFirst true to look in the schema folders before the parent loader; false to
     *        ask the parent first
     * @param parent the parent loader; null for the loader of the tools
     */
    public static ClassLoader get(Resolver resolver, Schema schema, boolean share,
                                  boolean schemaFirst, ClassLoader parent)
    {
        if (schema == null)
            return null;
        if (parent == null)
            parent = OracleClassLoader.class.getClassLoader();
        if (!share)
            return new OracleClassLoader(resolver, schema, schemaFirst, parent);

        List key = new ArrayList();
        key.add(schema.getName());
        key.add(String.valueOf(resolver));
        key.add(Boolean.valueOf(schemaFirst));
        key.add(Integer.valueOf(System.identityHashCode(parent)));
        synchronized (shared)
        {
            ClassLoader loader = (ClassLoader) shared.get(key);
            if (loader == null)
            {
                loader = new OracleClassLoader(resolver, schema, schemaFirst, parent);
                shared.put(key, loader);
            }
            return loader;
        }
    }

    protected synchronized Class loadClass(String name, boolean resolve)
        throws ClassNotFoundException
    {
        if (!schemaFirst)
            return super.loadClass(name, resolve);

        Class c = findLoadedClass(name);
        if (c == null)
        {
            try
            {
                c = findClass(name);
            }
            catch (ClassNotFoundException e)
            {
                return super.loadClass(name, resolve);
            }
        }
        if (resolve)
            resolveClass(c);
        return c;
    }

    public URL getResource(String name)
    {
        if (!schemaFirst)
            return super.getResource(name);
        URL url = findResource(name);
        return (url != null) ? url : super.getResource(name);
    }

    protected Class findClass(String name) throws ClassNotFoundException
    {
        File file = locate(name.replace('.', '/') + ".class", name);
        if (file == null)
            throw new ClassNotFoundException(name + " (schema " + schema + ", resolver "
                                             + resolver + ")");
        byte[] bytes;
        try
        {
            bytes = read(file);
        }
        catch (IOException e)
        {
            throw new ClassNotFoundException(name + ": " + e.getMessage());
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0)
        {
            String pkg = name.substring(0, dot);
            if (getPackage(pkg) == null)
                definePackage(pkg, null, null, null, null, null, null, null);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    protected URL findResource(String name)
    {
        File file = locate(strip(name), null);
        return (file == null) ? null : toURL(file);
    }

    protected Enumeration findResources(String name) throws IOException
    {
        List urls = new ArrayList();
        String path = strip(name);
        File[] dirs = folders(path);
        for (int i = 0; i < dirs.length; i++)
        {
            File f = new File(dirs[i], path);
            if (f.isFile())
                urls.add(toURL(f));
        }
        return Collections.enumeration(urls);
    }

    // The first folder holding path; lookup is the name the resolver is asked about (the class
    // name for a class, the path for a resource).
    private File locate(String path, String lookup)
    {
        File[] dirs = folders((lookup == null) ? path : lookup);
        for (int i = 0; i < dirs.length; i++)
        {
            File f = new File(dirs[i], path);
            if (f.isFile())
                return f;
        }
        return null;
    }

    // The folder of the schema, then those of the resolver's schemas for name that exist.
    private File[] folders(String name)
    {
        List dirs = new ArrayList();
        if (schema.getDirectory() != null)
            dirs.add(schema.getDirectory());
        String[] names = (resolver == null) ? new String[0] : resolver.schemasFor(name);
        for (int i = 0; i < names.length; i++)
        {
            try
            {
                File dir = Schema.lookup(names[i]).getDirectory();
                if (!dirs.contains(dir))
                    dirs.add(dir);
            }
            catch (SchemaNotFoundException e)
            {
                // a schema without a folder holds nothing
            }
        }
        return (File[]) dirs.toArray(new File[dirs.size()]);
    }

    private static String strip(String name)
    {
        while (name.startsWith("/"))
            name = name.substring(1);
        return name;
    }

    private static URL toURL(File f)
    {
        try
        {
            return f.toURI().toURL();
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    private static byte[] read(File f) throws IOException
    {
        InputStream in = new FileInputStream(f);
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }
}
