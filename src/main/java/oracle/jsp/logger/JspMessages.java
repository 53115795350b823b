/*
 * Turns container events into java.util.logging records through one private path. A public method
 * picks the level and the argument array; log then checks the level, builds the record with the
 * message ID rather than its text, names the calling class and method as its source, and attaches
 * the bundle so that the handler's formatter produces the text. The bundle is loaded on first use
 * and then shared by all calls, both for log records and for getMessage. getMessage formats a text
 * directly for callers such as PhaseEvent, which put it in an exception.
 */
package oracle.jsp.logger;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import oracle.jrf.PortabilityLayerException;

/**
 * The JSP container's log messages. Each method logs one message through java.util.logging, to
 * the logger "oracle.jsp": the record's message is the message ID (see JspMessageID) and its
 * resource bundle is JspMessageBundle, so a formatter prints the text of the ID in the default
 * locale with the arguments filled in. An exception that goes with a message is attached to the
 * record. The method name gives the level: fine, finer, info and warning as named, config for
 * parameter values, severe for internal errors.
 */
public class JspMessages implements JspMessageID
{
    /**
     * Logger names form a dotted hierarchy, so the trace loggers that TraceLogger names after
     * classes in oracle.jsp packages sit under this one. A level set here also applies to them
     * unless they have one of their own.
     */
    public static final String LOGGER_NAME = "oracle.jsp";
    /**
     * This is the class name of JspMessageBundle; getBundle resolves it, and every record carries
     * it.
     */
    public static final String BUNDLE_NAME = "oracle.jsp.logger.JspMessageBundle";

    /**
     * The static field keeps the logger reachable; LogManager holds loggers only weakly, so a
     * level set in code on an unreferenced logger could be lost.
     */
    private static final Logger logger = Logger.getLogger(LOGGER_NAME);
    /**
     * Null until the first message is logged or formatted. Read and written only inside getBundle,
     * whose class lock makes the loaded bundle visible to every thread.
     */
    private static ResourceBundle bundle = null;

    private JspMessages()
    {
    }

    // ---- TLD cache --------------------------------------------------------

    public static void fineInitializingTldCacheDone()
    {
        log(Level.FINE, INITIALIZING_TLD_CACHE_DONE, null, null);
    }

    /**
     * The count arrives as text, so MessageFormat prints it unchanged; an Integer 1500 would
     * instead be grouped as 1,500 under an English default locale.
     */
    public static void fineListenerSize(String size)
    {
        log(Level.FINE, LISTENER_SIZE, new Object[] { size }, null);
    }

    /**
     * @param which "global" or "application"
     */
    public static void fineReadingTldCache(String which)
    {
        log(Level.FINE, READING_TLD_CACHE, new Object[] { which }, null);
    }

    public static void fineUpdatingTldCacheDone()
    {
        log(Level.FINE, UPDATING_TLD_CACHE_DONE, null, null);
    }

    public static void fineInsertingURL(String url)
    {
        log(Level.FINE, INSERTING_URL, new Object[] { url }, null);
    }

    public static void fineUpdatingURL(String url)
    {
        log(Level.FINE, UPDATING_URL, new Object[] { url }, null);
    }

    public static void finePersistingTldCacheDone()
    {
        log(Level.FINE, PERSISTING_TLD_CACHE_DONE, null, null);
    }

    public static void fineWritingTldCacheDone()
    {
        log(Level.FINE, WRITING_TLD_CACHE_DONE, null, null);
    }

    public static void fineURLForEntry(String url)
    {
        log(Level.FINE, URL_FOR_ENTRY, new Object[] { url }, null);
    }

    /**
     * A TLD outside the application, registered under its uri element.
     */
    public static void fineLoadingDirectTld(String uri, String jar)
    {
        log(Level.FINE, LOADING_DIRECT_TLD, new Object[] { uri, jar }, null);
    }

    /**
     * An application TLD, registered under its uri element.
     */
    public static void fineLoadingIndirectTld(String uri, String location)
    {
        log(Level.FINE, LOADING_INDIRECT_TLD, new Object[] { uri, location }, null);
    }

    /**
     * A TLD registered under its own path.
     */
    public static void fineLoadingTldFile(String name, String location)
    {
        log(Level.FINE, LOADING_TLD_FILE, new Object[] { name, location }, null);
    }

    public static void fineFoundListener(String listener)
    {
        log(Level.FINE, FOUND_LISTENER, new Object[] { listener }, null);
    }

    public static void warningDuplicateURI(Object uri, String tld, Object otherTld)
    {
        log(Level.WARNING, DUPLICATE_URI, new Object[] { uri, tld, otherTld }, null);
    }

    public static void warningBadTldCacheKey(String key)
    {
        log(Level.WARNING, BAD_TLD_CACHE_KEY, new Object[] { key }, null);
    }

    public static void logTldCacheException(String reason, Exception e)
    {
        log(Level.WARNING, TLD_CACHE_EXCEPTION, new Object[] { reason }, e);
    }

    public static void logUnableToProcessFile(String location, IOException e)
    {
        log(Level.WARNING, UNABLE_TO_PROCESS_FILE, new Object[] { location }, e);
    }

    // ---- Tag libraries ----------------------------------------------------

    public static void fineLoadChangeAwareClassLoader()
    {
        log(Level.FINE, LOAD_CHANGE_AWARE_CLASS_LOADER, null, null);
    }

    public static void fineLoadingCacheConfigTable()
    {
        log(Level.FINE, LOADING_CACHE_CONFIG_TABLE, null, null);
    }

    public static void finerReadingImplicitTld(String location)
    {
        log(Level.FINER, READING_IMPLICIT_TLD, new Object[] { location }, null);
    }

    public static void infoAddingJarGlobalCache(String jar, String tlds)
    {
        log(Level.INFO, ADDING_JAR_GLOBAL_CACHE, new Object[] { jar, tlds }, null);
    }

    public static void infoFoundJarGlobalCache(String jar, String tlds)
    {
        log(Level.INFO, FOUND_JAR_GLOBAL_CACHE, new Object[] { jar, tlds }, null);
    }

    public static void warningCannotLoadTlibFromWebXML(String taglib)
    {
        log(Level.WARNING, CANNOT_LOAD_TLIB_FROM_WEB_XML, new Object[] { taglib }, null);
    }

    public static void warningErrorGettingTaglibListeners(Throwable t)
    {
        // The throwable is both argument {0}, which MessageFormat prints through toString, and the
        // record's thrown value, which gives a handler its stack trace.
        log(Level.WARNING, ERROR_GETTING_TAGLIB_LISTENERS, new Object[] { t }, t);
    }

    public static void warningInvalidTagFilePath(String path)
    {
        log(Level.WARNING, INVALID_TAG_FILE_PATH, new Object[] { path }, null);
    }

    public static void warningInvalidTldVersion(String version)
    {
        log(Level.WARNING, INVALID_TLD_VERSION, new Object[] { version }, null);
    }

    // ---- Configuration ----------------------------------------------------

    /**
     * Logs the value in force for a configuration parameter.
     */
    public static void logConfigParamValue(String name, Object value)
    {
        // String.valueOf turns a null value into the text null and keeps MessageFormat from
        // grouping a number, so 10000 prints as 10000, not 10,000.
        log(Level.CONFIG, CONFIG_PARAM_VALUE, new Object[] { name, String.valueOf(value) }, null);
    }

    public static void warningInvalidMainModeValue(String value, ServletException e)
    {
        log(Level.WARNING, INVALID_MAIN_MODE_VALUE, new Object[] { value }, e);
    }

    public static void warningInvalidGenericModeValue(String value, ServletException e)
    {
        log(Level.WARNING, INVALID_GENERIC_MODE_VALUE, new Object[] { value }, e);
    }

    public static void warningInvalidJsr45DebugValue(String value, ServletException e)
    {
        log(Level.WARNING, INVALID_JSR45_DEBUG_VALUE, new Object[] { value }, e);
    }

    public static void warningInvalidTagsReuseValue(String value, ServletException e)
    {
        log(Level.WARNING, INVALID_TAGS_REUSE_VALUE, new Object[] { value }, e);
    }

    public static void warningUnsupportedParameterAsOf11g(String name)
    {
        log(Level.WARNING, UNSUPPORTED_PARAMETER_AS_OF_11G, new Object[] { name }, null);
    }

    public static void warningJspConfigIn23WebXml(String path)
    {
        log(Level.WARNING, JSP_CONFIG_IN_23_WEB_XML, new Object[] { path }, null);
    }

    /**
     * web.xml could not be read for its jsp-config.
     */
    public static void warningErrorParsingWebXml(String path, Exception e)
    {
        log(Level.WARNING, ERROR_PARSING_WEB_XML, new Object[] { path }, e);
    }

    public static void logUnableToLookupJRFToQueryExalogicOpt(PortabilityLayerException e)
    {
        log(Level.WARNING, UNABLE_TO_LOOKUP_JRF_EXALOGIC, new Object[] { e }, e);
    }

    // ---- Requests and pages -----------------------------------------------

    public static void fineProviderURIUsed(String uri)
    {
        log(Level.FINE, PROVIDER_URI_USED, new Object[] { uri }, null);
    }

    public static void infoWriteAuxObjFailed(String what, Throwable t)
    {
        log(Level.INFO, WRITE_AUX_OBJ_FAILED, new Object[] { what, t }, t);
    }

    // ---- Internal errors --------------------------------------------------

    public static void logInternalError(String message, Throwable t)
    {
        log(Level.SEVERE, INTERNAL_ERROR, new Object[] { message }, t);
    }

    public static void logInternalWarning(String message, Throwable t)
    {
        log(Level.WARNING, INTERNAL_WARNING, new Object[] { message }, t);
    }

    /**
     * The text of a message in the default locale with its arguments filled in; the ID itself if
     * the bundle has no text for it.
     */
    public static String getMessage(String id, Object[] arguments)
    {
        // MissingResourceException comes both from a bundle that cannot be loaded and from an ID
        // it lacks; either way the caller gets the ID back instead of an exception.
        try
        {
            String pattern = getBundle().getString(id);
            // With null arguments the pattern is not run through MessageFormat, so PhaseEvent's
            // DMS_NOT_STARTED text comes back exactly as written.
            return (arguments == null) ? pattern : MessageFormat.format(pattern, arguments);
        }
        catch (MissingResourceException e)
        {
            return id;
        }
    }

    private static synchronized ResourceBundle getBundle()
    {
        // If loading throws, bundle stays null and the next call tries again.
        if (bundle == null)
            bundle = ResourceBundle.getBundle(BUNDLE_NAME);
        return bundle;
    }

    private static void log(Level level, String id, Object[] arguments, Throwable thrown)
    {
        // Checked first so that a disabled level costs neither the stack walk nor the record.
        if (!logger.isLoggable(level))
            return;
        // The message is the ID; the formatter looks it up in the bundle set below and fills in
        // the parameters.
        LogRecord record = new LogRecord(level, id);
        record.setLoggerName(logger.getName());
        // The source is the caller of JspMessages, not this class.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // Frame 0 is log and frame 1 the public method that called it, both in JspMessages. So for
        // a caller of warningDuplicateURI, the loop stops at frame 2 and names that caller's class
        // and method.
        for (int i = 0; i < stack.length; i++)
        {
            if (!stack[i].getClassName().equals(JspMessages.class.getName()))
            {
                record.setSourceClassName(stack[i].getClassName());
                record.setSourceMethodName(stack[i].getMethodName());
                break;
            }
        }
        record.setResourceBundle(getBundle());
        // LogRecord serializes only the bundle name, not the bundle, so a record sent elsewhere
        // can still be formatted once the bundle is loaded again by this name.
        record.setResourceBundleName(BUNDLE_NAME);
        record.setParameters(arguments);
        record.setThrown(thrown);
        // Logger.log(LogRecord) passes the record on as built, so the name, source and bundle set
        // above are what handlers see.
        logger.log(record);
    }
}
