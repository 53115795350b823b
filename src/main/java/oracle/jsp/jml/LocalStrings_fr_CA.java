package oracle.jsp.jml;

import java.util.ListResourceBundle;

/**
 * <p>
 * This is the Canadian French language ResourceBundle for jml.</p>
 *
 */

public class LocalStrings_fr_CA extends ListResourceBundle
{
  /** Canadian French message strings for jml. */
  static final  Object[][] contents =
  {
    {"bad_url","Transformation JMl : Impossible de construire un chemin d\'\'URL complet à partir de href. Chemin de la demande : {0} Chemin d\'\'app. : {1}"}
  };

  /**
   * Same text as the fr bundle, so the doubled quotes likewise render as one apostrophe.
   */
  public Object[][] getContents()
  {
    return contents;
  }
}
