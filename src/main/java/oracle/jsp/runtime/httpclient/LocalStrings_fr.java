/*
 * Bundle picked for French locales, holding the path_start_root entry whose {0} placeholder takes
 * the rejected path.
 */
package oracle.jsp.runtime.httpclient;

import java.util.ListResourceBundle;

public class LocalStrings_fr extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  static final Object[][] contents =
  {
    {"path_start_root" ,"p\u00e0\u00e4hp {0} sh\u00d6\u00fcldsh s\u00e4\u00e0r\u00e4s\u00e4 w\u00ec\u00e4hw '/'"},
  };
}
