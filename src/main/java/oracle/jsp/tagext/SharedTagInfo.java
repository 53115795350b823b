package oracle.jsp.tagext;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;

/**
 * The TagInfo of a tag whose handler instances may be shared between uses, whatever interfaces
 * the handler class implements.
 */
public class SharedTagInfo extends TagInfo
{
  public SharedTagInfo(String tagName, String tagClassName, String bodycontent,
                       String infoString, TagLibraryInfo taglib,
                       TagExtraInfo tagExtraInfo, TagAttributeInfo[] attributeInfo,
                       String displayName, String smallIcon, String largeIcon,
                       TagVariableInfo[] tvi, boolean dynamicAttributes)
  {
    super(tagName, tagClassName, bodycontent, infoString, taglib, tagExtraInfo,
          attributeInfo, displayName, smallIcon, largeIcon, tvi, dynamicAttributes);
  }
}
