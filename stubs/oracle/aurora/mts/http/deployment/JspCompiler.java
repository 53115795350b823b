/* Stand-in for the hook of the database's web application deployment (not the real library):
 * the deployment hands each archive it deploys to a JspCompiler, which translates the JSP pages
 * of the archive and loads the generated code into the database. */
package oracle.aurora.mts.http.deployment;

import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public interface JspCompiler
{
    /**
     * Takes the deployment options (schema, resolver, verbose, hotload, validate; null keeps
     * the current settings) and the archive being deployed.
     */
    public void processOptions(Hashtable options, ZipFile archive);

    /**
     * Translates the page of the archive entry and loads the result; returns 0 on success and a
     * negative error code otherwise.
     */
    public int translateAndLoadOne(ZipEntry entry);

    /**
     * The name of the source generated for the last page translated.
     */
    public String getOutFileName();
}
