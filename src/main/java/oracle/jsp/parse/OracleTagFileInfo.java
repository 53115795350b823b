package oracle.jsp.parse;

import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagInfo;

/**
 * A TagFileInfo for a tag-file entry of a TLD that is in error (for example a path that does not
 * name a .tag or .tagx file under /WEB-INF/tags or /META-INF/tags). It stays in the library with
 * the error it was given, and a page that uses the tag reports that error.
 */
public class OracleTagFileInfo extends TagFileInfo
{
  private boolean invalid = false;
  private JspParseException errMsg = null;

  public OracleTagFileInfo(String name, String path, TagInfo tagInfo)
  {
    super(name, path, tagInfo);
  }

  public boolean getInvalid()
  {
    return invalid;
  }

  public void setInvalid(boolean invalid)
  {
    this.invalid = invalid;
  }

  /**
   * The error found while reading the tag-file entry, or null.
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
