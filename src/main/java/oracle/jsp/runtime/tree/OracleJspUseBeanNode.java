package oracle.jsp.runtime.tree;

import java.beans.Beans;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspTag;

import oracle.jsp.parse.JspUtils;

/**
 * jsp:useBean in a page run as a tree: finds the bean in its scope or, when it is not there,
 * creates it from its class (or instantiates beanName), puts it in the scope and runs the body,
 * as the compiled page does.
 */
public class OracleJspUseBeanNode extends OracleJspNode
{
  private String id;
  private String scope;
  private String className;
  /** a String, an EL String or an OracleJspAttributeNode; null when the class is given */
  private Object beanName;
  private boolean beanNameHasEL;

  /**
   * @param id the name of the bean in its scope
   * @param scope page, request, session or application
   * @param className the class to create, or null
   */
  public void setBean(String id, String scope, String className)
  {
    this.id = id;
    this.scope = scope;
    this.className = className;
  }

  public void setBeanName(Object beanName, boolean hasEL)
  {
    this.beanName = beanName;
    this.beanNameHasEL = hasEL;
  }

  public void execute(PageContext pc, JspTag parentTag) throws JspException, IOException
  {
    int scopeInt = JspUtils.scopeStrToPageContextInt(scope);
    Object lock = scopeInt == PageContext.REQUEST_SCOPE ? (Object) pc.getRequest()
                : scopeInt == PageContext.SESSION_SCOPE ? (Object) pc.getSession()
                : scopeInt == PageContext.APPLICATION_SCOPE ? (Object) pc.getServletContext()
                : (Object) pc;
    synchronized (lock) {
      if (pc.getAttribute(id, scopeInt) != null)
        return;
      pc.setAttribute(id, create(pc, parentTag), scopeInt);
      executeChildren(pc, parentTag);
    }
  }

  private Object create(PageContext pc, JspTag parentTag) throws JspException, IOException
  {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    try {
      if (className != null)
        return Class.forName(className, true, loader).newInstance();
      if (beanName == null)
        throw new InstantiationException(
          MessageFormat.format(ResourceBundle.getBundle("oracle.jsp.parse.LocalStrings")
                               .getString("bean_not_in_scope"), new Object[] { id, scope }));
      Object name = beanName;
      if (name instanceof OracleJspAttributeNode)
        name = ((OracleJspAttributeNode) name).getValue(pc, parentTag);
      else if (beanNameHasEL)
        name = evaluate(pc, (String) name, String.class);
      return Beans.instantiate(loader, (String) name);
    }
    catch (ClassNotFoundException e) {
      throw new JspException(e);
    }
    catch (InstantiationException e) {
      throw new JspException(e);
    }
    catch (IllegalAccessException e) {
      throw new JspException(e);
    }
  }
}
