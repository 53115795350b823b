/*
 * Checks the external javac compiler in two ways: through the servlet, selected by the
 * jspjavacompiler init param in a WebAppRunner application, and directly, through the compiler
 * that CompilerFactory creates for a process compiler.
 */
package oracle.jsp.compiler;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;

import oracle.jsp.WebAppRunner;

/**
 * ExternalJavac runs the JDK's javac as a separate process, for the servlet (init param
 * jspjavacompiler) and for the compiler factory that Jspc uses.
 */
public class ExternalJavacTest
{
  @Test
  public void servletCompilesPagesWithExternalJavac() throws Exception
  {
    String web = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/web.xml")),
                            StandardCharsets.UTF_8);
    // replaceFirst adds the param after the first </init-param>, so the project's web.xml must
    // already contain at least one init-param.
    WebAppRunner app = new WebAppRunner()
      .put("WEB-INF/web.xml", web.replaceFirst("</init-param>", "</init-param><init-param>"
           + "<param-name>jspjavacompiler</param-name>"
           + "<param-value>oracle.jsp.compiler.ExternalJavac</param-value></init-param>"))
      .put("ok.jsp", "ok <%= 6 * 7 %>")
      .put("bad.jsp", "<% int x = \"text\"; %>");
    try
    {
      app.start();
      String r = app.get("/ok.jsp");
      assertTrue(r, r.startsWith("200\n") && r.contains("ok 42"));
      r = app.get("/bad.jsp");
      // The type error in bad.jsp must reach the response as javac's own message text.
      assertTrue(r, r.contains("incompatible types"));
    }
    finally
    {
      app.close();
    }
  }

  @Test
  public void factoryGivesTheProcessCompilerWithItsErrorText() throws Exception
  {
    CompilerFactory factory = CompilerFactory.instance();
    factory.setName("javac");
    // Asks the factory for a compiler that runs javac as a separate process rather than inside
    // this JVM.
    factory.setInProcess(false);
    FileLinkedCompiler javac = factory.create(null);

    Path dir = Files.createTempDirectory("extjavac");
    // Besides the type error, the deprecated Integer constructor makes javac print a warning too,
    // so the check below looks for the error line itself.
    Path bad = Files.write(dir.resolve("Bad.java"),
                           "class Bad { Integer b = new Integer(5); int x = \"text\"; }".getBytes(StandardCharsets.UTF_8));
    try
    {
      javac.compile(Collections.singletonList(bad.toString()), null, dir.toString(), null);
      fail("compiled");
    }
    catch (CompilationException e)
    {
      // The exception's message must carry javac's output in its file:line: error: form.
      assertTrue(e.getMessage(), e.getMessage().contains("Bad.java:1: error: incompatible types"));
    }
  }
}
