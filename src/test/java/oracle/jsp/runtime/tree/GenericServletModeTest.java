/*
 * Starts applications whose web.xml is the project's own with generic_servlet_mode and
 * page_repository_root added, then checks page output and whether .java, .class or saved-tree
 * files appear in that repository folder. Each test uses a fresh temp repository, so their files
 * never mix. The nested classes are the bean, the EL function and the tag handlers the TLD names.
 * Between them they exercise buffered bodies, iteration, fragments, TryCatchFinally, SKIP_PAGE and
 * dynamic attributes.
 */
package oracle.jsp.runtime.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.stream.Stream;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.servlet.jsp.tagext.TagSupport;
import javax.servlet.jsp.tagext.TryCatchFinally;

import org.junit.Test;

import oracle.jsp.WebAppRunner;

/**
 * With the init param generic_servlet_mode the JSP servlet runs each page as its parsed tree
 * instead of compiling it.
 */
public class GenericServletModeTest
{
  /**
   * Binary-name prefix of the nested classes; the $ joins the outer and inner names, so the
   * container can load a name such as T + "Upper".
   */
  static final String T = "oracle.jsp.runtime.tree.GenericServletModeTest$";
  /**
   * Registers eight tags over the nested handlers, each with the body-content it needs, and maps
   * the function up to the static method up below.
   */
  static final String TLD =
    "<taglib xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.0\"><tlib-version>1</tlib-version>"
    + "<short-name>t</short-name>"
    + tag("upper", "Upper", "JSP", "")
    + tag("loop", "Loop", "JSP", "<attribute><name>count</name><rtexprvalue>true</rtexprvalue></attribute>")
    + tag("wrap", "Wrap", "scriptless", "<attribute><name>item</name><fragment>true</fragment></attribute>")
    + tag("guard", "Guard", "JSP", "")
    + tag("stop", "Stop", "empty", "")
    + tag("fail", "Fail", "empty", "")
    + tag("init", "Init", "JSP", "")
    + tag("dyn", "Dyn", "empty", "<dynamic-attributes>true</dynamic-attributes>")
    + "<function><name>up</name><function-class>oracle.jsp.runtime.tree.GenericServletModeTest"
    + "</function-class><function-signature>java.lang.String up(java.lang.String)</function-signature>"
    + "</function></taglib>";
  static final String TAGLIB = "<%@ taglib uri=\"/WEB-INF/t.tld\" prefix=\"t\" %>";

  /**
   * attrs is inserted unchanged, so it can carry attribute or dynamic-attributes elements.
   */
  static String tag(String name, String cls, String body, String attrs)
  {
    return "<tag><name>" + name + "</name><tag-class>" + T + cls + "</tag-class><body-content>"
      + body + "</body-content>" + attrs + "</tag>";
  }

  /** The project's web.xml with the mode and the folder of the generated files. */
  static String webXml(String mode, Path repo) throws IOException
  {
    // The path is relative, so it resolves against the working directory. The params go before
    // load-on-startup, as the servlet element requires.
    String xml = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/web.xml")),
                            StandardCharsets.UTF_8);
    return xml.replace("<load-on-startup>",
                       "<init-param><param-name>generic_servlet_mode</param-name><param-value>" + mode
                       + "</param-value></init-param><init-param><param-name>page_repository_root"
                       + "</param-name><param-value>" + repo + "</param-value></init-param>"
                       + "<load-on-startup>");
  }

  static boolean hasFile(Path dir, String suffix) throws IOException
  {
    // The stream from Files.walk holds directories open, so it is closed; anyMatch stops at the
    // first hit.
    try (Stream<Path> s = Files.walk(dir)) {
      return s.anyMatch(p -> p.toString().endsWith(suffix));
    }
  }

  @Test
  public void sharedModeRunsThePageTree() throws Exception
  {
    Path repo = Files.createTempDirectory("pages");
    try (WebAppRunner app = new WebAppRunner()) {
      app.put("WEB-INF/web.xml", webXml("shared", repo)).put("WEB-INF/t.tld", TLD)
        .put("page.jsp", TAGLIB + "\n<jsp:useBean id=\"p\" class=\"" + T + "Person\"/>"
             + "<jsp:setProperty name=\"p\" property=\"name\" param=\"who\"/>"
             + "<jsp:setProperty name=\"p\" property=\"age\" value=\"${40 + 2}\"/>"
             + "<t:upper>hi ${p.name} ${p.age}</t:upper>|<t:loop count=\"${param.n}\">[${i}]</t:loop>|"
             + "<t:wrap><jsp:attribute name=\"item\">(${n})</jsp:attribute>body</t:wrap>")
        .start();
      // With who=Ann and n=3: Upper buffers "hi Ann 42" and writes it in upper case, where 42
      // comes from ${40 + 2} through setProperty; Loop prints i for 1 to 3; Wrap invokes item for
      // n=0 and n=1, then the body. The leading blank line is the newline after the taglib
      // directive.
      assertEquals("200\n\nHI ANN 42|[1][2][3]|(0)(1)body", app.get("/page.jsp?who=Ann&n=3"));
      assertEquals("200\n\nHI BO 42|[1]|(0)(1)body", app.get("/page.jsp?who=Bo&n=1"));
      // the tree ran: nothing was generated or compiled
      assertFalse(hasFile(repo, ".class"));
      assertFalse(hasFile(repo, ".java"));
    }
  }

  @Test
  public void singleModeParsesAChangedPageAgain() throws Exception
  {
    Path repo = Files.createTempDirectory("pages");
    try (WebAppRunner app = new WebAppRunner()) {
      app.put("WEB-INF/web.xml", webXml("single", repo)).put("p.jsp", "one ${1 + 1}").start();
      assertEquals("200\none 2", app.get("/p.jsp"));
      app.put("p.jsp", "two ${2 + 2}");
      // Dated 5 seconds ahead, so the edit counts as newer whatever the timestamp granularity.
      Files.setLastModifiedTime(app.root.resolve("p.jsp"),
                                FileTime.fromMillis(System.currentTimeMillis() + 5000));
      Thread.sleep(1100);   // the files of a loaded page are looked at once a second
      assertEquals("200\ntwo 4", app.get("/p.jsp"));
      assertFalse(hasFile(repo, ".class"));
    }
  }

  @Test
  public void singleAndPersistReadsTheSavedTreeBack() throws Exception
  {
    Path repo = Files.createTempDirectory("pages");
    // One hour back, older than the tree the first run saves.
    FileTime old = FileTime.fromMillis(System.currentTimeMillis() - 3600000);
    // EL functions in an attribute, a setProperty value and text, and a tag file (its class in
    // the kept tag-file repository), also in the tree read back
    String page = TAGLIB + "<%@ taglib prefix=\"f\" tagdir=\"/WEB-INF/tags\" %>"
      + "<jsp:useBean id=\"p\" class=\"" + T + "Person\"/>"
      + "<jsp:setProperty name=\"p\" property=\"name\" value=\"${t:up('a')}\"/>"
      + "<t:loop count=\"${t:up('2')}\">${t:up('v1')}${p.name} </t:loop><f:echo v=\"${p.name}\"/>";
    // Tag-file classes go to their own repository under the same temp folder, so the second run
    // can reuse them.
    String xml = webXml("single_and_persist", repo).replace("<load-on-startup>",
      "<init-param><param-name>tagfile_repository_root</param-name><param-value>"
      + repo.resolve("tags") + "</param-value></init-param><load-on-startup>");
    String echo = "<%@ attribute name=\"v\" %>[${v}]";
    try (WebAppRunner app = new WebAppRunner()) {
      app.put("WEB-INF/web.xml", xml).put("WEB-INF/t.tld", TLD).put("WEB-INF/tags/echo.tag", echo)
        .put("p.jsp", page).start();
      // The TLD and the tag file are dated before the saved tree, so the second application does
      // not treat them as changed.
      Files.setLastModifiedTime(app.root.resolve("WEB-INF/t.tld"), old);
      Files.setLastModifiedTime(app.root.resolve("WEB-INF/tags/echo.tag"), old);
      // t:up('a') sets the name to A; count t:up('2') is 2, so the body prints V1A twice; echo
      // prints [A]. The saved tree is the file ending _p.nodejpa.
      assertEquals("200\nV1A V1A [A]", app.get("/p.jsp"));
      assertTrue(hasFile(repo, "_p.nodejpa"));
    }
    // a new servlet takes the saved tree, as the page is older than it
    try (WebAppRunner app = new WebAppRunner()) {
      app.put("WEB-INF/web.xml", xml).put("WEB-INF/t.tld", TLD).put("WEB-INF/tags/echo.tag", echo)
        .put("p.jsp", page.replace("v1", "v2"));
      Files.setLastModifiedTime(app.root.resolve("WEB-INF/t.tld"), old);
      Files.setLastModifiedTime(app.root.resolve("WEB-INF/tags/echo.tag"), old);
      Files.setLastModifiedTime(app.root.resolve("p.jsp"), old);
      app.start();
      assertEquals("200\nV1A V1A [A]", app.get("/p.jsp"));
    }
  }

  @Test
  public void rulesAndErrors() throws Exception
  {
    Path repo = Files.createTempDirectory("pages");
    try (WebAppRunner app = new WebAppRunner()) {
      app.put("WEB-INF/web.xml", webXml("shared", repo)).put("WEB-INF/t.tld", TLD)
        .put("script.jsp", "a<% out.print(1); %>")
        .put("rtexpr.jsp", TAGLIB + "<t:loop count=\"<%= 2 %>\">x</t:loop>")
        .put("include.jsp", "a<jsp:include page=\"utf.jsp\"/>b")
        .put("stop.jsp", TAGLIB + "a<t:guard>b<t:stop/>c</t:guard>d")
        .put("fail.jsp", "<%@ page errorPage=\"err.jsp\" %>" + TAGLIB + "a<t:guard>b<t:fail/></t:guard>c<t:fail/>d")
        .put("err.jsp", "<%@ page isErrorPage=\"true\" %>error: ${pageContext.exception.message}")
        .put("el.jsp", "<%@ page errorPage=\"err.jsp\" %>${param.n + 1}")
        .put("dyn.jsp", TAGLIB + "<t:dyn><jsp:attribute name=\"z\">v${1}</jsp:attribute></t:dyn>")
        .put("utf.jsp", "<%@ page contentType=\"text/html; charset=UTF-8\" %>caf\u00e9")
        .start();
      // Java code cannot run without compiling
      String r = app.get("/script.jsp");
      assertTrue(r, r.startsWith("500\n") && r.contains("Scripting elements are not allowed here"));
      r = app.get("/rtexpr.jsp");
      assertTrue(r, r.startsWith("500\n") && r.contains("Scripting elements are not allowed here"));
      // nor can an action that has no node of its own
      r = app.get("/include.jsp");
      assertTrue(r, r.startsWith("500\n") && r.contains("include.jsp:1: jsp:include is not a valid tag here"));
      // SKIP_PAGE ends the page, past doCatch; doFinally still runs
      assertEquals("200\nab;finally", app.get("/stop.jsp"));
      // doCatch takes the first failure; the second goes to the page's error page
      assertEquals("200\nerror: boom", app.get("/fail.jsp"));
      // an exception from EL reaches the error page itself, not wrapped
      assertEquals("200\nerror: For input string: \"abc\"", app.get("/el.jsp?n=abc"));
      // The UTF-8 content type also holds in tree mode, so é comes out intact.
      assertEquals("200\ncaf\u00e9", app.get("/utf.jsp"));
      // a jsp:attribute may give a dynamic attribute
      assertEquals("200\nz=v1", app.get("/dyn.jsp"));
    }
  }

  @Test
  public void aFailedInitBodyLeavesLaterOutputToThePage() throws Exception
  {
    try (WebAppRunner app = new WebAppRunner()) {
      app.put("WEB-INF/web.xml", webXml("shared", Files.createTempDirectory("pages"))).put("WEB-INF/t.tld", TLD)
        .put("init.jsp", TAGLIB + "a<t:init>b</t:init>c").start();
      // doInitBody throws before the body runs, so b never appears; doCatch writes "caught init",
      // and the c after the tag still reaches the page.
      assertEquals("200\nacaught initc", app.get("/init.jsp"));
    }
  }

  @Test
  public void anUnknownModeFailsInit() throws Exception
  {
    try (WebAppRunner app = new WebAppRunner()) {
      // The misspelled mode makes start throw. The loop follows causes until it finds a message
      // mentioning mode, stopping early at a null message or at the end of the chain.
      app.put("WEB-INF/web.xml", webXml("sharde", Files.createTempDirectory("pages"))).start();
      fail("started");
    } catch (Exception e) {
      Throwable t = e;
      while (t.getCause() != null && t.getMessage() != null && !t.getMessage().contains("mode"))
        t = t.getCause();
      assertEquals("An undefined generic servlet mode parameter was specified: sharde", t.getMessage());
    }
  }

  /**
   * Backs the EL function t:up; it is public and static as a function-class method must be.
   */
  public static String up(String s)
  {
    return s.toUpperCase();
  }

  public static class Person
  {
    private String name;
    private int age;
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
  }

  public static class Upper extends BodyTagSupport
  {
    /**
     * EVAL_BODY_BUFFERED sends the body to a BodyContent, which doEndTag reads and writes
     * upper-cased to the enclosing writer.
     */
    public int doStartTag() { return EVAL_BODY_BUFFERED; }
    public int doEndTag() throws JspException
    {
      try {
        pageContext.getOut().write(getBodyContent().getString().toUpperCase());
      }
      catch (IOException e) {
        throw new JspException(e);
      }
      return EVAL_PAGE;
    }
  }

  public static class Loop extends TagSupport
  {
    private int count;
    private int i;
    public void setCount(int count) { this.count = count; }
    /**
     * i is published as 1 before the first pass, and doAfterBody repeats while the incremented i
     * is at most count. For count 3 the passes show 1, 2 and 3, and i=4 stops; a count of 0 still
     * gives one pass.
     */
    public int doStartTag() { i = 1; pageContext.setAttribute("i", i); return EVAL_BODY_INCLUDE; }
    public int doAfterBody() { pageContext.setAttribute("i", ++i); return i > count ? SKIP_BODY : EVAL_BODY_AGAIN; }
  }

  public static class Wrap extends SimpleTagSupport
  {
    private JspFragment item;
    public void setItem(JspFragment item) { this.item = item; }
    public void doTag() throws JspException, IOException
    {
      // n is set in the JSP context, where the fragment's ${n} reads it; invoke(null) writes to
      // the current writer, and the body runs once after both passes.
      for (int n = 0; n < 2; n++) {
        getJspContext().setAttribute("n", n);
        item.invoke(null);
      }
      getJspBody().invoke(null);
    }
  }

  public static class Guard extends TagSupport implements TryCatchFinally
  {
    public int doStartTag() { return EVAL_BODY_INCLUDE; }
    /**
     * In stop.jsp, SKIP_PAGE leaves the page after b without any doCatch, and doFinally appends
     * ;finally. doFinally cannot throw checked exceptions, so it wraps the IOException.
     */
    public void doCatch(Throwable t) throws Throwable { pageContext.getOut().write("caught " + t.getMessage()); }
    public void doFinally()
    {
      try {
        pageContext.getOut().write(";finally");
      }
      catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static class Init extends BodyTagSupport implements TryCatchFinally
  {
    public int doStartTag() { return EVAL_BODY_BUFFERED; }
    public void doInitBody() throws JspException { throw new JspException("init"); }
    public void doCatch(Throwable t) throws Throwable { pageContext.getOut().write("caught " + t.getMessage()); }
    public void doFinally() { }
  }

  public static class Stop extends TagSupport
  {
    /**
     * Ends the rest of the page, so c and d in stop.jsp are never written.
     */
    public int doEndTag() { return SKIP_PAGE; }
  }

  public static class Dyn extends SimpleTagSupport implements DynamicAttributes
  {
    private String attrs = "";
    /**
     * Pairs are appended with no separator, so z with value v1 writes z=v1.
     */
    public void setDynamicAttribute(String uri, String name, Object value) { attrs += name + "=" + value; }
    public void doTag() throws IOException { getJspContext().getOut().write(attrs); }
  }

  public static class Fail extends TagSupport
  {
    /**
     * Throws "boom" on every start; Guard catches it inside its body, while the second use in
     * fail.jsp goes to the error page.
     */
    public int doStartTag() throws JspException { throw new JspException("boom"); }
  }
}
