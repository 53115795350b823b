package oracle.jsp.app;

import java.util.ListResourceBundle;

/**
 * Default (English) messages for base name oracle.jsp.app.LocalStrings. JspAppLoader,
 * JspApplication, JspClassLoader, JspExecUtil and TimeoutThread read it, and so do the ojspc tools
 * (Jspc, JspcJServer, JspcWebApp) through their second bundle. ResourceBundle.getBundle falls back
 * to this class when no locale class matches, and a locale class falls back to it for a key it
 * lacks.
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
   * Texts with {n} places go through MessageFormat. In bad_encoding {0} names what is being read
   * (a page, "globals.jsa" or "sources") and {1} the encoding; in invalid_request {0} is the file
   * name requested and {1} the file name found. timeout_reflection and timeout_fatal are followed
   * directly by the application name.
   */
  static final Object[][] contents = {
    {"racp_not_impl",
       "Adding a resource provider to the class loader is not implemented."},
    {"pcp_not_impl",
       "Adding a class path relative to a resource provider is not implemented."},
    {"no_clspath", "The class path is empty: no class path entries were given."},
    {"bad_string", "The class path entry {0} is not a String."},
    {"bad_file", "The class path entry {0} is not a File."},
    {"bad_rep", "The class repository {0} does not exist."},
    {"no_read", "The class repository {0} cannot be read."},
    {"bad_jar", "The class repository {0} is neither a directory nor a zip or jar file."},
    {"not_sync",
       "Page table out of sync: another thread has already added an entry for this page."},
    {"compile_error_hdr", "The following compilation errors occurred:"},
    {"no_files_rep", "No files were found in the page repository."},
    {"no_param", "The {0} parameter is not set and no default page repository can be used."},
    {"no_path_root", "Cannot find the root directory for the requested path."},
    {"no_server_root", "Cannot find the root directory of the server documents."},
    {"cannot_create_class", "Cannot create an instance of the page class: {0}"},
    {"cannot_load_class", "Cannot load the page class: {0}"},
    {"jsp_msg_hdr", "JSP message"},
    {"jsp_precompile_success", "The page was precompiled successfully."},
    {"invalid_jsp_precompile_value",
       "Invalid value for the jsp_precompile parameter: only \"true\", \"false\" or no value is allowed."},
    {"invalid_request",
       "Invalid request: the requested file {0} does not match the case of the existing file {1}."},
    {"bad_lang",
       "Invalid language specified: the only valid values are \"java\" and \"sqlj\"."},
    {"bad_encoding", "Invalid encoding specified for {0}: {1}"},
    {"bad_sqlj", "The SQLJ translator cannot be found or started."},
    {"sqlj_error", "The following SQLJ translation errors occurred:"},
    {"timeout_reflection",
       "Cannot call _clearText on a page class of the application: "},
    {"timeout_fatal", "A fatal error occurred in the JSP timeout thread of the application: "},
    {"too_many_compilers",
       "Error: -compiler and -useOldCompiler cannot be specified together."},
    {"bad_compiler", "Error: invalid compiler specified: {0}"}
  };
}
