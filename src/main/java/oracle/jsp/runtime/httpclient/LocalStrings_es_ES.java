/*
 * Spain-specific bundle with the same path_start_root text, so an es_ES locale resolves here
 * before falling back to the es bundle.
 */
package oracle.jsp.runtime.httpclient;

import java.util.ListResourceBundle;

public class LocalStrings_es_ES extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  static final Object[][] contents =
  {
    {"path_start_root" ,
     "la ruta de acceso {0} debe empezar por '/'"},
  };
}
