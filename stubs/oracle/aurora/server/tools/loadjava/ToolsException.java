/* Stand-in for the database's Java loading tool (not the real library): reports options that
 * cannot be used and sources that cannot be loaded or compiled. */
package oracle.aurora.server.tools.loadjava;

public class ToolsException extends Exception
{
    public ToolsException(String message)
    {
        super(message);
    }
}
