/* Stand-in for the JDK's old sun.io.CharacterEncoding (not the real class, which later JDKs no
 * longer have): maps an encoding alias to the Java name of the encoding, over java.nio.charset. */
package sun.io;

import java.nio.charset.Charset;

public class CharacterEncoding
{
    private CharacterEncoding()
    {
    }

    /**
     * The canonical Java name of the charset that name is an alias of (case does not matter), or
     * null if this Java runtime knows no such charset.
     */
    public static String aliasName(String name)
    {
        if (name == null)
            return null;
        try
        {
            return Charset.isSupported(name) ? Charset.forName(name).name() : null;
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }
}
