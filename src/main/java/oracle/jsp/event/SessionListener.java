package oracle.jsp.event;

import java.util.EventListener;

/**
 * Listener for session start and end events.
 *
 */

public interface
SessionListener extends EventListener
{
  /**
   * Start events carry request, response and page; end events leave them null.
   */
  void
    sessionOnStart(SessionEvent event);

  void
    sessionOnEnd(SessionEvent event);
}
