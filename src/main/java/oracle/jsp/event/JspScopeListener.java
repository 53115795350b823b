package oracle.jsp.event;

import java.util.EventListener;

/**
 * An attribute that implements this is told when the scope it was stored in ends (the session is
 * invalidated or the application is released).
 */
public interface JspScopeListener extends EventListener
{
  public void outOfScope(JspScopeEvent event);
}
