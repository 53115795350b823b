/*
 * echo.jsp reports the method, query string, parameters a and b, and the X-Extra, User-Agent and
 * Accept headers it receives, and it sets two response headers. The other pages call it through
 * the two clients and print the reply, so each assertion shows exactly what a client forwarded.
 * The ä at the end checks that the UTF-8 reply is decoded correctly.
 */
package oracle.jsp.runtime.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.jsp.WebAppRunner;

/**
 * Pages that fetch other pages of the same server through ServerSideHttpClient and
 * InternalHttpClient.
 */
public class ServerSideHttpClientTest
{
  static WebAppRunner app;

  private static final String IMPORT =
    "<%@ page contentType=\"text/plain; charset=UTF-8\" import=\"oracle.jsp.runtime.httpclient.*\" %>";

  @BeforeClass
  public static void start() throws Exception
  {
    app = new WebAppRunner()
      .put("echo.jsp",
           "<%@ page contentType=\"text/plain; charset=UTF-8\" %>"
           + "<% response.setHeader(\"X-Back\", \"b\"); response.setHeader(\"X-Other\", \"o\"); %>"
           + "<%= request.getMethod() %> <%= request.getQueryString() %> a=<%= request.getParameter(\"a\") %>"
           + " b=<%= request.getParameter(\"b\") %> extra=<%= request.getHeader(\"X-Extra\") %>"
           + " agent=<%= request.getHeader(\"User-Agent\") %> accept=<%= request.getHeader(\"Accept\") %> \u00e4")
      .put("get.jsp", IMPORT
           + "[<%= new ServerSideHttpClient().get(\"/echo.jsp?a=1\", new NameValuePair[] {"
           + " new NameValuePair(\"X-Extra\", \"x\") }, true, request, response) %>]")
      .put("post.jsp", IMPORT
           + "[<%= new ServerSideHttpClient().post(\"/echo.jsp\", new NameValuePair[] {"
           + " new NameValuePair(\"a\", \"1 2\"), new NameValuePair(\"b\", \"x&y\") },"
           + " null, true, request, response) %>]")
      .put("invoke.jsp", IMPORT
           + "[<%= new InternalHttpClient().invoke(\"/echo.jsp\", null, true, request, response) %>]")
      .put("front.jsp", IMPORT
           + "<%= new ServerSideHttpClient().post(\"/invoke.jsp\", new NameValuePair[] {"
           + " new NameValuePair(\"b\", \"9\") }, null, true, request, response) %>")
      .put("copy.jsp", IMPORT
           + "<% ServerSideHttpClient c = new ServerSideHttpClient();"
           + " c.setCopyParameters(true); c.setCopyHeadersFromOrigClient(true); c.setCopyHeadersToOrigClient(true);"
           + " c.setHeadersIncludedForCopy(new String[] {\"User-Agent\", \"Accept\", \"X-Back\"});"
           + " c.setHeadersExcludedForCopy(new String[] {\"Accept\"}); %>"
           + "[<%= c.get(\"/echo.jsp\", null, false, request, response) %>]"
           + " back=<%= response.containsHeader(\"X-Back\") %> other=<%= response.containsHeader(\"X-Other\") %>")
      .put("relative.jsp", IMPORT
           + "<%= new ServerSideHttpClient().get(\"echo.jsp\", null, false, request, response) %>")
      .start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    app.close();
  }

  @Test
  public void fetchesPagesOfTheSameServer() throws Exception
  {
    // get sends a=1 in the query and its NameValuePair as the X-Extra header. post sends its pairs
    // as form parameters, so the query string is null and "1 2" and "x&y" arrive intact. Both
    // requests carry the client's own User-Agent.
    assertEquals("200\n[GET a=1 a=1 b=null extra=x agent=RPT-HTTPClient/0.3-3 accept=null \u00e4]",
                 app.get("/get.jsp").trim());
    assertEquals("200\n[POST null a=1 2 b=x&y extra=null agent=RPT-HTTPClient/0.3-3 accept=null \u00e4]",
                 app.get("/post.jsp").trim());
  }

  /** InternalHttpClient re-issues a GET as a GET and a POST as a POST, parameters and all. */
  @Test
  public void invokeReissuesTheRequest() throws Exception
  {
    // A GET with a=7 reaches echo as a GET with the caller's Java user agent; front.jsp POSTs b=9
    // to invoke.jsp, which re-issues it as a POST that still carries b=9 and the first client's
    // User-Agent.
    String r = app.get("/invoke.jsp?a=7");
    assertTrue(r, r.startsWith("200\n[GET a=7 a=7 b=null extra=null agent=Java/"));
    r = app.get("/front.jsp");
    assertTrue(r, r.startsWith("200\n[POST null a=null b=9 extra=null agent=RPT-HTTPClient"));
  }

  @Test
  public void copiesParametersAndListedHeaders() throws Exception
  {
    // Copying parameters gives a=5. Accept is both listed and excluded, so only User-Agent is
    // forwarded, and accept stays null. On the way back, the listed X-Back is copied to the
    // response and the unlisted X-Other is not.
    String r = app.get("/copy.jsp?a=5");
    assertTrue(r, r.startsWith("200\n[GET a=5 a=5 b=null extra=null agent=Java/"));
    assertTrue(r, r.endsWith(" accept=null \u00e4] back=true other=false"));
  }

  @Test
  public void pathMustStartWithSlash() throws Exception
  {
    String r = app.get("/relative.jsp");
    // The message shows up HTML-escaped in the error report, with the quote written as &#39;.
    assertTrue(r, r.startsWith("500\n") && r.contains("path echo.jsp must start with &#39;/&#39;"));
  }
}
