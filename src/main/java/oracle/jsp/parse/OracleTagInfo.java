package oracle.jsp.parse;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;

/**
 * A TagInfo that may carry the error found while it was read. A tag whose TLD entry or tag file
 * could not be processed is kept in its library as an invalid OracleTagInfo, so the rest of the
 * library stays usable and the error is reported only when a page uses the tag.
 */
public class OracleTagInfo extends TagInfo
{
  private boolean invalid = false;
  private JspParseException errMsg = null;

  /**
   * JSP 1.1 form.
   */
  public OracleTagInfo(String tagName, String tagClassName, String bodycontent,
                       String infoString, TagLibraryInfo taglib,
                       TagExtraInfo tagExtraInfo, TagAttributeInfo[] attributeInfo)
  {
    super(tagName, tagClassName, bodycontent, infoString, taglib, tagExtraInfo,
          attributeInfo);
  }

  /**
   * JSP 1.2 form.
   */
  public OracleTagInfo(String tagName, String tagClassName, String bodycontent,
                       String infoString, TagLibraryInfo taglib,
                       TagExtraInfo tagExtraInfo, TagAttributeInfo[] attributeInfo,
                       String displayName, String smallIcon, String largeIcon,
                       TagVariableInfo[] tvi)
  {
    super(tagName, tagClassName, bodycontent, infoString, taglib, tagExtraInfo,
          attributeInfo, displayName, smallIcon, largeIcon, tvi);
  }

  /**
   * JSP 2.0 and 2.1 form.
   */
  public OracleTagInfo(String tagName, String tagClassName, String bodycontent,
                       String infoString, TagLibraryInfo taglib,
                       TagExtraInfo tagExtraInfo, TagAttributeInfo[] attributeInfo,
                       String displayName, String smallIcon, String largeIcon,
                       TagVariableInfo[] tvi, boolean dynamicAttributes)
  {
    super(tagName, tagClassName, bodycontent, infoString, taglib, tagExtraInfo,
          attributeInfo, displayName, smallIcon, largeIcon, tvi, dynamicAttributes);
  }

  /**
   * Stands for a tag (a tag file) that could not be read at all: only its name and library are
   * known. The body content is the TLD default, JSP, and there is no handler class, attribute or
   * variable.
   */
  public OracleTagInfo(String tagName, TagLibraryInfo taglib, boolean invalid,
                       JspParseException errMsg)
  {
    super(tagName, null, TagInfo.BODY_CONTENT_JSP, null, taglib, null, null);
    this.invalid = invalid;
    this.errMsg = errMsg;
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
   * The error found while reading the tag, or null.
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
