/*
 * Passes the servlet context to application listeners, with the given source as the event origin;
 * the constructor does not store the id.
 */
package oracle.jsp.event;

import java.util.EventObject;

import javax.servlet.ServletContext;

public class
ApplicationEvent extends EventObject
{
  public static final int APPLICATION_ONSTART = 0;
  public static final int APPLICATION_ONEND = 1;

  private ServletContext application;

  public
    ApplicationEvent(Object source, int id, ServletContext application)
  {
    super(source);
    this.application = application;
  }

  public ServletContext
    getApplication()
  {
    return application;
  }
}
