package oracle.jsp.runtime.tree;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspTag;

import oracle.jsp.parse.JspBeanPropertyInfo;
import oracle.jsp.runtime.OracleJspRuntime;

/**
 * jsp:setProperty in a page run as a tree: sets one property of a bean from a value, an EL
 * expression, a jsp:attribute or a request parameter, or every property from the request
 * parameters of the same name (property="*").
 */
public class OracleJspSetPropertyNode extends OracleJspNode
{
  private String name;
  private String property;
  private Object value;
  private boolean valueHasEL;
  private String requestParameter;

  public void setName(Object name)
  {
    this.name = (String) name;
  }

  public void setProperty(String property)
  {
    this.property = property;
  }

  public void setValue(Object value)
  {
    this.value = value;
  }

  public void setValueHasEL(boolean valueHasEL)
  {
    this.valueHasEL = valueHasEL;
  }

  public void setRequestParameter(Object requestParameter)
  {
    this.requestParameter = (String) requestParameter;
  }

  /** The translator's bean facts (a duplicate bean, the property's info); the node needs neither. */
  public void setDuplicate(boolean duplicate)
  {
  }

  public void setInfo(JspBeanPropertyInfo info)
  {
  }

  public void execute(PageContext pc, JspTag parentTag) throws JspException, IOException
  {
    Object bean = pc.findAttribute(name);
    if (bean == null)
      throw new JspException("jsp:setProperty: no bean named " + name + " in any scope");
    if ("*".equals(property)) {
      OracleJspRuntime.__jspSetAllParams(pc.getRequest(), bean);
      return;
    }
    if (value instanceof OracleJspAttributeNode)
      OracleJspRuntime.__jspSetPropValue(bean, property,
                                         ((OracleJspAttributeNode) value).getValue(pc, parentTag));
    else if (value == null)
      OracleJspRuntime.__jspSetPropReq(bean, property, pc.getRequest(), requestParameter);
    else if (valueHasEL)
      OracleJspRuntime.__IntrospectHelper(functionMapper(), pc, (String) value, bean, property);
    else
      OracleJspRuntime.__jspSetPropValue(bean, property, value);
  }
}
