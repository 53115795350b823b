/*
 * Brazilian Portuguese resource bundle for the path_start_root message; {0} receives the rejected
 * path.
 */
package oracle.jsp.runtime.httpclient;

import java.util.ListResourceBundle;

public class LocalStrings_pt_BR extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  static final Object[][] contents =
  {
    {"path_start_root" ,"caminho {0} deve começar com '/'"},
  };
}
