package oracle.jsp.parse;

import javax.servlet.jsp.tagext.FunctionInfo;

/**
 * A FunctionInfo for a function entry of a TLD that is in error (for example a signature without
 * parentheses). It stays in the library with the error it was given, and an EL expression that
 * calls it reports that error.
 */
public class OracleFunctionInfo extends FunctionInfo
{
  private JspParseException errMsg = null;

  public OracleFunctionInfo(String name, String klass, String signature)
  {
    super(name, klass, signature);
  }

  /**
   * The error found while reading the function, or null.
   */
  public JspParseException getErrMsg()
  {
    return errMsg;
  }

  public void setErrMsg(JspParseException errMsg)
  {
    this.errMsg = errMsg;
  }
}
