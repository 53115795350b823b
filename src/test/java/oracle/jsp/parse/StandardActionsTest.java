/*
 * Starts one web application with pages that use the standard jsp actions and the jml tags, then
 * requests them and checks the rendered text or the translation error. Working pages are checked
 * by substring, so layout whitespace in the output does not matter. Each
 * badTagsAreTranslationErrors case expects status 500 and a fixed message fragment. The static app
 * is built once, shared by all tests and closed after them.
 */
package oracle.jsp.parse;

import static org.junit.Assert.assertTrue;

import java.text.DateFormatSymbols;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.jsp.WebAppRunner;

/**
 * The standard actions and the JML tags of the registry OpenJspRegisterLib, in pages served
 * by runtimev2.JspServlet.
 */
public class StandardActionsTest
{
  static WebAppRunner app;

  @BeforeClass
  public static void start() throws Exception
  {
    // In actions.jsp, setProperty with property * copies same-named request parameters into fd,
    // and only on creation, because it sits in the useBean body.
    app = new WebAppRunner()
      .put("actions.jsp", "<%@ page contentType=\"text/plain\" %>\n"
           + "<jsp:useBean id=\"fd\" class=\"java.beans.FeatureDescriptor\" scope=\"request\">\n"
           + "  <jsp:setProperty property=\"*\"/>\n"
           + "</jsp:useBean>\n"
           + "bean=<jsp:getProperty name=\"fd\" property=\"name\"/>,"
           + "<jsp:getProperty name=\"fd\" property=\"expert\"/>\n"
           + "<jsp:include page=\"part.jsp\"><jsp:param name=\"who\" value=\"inc\"/></jsp:include>\n"
           + "<jsp:plugin type=\"applet\" code=\"A.class\" codebase=\"/a\" width=\"<%= 10 * 2 %>\">"
           + "<jsp:params><jsp:param name=\"color\" value=\"blue\"/></jsp:params>"
           + "<jsp:fallback>no plugin</jsp:fallback></jsp:plugin>\n")
      .put("part.jsp", "part who=<%= request.getParameter(\"who\") %>")
      .put("fwd.jsp", "lost<jsp:forward page=\"part.jsp\"><jsp:param name=\"who\" value=\"fwd\"/>"
           + "</jsp:forward>")
      .put("jml.jsp", "<%@ page contentType=\"text/plain\" %>\n"
           + "<jml:useVariable id=\"count\" type=\"number\" value=\"3\"/>\n"
           + "<jml:useForm id=\"who\" param=\"who\"/>\n"
           + "<jml:useCookie id=\"ck\" cookie=\"ck\" type=\"number\"/>\n"
           + "<jsp:useBean id=\"dfs\" class=\"java.text.DateFormatSymbols\"/>\n"
           + "<jml:set name=\"count\" value=\"<%= 7 %>\"/>\n"
           + "vars=<jml:print eval=\"$[count]\"/>,<jml:print>$[who]</jml:print>,"
           + "<jml:print eval=\"$[ck]\"/>\n"
           + "<jml:if condition=\"$[count] > 5\">if-yes</jml:if>"
           + "<jml:if condition=\"$[count] > 100\">if-no</jml:if>\n"
           + "<jml:choose><jml:when condition=\"$[who].equals(\\\"bob\\\")\">is-bob</jml:when>"
           + "<jml:otherwise>not-bob</jml:otherwise></jml:choose>\n"
           + "for=<jml:for id=\"i\" from=\"1\" to=\"3\"><%= i %></jml:for>\n"
           + "each=<jml:forEach id=\"e\" in=\"dfs.amPmStrings\"><%= e %>;</jml:forEach>\n"
           + "<jsp:useBean id=\"tm\" class=\"javax.swing.table.DefaultTableModel\"/>"
           + "<% tm.addColumn(\"c\"); tm.addRow(new Object[] { \"r1\" }); %>"
           + "rows=<jml:forEach id=\"row\" in=\"tm.dataVector\"><%= row %></jml:forEach>\n"
           + "<jml:lock name=\"count\">locked</jml:lock>\n"
           + "<jml:call method=\"count.setValue(9)\"/>called=<jml:print eval=\"$[count]\"/>\n"
           + "<jml:remove id=\"count\"/>removed=<%= pageContext.getAttribute(\"count\") %>\n"
           + "<jml:flush/>\n"
           + "<jml:transform href=\"t.xsl\"><doc><i>one</i><i><%= \"two\" %></i></doc></jml:transform>\n"
           + "<jml:if condition=\"request.getParameter(\\\"stop\\\") != null\">stop<jml:return/></jml:if>\n"
           + "end\n")
      .put("t.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
           + "<xsl:output method=\"text\"/><xsl:template match=\"/doc\">xsl:<xsl:for-each select=\"i\">"
           + "(<xsl:value-of select=\".\"/>)</xsl:for-each></xsl:template></xsl:stylesheet>")
      .put("beans.jsp", "<%@ page contentType=\"text/plain\" %>\n"
           + "<% boolean a = request.getParameter(\"a\") != null; %>\n"
           + "<jml:if condition=\"a\"><jsp:useBean id=\"d\" class=\"java.beans.FeatureDescriptor\">"
           + "<jsp:setProperty property=\"name\" value=\"fromA\"/></jsp:useBean></jml:if>\n"
           + "<jml:if condition=\"!a\"><jsp:useBean id=\"d\" class=\"java.beans.FeatureDescriptor\">"
           + "<jsp:setProperty property=\"name\" value=\"fromB\"/></jsp:useBean></jml:if>\n"
           + "dup=<jsp:getProperty name=\"d\" property=\"name\"/>\n"
           + "<jsp:useBean id=\"o\" class=\"java.beans.FeatureDescriptor\">"
           + "<jsp:useBean id=\"in\" class=\"java.beans.FeatureDescriptor\"/>"
           + "<jsp:setProperty property=\"name\" value=\"outer\"/></jsp:useBean>\n"
           + "nested=<jsp:getProperty name=\"o\" property=\"name\"/>\n"
           + "<jsp:useBean id=\"x\" type=\"java.lang.Object\" class=\"java.beans.FeatureDescriptor\"/>"
           + "<jsp:setProperty name=\"x\" property=\"displayName\" value=\"late\"/>\n"
           + "untyped=<jsp:getProperty name=\"x\" property=\"displayName\"/>\n"
           + "<jsp:useBean id=\"t\"><jsp:attribute name=\"class\">java.beans.FeatureDescriptor</jsp:attribute>"
           + "</jsp:useBean><jsp:setProperty name=\"t\" value=\"text\"><jsp:attribute name=\"property\">name"
           + "</jsp:attribute></jsp:setProperty>byattr=<jsp:getProperty><jsp:attribute name=\"name\">t"
           + "</jsp:attribute><jsp:attribute name=\"property\">name</jsp:attribute></jsp:getProperty>\n")
      .put("indexed.jsp", "<jsp:useBean id=\"tp\" class=\"javax.swing.JTabbedPane\"/>"
           + "<% tp.addTab(\"a\", null); request.setAttribute(\"t\", new String[] { \"one\" }); %>"
           + "<jsp:setProperty name=\"tp\" property=\"titleAt\" value=\"${t}\"/>title=<%= tp.getTitleAt(0) %>")
      .put("noclass.jsp", "<jsp:useBean id=\"b\" scope=\"page\"/>")
      .put("noin.jsp", "<jml:forEach id=\"e\" type=\"String\">x</jml:forEach>")
      .put("nobean.jsp", "<jsp:getProperty name=\"nob\" property=\"name\"/>")
      .put("twotypes.jsp", "<jsp:useBean id=\"b\" class=\"java.util.Date\"/>"
           + "<jsp:useBean id=\"b\" class=\"java.beans.FeatureDescriptor\"/>")
      .put("badtype.jsp", "<jml:useVariable id=\"v\" type=\"date\"/>")
      .put("twice.jsp", "<jml:print eval=\"1\">and a body</jml:print>")
      .start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    app.close();
  }

  @Test
  public void standardActionsAndJmlTagsRun() throws Exception
  {
    // The query fills fd through property *; expert is a boolean property, converted from the
    // string true.
    String r = app.get("/actions.jsp?name=Ann&expert=true");
    assertTrue(r, r.startsWith("200\n") && r.contains("bean=Ann,true"));
    // jsp:include hands who to part.jsp as a request parameter.
    assertTrue(r, r.contains("part who=inc"));
    // The plugin output lists its params as PARAM elements and has the request-time width 10 * 2
    // evaluated.
    assertTrue(r, r.contains("<PARAM name=\"color\" value=\"blue\">") && r.contains("width=\"20\"")
               && r.contains("no plugin"));
    r = app.get("/fwd.jsp");
    // The forward clears the output buffered before it, so lost is absent.
    assertTrue(r, r.startsWith("200\n") && r.contains("part who=fwd") && !r.contains("lost"));

    r = app.get("/jml.jsp?who=bob");
    // count starts at 3 but is set to 7 before printing, who comes from the parameter, and ck,
    // declared as a number, prints 0 here.
    assertTrue(r, r.startsWith("200\n") && r.contains("vars=7,bob,0"));
    // With count at 7 only the first if passes, and who equals bob.
    assertTrue(r, r.contains("if-yes") && !r.contains("if-no") && r.contains("is-bob"));
    // The am/pm strings are built at run time from the same bean class the page creates, so the
    // check follows the JVM's default locale.
    String ampm = String.join(";", new DateFormatSymbols().getAmPmStrings()) + ";";
    // forEach walks an array property and a Vector property alike; each table row is itself a
    // Vector, printed as [r1].
    assertTrue(r, r.contains("for=123") && r.contains("each=" + ampm) && r.contains("rows=[r1]")
               && r.contains("locked"));
    // call runs setValue(9) on count, and after remove the page attribute is gone, so the
    // expression prints null.
    assertTrue(r, r.contains("called=9") && r.contains("removed=null"));
    // transform evaluates its body, including the expression, and passes it to t.xsl, which prints
    // each i in parentheses.
    assertTrue(r, r.contains("xsl:(one)(two)") && r.contains("end"));
    r = app.get("/jml.jsp?stop=1");
    // Without who, choose falls to otherwise; with stop set, return ends the page before end is
    // written.
    assertTrue(r, r.contains("not-bob") && r.contains("stop") && !r.contains("end"));
  }

  /**
   * A bean declared in both branches is found through the page context; a setProperty without
   * name sets the bean of its own useBean, also after a nested one; a property unknown at
   * translation time is set and read by introspection.
   */
  @Test
  public void beansByNameAndByEnclosingUseBean() throws Exception
  {
    String r = app.get("/beans.jsp?a=1");
    // a=1 runs only the first branch's useBean, so d holds fromA; without a, the second branch
    // sets fromB.
    assertTrue(r, r.startsWith("200\n") && r.contains("dup=fromA"));
    assertTrue(r, r.contains("nested=outer") && r.contains("untyped=late") && r.contains("byattr=text"));
    r = app.get("/beans.jsp");
    assertTrue(r, r.contains("dup=fromB"));
  }

  /** An EL array value sets an indexed property element by element. */
  @Test
  public void indexedPropertyFromEl() throws Exception
  {
    // ${t} is a one-element String array, so titleAt is set at index 0 to one.
    String r = app.get("/indexed.jsp");
    assertTrue(r, r.startsWith("200\n") && r.contains("title=one"));
  }

  @Test
  public void badTagsAreTranslationErrors() throws Exception
  {
    // Each pair holds a page and a fragment of its expected translation error message.
    String[][] cases = {
      { "/noclass.jsp", "Type or class must be specified" },
      { "/noin.jsp", "Attribute in must be specified." },
      { "/nobean.jsp", "The following is not a defined bean: nob." },
      { "/twotypes.jsp", "which already exists: b" },
      { "/badtype.jsp", "Invalid value: date for attribute: type" },
      { "/twice.jsp", "must be terminated with" },
    };
    for (int i = 0; i < cases.length; i++)
    {
      String r = app.get(cases[i][0]);
      // The loop stops at the first failing case, and the full response is shown as the failure
      // message.
      assertTrue(r, r.startsWith("500\n") && r.contains(cases[i][1]));
    }
  }
}
