/* Stand-in for the SQLJ translator's command-line entry (not the real translator): no SQLJ
 * translator is rebuilt, so every request to translate is refused with a message naming the
 * sources that were not translated. */
package sqlj.tools;

public class Sqlj
{
    private Sqlj()
    {
    }

    /**
     * Runs the translator on the command line args (options of the form -name=value, then the
     * .sqlj and .java files) and returns its status: 0 on success. This stand-in translates
     * nothing; it reports the source files it was given on the standard error and returns 1.
     */
    public static int statusMain(String[] args)
    {
        StringBuffer files = new StringBuffer();
        for (int i = 0; args != null && i < args.length; i++)
        {
            if (args[i] != null && !args[i].startsWith("-"))
                files.append(' ').append(args[i]);
        }
        System.err.println("Error: no SQLJ translator is available; not translated:"
                           + (files.length() > 0 ? files.toString() : " (no source files)"));
        return 1;
    }
}
