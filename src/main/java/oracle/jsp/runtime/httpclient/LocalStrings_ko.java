/*
 * Korean resource bundle for the path_start_root message, with {0} standing for the rejected path.
 */
package oracle.jsp.runtime.httpclient;

import java.util.ListResourceBundle;

public class LocalStrings_ko extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  static final Object[][] contents =
  {
    {"path_start_root" ,"경로 {0}은(는) '/'로 시작해야 함"},
  };
}
