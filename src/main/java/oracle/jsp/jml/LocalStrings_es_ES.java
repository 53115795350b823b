package oracle.jsp.jml;

import java.util.ListResourceBundle;

/**
 * <p>
 * This is the Spanish language ResourceBundle for jml, Spain variant.</p>
 *
 */

public class LocalStrings_es_ES extends ListResourceBundle
{
    /** Spanish message strings for jml. */
    static final  Object[][] contents =
    { 
      {"bad_url", "Transformación de JMl: No se ha podido construir una ruta de acceso completa de la dirección URL desde href. Ruta de acceso de la solicitud: {0} Ruta de acceso de la aplicación: {1}"}
    };
    
    /**
     * The text matches the es bundle. Lookup tries es_ES first, so this copy wins for Spain
     * locales.
     */
    public Object[][] getContents()
    {
        return contents;
    }
}
