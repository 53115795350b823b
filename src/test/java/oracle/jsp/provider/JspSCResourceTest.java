package oracle.jsp.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.jsp.WebAppRunner;

/**
 * With page_provider set to JspSCResource, both servlets read their pages through the
 * servlet context: the project's servlet for *.jsp, the older one for /old/*.
 */
public class JspSCResourceTest
{
  static final String PROVIDER = "<init-param><param-name>page_provider</param-name>"
    + "<param-value>oracle.jsp.provider.JspSCResource</param-value></init-param>";

  static WebAppRunner app;

  @BeforeClass
  public static void start() throws Exception
  {
    app = new WebAppRunner();
    String webXml = new String(Files.readAllBytes(app.root.resolve("WEB-INF/web.xml")), "UTF-8");
    // The param is inserted before load-on-startup because init-param elements must precede it;
    // the second servlet and its mapping go in before the closing web-app tag.
    app.put("WEB-INF/web.xml", webXml
            .replace("<load-on-startup>", PROVIDER + "<load-on-startup>")
            .replace("</web-app>", "<servlet><servlet-name>old</servlet-name>"
                     + "<servlet-class>oracle.jsp.JspServlet</servlet-class>" + PROVIDER + "</servlet>"
                     + "<servlet-mapping><servlet-name>old</servlet-name><url-pattern>/old/*</url-pattern>"
                     + "</servlet-mapping></web-app>"))
      .put("page.jsp", "new <jsp:include page=\"part.jsp\"/>")
      .put("part.jsp", "part")
      .put("old/page.jsp", "old <jsp:include page=\"part.jsp\"/>")
      .put("old/part.jsp", "part")
      .put("old/gone.jsp", "gone")
      .start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    app.close();
  }

  @Test
  public void bothServletsReadPagesThroughTheContext() throws Exception
  {
    assertEquals("200\nnew part", app.get("/page.jsp"));
    assertEquals("200\nold part", app.get("/old/page.jsp"));
  }

  @Test
  public void removedPageIsMissingForTheOlderServlet() throws Exception
  {
    assertEquals("200\ngone", app.get("/old/gone.jsp"));
    // After the delete, the same URL reports FileNotFoundException, so the page is looked up again
    // through the context on this request.
    assertTrue(new File(app.root.toFile(), "old/gone.jsp").delete());
    String r = app.get("/old/gone.jsp");
    assertTrue(r, r.contains("java.io.FileNotFoundException"));
  }
}
