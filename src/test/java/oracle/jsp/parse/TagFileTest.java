/*
 * Starts one web application for the whole class, holding tag files in the tag directory, in a TLD
 * and inside a jar built into WEB-INF/lib, then checks what pages using them render. The fixture
 * is shared and two tests change it: one rewrites edit.tag and adds added.tag, and another stops
 * and restarts the context, so tests that run later see that state. Each result from app.get
 * starts with the status code and a newline, followed by the body.
 */
package oracle.jsp.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.jsp.WebAppRunner;

/**
 * Tag files: .tag and .tagx files of a tag directory, of a TLD and of a jar are translated
 * into simple tag handlers (TagFileEmitter) and used by the pages.
 */
public class TagFileTest
{
  static WebAppRunner app;

  /**
   * Prefixed to every page that reaches the tag-directory tags under the prefix t.
   */
  private static final String TAGDIR = "<%@ taglib prefix=\"t\" tagdir=\"/WEB-INF/tags\" %>";

  @BeforeClass
  public static void start() throws Exception
  {
    // greet sets idx to 1 and then 2, invoking the row fragment each time, so the fragment prints
    // r1 and r2; its body runs after the loop and sees idx 2. sum stores twice a in total, an
    // AT_END variable, so for a=4 the page reads total=8 only after the tag. each publishes its
    // alias it under the name that var gives, and sets its own local attribute. noname, invoke,
    // both and badtf each carry one translation error, and edit and added serve the reload test.
    app = new WebAppRunner()
      .put("WEB-INF/tags/greet.tag",
           "<%@ attribute name=\"name\" required=\"true\" %><%@ attribute name=\"row\" fragment=\"true\" %>"
           + "<%@ variable name-given=\"idx\" variable-class=\"java.lang.Integer\" %>"
           + "Hello ${name}<% for (int i = 1; i <= 2; i++) { jspContext.setAttribute(\"idx\", new Integer(i)); %>"
           + "[<jsp:invoke fragment=\"row\"/>]<% } %> body:<jsp:doBody/>")
      .put("WEB-INF/tags/sum.tag",
           "<%@ attribute name=\"a\" type=\"java.lang.Integer\" %>"
           + "<%@ variable name-given=\"total\" variable-class=\"java.lang.Integer\" scope=\"AT_END\" %>"
           + "<% jspContext.setAttribute(\"total\", new Integer(2 * ((Integer) jspContext.getAttribute(\"a\")).intValue())); %>")
      .put("WEB-INF/tags/hi.tagx",
           "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"2.0\">"
           + "<jsp:directive.attribute name=\"who\"/><b>Hi ${who}</b></jsp:root>")
      .put("WEB-INF/tags/each.tag",
           "<%@ attribute name=\"var\" required=\"true\" rtexprvalue=\"false\" %><%@ attribute name=\"items\" %>"
           + "<%@ variable name-from-attribute=\"var\" alias=\"it\" %>"
           + "<% jspContext.setAttribute(\"local\", \"tag\"); String[] p = ((String) jspContext.getAttribute(\"items\")).split(\",\");"
           + " for (int i = 0; i < p.length; i++) { jspContext.setAttribute(\"it\", p[i]); %>"
           + "<jsp:doBody var=\"b\"/>(${b})<% } %>")
      .put("WEB-INF/tags/edit.tag", "one")
      .put("job.jsp", TAGDIR + "<% pageContext.setAttribute(\"idx\", \"page\"); %>"
           + "<t:greet name=\"Ann\"><jsp:attribute name=\"row\">r${idx}</jsp:attribute>"
           + "<jsp:body>b${idx}</jsp:body></t:greet> idx=${idx} <t:sum a=\"${4}\"/>total=${total} <t:hi who=\"Bo\"/>")
      .put("scope.jsp", TAGDIR + "<% pageContext.setAttribute(\"x\", \"px\"); pageContext.setAttribute(\"it\", \"pit\");"
           + " pageContext.setAttribute(\"local\", \"page\"); pageContext.setAttribute(\"items\", \"page\"); %>"
           + "<t:each var=\"x\" items=\"a,b\">${x}${it}${local}${items}</t:each> after: ${x} ${it} ${local} ${items}")
      .put("noname.jsp", TAGDIR + "<t:greet/>")
      .put("invoke.jsp", "<jsp:invoke fragment=\"row\"/>")
      .put("WEB-INF/tags/both.tag", "<jsp:doBody var=\"a\" varReader=\"b\"/>")
      .put("both.jsp", TAGDIR + "<t:both/>")
      .put("edit.jsp", TAGDIR + "[<t:edit/>]")
      .put("added.jsp", TAGDIR + "[<t:added/>]")
      .put("WEB-INF/tf.tld", tld("urn:tld", "hello", "/WEB-INF/tags/hi.tagx"))
      .put("WEB-INF/bad.tld", tld("urn:bad", "b", "/WEB-INF/b.tag")).put("WEB-INF/b.tag", "b")
      .put("badtf.jsp", "<%@ taglib prefix=\"b\" uri=\"urn:bad\" %><b:b/>")
      .put("tld.jsp", "<%@ taglib prefix=\"x\" uri=\"urn:tld\" %><%@ taglib prefix=\"j\" uri=\"urn:jar\" %>"
           + "<x:hello who=\"Tld\"/> <j:jt who=\"Jar\"/>");
    // The jar is written before app.start, so tld.jsp can resolve urn:jar through the TLD packed
    // in it.
    Files.createDirectories(app.root.resolve("WEB-INF/lib"));
    JarOutputStream jar = new JarOutputStream(new FileOutputStream(app.root.resolve("WEB-INF/lib/tj.jar").toFile()));
    jar.putNextEntry(new JarEntry("META-INF/tj.tld"));
    jar.write(tld("urn:jar", "jt", "/META-INF/tags/jt.tag").getBytes(StandardCharsets.UTF_8));
    jar.putNextEntry(new JarEntry("META-INF/tags/jt.tag"));
    jar.write("<%@ attribute name=\"who\" %>jar tag for ${who}".getBytes(StandardCharsets.UTF_8));
    // Closing the JarOutputStream writes the archive's central directory; without it the jar is
    // unreadable.
    jar.close();
    app.start();
  }

  /**
   * Builds a minimal version 2.0 TLD with a single tag-file element; the path is not checked here,
   * which lets bad.tld name /WEB-INF/b.tag and provoke the path error.
   */
  private static String tld(String uri, String name, String path)
  {
    return "<taglib xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.0\"><tlib-version>1.0</tlib-version>"
           + "<short-name>s</short-name><uri>" + uri + "</uri>"
           + "<tag-file><name>" + name + "</name><path>" + path + "</path></tag-file></taglib>";
  }

  @AfterClass
  public static void stop() throws Exception
  {
    app.close();
  }

  @Test
  public void pageUsesTagFiles() throws Exception
  {
    String r = app.get("/job.jsp");
    assertTrue(r, r.startsWith("200\n"));
    // the fragment and the body see the NESTED variable, the page gets its own value back
    assertTrue(r, r.contains("Hello Ann[r1][r2] body:b2 idx=page"));
    // a="${4}" reaches sum as the Integer 4, and the tag stores 2 * 4.
    assertTrue(r, r.contains("total=8"));
    assertTrue(r, r.contains("<b>Hi Bo</b>"));
  }

  @Test
  public void tagFileHasItsOwnPageScope() throws Exception
  {
    // the body sees the alias under the page's name, and the page's own values of the tag file's
    // attributes and page attributes; after the tag the page's values are all back
    String r = app.get("/scope.jsp");
    // items "a,b" splits into a and b; each is set as it and is seen in the body as ${x}, while
    // ${it}, ${local} and ${items} show the page's values, pit, page and page, and doBody var b
    // captures each pass for printing in parentheses.
    assertTrue(r, r.contains("(apitpagepage)(bpitpagepage) after: px pit page page"));
  }

  @Test
  public void translationErrors() throws Exception
  {
    // In order, the failures are: greet's required name is missing, jsp:invoke appears in a page,
    // doBody has both var and varReader, and bad.tld names a path outside the tag folders.
    assertTrue(app.get("/noname.jsp").contains("Attribute name must be specified."));
    assertTrue(app.get("/invoke.jsp").contains("jsp:invoke is valid only in a tag file."));
    assertTrue(app.get("/both.jsp").contains("The var and varReader attributes cannot both be specified"));
    assertTrue(app.get("/badtf.jsp").contains("Path /WEB-INF/b.tag must start with /META-INF/tags or /WEB-INF/tags"));
  }

  @Test
  public void changedAndAddedTagFilesAreSeen() throws Exception
  {
    // Both pages are requested before the change, so the old content and the unknown tag have each
    // been served once.
    assertTrue(app.get("/edit.jsp").contains("[one]"));
    assertTrue(app.get("/added.jsp").contains("t:added is not a registered tag"));
    Thread.sleep(1100); // the files are looked at once per timestamp_cache_delay (1 s)
    app.put("WEB-INF/tags/edit.tag", "two");
    // The time is set 5 seconds ahead so it is newer than anything recorded, even on file systems
    // with coarse timestamps.
    Files.setLastModifiedTime(app.root.resolve("WEB-INF/tags/edit.tag"),
                              FileTime.fromMillis(System.currentTimeMillis() + 5000));
    app.put("WEB-INF/tags/added.tag", "new");
    // The tag directory's own time is moved too, because added.tag is a new entry of the directory
    // rather than a change to an existing file.
    Files.setLastModifiedTime(app.root.resolve("WEB-INF/tags"),
                              FileTime.fromMillis(System.currentTimeMillis() + 5000));
    assertTrue(app.get("/edit.jsp").contains("[two]"));
    assertTrue(app.get("/added.jsp").contains("[new]"));
  }

  @Test
  public void directivesOfACompiledTagFileAreReadAfterARestart() throws Exception
  {
    // wrap.tag itself uses hi from the same directory, so translating wrap depends on hi's
    // attribute directive.
    app.put("WEB-INF/tags/wrap.tag", TAGDIR + "<t:hi who=\"w\">x</t:hi>")
       .put("wrap.jsp", TAGDIR + "[<t:wrap/>]");
    assertTrue(app.get("/wrap.jsp").contains("[<b>Hi w</b>]"));
    // The temp directory is kept through stop and handed back before start, so the restarted
    // context keeps what was compiled; wrap2.jsp is new, and translating it must read wrap's
    // directives from that compiled output.
    File tmp = app.context.getTempDirectory();
    app.context.setPersistTempDirectory(true);
    app.context.stop();
    app.context.setTempDirectory(tmp);
    app.context.start();
    app.put("wrap2.jsp", TAGDIR + "[<t:wrap/>]");
    String r = app.get("/wrap2.jsp");
    assertTrue(r, r.contains("[<b>Hi w</b>]"));
  }

  @Test
  public void tagFilesNamedInTldsAndJars() throws Exception
  {
    String r = app.get("/tld.jsp");
    assertTrue(r, r.contains("<b>Hi Tld</b> jar tag for Jar"));
  }

  @Test
  public void implicitTldIsReadWithValidation() throws Exception
  {
    // The inline DOCTYPE declares only taglib, its version attribute and tlib-version, so the
    // document is valid under its own DTD when read with validation.
    String tld = "<!DOCTYPE taglib [<!ELEMENT taglib (tlib-version)><!ATTLIST taglib version CDATA #IMPLIED>"
      + "<!ELEMENT tlib-version (#PCDATA)>]><taglib version=\"2.0\"><tlib-version>1.0</tlib-version></taglib>";
    assertEquals("2.0", XMLUtil.getDocumentValidation(new ByteArrayInputStream(tld.getBytes(StandardCharsets.UTF_8)))
                 .getDocumentElement().getAttribute("version"));
  }
}
