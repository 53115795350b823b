package oracle.jsp.parse;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.servlet.jsp.tagext.TagLibraryValidator;

/**
 * The validator element of a TLD: the TagLibraryValidator class and its init parameters. The
 * translator makes a validator from it for each page that imports the library.
 */
public class OracleTagLibValidatorInfo
{
  private static final String MSG_FILE = "oracle.jsp.parse.LocalStrings";

  private static ResourceBundle msgs;

  static
  {
    msgs = ResourceBundle.getBundle(MSG_FILE);
  }

  /**
   * The validator-class element.
   */
  public String validatorClassStr = null;

  /**
   * The description element.
   */
  public String description = null;

  /**
   * The init-param elements, param-name to param-value.
   */
  public HashMap initParams = new HashMap();

  /**
   * Makes a new validator and gives it the init parameters. The class is loaded as the page's tag
   * handlers are. An error is reported at pos, the place of the taglib directive, when it is
   * known.
   *
   * @param st the parse state of the page
   * @param uri the uri of the taglib directive, used in the message for a missing class name
   * @param pos the place of the taglib directive, or null
   */
  public TagLibraryValidator createValidatorInst(JspParseState st, String uri,
                                                 JspParsePosition pos)
    throws JspParseException
  {
    if (validatorClassStr == null || validatorClassStr.length() == 0)
      throw error(st, pos, MessageFormat.format(msgs.getString("empty_validator_class"),
                                                new Object[]{uri}), null);

    Class validatorClass = JspUtils.loadClass(validatorClassStr, st);
    if (validatorClass == null)
      throw error(st, pos, MessageFormat.format(msgs.getString("missing_validator_class"),
                                                new Object[]{validatorClassStr}), null);

    TagLibraryValidator tlv;
    try
    {
      tlv = (TagLibraryValidator)validatorClass.newInstance();
    }
    catch (Exception e)
    {
      throw error(st, pos, MessageFormat.format(msgs.getString("creating_validator_class"),
                                                new Object[]{validatorClassStr}), e);
    }
    catch (LinkageError e)
    {
      throw error(st, pos, MessageFormat.format(msgs.getString("creating_validator_class"),
                                                new Object[]{validatorClassStr}), e);
    }
    tlv.setInitParameters(new HashMap(initParams));
    return tlv;
  }

  private static JspParseException error(JspParseState st, JspParsePosition pos, String msg,
                                         Throwable cause)
  {
    JspParseException jpe;
    if (pos != null)
      jpe = new JspParseException(pos.line, pos.currentSourceFile, msg);
    else
      jpe = new JspParseException(st, msg);
    if (cause != null)
      jpe.initCause(cause);
    return jpe;
  }
}
