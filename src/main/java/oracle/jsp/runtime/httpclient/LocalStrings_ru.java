/*
 * Bundle picked for Russian locales, supplying the path_start_root entry looked up by key, with
 * {0} replaced by the path that did not start with a slash.
 */
package oracle.jsp.runtime.httpclient;

import java.util.ListResourceBundle;

public class LocalStrings_ru extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  static final Object[][] contents =
  {
    {"path_start_root" ,"\u0439\u042a\u043d\u0431\u0439 {0} \u043c\u0431\u0438\u043e\u0435\u042d\u043c\u0431 \u043c\u043d\u042a\u043b\u043d\u043c\u043d \u0440\u0432\u043d\u0431\u0440 '/'"},
  };
}
