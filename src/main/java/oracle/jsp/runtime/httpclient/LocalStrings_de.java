/*
 * German resource bundle for the path_start_root message; {0} receives the path that lacked a
 * leading slash.
 */
package oracle.jsp.runtime.httpclient;

import java.util.ListResourceBundle;

public class LocalStrings_de extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  static final Object[][] contents =
  {
    {"path_start_root" ,"Pfad {0} muss mit  ''/'' beginnen"},
  };
}
