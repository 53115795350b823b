/*
 * Tests the helpers for particular application servers without running those servers: fake install
 * folders are built in temp directories, and each server's system property is pointed at them.
 * Each helper keeps one instance for the whole JVM once it has seen its property, so every test
 * clears its properties and resets that cached static field in finally. Without the reset, later
 * tests would see a helper built from folders that no longer apply.
 */
package oracle.jsp.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.junit.Test;

import oracle.jsp.WebAppRunner;
import oracle.jsp.runtimev2.ContainerHooksTest;

/**
 * The helpers for the application servers the JSP container can run in, each made active by
 * the system property its server sets.
 */
public class PlatformRuntimeTest
{
  /** Drops the instance a helper keeps for the whole JVM once its property was seen. */
  static void forget(Class<?> helper, String field) throws Exception
  {
    // set(null, null) works on the field because it is static; setAccessible is needed because it
    // is private.
    Field f = helper.getDeclaredField(field);
    f.setAccessible(true);
    f.set(null, null);
  }

  @Test
  public void jbossRuntime() throws Exception
  {
    Path jboss = Files.createTempDirectory("jboss");
    Path commonLib = Files.createDirectories(jboss.resolve("common/lib"));
    Path adf = Files.createDirectories(jboss.resolve("server/lib/adf"));
    Files.createFile(adf.resolve("a.jar"));
    Files.createFile(adf.resolve("b.jar"));
    Path app = Files.createDirectories(jboss.resolve("app/WEB-INF")).getParent();
    Files.write(app.resolve("WEB-INF/jrf-jboss.xml"), ("<jrf-jboss>\n"
        + "  <library-ref><library-name>adf</library-name></library-ref>\n"
        + "  <library-ref><library-name>missing</library-name></library-ref>\n"
        + "</jrf-jboss>\n").getBytes(StandardCharsets.UTF_8));
    ContextHandler withDescriptor = new ContextHandler();
    withDescriptor.setResourceBase(app.toString());
    ContextHandler without = new ContextHandler();
    without.setResourceBase(jboss.toString());
    try {
      // Before the property is set there is no instance, and a value that is not a URL also gives
      // null.
      assertNull(JBossRuntime.getInstance());
      System.setProperty("jboss.common.lib.url", "no url");
      assertNull(JBossRuntime.getInstance());

      System.setProperty("jboss.common.lib.url", commonLib.toUri().toString());
      System.setProperty("jboss.server.home.dir", jboss.resolve("server").toString());
      JBossRuntime r = JBossRuntime.getInstance();
      String lib = commonLib.toString() + File.separator;
      // The compiler class path lists three API jars from the common/lib folder that the URL
      // names, each followed by the path separator, including the last.
      assertEquals(lib + "servlet-api.jar" + File.pathSeparator + lib + "el-api.jar" + File.pathSeparator
                   + lib + "jsp-api.jar" + File.pathSeparator, r.getCompilerClassPath());
      assertEquals(jboss.resolve("server/deploy/jbossweb.sar/jstl.jar").toFile().getCanonicalPath(),
                   r.getWellKnownTLDLocations()[0]);

      // Shared libraries stay unknown until buildTagLibsPath reads an application's jrf-jboss.xml;
      // adf maps to server/lib/adf with its two jars, while missing, which has no folder, adds
      // nothing. Sorting makes the check independent of directory listing order.
      assertNull(r.getSharedLibraryLocations());
      r.buildTagLibsPath(withDescriptor.getServletContext());
      String[] shared = r.getSharedLibraryLocations();
      Arrays.sort(shared);
      assertArrayEquals(new String[] { adf.resolve("a.jar").toString(), adf.resolve("b.jar").toString() },
                        shared);
      // An application without the descriptor keeps what was found before.
      r.buildTagLibsPath(without.getServletContext());
      assertEquals(2, r.getSharedLibraryLocations().length);
    } finally {
      System.clearProperty("jboss.common.lib.url");
      System.clearProperty("jboss.server.home.dir");
      forget(JBossRuntime.class, "jbossRuntime");
    }
  }

  @Test
  public void webSphereAndGlassFishJarsHoldTagLibraries() throws Exception
  {
    Path was = Files.createTempDirectory("was");
    // Tag libraries sit in jars under both install roots and in the application's own WEB-INF/lib,
    // so the page resolving all three URIs shows that the server jars are searched alongside the
    // application's.
    ContainerHooksTest.tldJar(was.resolve("plugins/plugin.jar"), "plugin");
    Path gf = Files.createTempDirectory("glassfish");
    ContainerHooksTest.tldJar(gf.resolve("lib/appserv-jstl.jar"), "gf");
    System.setProperty("was.install.root", was.toString());
    System.setProperty("com.sun.aas.installRoot", gf.toString());
    try (WebAppRunner app = new WebAppRunner()) {
      ContainerHooksTest.tldJar(app.root.resolve("WEB-INF/lib/own.jar"), "own");
      app.put("tags.jsp", "<%@ taglib prefix=\"p\" uri=\"http://example.com/plugin\" %>\n"
              + "<%@ taglib prefix=\"g\" uri=\"http://example.com/gf\" %>\n"
              + "<%@ taglib prefix=\"o\" uri=\"http://example.com/own\" %>\n"
              + "<p:mark/><g:mark/><o:mark/>all found\n");
      app.start();
      String r = app.get("/tags.jsp");
      assertTrue(r, r.startsWith("200\n") && r.contains("all found"));
    } finally {
      System.clearProperty("was.install.root");
      System.clearProperty("com.sun.aas.installRoot");
      forget(GFRuntime.class, "gfRuntime");
    }
  }
}
