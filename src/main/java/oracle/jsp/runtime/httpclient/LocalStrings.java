package oracle.jsp.runtime.httpclient;

import java.util.ListResourceBundle;

/**
 * Default (English) messages for base name oracle.jsp.runtime.httpclient.LocalStrings, read by
 * ServerSideHttpClient. ResourceBundle.getBundle falls back to this class when no locale class
 * matches.
 */
public class LocalStrings extends ListResourceBundle
{
  /**
   * Returns the single message used by ServerSideHttpClient.convertPath.
   */
  public Object[][] getContents()
  { return contents; }

  /**
   * Error of convertPath; {0} is the rejected path. The text is formatted, so the quoted slash is
   * written with doubled single quotes.
   */
  static final Object[][] contents = {
    {"path_start_root", "path {0} must start with ''/''"}
  };
}
