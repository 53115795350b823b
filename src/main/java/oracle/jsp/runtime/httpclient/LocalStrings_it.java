/*
 * Italian resource bundle for the path_start_root message, which is used when a path handed to the
 * client does not begin with a slash; {0} is the path.
 */
package oracle.jsp.runtime.httpclient;

import java.util.ListResourceBundle;

//---------------------------------------------------------------------
// Localizable strings for JSP component
//---------------------------------------------------------------------

public class LocalStrings_it extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  static final Object[][] contents =
  {
    {"path_start_root" ,"il percorso {0} deve iniziare con ''/''"},
  };
}
