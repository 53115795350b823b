package oracle.jsp.event;

import java.util.EventListener;

/**
 * Listener for application start and end events.
 *
 */

public interface
ApplicationListener extends EventListener
{
  /**
   * Both callbacks receive an event carrying the application's ServletContext.
   */
  void
    applicationOnStart(ApplicationEvent event);

  void
    applicationOnEnd(ApplicationEvent event);
}
