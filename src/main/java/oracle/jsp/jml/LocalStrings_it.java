package oracle.jsp.jml;

import java.util.ListResourceBundle;

/**
 * <p>
 * This is the Italian language ResourceBundle for jml.</p>
 *
 */

public class LocalStrings_it extends ListResourceBundle
{
    /** Italian message strings for jml. */
    static final  Object[][] contents =
    { 
      {"bad_url", "JMl Transform: impossibile creare un percorso completo dell\'\'URL da href. Percorso della richiesta: {0} Percorso dell\'\'applicazione: {1}"}
    };
    
    /**
     * The doubled apostrophes in dell\'\'URL print as one under MessageFormat; a single quote
     * would swallow the text after it.
     */
    public Object[][] getContents()
    {
        return contents;
    }
}
