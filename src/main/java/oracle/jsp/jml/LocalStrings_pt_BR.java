package oracle.jsp.jml;

import java.util.ListResourceBundle;

/**
 * <p>
 * This is the Portuguese/Brazil language ResourceBundle for jml.</p>
 *
 */

public class LocalStrings_pt_BR extends ListResourceBundle
{
  /** Portuguese/Brazil message strings for jml. */
  static final  Object[][] contents =
  {
    {"bad_url","Transformação de JMl: Não é possível construir um caminho de URL completo a partir de href. Caminho da solicitação: {0} Caminho da aplicação: {1}"}
  };

  /**
   * Holds one key, bad_url. The message has no apostrophes, so no quote doubling is needed.
   */
  public Object[][] getContents()
  {
    return contents;
  }
}
