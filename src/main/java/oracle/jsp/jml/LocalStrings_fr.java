package oracle.jsp.jml;

import java.util.ListResourceBundle;

/**
 * <p>
 * This is the French language ResourceBundle for jml.</p>
 *
 */

public class LocalStrings_fr extends ListResourceBundle
{
  /** French message strings for jml. */
  static final  Object[][] contents =
  {
    {"bad_url","Transformation JMl : Impossible de construire un chemin d\'\'URL complet à partir de href. Chemin de la demande : {0} Chemin d\'\'app. : {1}"}
  };

  /**
   * In d\'\'URL each quote is doubled, so MessageFormat prints a single apostrophe: d'URL.
   */
  public Object[][] getContents()
  {
    return contents;
  }
}
