/*
 * Japanese resource bundle for the path_start_root message; {0} is the rejected path.
 */
package oracle.jsp.runtime.httpclient;

import java.util.ListResourceBundle;

public class LocalStrings_ja extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  static final Object[][] contents =
  {
    {"path_start_root" ,"パス{0}は'/'で開始する必要があります"},
  };
}
