/*
 * Builds a temporary web application with generated tag library descriptors, compiled tag handler
 * classes and jar files, starts it once for the class, and requests JSP pages that use those tags.
 * The start method assembles descriptors with the lib, tag and attr string helpers and puts them
 * into the WebAppRunner along with the pages. It then compiles the handler sources into
 * WEB-INF/classes and writes a library jar before starting the runner, so the classes and jars
 * exist before any page is translated. The static app and tld fields are shared by all tests. Each
 * test checks the status prefix of a response and either the rendered text or the translation
 * error message.
 */
package oracle.jsp.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.jsp.tagext.TagSupport;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.jsp.WebAppRunner;

/**
 * Pages use custom tags of tag libraries found under WEB-INF, in a jar of WEB-INF/lib,
 * through the web.xml taglib map, in the well-known taglib directory and in the additional
 * application taglib locations.
 */
public class CustomTagsTest
{
  /**
   * Shared by every test method; it is set once in start and closed in stop.
   */
  static WebAppRunner app;
  /**
   * Path of the main descriptor, kept so that editedTldIsReadAgain can push its modification time
   * forward.
   */
  static Path tld;

  /**
   * Wraps tag and function declarations in a JSP 2.0 taglib element whose uri is the namespace
   * that pages name in their taglib directive; an empty body gives a library with no tags, as
   * empty.tld uses.
   */
  static String lib(String uri, String body)
  {
    return "<taglib xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.0\"><tlib-version>1.0"
      + "</tlib-version><short-name>x</short-name><uri>" + uri + "</uri>" + body + "</taglib>";
  }

  /**
   * cls is a simple name placed in package tt, where compileTags puts the handlers; more is
   * appended raw inside the tag element for attributes, a tei-class or dynamic-attributes.
   */
  static String tag(String name, String cls, String content, String more)
  {
    return "<tag><name>" + name + "</name><tag-class>tt." + cls + "</tag-class>"
      + "<body-content>" + content + "</body-content>" + more + "</tag>";
  }

  /**
   * rt becomes rtexprvalue; with false, the translator must refuse a scriptlet expression as the
   * value, which literal.jsp relies on.
   */
  static String attr(String name, boolean required, boolean rt)
  {
    return "<attribute><name>" + name + "</name><required>" + required + "</required>"
      + "<rtexprvalue>" + rt + "</rtexprvalue></attribute>";
  }

  /**
   * The hello tag, shared by five of the libraries, so each lookup place can be told apart only by
   * the name it prints.
   */
  static final String HELLO = tag("hello", "Hello", "empty", attr("name", false, true));

  /**
   * Writes a jar holding a single descriptor under META-INF, where tld files inside a jar are
   * looked for; the parent directory is created first because the target may lie under a
   * WEB-INF/lib that does not exist yet.
   */
  static void jar(Path file, String tldName, String tldText) throws IOException
  {
    Files.createDirectories(file.getParent());
    // Closing the stream writes the jar's central directory; without it the file is not a readable
    // jar.
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file)))
    {
      out.putNextEntry(new JarEntry("META-INF/" + tldName));
      out.write(tldText.getBytes(StandardCharsets.UTF_8));
    }
  }

  /** The tag handlers, a TagExtraInfo, a validator and an EL function (Hello.shout). */
  static final String[][] SOURCES = {
    { "Hello", "public class Hello extends TagSupport { String name; public void setName(String n) "
      + "{ name = n; } public int doStartTag() throws JspException { try { pageContext.getOut()"
      + ".print(\"[hello \" + name + \"]\"); } catch (IOException e) { throw new JspException(e); }"
      + " return SKIP_BODY; } public static String shout(String s) { return s.toUpperCase() + \"!\"; } }" },
    { "Loop", "public class Loop extends TagSupport { int times, i; public void setTimes(int t) "
      + "{ times = t; } public int doStartTag() { pageContext.setAttribute(\"idx\", i = 0); "
      + "return EVAL_BODY_INCLUDE; } public int doAfterBody() { pageContext.setAttribute(\"idx\", ++i);"
      + " return i < times ? EVAL_BODY_AGAIN : SKIP_BODY; } }" },
    { "Upper", "public class Upper extends BodyTagSupport { public int doEndTag() throws JspException"
      + " { try { bodyContent.getEnclosingWriter().print(bodyContent.getString().toUpperCase()); }"
      + " catch (IOException e) { throw new JspException(e); } return EVAL_PAGE; } }" },
    { "Frag", "public class Frag extends SimpleTagSupport implements DynamicAttributes { JspFragment f;"
      + " Map<String, Object> dyn = new TreeMap<String, Object>(); public void setFrag(JspFragment f)"
      + " { this.f = f; } public void setDynamicAttribute(String u, String n, Object v) { dyn.put(n, v); }"
      + " public void doTag() throws JspException, IOException { JspWriter out = getJspContext()"
      + ".getOut(); out.print(dyn); for (int i = 0; i < 2; i++) { getJspContext().setAttribute(\"n\", i);"
      + " out.print(\"<\"); f.invoke(null); out.print(\">\"); } if (getJspBody() == null) "
      + "out.print(\"-\"); else getJspBody().invoke(null); } }" },
    { "Var", "public class Var extends TagSupport { String value; public void setValue(String v) "
      + "{ value = v; } public int doStartTag() { pageContext.setAttribute(id, value + \"!\");"
      + " return SKIP_BODY; } }" },
    { "VarInfo", "public class VarInfo extends TagExtraInfo { public VariableInfo[] getVariableInfo("
      + "TagData d) { return new VariableInfo[] { new VariableInfo(d.getId(), \"java.lang.String\", "
      + "true, VariableInfo.AT_END) }; } }" },
    { "Safe", "public class Safe extends TagSupport implements TryCatchFinally { public int doStartTag()"
      + " { return EVAL_BODY_INCLUDE; } public void doCatch(Throwable t) throws Throwable { "
      + "pageContext.getOut().print(\"caught \" + t.getMessage() + \";\"); } public void doFinally() "
      + "{ try { pageContext.getOut().print(\"finally;\"); } catch (IOException e) { } } }" },
    { "Strict", "public class Strict extends TagLibraryValidator { public ValidationMessage[] validate("
      + "String prefix, String uri, PageData page) { String xml = new Scanner(page.getInputStream(), "
      + "\"UTF-8\").useDelimiter(\"\\\\A\").next(); return !xml.contains(\"forbidden\") ? null : "
      + "new ValidationMessage[] { new ValidationMessage(null, \"rejected by \" + prefix) }; } }" } };

  /** Compiles SOURCES into WEB-INF/classes of the application. */
  static void compileTags(Path root) throws IOException
  {
    // Sources are written to a temporary directory, and only the class files reach the
    // application, through the -d option.
    Path src = Files.createTempDirectory("tt");
    List<String> args = new ArrayList<String>();
    args.add("-d");
    args.add(root.resolve("WEB-INF/classes").toString());
    args.add("-classpath");
    // The classpath holds the jars or folders that supply the JSP tag API and the servlet API on
    // the test's own classpath, as found by location.
    args.add(location(TagSupport.class) + File.pathSeparator + location(HttpServlet.class));
    for (String[] s : SOURCES)
    {
      Path f = src.resolve(s[0] + ".java");
      // Each source gets package tt, matching the tag-class names built by tag, and gets the
      // imports its body uses, because the strings carry only a class declaration.
      Files.write(f, ("package tt; import java.io.*; import java.util.*; import javax.servlet.jsp.*;"
                      + " import javax.servlet.jsp.tagext.*; " + s[1]).getBytes(StandardCharsets.UTF_8));
      args.add(f.toString());
    }
    Files.createDirectories(root.resolve("WEB-INF/classes"));
    // The system compiler returns 0 only when every source compiles; the null streams send
    // diagnostics to the standard ones, so a compile error shows in the test output and fails the
    // class setup.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                                                             args.toArray(new String[0])));
  }

  /**
   * Finds the jar or class folder that a class was loaded from and returns it as a file path;
   * going through a URI decodes escaped characters such as spaces. A URISyntaxException is
   * rethrown as an IOException to fit the callers' signatures.
   */
  static String location(Class c) throws IOException
  {
    try
    {
      return Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }
    catch (java.net.URISyntaxException e)
    {
      throw new IOException(e);
    }
  }

  /**
   * Order matters here: the two outside jars must exist before their paths are written into
   * web.xml. The handlers and the WEB-INF/lib jar need app.root, so they are made after the runner
   * is built but before app.start.
   */
  @BeforeClass
  public static void start() throws Exception
  {
    // The well-known and additional locations are temporary directories outside the web root, so
    // their libraries can be found only through the init parameters added below.
    Path wellKnown = Files.createTempDirectory("wk");
    jar(wellKnown.resolve("wk.jar"), "wk.tld", lib("http://t.test/wk", HELLO));
    // The additional location names the jar file itself rather than a directory.
    Path additional = Files.createTempDirectory("add").resolve("add.jar");
    jar(additional, "add.tld", lib("http://t.test/add", HELLO));
    // The project's own web.xml is the base, read relative to the working directory, so the tests
    // must run from the project root.
    String webXml = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/web.xml")),
                               StandardCharsets.UTF_8);
    // The first replace puts the two location init parameters in front of every load-on-startup,
    // which places them inside each servlet element that declares one. The second adds a
    // jsp-config taglib entry mapping urn:mapped to strict.tld just before the closing web-app
    // tag.
    app = new WebAppRunner()
      .put("WEB-INF/web.xml", webXml
           .replace("<load-on-startup>", "<init-param><param-name>well_known_taglib_loc</param-name>"
                    + "<param-value>" + wellKnown + "</param-value></init-param><init-param>"
                    + "<param-name>additional_app_taglib_locations</param-name><param-value>"
                    + additional + "</param-value></init-param><load-on-startup>")
           .replace("</web-app>", "<jsp-config><taglib><taglib-uri>urn:mapped</taglib-uri>"
                    + "<taglib-location>/WEB-INF/tld/strict.tld</taglib-location></taglib>"
                    + "</jsp-config></web-app>"))
      .put("WEB-INF/tld/t.tld", lib("http://t.test/tags", HELLO
           + tag("loop", "Loop", "JSP", attr("times", true, true))
           + tag("upper", "Upper", "JSP", "")
           + tag("frag", "Frag", "scriptless", "<attribute><name>frag</name><required>true"
                 + "</required><fragment>true</fragment></attribute>"
                 + "<dynamic-attributes>true</dynamic-attributes>")
           + tag("var", "Var", "empty", "<tei-class>tt.VarInfo</tei-class>"
                 + attr("id", true, false) + attr("value", true, true))
           + tag("safe", "Safe", "JSP", "")
           + "<function><name>shout</name><function-class>tt.Hello</function-class>"
           + "<function-signature>java.lang.String shout(java.lang.String)"
           + "</function-signature></function>"))
      .put("WEB-INF/tld/strict.tld", lib("http://t.test/strict", "<validator><validator-class>"
           + "tt.Strict</validator-class></validator>" + HELLO))
      .put("tags.jsp", "<%@ taglib prefix=\"t\" uri=\"http://t.test/tags\" %>"
           + "<% String who = request.getParameter(\"who\"); %>"
           + "A<t:hello name=\"<%= who %>\"/>"
           + "B<t:loop times=\"<%= 3 %>\">(${idx})</t:loop>"
           + "C<t:upper>loud <t:hello name=\"x\"/></t:upper>"
           + "D<t:var id=\"v\" value=\"<%= who %>\"/><%= v.length() %>"
           + "E<t:safe>in;<% if (who != null) throw new IllegalStateException(who); %></t:safe>"
           + "F<t:frag a=\"1\"><jsp:attribute name=\"frag\"><t:hello name=\"${n}\"/></jsp:attribute>"
           + "<jsp:body>body ${param.who}</jsp:body></t:frag>"
           + "<t:frag><jsp:attribute name=\"frag\">-</jsp:attribute></t:frag>"
           + "G${t:shout(param.who)}"
           + "H<t:hello><jsp:attribute name=\"name\">attr</jsp:attribute></t:hello>")
      .put("where.jsp", "<%@ taglib prefix=\"j\" uri=\"http://t.test/jar\" %>"
           + "<%@ taglib prefix=\"m\" uri=\"urn:mapped\" %>"
           + "<%@ taglib prefix=\"w\" uri=\"http://t.test/wk\" %>"
           + "<%@ taglib prefix=\"a\" uri=\"http://t.test/add\" %>"
           + "<j:hello name=\"jar\"/><m:hello name=\"map\"/><w:hello name=\"wk\"/><a:hello name=\"add\"/>")
      // no scriptlet beside the tag: a request-time attribute alone keeps it out of a helper method
      .put("rt.jsp", "<%@ taglib prefix=\"t\" uri=\"http://t.test/tags\" %>"
           + "<t:upper><t:hello name=\"<%= request.getParameter(\\\"who\\\") %>\"/></t:upper>")
      // a handler given its attribute by jsp:attribute is not reused for a use without it
      .put("reuse.jsp", "<%@ taglib prefix=\"t\" uri=\"http://t.test/tags\" %>"
           + "<t:hello><jsp:attribute name=\"name\">a</jsp:attribute></t:hello><t:hello/>")
      // compile-time reuse: a classic tag in the page, a simple tag (no classic one) in a fragment
      .put("inner.jsp", "<%@ taglib prefix=\"t\" uri=\"http://t.test/tags\" %><t:hello name=\"a\"/><t:frag>"
           + "<jsp:attribute name=\"frag\"><t:frag><jsp:attribute name=\"frag\">${n}</jsp:attribute></t:frag>"
           + "</jsp:attribute></t:frag>")
      .put("again.jsp", "<%@ taglib prefix=\"t\" uri=\"http://t.test/tags\" %><t:hello name=\"again\"/>")
      .put("nouri.jsp", "<%@ taglib prefix=\"n\" uri=\"http://t.test/none\" %><n:x/>")
      .put("rejected.jsp", "<%@ taglib prefix=\"s\" uri=\"http://t.test/strict\" %><s:hello name=\"forbidden\"/>")
      .put("required.jsp", "<%@ taglib prefix=\"t\" uri=\"http://t.test/tags\" %><t:loop/>")
      .put("literal.jsp", "<%@ taglib prefix=\"t\" uri=\"http://t.test/tags\" %>"
           + "<t:var id=\"<%= 1 %>\" value=\"x\"/>")
      .put("unknown.jsp", "<%@ taglib prefix=\"t\" uri=\"http://t.test/tags\" %><t:nosuch/>")
      .put("WEB-INF/tld/empty.tld", lib("http://t.test/empty", ""))
      .put("empty.jsp", "<%@ taglib prefix=\"e\" uri=\"http://t.test/empty\" %>no tags");
    compileTags(app.root);
    // This library is reachable only by scanning WEB-INF/lib, since its uri is declared nowhere
    // else.
    jar(app.root.resolve("WEB-INF/lib/t.jar"), "j.tld", lib("http://t.test/jar", HELLO));
    tld = app.root.resolve("WEB-INF/tld/t.tld");
    app.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    app.close();
  }

  @Test
  public void runsCustomTags() throws Exception
  {
    // The second frag has no dynamic attributes and no body, giving {}, the fragment - twice and a
    // final -. G calls Hello.shout through the library's function entry, and H sets name from a
    // jsp:attribute.
    String r = app.get("/tags.jsp?who=ann");
    // The response text starts with the status code and a newline.
    assertTrue(r, r.startsWith("200\n"));
    // With who=ann: A prints the request-time name, and B loops three times with idx 0, 1, 2. C
    // upper-cases its body, including the nested hello. D's VarInfo declares v as a String after
    // the tag, and ann! has length 4. In E the scriptlet throws, Safe prints the message in
    // doCatch and then runs doFinally. F prints the dynamic attributes sorted by the TreeMap,
    // invokes the fragment with n 0 and 1, then runs the body.
    assertTrue(r, r.contains("A[hello ann]B(0)(1)(2)CLOUD [HELLO X]D4"
                             + "Ein;caught ann;finally;F{a=1}<[hello 0]><[hello 1]>body ann{}<-><->-"
                             + "GANN!H[hello attr]"));
    // The page escapes the quotes of the expression inside the attribute; with who=bo the
    // request-time value reaches the nested hello and is upper-cased by the enclosing upper.
    assertTrue(app.get("/rt.jsp?who=bo").contains("[HELLO BO]"));
    // The trailing [hello null] shows that the bare use got a handler whose name was never set.
    assertTrue(app.get("/reuse.jsp").contains("[hello a][hello null]"));
    r = app.get("/inner.jsp");
    // The outer frag prints {} and calls its fragment twice. Each call runs the inner frag, whose
    // ${n} fragment prints 0 and 1 and whose missing body prints -. The outer frag then prints its
    // own - for its missing body.
    assertTrue(r, r.contains("[hello a]{}<{}<0><1>-><{}<0><1>->-"));
  }

  @Test
  public void findsLibrariesInEachPlace() throws Exception
  {
    // Each prefix comes from a different source, in order: the WEB-INF/lib jar, the web.xml taglib
    // map, the well-known location and the additional location.
    String r = app.get("/where.jsp");
    assertTrue(r, r.contains("[hello jar][hello map][hello wk][hello add]"));
  }

  @Test
  public void tldWithoutTags() throws Exception
  {
    // A library with no tags or functions still lets a page that names it translate and run.
    String r = app.get("/empty.jsp");
    assertTrue(r, r.startsWith("200\n") && r.contains("no tags"));
  }

  @Test
  public void editedTldIsReadAgain() throws Exception
  {
    // Moving the descriptor's modification time five seconds ahead makes it look edited without
    // changing its contents; a page using it must still translate and run afterwards.
    tld.toFile().setLastModified(tld.toFile().lastModified() + 5000);
    String r = app.get("/again.jsp");
    assertTrue(r, r.startsWith("200\n") && r.contains("[hello again]"));
  }

  @Test
  public void rejectsBadPages() throws Exception
  {
    // Every page below must fail translation with status 500 and the named message: an unknown
    // uri, a validator rejection, a missing required attribute, an expression given for an
    // attribute without rtexprvalue, and a tag the library does not declare.
    String r = app.get("/nouri.jsp");
    assertTrue(r, r.startsWith("500\n") && r.contains("http://t.test/none")
               && r.contains("is not a registered TLD namespace"));
    r = app.get("/rejected.jsp");
    // Strict rejects page text containing forbidden and builds its message from the prefix, so the
    // directive's s appears in the error.
    assertTrue(r, r.startsWith("500\n") && r.contains("rejected by s"));
    r = app.get("/required.jsp");
    assertTrue(r, r.startsWith("500\n") && r.contains("Attribute times must be specified"));
    r = app.get("/literal.jsp");
    assertTrue(r, r.startsWith("500\n") && r.contains("does not accept request-time"));
    r = app.get("/unknown.jsp");
    assertTrue(r, r.startsWith("500\n") && r.contains("t:nosuch is not a registered tag"));
  }
}
