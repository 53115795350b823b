package oracle.jsp.runtimev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.jsp.WebAppRunner;

/**
 * J1: runtimev2.JspServlet, named "jsp" in the project's web.xml, serves pages in embedded Jetty.
 */
public class JspServletTest
{
  static WebAppRunner app;

  @BeforeClass
  public static void start() throws Exception
  {
    app = new WebAppRunner()
      .put("hello.jsp",
           "<%@ page contentType=\"text/html; charset=UTF-8\" %>\n"
           + "<%! int twice(int i) { return 2 * i; } %>\n"
           + "<% for (int i = 1; i <= 3; i++) { %><%= twice(i) %>,<% } %>\n"
           + "Hello <%= request.getParameter(\"name\") %>\n")
      .start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    app.close();
  }

  @Test
  public void servesAPage() throws Exception
  {
    String r = app.get("/hello.jsp?name=Ann");
    assertTrue(r, r.startsWith("200\n"));
    assertTrue(r, r.contains("2,4,6,"));
    assertTrue(r, r.contains("Hello Ann"));
  }

  @Test
  public void missingPageIsNotFound() throws Exception
  {
    assertEquals("404", app.get("/nothere.jsp").split("\n")[0]);
  }
}
