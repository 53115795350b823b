/*
 * Supplies the default message texts of the translation and publishing tools as key and text
 * pairs, which ListResourceBundle serves through getString. Each row of contents is one pair, key
 * first. The tools look a text up by its key and, for texts with {n} places, fill it in
 * afterwards. A key that is in neither this table nor a matching locale class makes ResourceBundle
 * throw a MissingResourceException, so a new message needs a row here before any tool asks for it.
 */
package oracle.jsp.tools;

import java.util.ListResourceBundle;

/**
 * Default (English) messages for the ojspc, publishjsp and unpublishjsp tools (Jspc, JspcJServer,
 * JspcWebApp, JspcWebAppWrapper, UnpublishJsp and JspZipFileResourceProvider).
 * ResourceBundle.getBundle falls back to this class when no locale class such as LocalStrings_ko
 * matches, and a locale class falls back to it for a key it lacks.
 */
public class LocalStrings extends ListResourceBundle
{
  /**
   * Returns the shared static table itself, not a copy. ListResourceBundle reads it once, on the
   * first lookup, and copies the pairs into its own map.
   */
  public Object[][] getContents() {
    // Each row must hold exactly two elements: a String key first and its text second.
    // ListResourceBundle casts the first element to String and stores the second under it, so a
    // null key or text ends in a NullPointerException and a shorter row fails the same first
    // lookup.
    return contents;
  }

  /**
   * Texts with {n} places go through MessageFormat; {0} is mostly a file name or a count. The
   * option descriptions are printed after the option names by the usage messages. A text that
   * ends in a space is followed directly by a name, a message or an exception; hotloaded is
   * preceded by the class name.
   */
  static final Object[][] contents = {
    {"javac_msg", "Compiling Java file: {0}"},
    {"extend", "class to extend"},
    {"file_io_err", "I/O error for file {0}:"},
    {"readonly_file", "Error: read-only permissions found on {0}"},
    {"options", "where <options> include: "},
    {"no_file", "File not found: {0}"},
    {"app_root_undefined",
       "When JSP files are given with an absolute path, appRoot must be specified."},
    {"batchmask",
       "file name extensions in the source container file that are to be treated as source code."},
    {"bad_option", "Error: unknown option: {0}"},
    {"dir_not_exist", "Error: the directory does not exist: {0}"},
    {"deleteSource", "leave the source code files out of the generated container."},
    {"option_error", "Error while processing option: "},
    {"output", "name of the generated container file, if different from the input file."},
    {"error", "Error: "},
    {"file_msg", "Translating file: {0}"},
    {"implement", "interface to implement"},
    {"encoding", "encoding of the source files"},
    {"approot", "path to prepend to application-relative files in include directives"},
    {"package", "package name for the generated JSP page"},
    {"parse_error", "Parse error in {0}:"},
    {"bad_approot_notexist", "Invalid application root: {0} does not exist!"},
    {"classpath", "extra class path for javac"},
    {"version", "JSP translator version number"},
    {"bad_approot_notdir", "Invalid application root: {0} is not a directory!"},
    {"verbose", "enable verbose output"},
    {"src_directory", "where to generate the Java source files"},
    {"context", "web domain context for the published servlet"},
    {"hotload", "hotload the static text of the JSP into the database virtual machine"},
    {"directory", "where to put the generated binary files"},
    {"jsp_translate", "{0} JSP file(s) translated successfully."},
    {"help", "Type \"ojspc -help\" for the available options"},
    {"nocompile", "do not compile the generated Java source"},
    {"debug", "generate JSR-45 debugging information in the class or in a separate file"},
    {"bad_opt_list", "Invalid or incomplete option list"},
    {"bad_file", "Invalid input file \"{0}\": it cannot be read or does not exist!"},
    {"invalid_file",
       "Error: \"{0}\" is an invalid archive file, or a file that is not mapped to a JavaServer Page in web.xml."},
    {"start_translation_batch", "Starting translation of {0} files..."},
    {"start_translation", "Starting translation of {0}"},
    {"bad_compiler", "Error: invalid compiler {0} specified."},
    {"reqTimeIntrospection", "enable request-time introspection on beans and objects"},
    {"reduceTagCode", "reduce the size of the code generated for custom tags"},
    {"validateXML", "validate XML files such as web.xml, orion-web.xml and TLDs."},
    {"container_detected", "Archive detected; now processing the contents of {0}..."},
    {"making_sandbox", "Setting up the temporary area..."},
    {"removing_sandbox", "Removing the temporary area..."},
    {"expanding_container", "Expanding the archive into the temporary area..."},
    {"extracting_entry_from_container", "Expanding {0}..."},
    {"invalid_container_args",
       "Error: -dir, -extend, -implement or -srcDir cannot be used when processing an archive file."},
    {"creating_container", "Creating {0} ..."},
    {"adding_to_container", "adding: {0}"},
    {"adding_to_nested_container", "adding:    {0}"},
    {"err_invoking", "Error while invoking: {0}"},
    {"no_web.xml", "Warning: no web.xml in {0}"},
    {"not_pre24",
       "Warning: cannot determine the version of web.xml. The default, 2.4 or later, is used."},
    {"err_web.xml", "Error: cannot parse web.xml."},
    {"initClasspath_exception", "Warning: cannot collect the class path in {0}"},
    {"file_overwritten",
       "Warning: the file {0} will not be expanded. A new file will be packaged with the generated class files."},
    {"err_application.xml", "Error: cannot parse application.xml."},
    {"no_application.xml", "Warning: no application.xml in {0}"},
    {"extra_jsp_config", "Error: more than one jsp-config element in web.xml"},
    {"err_init_parms", "Error: cannot parse the init-params of the JSP configuration in web.xml"},
    {"ignoreErrors",
       "continue processing even when errors are found, except in XML descriptor files"},
    {"invalid_classpath", "Error: {0} is not a valid class path"},
    {"orion-application.xml_found", "Info: orion-application.xml found in {0}"},
    {"err_orion-application.xml", "Error: cannot parse orion-application.xml."},
    {"reading_orionWeb.xml", "Info: reading orion-web.xml in {0}"},
    {"err_orionWeb.xml", "Error: cannot parse orion-web.xml in {0}."},
    {"output_for_two_files",
       "Error: an output file cannot be specified for two or more input files."},

    // Keys without a translation.
    {"usage", "Usage:"},
    {"print_usage", "print this usage message"},
    {"print_version", "Version: "},
    {"print_desc",
       "publishjsp translates a JSP page, loads the generated class into the database schema and publishes the page as a servlet."},
    {"print_unpublish_desc",
       "unpublishjsp removes a JSP page that was published as a servlet with publishjsp."},
    {"schema", "database schema that holds the JSP resource and receives the generated classes"},
    {"servletname", "name under which the servlet is published"},
    {"stateless", "mark the published page as stateless"},
    {"virtualpath", "virtual path under which the published servlet is mapped"},
    {"extraImports", "extra imports to add to the generated page class"},
    {"extres", "put the static text of the page into a separate resource file"},
    {"forgiveDupDirAttr", "allow an attribute to be repeated in a directive with different values"},
    {"noTldXmlValidate", "do not validate the XML of tag library descriptors"},
    {"oldIncludeFromTop",
       "resolve the file of a nested include directive relative to the top-level page"},
    {"sqlj_option", "option passed on to the SQLJ translator"},
    {"xmlValidate", "validate XML files such as web.xml and TLDs"},
    {"excludeFileExtInClassname", "leave the file extension out of the generated class name"},
    {"bad_container_file", "Error: {0} is not a valid archive file or cannot be read"},
    {"many_globals", "Error: only one globals.jsa file can be given."},
    {"multiple_encoding", "Conflicting page encodings were found in {0}."},
    {"not_consistent_encoding",
       "Error: the pages use different Java encodings and cannot be compiled together."},
    {"no_sqlj", "Error: the SQLJ translator cannot be found: "},
    {"sqlj_msg", "SQLJ translating file: {0}"},
    {"null_resource", "The resource path cannot be null."},
    {"resource_not_found", "Resource not found in the archive: {0}"},
    {"error_translating", "Error while translating {0}: status {1}"},
    {"done_translating", "Finished translating {0}"},
    {"calling_loadjava", "Calling loadjava..."},
    {"calling_loadjava_file", "Calling loadjava for: "},
    {"loadjava_exception", "loadjava failed: "},
    {"hotloaded", " hotloaded."},
    {"db_conn_error", "Error in the database connection options: "},
    {"no_classloader", "Cannot create a class loader for the schema of user "},
    {"no_res_provider", "Cannot create a resource provider for the database."},
    {"invalid_resolver", "Invalid resolver specification: "},
    {"invalid_schema", "Schema not found: "},
    {"cannot_find_jsp_a", "Cannot find the JSP resource "},
    {"cannot_find_jsp_b", "in the schema of user "},
    {"publishing", "Publishing the page as a servlet..."},
    {"publish_param", "Publishing with the following parameters:"},
    {"publish_succeeded", "The page was published successfully."},
    {"publish_error", "Error while publishing the page:"},
    {"unpublish_param", "Unpublishing with the following parameters:"},
    {"unpublish_error", "Error while unpublishing the page:"}
  };
}
