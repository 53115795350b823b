/* Stand-in for the database's Java loading tool (not the real library): loads Java sources,
 * classes and resources into a schema folder (see oracle.aurora.rdbms.Schema) under their names,
 * and compiles the loaded sources there with the JDK's compiler (javax.tools), resolving against
 * the folders of the resolver's schemas and the class path of the tools. SQLJ sources cannot be
 * loaded: no SQLJ translator is rebuilt. */
package oracle.aurora.server.tools.loadjava;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import oracle.aurora.rdbms.InvalidResolverPatternException;
import oracle.aurora.rdbms.Resolver;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.rdbms.SchemaNotFoundException;

public class LoadJava
{
    /** Names of the objects added and not loaded yet */
    private final List names = new ArrayList();
    /** Their contents (byte[]), or the IOException met reading them */
    private final List contents = new ArrayList();

    private PrintWriter output = new PrintWriter(System.out, true);
    private DatabaseOptions database;
    private String schema;
    private String resolver;
    private String encoding;
    private boolean resolve;
    private boolean force;
    private boolean verbose;

    public LoadJava()
    {
    }

    /**
     * Adds an object to load: a Java source (name ending in .java), a class (.class), a SQLJ
     * source (.sqlj) or else a resource. The stream is read at once; the object is loaded by
     * processFinish.
     * @param name the name of the object in the schema, e.g. a/b/C.java
     */
    public void add(InputStream in, String name)
    {
        Object content;
        try
        {
            content = read(in);
        }
        catch (IOException e)
        {
            content = e;
        }
        names.add(name);
        contents.add(content);
    }

    /**
     * Loads the objects added since the last call into the schema and, with resolve on,
     * compiles the Java sources among them. Every object is tried; the problems of all of them
     * are reported together.
     * @throws ToolsException if the schema or resolver is not usable, an object cannot be
     *         written or read, is SQLJ source, or its source does not compile
     */
    public void processFinish() throws ToolsException
    {
        List pendingNames = new ArrayList(names);
        List pendingContents = new ArrayList(contents);
        names.clear();
        contents.clear();

        if (database == null)
            database = new DatabaseOptions();
        database.getSchemaRoot();

        Schema target;
        Resolver searched;
        try
        {
            target = (schema == null) ? Schema.lookup(Schema.currentSchema().getName())
                                      : Schema.lookup(schema);
            searched = new Resolver((resolver != null) ? resolver
                                    : "((* " + target + ") (* PUBLIC))");
        }
        catch (SchemaNotFoundException e)
        {
            throw new ToolsException("schema not found: " + e.getMessage());
        }
        catch (InvalidResolverPatternException e)
        {
            throw new ToolsException("invalid resolver: " + e.getMessage());
        }

        StringBuffer errors = new StringBuffer();
        List sources = new ArrayList();
        File dir = target.getDirectory();
        for (int i = 0; i < pendingNames.size(); i++)
        {
            String name = ((String) pendingNames.get(i)).replace('\\', '/');
            while (name.startsWith("/"))
                name = name.substring(1);
            Object content = pendingContents.get(i);
            if (content instanceof IOException)
            {
                append(errors, name + ": cannot be read: " + ((IOException) content).getMessage());
                continue;
            }
            if (name.endsWith(".sqlj"))
            {
                append(errors, name + ": SQLJ source cannot be loaded: no SQLJ translator is"
                               + " available");
                continue;
            }
            byte[] bytes = (byte[]) content;
            File file = new File(dir, name);
            try
            {
                if (!force && file.isFile() && Arrays.equals(bytes, read(file)))
                {
                    if (verbose)
                        output.println("skipping : " + name + " (unchanged)");
                    continue;
                }
                write(file, bytes);
            }
            catch (IOException e)
            {
                append(errors, name + ": cannot be written to schema " + target + ": "
                               + e.getMessage());
                continue;
            }
            if (verbose)
                output.println("loading  : " + name + " into schema " + target);
            if (name.endsWith(".java"))
            {
                // Loading a source replaces its classes: the old ones go before it is compiled.
                String base = file.getName().substring(0, file.getName().length() - 5);
                File[] old = file.getParentFile().listFiles();
                for (int j = 0; j < old.length; j++)
                    if (old[j].getName().equals(base + ".class")
                        || old[j].getName().startsWith(base + "$") && old[j].getName().endsWith(".class"))
                        old[j].delete();
                sources.add(file);
            }
        }

        if (resolve && !sources.isEmpty())
            compile(sources, target, searched, errors);
        output.flush();
        if (errors.length() > 0)
            throw new ToolsException(errors.toString());
    }

    /**
     * The connection to the database.
     */
    public void setDatabase(DatabaseOptions options)
    {
        database = options;
    }

    /**
     * The encoding of the Java sources loaded; null for the platform default.
     */
    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    /**
     * Whether an object is loaded again when the schema holds it with the same contents.
     */
    public void setForceLoading(boolean force)
    {
        this.force = force;
    }

    /**
     * Where the messages go.
     */
    public void setOutput(PrintWriter output)
    {
        this.output = output;
    }

    /**
     * Whether the loaded sources are compiled (and their references resolved) at once; without
     * it they are only stored.
     */
    public void setResolve(boolean resolve)
    {
        this.resolve = resolve;
    }

    /**
     * The resolver spec the loaded sources are compiled against; null for
     * "((* schema) (* PUBLIC))".
     */
    public void setResolver(String resolver)
    {
        this.resolver = resolver;
    }

    /**
     * The schema to load into; null for the current schema.
     */
    public void setSchema(String schema)
    {
        this.schema = schema;
    }

    /**
     * Whether each object loaded and each compile is reported on the output.
     */
    public void setVerbose(boolean verbose)
    {
        this.verbose = verbose;
    }

    // Compiles the sources into the folder of target, the class path being the folders of the
    // resolver's schemas and the class path of this Java VM.
    private void compile(List sources, Schema target, Resolver searched, StringBuffer errors)
        throws ToolsException
    {
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null)
            throw new ToolsException("no Java compiler: the tools must run on a JDK");

        StringBuffer classPath = new StringBuffer(target.getDirectory().getPath());
        String[] schemas = searched.getSchemas();
        for (int i = 0; i < schemas.length; i++)
        {
            try
            {
                File dir = Schema.lookup(schemas[i]).getDirectory();
                if (!dir.equals(target.getDirectory()))
                    classPath.append(File.pathSeparator).append(dir.getPath());
            }
            catch (SchemaNotFoundException e)
            {
                if (verbose)
                    output.println("resolver : schema " + schemas[i] + " not found, skipped");
            }
        }
        String own = System.getProperty("java.class.path");
        if (own != null && own.length() > 0)
            classPath.append(File.pathSeparator).append(own);

        List options = new ArrayList();
        options.add("-d");
        options.add(target.getDirectory().getPath());
        options.add("-classpath");
        options.add(classPath.toString());
        options.add("-proc:none");
        if (encoding != null)
        {
            options.add("-encoding");
            options.add(encoding);
        }

        DiagnosticCollector diagnostics = new DiagnosticCollector();
        StandardJavaFileManager files = javac.getStandardFileManager(diagnostics, null, null);
        try
        {
            if (verbose)
                output.println("compiling: " + sources.size() + " source(s) in schema " + target);
            Iterable units = files.getJavaFileObjectsFromFiles(sources);
            boolean ok = javac.getTask(null, files, diagnostics, options, null, units).call()
                              .booleanValue();
            for (Iterator it = diagnostics.getDiagnostics().iterator(); it.hasNext();)
            {
                Diagnostic d = (Diagnostic) it.next();
                String text = describe(d, target.getDirectory());
                if (d.getKind() == Diagnostic.Kind.ERROR)
                    append(errors, text);
                else if (verbose)
                    output.println(text);
            }
            if (!ok && errors.length() == 0)
                append(errors, "the sources loaded into schema " + target + " do not compile");
        }
        finally
        {
            try
            {
                files.close();
            }
            catch (IOException e)
            {
                // nothing is left open that matters
            }
        }
    }

    // "name:line: message" with the name relative to the schema folder.
    private static String describe(Diagnostic d, File dir)
    {
        String where = "";
        Object source = d.getSource();
        if (source instanceof JavaFileObject)
        {
            String path = new File(((JavaFileObject) source).toUri()).getPath();
            String base = dir.getPath() + File.separator;
            if (path.startsWith(base))
                path = path.substring(base.length());
            where = path.replace(File.separatorChar, '/') + ":";
            if (d.getLineNumber() > 0)
                where = where + d.getLineNumber() + ":";
            where = where + " ";
        }
        return where + d.getKind().toString().toLowerCase(Locale.ENGLISH) + ": "
               + d.getMessage(Locale.getDefault());
    }

    private static void append(StringBuffer errors, String line)
    {
        if (errors.length() > 0)
            errors.append(System.getProperty("line.separator"));
        errors.append(line);
    }

    private static byte[] read(File f) throws IOException
    {
        InputStream in = new FileInputStream(f);
        try
        {
            return read(in);
        }
        finally
        {
            in.close();
        }
    }

    private static byte[] read(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            bytes.write(buf, 0, n);
        return bytes.toByteArray();
    }

    private static void write(File f, byte[] bytes) throws IOException
    {
        File parent = f.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("cannot create the folder " + parent.getPath());
        OutputStream out = new FileOutputStream(f);
        try
        {
            out.write(bytes);
        }
        finally
        {
            out.close();
        }
    }
}
