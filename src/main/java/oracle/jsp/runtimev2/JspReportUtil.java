package oracle.jsp.runtimev2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jsp.oc4j.oracle.j2ee.util.TraceLogger;
import oracle.jsp.parse.JspParseException;
import oracle.jsp.provider.JspCompileException;
import oracle.jsp.util.JspUtil;

/**
 * Logs the errors of page requests and reports them to the client. A
 * missing page is answered with 404. A page that cannot be translated or
 * compiled, and any other failure, gets an HTML report with status 500: the
 * request URI and the message of the error, which for translation and
 * compile errors names the page file and line. In debug mode the report
 * shows the stack trace as well, with page lines added to the frames of
 * generated code.
 */
public class JspReportUtil
{
  private static final String MSG_FILE = "oracle.jsp.LocalStrings";

  private static Logger m_traceLogger = TraceLogger.getLogger(JspReportUtil.class);

  private JspReportUtil()
  {
  }

  /**
   * Logs msg, the page path and the exception to the context log: the
   * whole stack trace in debug mode, only the exception otherwise.
   */
  public static void logException(String msg, String path, Throwable th,
                                  ServletContext sc, boolean debugMode)
  {
    String text = msg + (path == null ? "" : path);
    if (sc == null)
    {
      m_traceLogger.log(Level.WARNING, text, th);
      return;
    }
    if (debugMode)
      sc.log(text, th);
    else
      sc.log(text + " " + getString("exception_hdr") + " " + th);
  }

  public static void reportException(FileNotFoundException e, JspServlet servlet,
                                     HttpServletRequest req, HttpServletResponse resp,
                                     ServletContext sc, boolean debugMode)
  {
    logException(getString("cannot_dispatch_page"), JspPageTable.getServletPath(req),
                 e, sc, debugMode);
    if (!resp.isCommitted())
    {
      try
      {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND,
                       JspUtil.escapeHTML(JspPageTable.getRequestURI(req)));
        return;
      }
      catch (IOException ioe) { }
      catch (IllegalStateException ise) { }
    }
    report(e, servlet, req, resp, debugMode, true);
  }

  /**
   * Any other failure of a request (a page that cannot be translated or
   * compiled, a page class that cannot be loaded, ...): logs the error and
   * writes the report with status 500. A missing page is still answered
   * with 404.
   */
  public static void reportException(Throwable th, JspServlet servlet,
                                     HttpServletRequest req, HttpServletResponse resp,
                                     ServletContext sc, boolean debugMode)
  {
    if (th instanceof FileNotFoundException)
    {
      reportException((FileNotFoundException) th, servlet, req, resp, sc, debugMode);
      return;
    }
    logException(getString("cannot_dispatch_page"), JspPageTable.getServletPath(req),
                 th, sc, debugMode);
    report(th, servlet, req, resp, debugMode, false);
  }

  /**
   * Writes the HTML report. Output already buffered is discarded; when the
   * response is already committed the report is appended to what was sent.
   */
  private static void report(Throwable th, JspServlet servlet,
                             HttpServletRequest req, HttpServletResponse resp,
                             boolean debugMode, boolean notFound)
  {
    if (!resp.isCommitted())
    {
      try
      {
        resp.resetBuffer();
      }
      catch (IllegalStateException ise) { }
      resp.setStatus(notFound ? HttpServletResponse.SC_NOT_FOUND
                              : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      resp.setContentType("text/html;charset=UTF-8");
    }

    PrintWriter out;
    try
    {
      try
      {
        out = resp.getWriter();
      }
      catch (IllegalStateException ise)
      {
        // The page already used the output stream.
        out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(),
                                                     resp.getCharacterEncoding()));
      }
    }
    catch (IOException ioe)
    {
      return;
    }

    out.println("<HTML><HEAD><TITLE>" + JspUtil.escapeHTML(getString("oraJspHdr"))
                + "</TITLE></HEAD><BODY>");
    out.println("<H2>" + JspUtil.escapeHTML(getString("jspError_hdr")) + "</H2><HR>");
    out.println("<H3>" + JspUtil.escapeHTML(getString("requestURI_hdr")) + " "
                + JspUtil.escapeHTML(JspPageTable.getRequestURI(req)) + "</H3>");
    out.println("<H3>" + JspUtil.escapeHTML(getString("exception_hdr")) + "</H3>");

    if (notFound && !debugMode)
    {
      out.println("<P>" + getString("file_not_found_exception") + "</P>");
    }
    else
    {
      out.println("<PRE>");
      out.println(JspUtil.escapeHTML(describe(th)));
      out.println("</PRE>");
      if (debugMode)
      {
        String stack = (servlet == null) ? null : servlet.handleErrorStack(th, req);
        if (stack != null)
        {
          out.println("<PRE>");
          out.println(JspUtil.escapeHTML(stack));
          out.println("</PRE>");
        }
      }
      else if (!(th instanceof JspParseException) && !(th instanceof JspCompileException))
      {
        out.println("<P>" + JspUtil.escapeHTML(getString("set_debug_mode")) + "</P>");
      }
    }
    out.println("<HR></BODY></HTML>");
    out.flush();
  }

  // The class and message of the error and of its causes.
  private static String describe(Throwable th)
  {
    StringBuffer sb = new StringBuffer();
    for (Throwable t = th; t != null; t = t.getCause())
    {
      if (t != th)
        sb.append("\nCaused by: ");
      if (t instanceof JspCompileException || t instanceof JspParseException)
        sb.append(t.getMessage());
      else
        sb.append(t.toString());
      if (t.getCause() == t)
        break;
    }
    return sb.toString();
  }

  private static String getString(String key)
  {
    return ResourceBundle.getBundle(MSG_FILE).getString(key);
  }
}
