package oracle.jsp.runtime.tree;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTag;

/**
 * A SimpleTag (or a tag file): the body becomes a JspFragment and doTag runs once.
 */
public class OracleJspSimpleTagNode extends OracleJspCustomTagNode
{
  /** For a tag file: variable name in the tag file to the name the page sees (name-from-attribute / alias). */
  private HashMap aliasMap;

  public void setAliasMap(HashMap aliasMap)
  {
    this.aliasMap = aliasMap;
  }

  public void execute(PageContext pc, JspTag parentTag) throws JspException, IOException
  {
    SimpleTag tag = (SimpleTag) newHandler();
    if (aliasMap != null)
      setJspContext(tag, pc);
    else
      tag.setJspContext(pc);
    if (parentTag != null)
      tag.setParent(parentTag);
    setAttributes(tag, pc);
    if (!children.isEmpty()) {
      OracleJspFragmentNode body = new OracleJspFragmentNode();
      body.setParent(this);
      body.setChildren(children);
      tag.setJspBody(body.toFragment(pc, tag));
    }
    tag.doTag();
  }

  /** A tag file's handler takes the alias map with its context, as the compiled page passes it. */
  private void setJspContext(SimpleTag tag, PageContext pc) throws JspException
  {
    try {
      tag.getClass().getMethod("setJspContext", new Class[] { JspContext.class, Map.class })
        .invoke(tag, new Object[] { pc, aliasMap });
    }
    catch (NoSuchMethodException e) {
      throw new JspException(e);
    }
    catch (IllegalAccessException e) {
      throw new JspException(e);
    }
    catch (InvocationTargetException e) {
      throw new JspException(e.getTargetException());
    }
  }
}
