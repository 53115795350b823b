package oracle.jsp.runtime;

import java.io.IOException;

import javax.el.MethodExpression;
import javax.el.ValueExpression;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * For OracleUnifiedELRuntimeTest: a tag with a deferred value and a deferred method attribute;
 * it prints the value and the method's result.
 */
public class ELDeferTag extends SimpleTagSupport
{
  private ValueExpression value;
  private MethodExpression method;

  public void setValue(ValueExpression value) { this.value = value; }

  public void setMethod(MethodExpression method) { this.method = method; }

  public void doTag() throws IOException
  {
    JspContext jc = getJspContext();
    jc.getOut().write(value.getValue(jc.getELContext()) + " "
                      + method.invoke(jc.getELContext(), new Object[0]));
  }
}
