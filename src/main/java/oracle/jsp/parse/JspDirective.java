package oracle.jsp.parse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attributes of one kind of directive (page, include, taglib, tag, attribute, variable) as
 * name/value pairs. The parse state keeps one JspDirective for the page and tag directives of a
 * translation unit, merging their attributes, and one for each other directive read.
 */
public class JspDirective implements Cloneable
{
  private LinkedHashMap attributes = new LinkedHashMap();


  public String getAttribute(String attrName)
  {
    return (String) attributes.get(attrName);
  }

  public void setAttribute(String attrName, String value)
  {
    attributes.put(attrName, value);
  }

  public boolean hasAttribute(String attrName)
  {
    return attributes.containsKey(attrName);
  }

  /**
   * The attributes in the order they were set.
   */
  public Map getAttributes()
  {
    return attributes;
  }

  public Object clone() throws CloneNotSupportedException
  {
    JspDirective d = (JspDirective) super.clone();
    d.attributes = new LinkedHashMap(attributes);
    return d;
  }
}
