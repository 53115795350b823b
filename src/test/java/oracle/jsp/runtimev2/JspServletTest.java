/*
 * Runs the project's web application with a set of pages in embedded Jetty and checks the output,
 * the error statuses and the recompiling of the served pages. start() writes every page into one
 * runner that all the tests share; the include and precompile tests also add or rewrite files in
 * it while it runs. A response is read as the status code, a newline, then the body. The last test
 * starts a runner of its own with a web.xml that turns class debugging on, and reads the source
 * map back from the class files with BCEL.
 */
package oracle.jsp.runtimev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.FileTime;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Unknown;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.jsp.WebAppRunner;

/**
 * runtimev2.JspServlet, named "jsp" in the project's web.xml, translates, compiles and serves
 * pages in embedded Jetty.
 */
public class JspServletTest
{
  static WebAppRunner app;
  /**
   * 70000 chars, all 'x' once the zero chars are replaced; this is more than 65535, the largest
   * byte length of one string constant in a class file, yet the page must still compile and serve
   * the text unchanged.
   */
  static final String LONG = new String(new char[70000]).replace('\0', 'x');

  @BeforeClass
  public static void start() throws Exception
  {
    // In quoted.jsp, the first value reads a\\b in the page, which gives the parameter a\b; the
    // second reads <%= \"c\\\\d\" %>, whose \" and \\ become " and \, so the expression is the
    // Java literal "c\\d" and gives c\d.
    app = new WebAppRunner()
      .put("hello.jsp",
           "<%@ page contentType=\"text/html; charset=UTF-8\" %>\n"
           + "<%-- not in the output --%>\n"
           + "<%! int twice(int i) { return 2 * i; } %>\n"
           + "<% for (int i = 1; i <= 3; i++) { %><%= twice(i) %>,<% } %>\n"
           + "Hello <%= request.getParameter(\"name\") %>\n")
      .put("throws.jsp", "<%@ page errorPage=\"error.jsp\" %>\n"
           + "<% if (true) throw new IllegalStateException(\"boom\"); %>\n")
      .put("error.jsp", "<%@ page isErrorPage=\"true\" %>caught <%= exception.getMessage() %>")
      .put("inc.jsp", "<%@ include file=\"part.jspf\" %>main")
      .put("part.jspf", "part-one ")
      .put("text.jsp", "a<jsp:text>\nb ${1 + 1}</jsp:text>c")
      .put("echo.jsp", "<%= request.getParameter(\"p\") %>|")
      .put("quoted.jsp", "<jsp:include page=\"echo.jsp\"><jsp:param name=\"p\" value=\"a\\\\b\"/>"
           + "</jsp:include><jsp:include page=\"echo.jsp\">"
           + "<jsp:param name=\"p\" value=\"<%= \\\"c\\\\\\\\d\\\" %>\"/></jsp:include>")
      .put("long.jsp", LONG + "<%= 1 %>")
      .put("my-page.jsp", "dash").put("my_page.jsp", "underscore")
      .put("syntax.jsp", "one\ntwo <% if (true) { \n")
      .put("javaerr.jsp", "one\n<% int x = \"text\"; %>\n")
      .put("javaerr3.jsp", "one\n<%\n int x = 1;\n int y = \"text\"; %>\n")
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
    // twice(i) for i = 1..3 writes 2,4,6, and the name parameter is echoed after Hello.
    String r = app.get("/hello.jsp?name=Ann");
    assertTrue(r, r.startsWith("200\n"));
    assertTrue(r, r.contains("2,4,6,"));
    assertTrue(r, r.contains("Hello Ann"));
    assertTrue(r, !r.contains("not in the output"));
    // The jsp:text body keeps its leading newline and evaluates ${1 + 1}, so a + "\nb 2" + c.
    assertEquals("200\na\nb 2c", app.get("/text.jsp"));
    assertEquals("200\na\\b|c\\d|", app.get("/quoted.jsp")); // \\ in attributes stands for \
    assertTrue(app.get("/long.jsp").equals("200\n" + LONG + "1")); // over 64 KB of text
    // The two names differ only in - versus _, and each must still serve its own text.
    assertEquals("200\ndash", app.get("/my-page.jsp"));
    assertEquals("200\nunderscore", app.get("/my_page.jsp")); // a class of its own
  }

  @Test
  public void errorPageGetsTheException() throws Exception
  {
    assertTrue(app.get("/throws.jsp").contains("caught boom"));
  }

  @Test
  public void changedIncludeRecompilesThePage() throws Exception
  {
    assertTrue(app.get("/inc.jsp").contains("part-one main"));
    // The timestamp set five seconds ahead makes the change count as newer even where file times
    // are coarse.
    Thread.sleep(1100); // the files are looked at once per timestamp_cache_delay (1 s)
    app.put("part.jspf", "part-two ");
    Files.setLastModifiedTime(app.root.resolve("part.jspf"),
                              FileTime.fromMillis(System.currentTimeMillis() + 5000));
    assertTrue(app.get("/inc.jsp").contains("part-two main"));
  }

  @Test
  public void precompileRequestOnlyCompiles() throws Exception
  {
    app.put("fresh.jsp", "fresh <%= 1 + 1 %>");
    // With jsp_precompile the page is compiled but not run; the plain request after it runs it.
    String r = app.get("/fresh.jsp?jsp_precompile");
    assertTrue(r, r.contains("/fresh.jsp has been pre-compiled"));
    assertTrue(r, !r.contains("fresh 2"));
    assertTrue(app.get("/fresh.jsp").contains("fresh 2"));
  }

  @Test
  public void errorsAreReported() throws Exception
  {
    // The first line of the response is the status code.
    assertEquals("404", app.get("/nothere.jsp").split("\n")[0]);
    String parse = app.get("/syntax.jsp");
    // syntax.jsp leaves a brace open, which fails translation; the response must still name the
    // page.
    assertTrue(parse, parse.startsWith("500\n") && parse.contains("/syntax.jsp"));
    String javac = app.get("/javaerr.jsp");
    assertTrue(javac, javac.startsWith("500\n") && javac.contains("/javaerr.jsp:2"));
    javac = app.get("/javaerr3.jsp"); // the lines of a scriptlet follow the page's lines
    assertTrue(javac, javac.contains("/javaerr3.jsp:4"));
  }

  /** The SourceDebugExtension (JSR-45 SMAP) of the one class file under dir named name. */
  static String smap(Path dir, String name) throws Exception
  {
    // findFirst().get() throws if no file under dir has that name; null is returned only when the
    // class has no SourceDebugExtension, which BCEL reads as an Unknown attribute.
    try (Stream<Path> s = Files.walk(dir)) {
      Path f = s.filter(p -> p.getFileName().toString().equals(name)).findFirst().get();
      for (Attribute a : new ClassParser(f.toString()).parse().getAttributes())
        if (a instanceof Unknown && "SourceDebugExtension".equals(a.getName()))
          return new String(((Unknown) a).getBytes(), StandardCharsets.UTF_8);
    }
    return null;
  }

  @Test
  public void debugClassPutsTheSourceMapInPageAndTagFileClasses() throws Exception
  {
    Path repo = Files.createTempDirectory("pages");
    // a page name of more bytes than chars, where file names can hold it
    String n = java.nio.charset.Charset.forName(System.getProperty("sun.jnu.encoding", "UTF-8"))
      .newEncoder().canEncode('\u00fc') ? "\u00fc" : "u";
    // Copies the project's web.xml and inserts init-params before load-on-startup: debug=class,
    // and both the page and tag-file repositories set to repo, so the class files land where smap
    // looks.
    String xml = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/web.xml")),
                            StandardCharsets.UTF_8);
    try (WebAppRunner dbg = new WebAppRunner()) {
      dbg.put("WEB-INF/web.xml", xml.replace("<load-on-startup>",
                "<init-param><param-name>debug</param-name><param-value>class</param-value></init-param>"
                + "<init-param><param-name>page_repository_root</param-name><param-value>" + repo
                + "</param-value></init-param><init-param><param-name>tagfile_repository_root"
                + "</param-name><param-value>" + repo + "</param-value></init-param><load-on-startup>"))
        .put("WEB-INF/tags/hi.tag", "Hi!")
        .put(n + ".jsp", "<%@ taglib prefix=\"my\" tagdir=\"/WEB-INF/tags\" %>\n<%! int f() {\n"
             + "  return 7; } %><my:hi/><%= f() %>")
        .start();
      // The page name is URL-encoded as UTF-8 for the request; the tag writes Hi! and f() returns
      // 7.
      assertTrue(dbg.get("/" + java.net.URLEncoder.encode(n, "UTF-8") + ".jsp").endsWith("Hi!7"));
    }
    String page = smap(repo, "_" + n + ".class");
    assertTrue(page, page.startsWith("SMAP\n_" + n + ".java\nJSP\n*S JSP\n*F\n+ 0 " + n + ".jsp\n"));
    assertTrue(page, page.contains("\n2#0,2:") && page.endsWith("\n*E\n")); // declaration: lines 2-3
    // The class that the tag file hi.tag compiles to, under the same repository.
    String tag = smap(repo, "_hi_002etag.class");
    assertTrue(tag, tag != null && tag.contains("+ 0 hi.tag\n"));
  }
}
