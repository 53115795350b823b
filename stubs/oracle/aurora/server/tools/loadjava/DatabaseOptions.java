/* Stand-in for the connection options of the database's Java loading tool (not the real
 * library): the only connection there is, is the one inside the server (-kprb), and it reaches
 * the schema folders under the system property aurora.schema.root (see
 * oracle.aurora.rdbms.Schema). Connections to another database cannot be made. */
package oracle.aurora.server.tools.loadjava;

import java.io.File;

import oracle.aurora.rdbms.Schema;

public class DatabaseOptions
{
    public DatabaseOptions()
    {
    }

    /**
     * Reads the connection options: -kprb (or -internal) selects the connection inside the
     * server, the one this stand-in has.
     * @throws ToolsException for an option naming another connection (-user, -thin, -oci ...)
     *         or an option that is not a connection option
     */
    public void parseArgs(String[] args) throws ToolsException
    {
        for (int i = 0; args != null && i < args.length; i++)
        {
            String arg = args[i];
            if (arg.equalsIgnoreCase("-kprb") || arg.equalsIgnoreCase("-internal"))
                continue;
            if (arg.equalsIgnoreCase("-user") || arg.equalsIgnoreCase("-u")
                || arg.equalsIgnoreCase("-thin") || arg.equalsIgnoreCase("-oci")
                || arg.equalsIgnoreCase("-oci8"))
                throw new ToolsException("only the connection inside the server (-kprb) can be"
                                         + " used here, not " + arg);
            throw new ToolsException("unknown connection option " + arg);
        }
    }

    /**
     * The folder of the schema folders of this connection.
     * @throws ToolsException if aurora.schema.root is not set
     */
    public File getSchemaRoot() throws ToolsException
    {
        File root = Schema.getRoot();
        if (root == null)
            throw new ToolsException("no database: set the system property "
                                     + Schema.ROOT_PROPERTY + " to the folder of the schemas");
        return root;
    }
}
