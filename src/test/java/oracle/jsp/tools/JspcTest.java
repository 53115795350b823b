/*
 * Tests that drive the offline page translator through its library entry point. Most tests build a
 * temporary application folder holding a page with an include, a tag library descriptor and a
 * compiled tag class. They run the translator with command-line style arguments and check its exit
 * code and the sources, classes or archives it writes. The jspc helper restores the thread's
 * context class loader after each run, so one test's page loader never reaches the next. The last
 * test runs a translated page as a servlet in a WebAppRunner application and checks its HTTP
 * reply.
 */
package oracle.jsp.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

import oracle.jsp.WebAppRunner;

/**
 * Jspc translates and compiles pages offline. A page translated with
 * -extend oracle.jsp.runtime.HttpJsp runs as a servlet of its own.
 */
public class JspcTest
{
  /**
   * One tag, greet, backed by tags.GreetTag, with an empty body and a name attribute that takes
   * runtime expressions; PAGE names this descriptor by its path /WEB-INF/t.tld.
   */
  static final String TLD = "<taglib xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.0\">"
    + "<tlib-version>1.0</tlib-version><short-name>t</short-name><tag><name>greet</name>"
    + "<tag-class>tags.GreetTag</tag-class><body-content>empty</body-content><attribute>"
    + "<name>name</name><rtexprvalue>true</rtexprvalue></attribute></tag></taglib>";
  /**
   * The include, the who parameter, the tag and the request's class name each leave their own
   * text, which the servlet test matches in order.
   */
  static final String PAGE = "<%@ taglib uri=\"/WEB-INF/t.tld\" prefix=\"t\" %>"
    + "<%@ include file=\"part.jspf\" %>Hello <%= request.getParameter(\"who\") %>"
    + " <t:greet name=\"tag\"/> <%= request.getClass().getSimpleName() %>";

  /** Runs Jspc as a library; it leaves its page loader as the context loader. */
  static int jspc(String... args)
  {
    // Saved before the call because mainLogic leaves its own loader in place; the finally block
    // restores it even when the translator throws.
    ClassLoader context = Thread.currentThread().getContextClassLoader();
    try
    {
      // The exit code: 0 on success, otherwise one of the Jspc error constants checked in
      // exitCodes.
      return Jspc.mainLogic(args);
    }
    finally
    {
      Thread.currentThread().setContextClassLoader(context);
    }
  }

  /** An application folder with PAGE as hello.jsp, its include, the TLD and the tag class. */
  static Path app() throws IOException
  {
    Path root = Files.createTempDirectory("jspc");
    write(root.resolve("hello.jsp"), PAGE);
    write(root.resolve("part.jspf"), "part ");
    write(root.resolve("WEB-INF/t.tld"), TLD);
    // The tag class is compiled here so the translator can load GreetTag from WEB-INF/classes
    // while it checks the tag's attributes.
    Path src = write(root.resolve("src/tags/GreetTag.java"), "package tags;"
      + "public class GreetTag extends javax.servlet.jsp.tagext.TagSupport {"
      + "  private String name; public void setName(String n) { name = n; }"
      + "  public int doStartTag() throws javax.servlet.jsp.JspException {"
      + "    try { pageContext.getOut().print(\"Greetings \" + name); }"
      + "    catch (java.io.IOException e) { throw new javax.servlet.jsp.JspException(e); }"
      + "    return SKIP_BODY; } }");
    Files.createDirectories(root.resolve("WEB-INF/classes"));
    // The system compiler returns 0 on success; getSystemJavaCompiler gives null on a runtime
    // without a JDK, so these tests need one.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", apis(),
      "-d", root.resolve("WEB-INF/classes").toString(), src.toString()));
    return root;
  }

  /** The servlet and JSP APIs and the runtime, for compiling pages. */
  static String apis()
  {
    // Each entry is the jar or folder the class was loaded from, joined with the platform
    // separator; the same string serves javac and -addclasspath.
    return location(javax.servlet.Servlet.class) + File.pathSeparator
      + location(javax.servlet.jsp.JspPage.class) + File.pathSeparator
      + location(oracle.jsp.runtime.HttpJsp.class);
  }

  static String location(Class c)
  {
    try
    {
      // A class with no code source fails here with a NullPointerException, which the catch turns
      // into an IllegalStateException.
      return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** Without -appRoot a file must be named relative to the working directory. */
  static String rel(Path p)
  {
    // For example, with the working directory /w and p as /tmp/x/hello.jsp, this gives
    // ../tmp/x/hello.jsp.
    return new File("").getAbsoluteFile().toPath().relativize(p).toString();
  }

  static Path write(Path p, String text) throws IOException
  {
    // Creates the parent folders first, so nested names such as WEB-INF/t.tld can be written into
    // a fresh folder.
    Files.createDirectories(p.getParent());
    return Files.write(p, text.getBytes(StandardCharsets.UTF_8));
  }

  static String read(Path p) throws IOException
  {
    return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
  }

  @Test
  public void translatesAndCompilesPages() throws Exception
  {
    Path root = app();
    write(root.resolve("sub/two.jsp"), "two <%= 1 + 1 %>");
    Path out = Files.createTempDirectory("jspc-out");
    // A page named relative to the working directory, under an -appRoot named the same way.
    assertEquals(0, jspc("-compiler", "javac", "-addclasspath", apis(), "-appRoot", rel(root),
                         "-d", out.toString(), "-srcdir", out.toString(),
                         rel(root.resolve("hello.jsp")), root.resolve("sub/two.jsp").toString()));
    // The generated class name adds a leading underscore; the include's text is inlined and the
    // tag is called through its class.
    String java = read(out.resolve("_hello.java"));
    assertTrue(java, java.contains("part ") && java.contains("tags.GreetTag"));
    assertTrue(Files.isRegularFile(out.resolve("_hello.class")));
    // A page in a subfolder of the application root gets that folder as its package.
    assertTrue(read(out.resolve("sub/_two.java")).startsWith("package sub;"));
    assertTrue(Files.isRegularFile(out.resolve("sub/_two.class")));

    // -noCompile with -packageName: the source in that package, no class.
    Path src = Files.createTempDirectory("jspc-src");
    // Without a compile step only sources appear; -extraImports adds an import line to each.
    assertEquals(0, jspc("-noCompile", "-packageName", "a.b", "-extraImports", "java.net.URL",
                         "-appRoot", root.toString(),
                         "-d", src.toString(), "-srcdir", src.toString(),
                         root.resolve("hello.jsp").toString()));
    // Package a.b maps to the folders a/b under the source folder.
    String ab = read(src.resolve("a/b/_hello.java"));
    assertTrue(ab, ab.startsWith("package a.b;") && ab.contains("import java.net.URL;"));
    assertFalse(Files.exists(src.resolve("a/b/_hello.class")));
  }

  @Test
  public void translatesTagFilesAndTldsFoundByTheirUri() throws Exception
  {
    Path root = app();
    write(root.resolve("WEB-INF/tags/box.tag"), "<%@ attribute name=\"title\" %>[${title}]");
    // This copy of the descriptor carries a uri, so the u prefix is resolved by finding the
    // descriptor under WEB-INF rather than by a path.
    write(root.resolve("WEB-INF/tlds/u.tld"), TLD.replace("</short-name>", "</short-name><uri>http://demo/tags</uri>"));
    write(root.resolve("tags.jsp"), "<%@ taglib prefix=\"b\" tagdir=\"/WEB-INF/tags\" %>"
      + "<%@ taglib prefix=\"u\" uri=\"http://demo/tags\" %><b:box title=\"T1\"/><u:greet name=\"x\"/>");
    Path out = Files.createTempDirectory("jspc-tags");
    assertEquals(0, jspc("-compiler", "javac", "-addclasspath", apis(), "-appRoot", root.toString(),
                         "-d", out.toString(), "-srcdir", out.toString(), root.resolve("tags.jsp").toString()));
    assertTrue(Files.isRegularFile(out.resolve("_tags.class")));
    // Tag files compile under _tagfiles with each special character escaped by its hex code: "-"
    // in web-inf becomes _002d, "." in box.tag becomes _002e.
    assertTrue(Files.isRegularFile(out.resolve("_tagfiles/web_002dinf/tags/_box_002etag.class")));
  }

  @Test
  public void rebuildsAWarWithTheCompiledPages() throws Exception
  {
    Path root = app();
    Path war = Files.createTempDirectory("jspc-war").resolve("in.war");
    // The archive holds the page sources and the already compiled tag class, but no translated
    // pages.
    JarOutputStream jar = new JarOutputStream(Files.newOutputStream(war));
    for (String name : new String[] {"hello.jsp", "part.jspf", "WEB-INF/t.tld",
                                     "WEB-INF/classes/tags/GreetTag.class"})
    {
      jar.putNextEntry(new JarEntry(name));
      jar.write(Files.readAllBytes(root.resolve(name)));
    }
    jar.close();
    Path result = war.resolveSibling("out.war");
    // Only the archive and -output are given, so the archive is named relative to the working
    // directory.
    assertEquals(0, jspc("-compiler", "javac", "-addclasspath", apis(),
                         "-output", result.toString(), rel(war)));
    JarFile out = new JarFile(result.toFile());
    assertNotNull(out.getEntry("hello.jsp"));
    // The compiled pages are packed into a jar nested in the output archive, beside the unchanged
    // page sources.
    JarInputStream pages = new JarInputStream(out.getInputStream(out.getEntry(
      "_pages/__oracle_jsp_out.jar")));
    assertEquals("_hello.class", pages.getNextJarEntry().getName());
    out.close();
  }

  @Test
  public void rebuildsAWarIntoAnOutputNamedWithoutADot() throws Exception
  {
    Path war = Files.createTempDirectory("jspc-nodot").resolve("in.war");
    JarOutputStream jar = new JarOutputStream(Files.newOutputStream(war));
    jar.putNextEntry(new JarEntry("a.jsp"));
    jar.write("a <%= 1 + 1 %>".getBytes(StandardCharsets.UTF_8));
    jar.close();
    // An output name with no extension still yields an archive.
    Path result = war.resolveSibling("out");
    assertEquals(0, jspc("-compiler", "javac", "-addclasspath", apis(),
                         "-output", result.toString(), rel(war)));
    JarFile out = new JarFile(result.toFile());
    assertNotNull(out.getEntry("_pages/__oracle_jsp_out.jar"));
    out.close();
  }

  @Test
  public void exitCodes() throws Exception
  {
    Path dir = Files.createTempDirectory("jspc-err");
    String d = dir.toString();
    write(dir.resolve("bad.jsp"), "<%@ page bogus=\"1\" %>x");
    write(dir.resolve("badjava.jsp"), "<% int x = \"text\"; %>");
    // An unknown page directive attribute fails translation; a scriptlet assigning text to an int
    // fails compilation, with javac and with -useOldCompiler alike.
    assertEquals(Jspc.JSP_ERROR, jspc("-appRoot", d, "-d", d, "-srcdir", d, dir.resolve("bad.jsp").toString()));
    assertEquals(Jspc.JAVAC_ERROR, jspc("-compiler", "javac", "-appRoot", d, "-d", d, "-srcdir", d,
                                        dir.resolve("badjava.jsp").toString()));
    assertEquals(Jspc.JAVAC_ERROR, jspc("-useOldCompiler", "-appRoot", d, "-d", d, "-srcdir", d,
                                        dir.resolve("badjava.jsp").toString()));
    // This translator takes no globals.jsa: a parse error, not a crash.
    write(dir.resolve("globals.jsa"), "x");
    assertEquals(Jspc.JSP_ERROR, jspc("-appRoot", d, "-d", d, "-srcdir", d, dir.resolve("globals.jsa").toString()));
    // A page that does not exist is a file error, not a translation error.
    assertEquals(Jspc.FILE_ERROR, jspc(dir.resolve("none.jsp").toString()));
    // An unknown compiler, a -d without its value, -version and -help all give ARG_ERROR; no
    // arguments at all give SUCCESS.
    assertEquals(Jspc.ARG_ERROR, jspc("-compiler", "nosuch", "x.jsp"));
    assertEquals(Jspc.ARG_ERROR, jspc("-d"));
    assertEquals(Jspc.ARG_ERROR, jspc("-version"));
    assertEquals(Jspc.ARG_ERROR, jspc("-help"));
    assertEquals(Jspc.SUCCESS, jspc());
  }

  @Test
  public void translatedPageRunsAsItsOwnServlet() throws Exception
  {
    Path root = app();
    // -extend makes own._hello a subclass of HttpJsp, compiled straight into WEB-INF/classes next
    // to the tag class.
    assertEquals(0, jspc("-compiler", "javac", "-addclasspath", apis(),
                         "-extend", "oracle.jsp.runtime.HttpJsp", "-packageName", "own",
                         "-appRoot", root.toString(), "-srcdir", root.toString(),
                         "-d", root.resolve("WEB-INF/classes").toString(),
                         root.resolve("hello.jsp").toString()));
    // With the source gone, the reply can only come from the compiled class.
    Files.delete(root.resolve("hello.jsp"));
    // The project's web.xml is read relative to the working directory, so the test must run from
    // the project root; the added servlet is mapped to /hello with translate_params on.
    String web = read(Paths.get("src/main/webapp/WEB-INF/web.xml")).replace(
      "</web-app>", "<servlet><servlet-name>hello</servlet-name>"
      + "<servlet-class>own._hello</servlet-class><init-param><param-name>translate_params"
      + "</param-name><param-value>true</param-value></init-param></servlet>"
      + "<servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/hello</url-pattern>"
      + "</servlet-mapping></web-app>");
    WebAppRunner app = new WebAppRunner();
    try
    {
      write(app.root.resolve("WEB-INF/web.xml"), web);
      copy(root.resolve("WEB-INF/classes"), app.root.resolve("WEB-INF/classes"));
      app.start();
      // The reply text starts with the status code and a newline; who=Ann feeds the page's
      // expression.
      String r = app.get("/hello?who=Ann");
      assertTrue(r, r.startsWith("200\n"));
      // With translate_params on, HttpJsp hands the page its request provider's request.
      assertTrue(r, r.contains("part Hello Ann Greetings tag JspUniversalHttpRequest"));
    }
    finally
    {
      app.close();
    }
  }

  static void copy(Path from, Path to) throws IOException
  {
    // Files.walk lists a folder before its contents, so each folder exists before its files are
    // copied.
    for (Path p : (Iterable<Path>) Files.walk(from)::iterator)
    {
      // Rebuilds each path's place relative to from under to, so the folder layout is kept.
      Path t = to.resolve(from.relativize(p).toString());
      if (Files.isDirectory(p))
        Files.createDirectories(t);
      else
        Files.copy(p, t);
    }
  }
}
