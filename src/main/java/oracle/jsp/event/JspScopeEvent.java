package oracle.jsp.event;

import java.util.EventObject;

import javax.servlet.ServletContext;

/**
 * Tells a JspScopeListener that the scope holding it ends: the scope object (the application or
 * the session), the name the listener was stored under, and the scope code (as
 * javax.servlet.jsp.PageContext: 3 session, 4 application).
 */
public class JspScopeEvent extends EventObject
{
  private ServletContext application;
  private String name;
  private int scope;

  public JspScopeEvent(ServletContext application, Object container, String name, int scope)
  {
    super(container);
    this.application = application;
    this.name = name;
    this.scope = scope;
  }

  public ServletContext getApplication()
  {
    return application;
  }

  public Object getContainer()
  {
    return getSource();
  }

  public String getName()
  {
    return name;
  }

  public int getScope()
  {
    return scope;
  }
}
