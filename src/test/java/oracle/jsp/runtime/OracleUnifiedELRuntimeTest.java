/*
 * One application with a TLD declaring the function bin, backed by Integer.toBinaryString, and the
 * tag defer, handled by ELDeferTag; its pages cover valid expressions, escapes, ignored EL and
 * four malformed cases. The factory test starts separate applications with a minimal web.xml.
 * Before each one it clears the static JspServlet.elExpressionFactory, and it restores the field
 * afterwards, so no factory chosen by one application carries over into another.
 */
package oracle.jsp.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.jsp.WebAppRunner;
import oracle.jsp.runtimev2.JspServlet;

/**
 * EL expressions and EL functions in pages, evaluated by the EL implementation that the
 * project's web.xml names (init param el_expression_factory).
 */
public class OracleUnifiedELRuntimeTest
{
  static WebAppRunner app;

  @BeforeClass
  public static void start() throws Exception
  {
    // value is an Integer deferred value with rtexprvalue true, so it accepts both #{} and ${}
    // forms; method is a deferred method with the signature String toUpperCase().
    app = new WebAppRunner()
      .put("WEB-INF/fn.tld",
           "<taglib xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.1\">\n"
           + "<tlib-version>1.0</tlib-version><short-name>f</short-name><uri>urn:try-fn</uri>\n"
           + "<function><name>bin</name><function-class>java.lang.Integer</function-class>\n"
           + "<function-signature>java.lang.String toBinaryString(int)</function-signature></function>\n"
           + "<tag><name>defer</name><tag-class>" + ELDeferTag.class.getName() + "</tag-class>\n"
           + "<body-content>empty</body-content>\n"
           + "<attribute><name>value</name><rtexprvalue>true</rtexprvalue><deferred-value><type>java.lang.Integer</type></deferred-value></attribute>\n"
           + "<attribute><name>method</name><deferred-method>\n"
           + "<method-signature>java.lang.String toUpperCase()</method-signature></deferred-method></attribute>\n"
           + "</tag></taglib>\n")
      .put("el.jsp",
           "<%@ taglib prefix=\"f\" uri=\"urn:try-fn\" %>"
           + "<% request.setAttribute(\"file\", new java.io.File(\"/x/y.txt\")); %>"
           + "name=${param.name} sum=${1 + 2 * 3} cmp=${param.n > 3} ${'a' lt 'b'}"
           + " empty=${empty x} ${empty param.name} bean=${file.name} ${requestScope.file.parent}"
           + " fn=${f:bin(param.n)}")
      .put("rules.jsp",
           "<%@ taglib prefix=\"f\" uri=\"urn:try-fn\" %>"
           + "<% request.setAttribute(\"s\", \"hey\"); %>"
           + "esc=\\${param.name} <f:defer value=\"#{1 + param.n}\" method=\"#{s.toUpperCase}\"/>"
           + " <f:defer value=\"${2 * param.n}\" method=\"#{s.toUpperCase}\"/> <f:defer value=\"7\" method=\"#{s.toUpperCase}\"/>"
           + " old=<%= pageContext.getExpressionEvaluator().evaluate(\"${param.n * 2}\", String.class,"
           + " pageContext.getVariableResolver(), null) %>")
      .put("ignored.jsp", "<%@ page isELIgnored=\"true\" %>text=${param.name} #{x}")
      .put("parse.jsp", "x=${1 + }")
      .put("brace.jsp", "x=${param.name")
      .put("hash.jsp", "x=#{x}")
      .put("nofn.jsp", "<%@ taglib prefix=\"f\" uri=\"urn:try-fn\" %>x=${f:nothere(1)}")
      .start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    app.close();
  }

  @Test
  public void evaluatesExpressionsAndFunctions() throws Exception
  {
    // With name=Ann and n=5: 1 + 2 * 3 = 7; "5" > 3 is coerced to a number and is true; 'a' lt 'b'
    // is true; x is unset, so empty gives true; name is present, so false; the File gives y.txt
    // and /x; bin(5) is 101.
    assertEquals("200\nname=Ann sum=7 cmp=true true empty=true false bean=y.txt /x fn=101",
                 app.get("/el.jsp?name=Ann&n=5").trim());
  }

  @Test
  public void escapesDeferredValuesAndTheOldEvaluator() throws Exception
  {
    // With n=4: \${ is printed literally; #{1 + param.n} gives 5 and ${2 * param.n} gives 8; the
    // literal 7 is coerced to Integer; #{s.toUpperCase} on "hey" gives HEY; the older evaluator
    // turns ${param.n * 2} into 8. isELIgnored leaves ${} and #{} as text.
    assertEquals("200\nesc=${param.name} 5 HEY 8 HEY 7 HEY old=8", app.get("/rules.jsp?name=Ann&n=4").trim());
    assertEquals("200\ntext=${param.name} #{x}", app.get("/ignored.jsp?name=Ann").trim());
  }

  @Test
  public void badExpressionsGiveTheErrorReport() throws Exception
  {
    // Each bad page yields 500 with its own message: an operator without an operand, a missing
    // closing brace, #{} in template text, and a function the TLD does not declare.
    String r = app.get("/parse.jsp");
    assertTrue(r, r.startsWith("500\n") && r.contains("${1 + }"));
    r = app.get("/brace.jsp");
    assertTrue(r, r.startsWith("500\n") && r.contains("Unmatched brace or incomplete EL expression"));
    r = app.get("/hash.jsp");
    assertTrue(r, r.startsWith("500\n") && r.contains("Deferred syntax #{x} found in template text"));
    r = app.get("/nofn.jsp");
    assertTrue(r, r.startsWith("500\n") && r.contains("Function f:nothere is not declared"));
  }

  /**
   * Without the init param the EL API's own lookup finds the implementation; a class that does
   * not exist is reported.
   */
  @Test
  public void findsTheFactoryOrReportsIt() throws Exception
  {
    String named = JspServlet.elExpressionFactory;
    try
    {
      // With no el_expression_factory param, ${1 + 1} still renders 2, so a factory was found
      // without it.
      assertEquals("200\n2", runOnce(""));
      String r = runOnce("<init-param><param-name>el_expression_factory</param-name>"
                         + "<param-value>no.such.Factory</param-value></init-param>");
      assertTrue(r, r.startsWith("500\n") && r.contains("Cannot create the ExpressionFactory no.such.Factory"));
    }
    finally
    {
      JspServlet.elExpressionFactory = named;
    }
  }

  /** Serves p.jsp with the servlet's init params replaced by page_factory and initParams. */
  private static String runOnce(String initParams) throws Exception
  {
    // Cleared so that the servlet starting in this runner reads its own params rather than the
    // value left by the main application.
    JspServlet.elExpressionFactory = null;
    WebAppRunner other = new WebAppRunner().put("p.jsp", "${1 + 1}");
    // The web.xml holds only page_factory plus the caller's params, so an empty string means no
    // el_expression_factory at all.
    other.put("WEB-INF/web.xml", "<web-app><servlet><servlet-name>jsp</servlet-name>"
              + "<servlet-class>oracle.jsp.runtimev2.JspServlet</servlet-class>"
              + "<init-param><param-name>page_factory</param-name>"
              + "<param-value>oracle.jsp.runtime.OracleJspFactory</param-value></init-param>"
              + initParams + "</servlet><servlet-mapping><servlet-name>jsp</servlet-name>"
              + "<url-pattern>*.jsp</url-pattern></servlet-mapping></web-app>");
    try
    {
      return other.start().get("/p.jsp").trim();
    }
    finally
    {
      other.close();
    }
  }
}
