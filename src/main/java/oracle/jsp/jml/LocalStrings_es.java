package oracle.jsp.jml;

import java.util.ListResourceBundle;

/**
 * <p>
 * This is the Spanish language ResourceBundle for jml.</p>
 *
 */

public class LocalStrings_es extends ListResourceBundle
{
  /** Spanish message strings for jml. */
  static final  Object[][] contents =
  {
    {"bad_url", "Transformación de JMl: No se ha podido construir una ruta de acceso completa de la dirección URL desde href. Ruta de acceso de la solicitud: {0} Ruta de acceso de la aplicación: {1}"}
  };

  /**
   * Holds only bad_url. Keys missing here fall back to the parent bundle; {0} is the request path
   * and {1} the app path.
   */
  public Object[][] getContents()
  {
    return contents;
  }
}
