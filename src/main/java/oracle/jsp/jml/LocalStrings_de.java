package oracle.jsp.jml;

import java.util.ListResourceBundle;

/**
 * <p>
 * This is the German language ResourceBundle for jml.</p>
 *
 */
public class LocalStrings_de extends ListResourceBundle
{
    /** German message strings for jml. */
    static final  Object[][] contents =
    { 
      {"bad_url", "JMl Transform: Erstellen eines vollständigen URL-Pfads aus href nicht möglich. Anforderungspfad: {0} App-Pfad: {1}"}
    };
    
    /**
     * Holds one key, bad_url. When the message is formatted, {0} is the request path and {1} the
     * application path.
     */
    public Object[][] getContents()
    {
        return contents;
    }
}
