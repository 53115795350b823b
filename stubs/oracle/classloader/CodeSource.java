/* Stand-in for the application server's class loader code source (not the real library): one
 * directory or archive a loader reads from. */
package oracle.classloader;

import java.io.File;

public class CodeSource
{
    private final File file;

    CodeSource(File file)
    {
        this.file = file;
    }

    /**
     * The directory or archive, as an absolute file. Resources of the same code source share
     * the same File object.
     */
    public File getFile()
    {
        return file;
    }

    /**
     * Time of the last change of the directory or archive, 0 if unknown.
     */
    public long getLastModifiedTime()
    {
        return file.lastModified();
    }
}
