/*
 * Supplies the message texts that JspMessages attaches to its log records and formats in
 * getMessage. JspMessages loads this class through ResourceBundle.getBundle under the name in its
 * BUNDLE_NAME constant, for the default locale. Each ID in the table is a constant inherited from
 * JspMessageID through the implements clause, so the key stored here and the ID a log method
 * passes are the same string. Renaming or moving this class means changing that constant too.
 */
package oracle.jsp.logger;

import oracle.j2ee.util.LogMessageBundle;

/**
 * English texts for the JSP log messages, the default of the bundle family whose language
 * variants sit beside it. Each row is {message ID, MessageFormat pattern}; the IDs are those of
 * JspMessageID.
 */
public class JspMessageBundle extends LogMessageBundle
  implements JspMessageID
{
  /**
   * Each pattern needs as many placeholders as the array its JspMessages method passes:
   * DUPLICATE_URI takes three, filled by warningDuplicateURI in the order uri, tld, otherTld,
   * while rows such as INITIALIZING_TLD_CACHE_DONE take none and are logged with null arguments.
   * MessageFormat prints a missing argument as the placeholder itself, such as {1}, and ignores
   * extra ones. A single quote is a quoting character to MessageFormat, so an apostrophe added to
   * a pattern must be written twice; no current row has one.
   */
  private static final Object[][] CONTENTS = {
      { INTERNAL_ERROR, "An internal JSP error occurred. Further information follows: {0}." },
      { INTERNAL_WARNING, "An unlikely but generally harmless situation was detected. Additional information follows: {0}." },
      { TLD_CACHE_EXCEPTION, "The TLD cache could not be processed completely. Reason: {0}." },
      { WRITE_AUX_OBJ_FAILED, "Unable to write an auxiliary object while compiling the page: {0} {1}." },
      { INITIALIZING_TLD_CACHE_DONE, "Initialization of the TLD cache is complete." },
      { LISTENER_SIZE, "Number of listeners in TLDs visible to this application: {0}" },
      { READING_TLD_CACHE, "Reading the persistent TLD cache {0}." },
      { UPDATING_TLD_CACHE_DONE, "Finishing the cache update" },
      { INSERTING_URL, "Inserting the TLD at: {0}" },
      { UPDATING_URL, "Applying the update for the TLD at: {0}" },
      { PERSISTING_TLD_CACHE_DONE, "Finishing the processing of the persistent TLD cache" },
      { WRITING_TLD_CACHE_DONE, "Writing the persistent TLD cache to the file system" },
      { URL_FOR_ENTRY, "The URL for the entry is {0}." },
      { LOADING_DIRECT_TLD, "Loading the external TLD with uri element {0} from JAR {1}." },
      { LOADING_INDIRECT_TLD, "Loading the application TLD with uri element {0} from location {1}." },
      { LOADING_TLD_FILE, "Loading the TLD available through the name {0} from {1}." },
      { FOUND_LISTENER, "Looking up listener {0} in the TLD" },
      { DUPLICATE_URI, "Duplicate uri element {0} in TLD {1} and TLD {2}" },
      { BAD_TLD_CACHE_KEY, "Unable to get the cache key: {0}" },
      { INVALID_TLD_VERSION, "Unable to process an invalid or unsupported TLD version: {0}" },
      { LOADING_CACHE_CONFIG_TABLE, "Loading cachedConfigTable from the persistent cache" },
      { LOAD_CHANGE_AWARE_CLASS_LOADER, "Unable to load the class changeAwareClassLoader. Shared libraries of the web application and its parent application are not searched for TLDs." },
      { ERROR_GETTING_TAGLIB_LISTENERS, "Unable to get the tag library listeners: {0}" },
      { CANNOT_LOAD_TLIB_FROM_WEB_XML, "Unable to load the tag library {0} given in web.xml" },
      { INVALID_TAG_FILE_PATH, "Invalid tag file: {0}. The file must end with .tag or .tagx and start with /WEB-INF/tags or /META-INF/tags." },
      { INVALID_MAIN_MODE_VALUE, "{0} is an invalid value for the main mode." },
      { INVALID_JSR45_DEBUG_VALUE, "{0} is an invalid debug value." },
      { INVALID_TAGS_REUSE_VALUE, "{0} is an invalid value for tag reuse." },
      { READING_IMPLICIT_TLD, "Reading implicit.tld at {0}." },
      { UNSUPPORTED_PARAMETER_AS_OF_11G, "Parameter {0} is no longer supported. The parameter is ignored." },
      { PROVIDER_URI_USED, "Using the provider URI {0}, returned by the custom provider, to process the request." },
      { INVALID_GENERIC_MODE_VALUE, "{0} is an invalid value for the generic servlet mode." },
      { CONFIG_PARAM_VALUE, "Setting the JSP:Config parameter {0} = {1}" },
      { JSP_CONFIG_IN_23_WEB_XML, "The web.xml file at {0} has version 2.3 but contains a <jsp-config> element. The <jsp-config> element is ignored." },
      { ERROR_PARSING_WEB_XML, "Error parsing web.xml at {0}" },
      { UNABLE_TO_PROCESS_FILE, "Unable to process the file at {0} because of an input/output exception." },
      { UNABLE_TO_LOOKUP_JRF_EXALOGIC, "Unable to look up the JRF helper API to query the Exalogic optimization: {0}" },
      { ADDING_JAR_GLOBAL_CACHE, "Adding JAR name {0} with TLDs {1} to the global cache" },
      { FOUND_JAR_GLOBAL_CACHE, "Found JAR name {0} with TLDs {1} in the global cache" },
      { DMS_NOT_STARTED, "This DMSMetricController has not been started." } };

  /**
   * Returns the shared static table itself, not a copy, so callers must treat it as read-only.
   */
  protected Object[][] getContents()
  {
    // An ID that a language variant of the family lacks is looked up in these rows through the
    // ResourceBundle parent chain; if an ID is missing here too, getMessage returns the ID itself.
    return CONTENTS;
  }
}
