package oracle.jsp.parse;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.xml.parser.v2.XMLParseException;

import org.xml.sax.SAXException;

/**
 * A translation error in a page or tag file. It carries the source file and the line where the
 * error was found, the message itself and, when there is one, the exception that caused it.
 * getMessage joins them as "file Line # n, message"; getParentMsg gives the message alone.
 */
public class JspParseException extends Exception
{
  private static final String MSG_FILE = "oracle.jsp.parse.LocalStrings";
  private static ResourceBundle msgs = null;

  // source file of the error, or "" when unknown
  private String fileName;
  // 1-based line of the error, or a value below 1 when unknown
  private int lineNum;
  // the message without file and line
  private String parentMsg;
  // extra detail, e.g. the message of the wrapped exception
  private String detail;


  /**
   * A message for a known line of a file. An empty or null file name means the file is unknown.
   */
  public JspParseException(int lineNum, String fileName, String msg)
  {
    super(msg);
    this.lineNum = lineNum;
    this.fileName = fileName == null ? "" : fileName;
    this.parentMsg = msg;
  }

  /**
   * As above, with a second text that follows the message, e.g. the messages of a validator.
   */
  public JspParseException(int lineNum, String fileName, String msg, String detail)
  {
    this(lineNum, fileName, msg);
    this.detail = detail;
  }

  /**
   * An error while writing the Java code. The emit exception is the cause.
   */
  public JspParseException(int lineNum, String fileName, String msg, JspEmitException e)
  {
    this(lineNum, fileName, msg);
    if (e != null)
      initCause(e);
  }

  /**
   * An error of the XML parser, with its message as detail and, when the given line is unknown,
   * its line.
   */
  public JspParseException(int lineNum, String fileName, String msg, XMLParseException e)
  {
    this(lineNum, fileName, msg, (SAXException) e);
  }

  /**
   * An error of the XML parser. Its line is taken when the given line is unknown, and its system
   * id when no file is known.
   */
  public JspParseException(int lineNum, String fileName, String msg, SAXException e)
  {
    this(lineNum, fileName, msg);
    if (e != null)
    {
      initCause(e);
      detail = e.getMessage();
      if (e instanceof org.xml.sax.SAXParseException)
      {
        org.xml.sax.SAXParseException spe = (org.xml.sax.SAXParseException) e;
        if (this.lineNum < 1 && spe.getLineNumber() > 0)
          this.lineNum = spe.getLineNumber();
        if (isEmpty(this.fileName) && spe.getSystemId() != null)
          this.fileName = spe.getSystemId();
      }
    }
  }

  /**
   * An error at the current position of the parse.
   */
  public JspParseException(JspParseState st, String msg)
  {
    this(lineOf(st), fileOf(st), msg);
  }

  /**
   * An error at the current position of the parse, with its cause.
   */
  public JspParseException(JspParseState st, String msg, Exception e)
  {
    this(st, msg);
    if (e != null)
    {
      initCause(e);
      if (!(e instanceof JspParseException))
        detail = e.toString();
    }
  }

  /**
   * An error found while handling another parse error, e.g. in a tag library descriptor.
   */
  public JspParseException(JspParseState st, String msg, JspParseException e)
  {
    this(st, msg, (Exception) e);
  }

  public JspParseException(JspParseState st, Throwable t)
  {
    this(st, messageOf(t));
    if (t != null)
      initCause(t);
  }

  public JspParseException(JspParseState st, Exception e)
  {
    this(st, (Throwable) e);
  }

  public JspParseException(JspParseState st, IOException e)
  {
    this(st, (Throwable) e);
  }

  public JspParseException(JspParseState st, IntrospectionException e)
  {
    this(st, (Throwable) e);
  }


  /**
   * The message without file and line, as given when the exception was made.
   */
  public String getParentMsg()
  {
    if (detail == null)
      return parentMsg;
    if (isEmpty(parentMsg))
      return detail;
    return parentMsg + " " + detail;
  }

  /**
   * "file Line # n, message" when the line is known, otherwise the file (if any) and the message.
   */
  public String getMessage()
  {
    String msg = getParentMsg();
    if (msg == null)
      msg = "";
    if (lineNum > 0)
    {
      String hdr = getString("error_line_hdr");
      if (hdr != null)
        return MessageFormat.format(hdr, isEmpty(fileName) ? "" : fileName,
                                    Integer.toString(lineNum), msg).trim();
      return fileName + ":" + lineNum + ": " + msg;
    }
    if (!isEmpty(fileName))
      return fileName + ": " + msg;
    return msg;
  }

  public String toString()
  {
    String hdr = getString("error_hdr");
    if (hdr == null)
      hdr = getClass().getName() + ":";
    return hdr + " " + getMessage();
  }


  private static String getString(String key)
  {
    try
    {
      if (msgs == null)
        msgs = ResourceBundle.getBundle(MSG_FILE);
      return msgs.getString(key);
    }
    catch (MissingResourceException e)
    {
      return null;
    }
  }

  private static boolean isEmpty(String s)
  {
    return s == null || s.length() == 0;
  }

  private static int lineOf(JspParseState st)
  {
    if (st == null || st.position == null)
      return -1;
    return st.position.line;
  }

  private static String fileOf(JspParseState st)
  {
    if (st == null || st.position == null || st.position.currentSourceFile == null)
    {
      if (st != null && st.parms != null && st.parms.sourceFileName != null)
        return st.parms.sourceFileName;
      return "";
    }
    return st.position.currentSourceFile;
  }

  private static String messageOf(Throwable t)
  {
    if (t == null)
      return "";
    if (t.getMessage() != null)
      return t.getMessage();
    return t.toString();
  }
}
