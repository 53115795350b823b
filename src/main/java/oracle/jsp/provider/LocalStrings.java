package oracle.jsp.provider;

import java.util.ListResourceBundle;

/**
 * Default (English) messages for base name oracle.jsp.provider.LocalStrings, read by
 * JspSCResource, JspUniversalHttpSession, Jsp20RequestDispatcher and Jsp20StaticRequestDispatcher.
 * ResourceBundle.getBundle falls back to this class when no locale class matches.
 */
public class LocalStrings extends ListResourceBundle
{
  /**
   * Returns the shared static table itself, not a copy. ListResourceBundle reads it once, on the
   * first lookup, and copies the pairs into its own map.
   */
  public Object[][] getContents()
  { return contents; }

  /**
   * Every text here goes through MessageFormat. In bad_root {0} is the context root and {1} the
   * full path; in bad_session {0} is the session id; in bad_request and no_jspservlet {0} is the
   * dispatch target.
   */
  static final Object[][] contents = {
    {"bad_root", "The path {1} does not start with the context root {0}."},
    {"bad_session", "The session {0} has already been invalidated."},
    {"bad_request",
       "Cannot dispatch to {0}: the request is not a JSP request (oracle.jsp.runtime.JspHttpRequest)."},
    {"no_jspservlet",
       "Cannot dispatch to {0}: no JspServlet is stored in the request attribute oracle.jsp.JspServlet."}
  };
}
