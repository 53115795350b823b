package oracle.jsp.parse;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Raised when a page turns out to be in another encoding than the one it was read with, e.g.
 * because its page directive names a pageEncoding or a contentType charset, or because it starts
 * with a byte order mark. The caller reads the page again with getSpecifiedEncoding().
 */
public class JspEncodingException extends JspParseException
{
  private static final String MSG_FILE = "oracle.jsp.parse.LocalStrings";

  // the encoding the page asks for
  private String specifiedEncoding;
  // true when the encoding was given as the charset of the contentType attribute
  private boolean explicitCharset;


  /**
   * The page was read with usedEncoding but names specifiedEncoding.
   */
  public JspEncodingException(JspParseState st, String usedEncoding, String specifiedEncoding)
  {
    this(st, usedEncoding, specifiedEncoding, false);
  }

  /**
   * As above; explicitCharset tells that the encoding came from the charset of the content type,
   * so the response should use it too.
   */
  public JspEncodingException(JspParseState st, String usedEncoding, String specifiedEncoding,
                              boolean explicitCharset)
  {
    super(st, mismatchMessage(usedEncoding, specifiedEncoding));
    this.specifiedEncoding = specifiedEncoding;
    this.explicitCharset = explicitCharset;
  }

  public String getSpecifiedEncoding()
  {
    return specifiedEncoding;
  }

  public boolean isExplicitCharsetSpecified()
  {
    return explicitCharset;
  }

  private static String mismatchMessage(String used, String specified)
  {
    try
    {
      return MessageFormat.format(ResourceBundle.getBundle(MSG_FILE).getString("encoding_mismatch"),
                                  used, specified);
    }
    catch (MissingResourceException e)
    {
      return "Invalid encoding: expected " + used + " but found " + specified;
    }
  }
}
