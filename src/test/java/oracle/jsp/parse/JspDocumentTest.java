/*
 * Starts one web application with a tag library, jsp-config property groups and a set of
 * XML-syntax and standard-syntax pages, then checks the exact output or the translation error of
 * each page. The property groups decide, URL by URL, whether a page is read as XML and which page
 * encoding it has, and jspConfigDecidesTheSyntax relies on this. The static app field is shared by
 * all tests, and includedDocumentLeavesThePagePrefix adds two more pages to the running
 * application.
 */
package oracle.jsp.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.jsp.WebAppRunner;

/**
 * JSP documents (XML syntax) served by runtimev2.JspServlet; XMLUtil reads them through the
 * XML parser and JspParseState walks the document.
 */
public class JspDocumentTest
{
  /**
   * Shared by all tests; each response is the status code, a newline and the body, compared in
   * full.
   */
  static WebAppRunner app;

  @BeforeClass
  public static void start() throws Exception
  {
    // The project's web.xml is read relative to the working directory and gets its jsp-config
    // inserted just before the closing web-app tag.
    String webXml = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/web.xml")),
                               StandardCharsets.UTF_8);
    // enc.jspx and plain.jspx share a group that only sets ISO-8859-1. xml.jsp is forced to XML
    // syntax and std.jspx to standard syntax, against their extensions.
    app = new WebAppRunner()
      .put("WEB-INF/web.xml", webXml.replace("</web-app>", "<jsp-config>"
           + "<jsp-property-group><url-pattern>/enc.jspx</url-pattern>"
           + "<url-pattern>/plain.jspx</url-pattern>"
           + "<page-encoding>ISO-8859-1</page-encoding></jsp-property-group>"
           + "<jsp-property-group><url-pattern>/xml.jsp</url-pattern><is-xml>true</is-xml>"
           + "</jsp-property-group>"
           + "<jsp-property-group><url-pattern>/std.jspx</url-pattern><is-xml>false</is-xml>"
           + "</jsp-property-group></jsp-config></web-app>"))
      .put("WEB-INF/t.tld", "<taglib xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.0\">"
           + "<tlib-version>1.0</tlib-version><short-name>t</short-name>"
           + "<tag><name>greet</name><tag-class>" + GreetTag.class.getName() + "</tag-class>"
           + "<body-content>scriptless</body-content><attribute><name>name</name>"
           + "<required>true</required><rtexprvalue>true</rtexprvalue></attribute></tag>"
           + "<function><name>str</name><function-class>java.lang.String</function-class>"
           + "<function-signature>java.lang.String valueOf(int)</function-signature></function></taglib>")
      // a function in text right under jsp:root; a prefix bound on an element ends with it
      .put("fn.jspx", "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"2.0\""
           + " xmlns:t=\"urn:jsptld:/WEB-INF/t.tld\"><jsp:directive.page contentType=\"text/plain\"/>"
           + "<jsp:text>a</jsp:text>${t:str(1)}</jsp:root>")
      .put("fnscope.jspx", "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"2.0\">"
           + "<a xmlns:t=\"urn:jsptld:/WEB-INF/t.tld\"><b/>${t:str(1)}</a>${t:str(2)}</jsp:root>")
      .put("doc.jspx",
           "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\"\n"
           + "          xmlns:t=\"urn:jsptld:/WEB-INF/t.tld\" version=\"2.0\">\n"
           + "  <jsp:directive.page contentType=\"text/plain\" import=\"java.util.*\"/>\n"
           + "  <jsp:declaration>int twice(int i) { return 2 * i; }</jsp:declaration>\n"
           + "  <jsp:scriptlet><![CDATA[List l = new ArrayList();\n"
           + "    for (int i = 1; i <= 3; i++) l.add(twice(i));]]></jsp:scriptlet>\n"
           + "  <p class=\"a&amp;b\">list=<jsp:expression>l</jsp:expression> el=${1 + 2}</p>\n"
           + "  <jsp:text>  kept &amp; <![CDATA[<raw>]]></jsp:text>\n"
           + "  <t:greet name=\"%= l.size() %\"/><t:greet name=\"b\">-${'x'}</t:greet>"
           + "<t:greet><jsp:attribute name=\"name\">c${2}</jsp:attribute>"
           + "<jsp:body>-body</jsp:body></t:greet>\n"
           + "</jsp:root>\n")
      .put("doctype.jspx",
           "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"2.0\">"
           + "<jsp:output omit-xml-declaration=\"false\" doctype-root-element=\"html\""
           + " doctype-public=\"-//W3C//DTD XHTML 1.0 Strict//EN\" doctype-system=\"x.dtd\"/>"
           + "<html><body/></html></jsp:root>")
      .put("noroot.jspx", "<p xmlns:jsp=\"http://java.sun.com/JSP/Page\">"
           + "<jsp:expression>6 * 7</jsp:expression></p>")
      .put("omit.jspx", "<p xmlns:jsp=\"http://java.sun.com/JSP/Page\">"
           + "<jsp:output omit-xml-declaration=\"yes\"/>x</p>")
      .put("dtd.jspx", "<!DOCTYPE p [<!ELEMENT p (#PCDATA)><!ENTITY who \"World\">]>"
           + "<p>Hello &who;</p>")
      .put("invalid.jspx", "<!DOCTYPE p [<!ELEMENT p (#PCDATA)>]>\n<p>\n<b/></p>")
      .put("notwf.jspx", "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"2.0\">\n"
           + "<html>\n<body>\n<p>unclosed\n</body>\n</html>\n</jsp:root>\n")
      .put("nosuch.jspx", "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"2.0\">\n"
           + "<a>\n  <b/>\n  <jsp:nosuch/>\n</a>\n</jsp:root>\n")
      .put("output.jspx", "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"2.0\">\n"
           + "\n<jsp:output doctype-root-element=\"html\"/>\n</jsp:root>\n")
      .put("nested.jspx", "<p xmlns:jsp=\"http://java.sun.com/JSP/Page\">\n"
           + "<jsp:root version=\"2.0\"/></p>")
      .put("enc.jspx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<p>x</p>")
      .put("plain.jspx", "<p xmlns:jsp=\"http://java.sun.com/JSP/Page\">"
           + "<jsp:expression>1 + 1</jsp:expression></p>")
      .put("xml.jsp", "<p xmlns:jsp=\"http://java.sun.com/JSP/Page\">"
           + "<jsp:expression>2 + 2</jsp:expression> &lt;%= 1 %&gt;</p>")
      .put("std.jspx", "<p><%= 3 + 3 %></p>")
      .put("root.jsp", "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"2.0\">"
           + "<jsp:directive.page contentType=\"text/plain\"/>"
           + "<jsp:expression>4 + 4</jsp:expression></jsp:root>")
      .start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    app.close();
  }

  @Test
  public void servesAJspDocument() throws Exception
  {
    // doc.jspx: whitespace-only text between elements is dropped, and &amp; stays escaped in an
    // attribute but is written as a plain & from jsp:text. CDATA is written raw, and no XML
    // declaration appears because the page has jsp:root. The three greets take name from an
    // expression written as %= ... %, from a literal, and from jsp:attribute.
    assertEquals("200\n<p class=\"a&amp;b\">list=[2, 4, 6] el=3</p>  kept & <raw>"
                 + "[3][b-x][c2-body]", app.get("/doc.jspx"));
    // jsp:text gives a, and the call to String.valueOf(1) gives 1.
    assertEquals("200\na1", app.get("/fn.jspx"));
    // In fnscope.jspx the second call lies outside the a element that binds t, so translation
    // fails.
    String r = app.get("/fnscope.jspx");
    assertTrue(r, r.startsWith("500\n") && r.contains("Function t:str has an invalid prefix"));
  }

  @Test
  public void includedDocumentLeavesThePagePrefix() throws Exception
  {
    // part.jspx binds t itself in XML syntax; after the include, the t from the page's own taglib
    // directive must still resolve for the third greet.
    app.put("part.jspx", "<t:greet xmlns:t=\"urn:jsptld:/WEB-INF/t.tld\" name=\"b\"/>")
       .put("inc.jsp", "<%@ taglib prefix=\"t\" uri=\"/WEB-INF/t.tld\" %><t:greet name=\"a\"/>"
            + "<%@ include file=\"part.jspx\" %><t:greet name=\"c\"/>");
    assertEquals("200\n[a][b][c]", app.get("/inc.jsp"));
  }

  @Test
  public void xmlDeclarationAndDoctype() throws Exception
  {
    // With jsp:root, omit-xml-declaration false brings the declaration back, and the doctype line
    // takes the root element, public id and system id in that order.
    assertEquals("200\n<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<!DOCTYPE html PUBLIC "
                 + "\"-//W3C//DTD XHTML 1.0 Strict//EN\" \"x.dtd\" >\n<html><body/></html>",
                 app.get("/doctype.jspx"));
    // without jsp:root the declaration is written unless jsp:output omits it
    assertEquals("200\n<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<p>42</p>",
                 app.get("/noroot.jspx"));
    assertEquals("200\n<p>x</p>", app.get("/omit.jspx"));
    // a DOCTYPE in the page: its entities are expanded and the page is validated against it
    assertTrue(app.get("/dtd.jspx").endsWith("<p>Hello World</p>"));
    // The DTD allows p only text, and the error reports the third line, where <b/> sits.
    String r = app.get("/invalid.jspx");
    assertTrue(r, r.startsWith("500\n") && r.contains("Line # 3,"));
  }

  @Test
  public void translationErrorsNameTheLine() throws Exception
  {
    // The p is never closed; the parser stops at </body>, which is on the fifth line of the page.
    String r = app.get("/notwf.jspx");
    assertTrue(r, r.startsWith("500\n") && r.contains("Line # 5,")
                  && r.contains("must be terminated by the matching end-tag"));
    r = app.get("/nosuch.jspx");
    // The error names the fourth line, the one that holds jsp:nosuch.
    assertTrue(r, r.contains("Line # 4, jsp:nosuch is not a registered tag"));
    r = app.get("/output.jspx");
    assertTrue(r, r.contains("Line # 3, doctype-root-element given without doctype-system"));
    r = app.get("/nested.jspx");
    // jsp:root on the second line is not the document element; the message, HTML-escaped in the
    // response, suggests removing it.
    assertTrue(r, r.contains("Line # 2, The root element") && r.contains("remove &lt;jsp:root&gt;"));
  }

  @Test
  public void jspConfigDecidesTheSyntax() throws Exception
  {
    // The prolog says UTF-8 while the property group sets ISO-8859-1, so translation fails.
    String r = app.get("/enc.jspx");
    assertTrue(r, r.startsWith("500\n") && r.contains("Encoding mismatch: the XML prolog"));
    // a group without is-xml leaves a .jspx in XML syntax
    assertEquals("200\n<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<p>2</p>", app.get("/plain.jspx"));
    // Forced into XML syntax, xml.jsp runs jsp:expression, while the escaped <%= 1 %> is only text
    // and is written back unescaped.
    assertEquals("200\n<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<p>4 <%= 1 %></p>",
                 app.get("/xml.jsp"));
    // Forced into standard syntax, std.jspx runs its expression and gets no XML declaration.
    assertEquals("200\n<p>6</p>", app.get("/std.jspx"));
    // a .jsp page that starts with jsp:root is read again as a JSP document
    assertEquals("200\n8", app.get("/root.jsp"));
  }
}
