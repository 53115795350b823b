/*
 * Runs the tools that translate, compile and publish pages into a schema, with each schema as a
 * folder under a temporary root named by aurora.schema.root. Each test gets a fresh root from
 * schemas() and loses the property in noSchemas(). Pages are written under the schema folder and
 * the tools run through main or through an instance whose messages go to a StringWriter. The
 * results are read from the generated .java and .class files and from servlets.properties in the
 * root, which holds what has been published.
 */
package oracle.jsp.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.Servlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import oracle.aurora.rdbms.DbmsJava;

/**
 * Publishing pages in the database, whose schemas are folders under aurora.schema.root.
 */
public class JspcJServerTest
{
  Path root;
  Path scott;

  @Before
  public void schemas() throws Exception
  {
    root = Files.createTempDirectory("schemas");
    scott = Files.createDirectories(root.resolve("SCOTT"));
    // Set before any tool runs; the tests pass the schema as scott, and the results appear under
    // the upper-case folder.
    System.setProperty("aurora.schema.root", root.toString());
  }

  @After
  public void noSchemas()
  {
    System.clearProperty("aurora.schema.root");
  }

  void write(Path p, String text) throws Exception
  {
    Files.createDirectories(p.getParent());
    Files.write(p, text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Fails if nothing has been published, since the file is then absent.
   */
  Properties published() throws Exception
  {
    Properties p = new Properties();
    InputStream in = Files.newInputStream(root.resolve("servlets.properties"));
    p.load(in);
    in.close();
    return p;
  }

  @Test
  public void publishesAndUnpublishesPages() throws Exception
  {
    write(scott.resolve("shop/cart.jsp"), "Cart <%= 6 * 7 %><%@ include file=\"footer.jspf\" %>");
    write(scott.resolve("shop/footer.jspf"), "footer");
    write(scott.resolve("home.jsp"), "<%@ include file=\"part.jspf\" %>home");
    write(scott.resolve("part.jspf"), "part ");
    // The first run publishes pub._cart under the given servlet name and virtual path; the second
    // gives only a context, so the name defaults to _home and the path to /home.jsp.
    JspcJServer.main(new String[] {"-schema", "scott", "-context", "/ctx", "-virtualpath",
                                   "/cart", "-servletName", "Cart", "-packageName", "pub",
                                   "shop/cart.jsp"});
    JspcJServer.main(new String[] {"-schema", "scott", "-context", "/ctx", "home.jsp"});
    assertTrue(Servlet.class.isAssignableFrom(DbmsJava.classForNameAndSchema("pub._cart", "SCOTT")));
    // Both includes are copied into the generated Java, so the fragments' text is in the sources.
    assertTrue(new String(Files.readAllBytes(scott.resolve("pub/_cart.java")),
                          StandardCharsets.UTF_8).contains("footer"));
    assertTrue(new String(Files.readAllBytes(scott.resolve("_home.java")),
                          StandardCharsets.UTF_8).contains("part "));
    assertTrue(Files.isRegularFile(scott.resolve("_home.class")));
    Properties p = published();
    assertEquals("SCOTT:pub._cart", p.getProperty("/ctx/servlets/Cart/class"));
    assertEquals("/cart", p.getProperty("/ctx/servlets/Cart/virtualpath"));
    assertEquals("SCOTT:_home", p.getProperty("/ctx/servlets/_home/class"));
    assertEquals("/home.jsp", p.getProperty("/ctx/servlets/_home/virtualpath"));

    // A page changed so that it no longer translates fails, though its earlier class is there.
    write(scott.resolve("home.jsp"), "<%@ page bogus=\"x\" %>");
    StringWriter text = new StringWriter();
    new JspcJServer(new PrintWriter(text)).translate(new String[] {"-schema", "scott", "home.jsp"});
    assertTrue(text.toString(), text.toString().contains("Error/Warnings (code -1):home.jsp"));

    // A page changed so that it no longer compiles leaves no earlier class to be served.
    write(scott.resolve("home.jsp"), "<% int x = \"text\"; %>");
    JspcJServer.main(new String[] {"-schema", "scott", "-context", "/ctx", "home.jsp"});
    assertFalse(Files.exists(scott.resolve("_home.class")));

    // Unpublished by the servlet name alone, without the page.
    UnpublishJsp unpublish = new UnpublishJsp();
    unpublish.parseArgs(new String[] {"-context", "/ctx", "-servletName", "Cart"});
    unpublish.invoke();
    p = published();
    assertNull(p.getProperty("/ctx/servlets/Cart/class"));
    assertEquals("SCOTT:_home", p.getProperty("/ctx/servlets/_home/class"));
  }

  @Test
  public void loadsALaterPageInTheGivenEncoding() throws Exception
  {
    // u.jsp declares UTF-8, while l.jsp is written in ISO-8859-1 with no directive; that single é
    // byte is not valid UTF-8, so _l.class appears only if l.jsp is not read in the encoding u.jsp
    // declared.
    write(scott.resolve("u.jsp"), "<%@ page pageEncoding=\"UTF-8\" %>caf\u00e9");
    Files.write(scott.resolve("l.jsp"), "<% int caf\u00e9 = 1; %>".getBytes(StandardCharsets.ISO_8859_1));
    JspcJServer.main(new String[] {"-schema", "scott", "u.jsp", "l.jsp"});
    assertTrue(Files.isRegularFile(scott.resolve("_l.class")));
  }

  @Test
  public void reportsBadOptionsAndMissingPages() throws Exception
  {
    StringWriter text = new StringWriter();
    JspcJServer tool = new JspcJServer(new PrintWriter(text));
    // An unknown option is reported through the tool's writer rather than thrown.
    tool.parseArgs(new String[] {"-bogus", "home.jsp"});
    tool.invoke();
    assertTrue(text.toString(), text.toString().contains("unknown option: -bogus"));

    text = new StringWriter();
    tool = new JspcJServer(new PrintWriter(text));
    // A page that cannot be found is reported, and nothing is published.
    tool.parseArgs(new String[] {"-schema", "scott", "/none.jsp"});
    tool.invoke();
    assertTrue(text.toString(), text.toString().contains("Cannot find the JSP resource /none.jsp"));
    assertFalse(Files.exists(root.resolve("servlets.properties")));

    // No usable schema: the run stops with the error before any page.
    tool = new JspcJServer(new PrintWriter(new StringWriter()));
    // The schema folder "none" does not exist, so translate returns DB_ERROR without handling
    // either page.
    assertEquals(JspcJServer.DB_ERROR, tool.translate(new String[] {"-schema", "none", "a.jsp", "b.jsp"}));
  }

  @Test
  public void webAppWrapperLoadsTheWarPages() throws Exception
  {
    Path war = root.resolve("app.war");
    ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(war));
    // Pairs of entry name and entry text; the loop steps by two.
    String[] entries = {"a.jsp", "<%@ include file=\"part.jspf\" %>A", "part.jspf", "part",
                        "sub/b.jsp", "B <%= 1 %>"};
    for (int i = 0; i < entries.length; i += 2)
    {
      zip.putNextEntry(new ZipEntry(entries[i]));
      zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
    }
    zip.close();
    write(root.resolve("app.properties"), "schema=SCOTT\n");
    // The properties file names the schema; every page in the war, including the one in a
    // sub-folder, is compiled there, and nothing is published.
    JspcWebAppWrapper.main(new String[] {war.toString(), root.resolve("app.properties").toString()});
    assertTrue(Files.isRegularFile(scott.resolve("_a.class")));
    assertTrue(Files.isRegularFile(scott.resolve("sub/_b.class")));
    assertFalse(Files.exists(root.resolve("servlets.properties")));
  }
}
