/* Stand-in for the database's schemas (not the real library): a schema is a folder. The folders
 * of all schemas are the sub-folders of the folder named by the system property
 * aurora.schema.root; a schema's folder holds its Java sources, classes and resources under their
 * names (a/b/C.java, a/b/C.class, dir/page.jsp). The current schema of the session is named by
 * the system property aurora.schema, or else is the user name in upper case. */
package oracle.aurora.rdbms;

import java.io.File;

public class Schema
{
    /** The system property naming the folder that holds a folder per schema */
    public static final String ROOT_PROPERTY = "aurora.schema.root";
    /** The system property naming the current schema */
    public static final String CURRENT_PROPERTY = "aurora.schema";

    private final String name;
    private final File directory;

    private Schema(String name, File directory)
    {
        this.name = name;
        this.directory = directory;
    }

    /**
     * The schema of the session: the one named by aurora.schema, or else the one named like the
     * user in upper case. Its folder need not exist.
     */
    public static Schema currentSchema()
    {
        String name = System.getProperty(CURRENT_PROPERTY);
        if (name == null || name.trim().length() == 0)
            name = System.getProperty("user.name", "PUBLIC").toUpperCase();
        name = name.trim();
        File root = getRoot();
        return new Schema(name, (root == null) ? null : folderOf(root, name));
    }

    /**
     * The schema named name. The folder is looked up under the schema root by its exact name and
     * then ignoring case, since schema names are kept in upper case.
     * @throws SchemaNotFoundException if there is no schema root or no folder of that name
     */
    public static Schema lookup(String name) throws SchemaNotFoundException
    {
        if (name == null || name.trim().length() == 0)
            throw new SchemaNotFoundException("no schema name given");
        name = name.trim();
        File root = getRoot();
        if (root == null)
            throw new SchemaNotFoundException(name + " (no schema root: set the system property "
                                              + ROOT_PROPERTY + " to the folder of the schemas)");
        File dir = folderOf(root, name);
        if (!dir.isDirectory())
            throw new SchemaNotFoundException(name + " (no folder " + dir.getPath() + ")");
        return new Schema(name, dir);
    }

    /**
     * The folder of the schema root, or null when aurora.schema.root is not set.
     */
    public static File getRoot()
    {
        String root = System.getProperty(ROOT_PROPERTY);
        if (root == null || root.trim().length() == 0)
            return null;
        return new File(root.trim()).getAbsoluteFile();
    }

    /**
     * The folder of this schema; null when there is no schema root.
     */
    public File getDirectory()
    {
        return directory;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The name of the schema.
     */
    public String toString()
    {
        return name;
    }

    // The sub-folder of root named name, matched exactly first and then ignoring case; the exact
    // one (possibly missing) when there is no match.
    private static File folderOf(File root, String name)
    {
        File exact = new File(root, name);
        if (exact.isDirectory())
            return exact;
        File[] dirs = root.listFiles();
        for (int i = 0; dirs != null && i < dirs.length; i++)
        {
            if (dirs[i].isDirectory() && dirs[i].getName().equalsIgnoreCase(name))
                return dirs[i];
        }
        return exact;
    }
}
