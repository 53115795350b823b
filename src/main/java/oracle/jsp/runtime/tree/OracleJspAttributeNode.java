package oracle.jsp.runtime.tree;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.JspTag;

/**
 * A jsp:attribute that is not a fragment: its body is run and its output is the value.
 */
public class OracleJspAttributeNode extends OracleJspNode
{
  /** The attribute's value for one request. */
  public String getValue(PageContext pc, JspTag parentTag) throws JspException, IOException
  {
    BodyContent body = pc.pushBody();
    try {
      executeChildren(pc, parentTag);
      return body.getString();
    }
    finally {
      pc.popBody();
    }
  }
}
