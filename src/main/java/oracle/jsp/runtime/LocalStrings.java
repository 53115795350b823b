package oracle.jsp.runtime;

import java.util.ListResourceBundle;

/**
 * Default (English) messages for base name oracle.jsp.runtime.LocalStrings, read by HttpJsp and
 * BodyResponse and kept for the writer, include and forward support of the runtime.
 * ResourceBundle.getBundle falls back to this class when no locale class matches, and a locale
 * class falls back to it for a key it lacks.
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
   * HttpJsp.loadGlobals reads no_events, BodyResponse headers_not_allowed and the two *_obtained,
   * OracleJspWriter and OraclePageContext the writer, include and forward messages. The texts
   * with {0} go through MessageFormat, {0} being the path of the resource; the others are used as
   * they are.
   */
  static final Object[][] contents = {
    {"bad_flush", "Illegal flush: the body content of a tag cannot be flushed."},
    {"buffer_over", "JspWriter buffer overflow: the buffer is full and autoFlush is false."},
    {"exception_hdr", "The following exception occurred:"},
    {"buffer_written", "Cannot clear the buffer: its contents have already been flushed."},
    {"no_response", "No response is available to write to."},
    {"bad_include_url", "Cannot find the resource to include: {0}"},
    {"write_failed", "Write failed: the writer has been closed."},
    {"forward_failed", "Cannot forward to {0}: the page output has already been flushed."},
    {"bad_forward_mime", "Cannot forward to {0}: its content type is not supported."},
    {"bad_forward_url", "Cannot find the resource to forward to: {0}"},
    {"print_failed", "Printing to the response failed."},
    {"no_page_path", "The path of the page cannot be determined."},
    {"bad_include_mime", "Cannot include {0} as static text: its content type is not text."},
    {"include_failed", "Cannot include {0}: the response is not an HTTP response."},
    {"no_events",
       "The globals.jsa file needs application and session events, which this servlet environment does not support."},
    {"headers_not_allowed", "An included page cannot change the response headers or status."},
    {"writer_obtained", "getWriter has already been called for this response."},
    {"outputstream_obtained", "getOutputStream has already been called for this response."}
  };
}
