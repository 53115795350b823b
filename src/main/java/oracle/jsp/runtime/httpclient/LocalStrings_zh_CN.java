/*
 * Bundle picked for the zh_CN locale, supplying the path_start_root entry looked up by key, with
 * {0} replaced by the rejected path.
 */
package oracle.jsp.runtime.httpclient;

import java.util.ListResourceBundle;

public class LocalStrings_zh_CN extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  static final Object[][] contents =
  {
    {"path_start_root" ,
      "\uff50\uff41\uff54\uff48 {0} \uff53\uff48\uff4f\uff55\uff4c\uff44 \uff53\uff54\uff41\uff52\uff54 \uff57\uff49\uff54\uff48 '/'"},
  };
}
