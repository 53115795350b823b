package oracle.jsp.runtime;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.jsp.WebAppRunner;

/**
 * An include that does not flush the page runs the included resource on a capturing
 * response (BodyResponse, or OseWrapperHttpResponseBase on the database engine's response) and
 * copies what it wrote, characters or bytes, into the page.
 */
public class IncludeResponseWrapperTest
{
  static WebAppRunner app;

  @BeforeClass
  public static void start() throws Exception
  {
    app = new WebAppRunner()
      .put("chars.jsp", "<%@ page contentType=\"text/html; charset=UTF-8\" %>"
           + "a <jsp:include page=\"part.jsp\" flush=\"false\"/> b")
      .put("part.jsp", "<%@ page contentType=\"text/html; charset=UTF-8\" %>[\u0416]")
      .put("bytes.jsp", "a <jsp:include page=\"raw.jsp\" flush=\"false\"/> b")
      .put("raw.jsp", "<% out.clear(); response.getOutputStream().write(\"[raw]\".getBytes(\"ISO-8859-1\")); %>")
      .put("ose.jsp", "<%@ page import=\"javax.servlet.jsp.*,oracle.aurora.mts.http.HttpResponseBase\" %><%"
           + " HttpResponseBase ose = new HttpResponseBase(response);"
           + " ose.setContentType(\"text/html; charset=UTF-8\");"
           + " PageContext pc = JspFactory.getDefaultFactory().getPageContext(this, request, ose, null, true, 8192, true);"
           + " pc.getOut().write(\"c \");"
           + " pc.include(\"part.jsp\", false);"
           + " pc.include(\"raw.jsp\", false);"
           + " pc.getOut().write(\" d\");"
           + " JspFactory.getDefaultFactory().releasePageContext(pc);"
           + " ose.flushBuffer(); %>")
      .start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    app.close();
  }

  @Test
  public void capturesTheIncludedOutput() throws Exception
  {
    assertEquals("200\na [\u0416] b", app.get("/chars.jsp"));
  }

  @Test
  public void capturesBytesAndTheDatabaseEnginesResponse() throws Exception
  {
    // the included page takes the stream: the including page's writer still works afterwards
    assertEquals("200\na [raw] b", app.get("/bytes.jsp"));
    assertEquals("200\nc [\u0416][raw] d", app.get("/ose.jsp"));
  }
}
