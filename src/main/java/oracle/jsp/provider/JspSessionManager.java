package oracle.jsp.provider;

import javax.servlet.http.HttpSession;

/**
 * All JSP Web Server session managers must implement this interface.
 * 
 */
public interface JspSessionManager {

    /**
     * Registers a session under its id; removeSession drops it by the same id.
     */
    void addSession(String id, HttpSession session);

    void removeSession(String id);

}
