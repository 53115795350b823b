/* Stand-in for the database's session shell (not the real library): runs one shell command,
 * given by the name of its class (a ToolImpl), with the rest of the command line as its
 * arguments:
 *   java ... oracle.aurora.namespace.shell.Shell <command class> [arguments]
 * The command is created, then parseArgs, validateArgs and invoke are called in that order. The
 * exit status is 0 when invoke returns, 1 when the command fails with an exception and 2 when it
 * cannot be created. */
package oracle.aurora.namespace.shell;

import javax.naming.NamingException;

public class Shell
{
    private Shell()
    {
    }

    public static void main(String[] args)
    {
        if (args.length < 1)
        {
            System.err.println("Usage: " + Shell.class.getName()
                               + " <command class> [arguments]");
            System.exit(2);
        }

        ToolImpl tool;
        try
        {
            Class toolClass = Class.forName(args[0]);
            if (!ToolImpl.class.isAssignableFrom(toolClass))
            {
                System.err.println(args[0] + " is not a shell command (not a "
                                   + ToolImpl.class.getName() + ")");
                System.exit(2);
            }
            tool = (ToolImpl) toolClass.newInstance();
        }
        catch (ClassNotFoundException e)
        {
            System.err.println("Unknown command: " + args[0]);
            System.exit(2);
            return;
        }
        catch (InstantiationException e)
        {
            System.err.println("Cannot create the command " + args[0] + ": " + e);
            System.exit(2);
            return;
        }
        catch (IllegalAccessException e)
        {
            System.err.println("Cannot create the command " + args[0] + ": " + e);
            System.exit(2);
            return;
        }

        String[] toolArgs = new String[args.length - 1];
        System.arraycopy(args, 1, toolArgs, 0, toolArgs.length);
        try
        {
            tool.parseArgs(toolArgs);
            tool.validateArgs();
            tool.invoke();
            tool.output.flush();
        }
        catch (NamingException e)
        {
            tool.output.flush();
            System.err.println(args[0] + ": " + e);
            System.exit(1);
        }
        catch (RuntimeException e)
        {
            tool.output.flush();
            System.err.println(args[0] + ": " + e);
            System.exit(1);
        }
    }
}
