package oracle.jsp;

import java.util.ListResourceBundle;

/**
 * Default (English) messages for base name oracle.jsp.LocalStrings, read by JspServlet and by the
 * runtimev2 JspServlet, JspPageCompiler and JspPageTable. ResourceBundle.getBundle falls back to
 * this class when no locale class such as LocalStrings_ja matches, and every locale class falls
 * back to it for a key it lacks, so it must hold every key the code asks for.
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
   * Texts with {n} places go through MessageFormat, so a literal single quote in them would have
   * to be written twice; the others are used as they are. In bad_encoding {0} is the expected
   * encoding and {1} the one received; in bad_page_encoding {0} is the encoding and {1} the page.
   * cannot_dispatch_page, exception_hdr and requestURI_hdr are followed directly by the servlet
   * path, the exception or the request URI.
   */
  static final Object[][] contents = {
    {"cannot_reload_page",
       "<br>Cannot reload the following JSP: {0} <br> Please resubmit the request."},
    {"exception_hdr", "The following exception occurred:"},
    {"requestURI_hdr", "Request URI:"},
    {"cannot_dispatch_page",
       "JspServlet error: the servlet cannot be dispatched to the following requested page: "},
    {"bad_encoding",
       "Invalid encoding specified: {0} was expected, but {1} was received."},
    {"jspError_hdr", "The following JSP error occurred:"},
    {"file_not_found_exception",
       "java.io.FileNotFoundException:<p>Set the init parameter <code>debug_mode</code> to \"true\" to see the complete exception message."},
    {"timeout_fatal", "A fatal error occurred in the JSP timeout thread."},
    {"bad_page_encoding", "Invalid encoding {0} specified for page {1}."},
    {"oraJspHdr", "JSP error:"},
    {"error_invoking", "Error while invoking the following: {0}"},
    {"null_servletpath", "The servletPath argument cannot be null."},
    {"zombie_page",
       "Cannot get a JSP page instance from a page that is being destroyed."},
    {"invalid_application", "Cannot retrieve the HttpApplication object."},
    {"undefined_main_mode", "An undefined main_mode parameter was specified: {0}"},
    {"undefined_generic_servlet_mode",
       "An undefined generic servlet mode parameter was specified: {0}"},
    {"truncated_class",
       "Cannot load the page because its class is truncated or corrupted."},
    {"invalid_jsr45_debug_value",
       "{0} is not a valid value for JSR-45 debugging. Use none, file or class."},
    {"invalid_tags_reuse_webXml",
       "{0} is not a valid value for tag reuse. Use compiletime, compiletime_with_release or none."},
    {"invalid_tags_reuse_orionWebXml",
       "{0} is not a valid value for tag reuse. Use compiletime, compiletime-with-release or none."},
    {"set_debug_mode",
       "Set the init parameter debug_mode to \"true\" to see the complete exception message."}
  };
}
