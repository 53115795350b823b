/* Stand-in for the base class of the commands of the database's session shell (not the real
 * library). A command is created with its no-argument constructor, gets its command-line
 * arguments through parseArgs, is checked by validateArgs and is run by invoke; see Shell, the
 * stand-in of the shell itself. A command run by another one takes over its output through
 * initializeFrom. */
package oracle.aurora.namespace.shell;

import java.io.PrintWriter;

import javax.naming.NamingException;

public abstract class ToolImpl
{
    /** Where the command writes its messages: the standard output of the session */
    protected PrintWriter output = new PrintWriter(System.out, true);

    protected ToolImpl()
    {
    }

    /**
     * Takes over the session settings of the command other, which runs this one: its output.
     */
    public void initializeFrom(ToolImpl other)
    {
        if (other != null && other.output != null)
            output = other.output;
    }

    /**
     * Reads the command-line arguments. A command that gets its settings through its
     * constructor takes no arguments.
     * @throws IllegalArgumentException if arguments are given to such a command
     */
    public void parseArgs(String[] args)
    {
        if (args != null && args.length > 0)
            throw new IllegalArgumentException(getClass().getName() + " takes no arguments");
    }

    /**
     * Checks the settings read by parseArgs before invoke runs; nothing to check by default.
     */
    public void validateArgs()
    {
    }

    /**
     * Runs the command.
     * @throws NamingException if a name of the namespace cannot be bound or found
     */
    public abstract void invoke() throws NamingException;
}
