/*
 * Checks the calls that JspServlet offers its container, and the on-disk TLD cache it builds.
 * start() sets up one web application that all the tests share: two tag-library jars, a page that
 * throws, a listener that installs the servlet instance and its cache, and a filter that turns a
 * page's ServletException into the page-mapped stack plus the class file path. The static fields
 * carry that instance, cache and directory from start() into the tests, so every test but one
 * relies on start() having run. tldCacheIsReadBackUpdatedAndPruned builds its own servlet, class
 * loader and cache directory instead.
 */
package oracle.jsp.runtimev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.classloader.PolicyClassLoader;
import oracle.jsp.WebAppRunner;
import oracle.jsp.parse.tldcache.TldCache;

/**
 * The calls runtimev2.JspServlet offers the container that hosts it, and the TLD cache. The
 * test plays the container in embedded Jetty: before the servlet starts, it makes the
 * application's TLD cache with newApplicationCache and hands it over in the context attributes
 * the servlet reads; a filter in front of the servlet asks for the JSP lines of a page's error.
 * The application has a TLD in WEB-INF/lib/greet.jar and one in a shared jar outside it, which
 * only the cache knows.
 */
public class ContainerHooksTest
{
  /**
   * Owns Jetty and the web root; it is closed once in stop().
   */
  static WebAppRunner app;
  static Path root;
  static Path cacheDir;
  /**
   * Set inside the context listener, so it is null until app.start() has begun initializing the
   * context.
   */
  static JspServlet jsp;
  /**
   * Kept as Object here because the tests only pass it back to the servlet;
   * tldCacheIsReadBackUpdatedAndPruned casts the same kind of value to TldCache.
   */
  static Object cache;

  /** A jar with META-INF/x.tld: uri http://example.com/NAME, listener example.NAMEListener. */
  public static Path tldJar(Path jar, String name) throws IOException
  {
    // The tag's body-content is empty and its class is TagSupport, so a page using <x:mark/>
    // writes nothing for it.
    String tld = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<taglib xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.0\">\n"
      + "  <tlib-version>1.0</tlib-version><short-name>" + name + "</short-name>\n"
      + "  <uri>http://example.com/" + name + "</uri>\n"
      + "  <listener><listener-class>example." + name + "Listener</listener-class></listener>\n"
      + "  <tag><name>mark</name><tag-class>javax.servlet.jsp.tagext.TagSupport</tag-class>\n"
      + "    <body-content>empty</body-content></tag>\n"
      + "</taglib>\n";
    // The jar is written even if it already exists, which tldCacheIsReadBackUpdatedAndPruned
    // relies on when it rewrites x.jar with a second TLD.
    Files.createDirectories(jar.getParent());
    JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
    out.putNextEntry(new JarEntry("META-INF/x.tld"));
    out.write(tld.getBytes(StandardCharsets.UTF_8));
    // Closing finishes the entry and writes the jar's directory; without it the jar could not be
    // read.
    out.close();
    return jar;
  }

  @BeforeClass
  public static void start() throws Exception
  {
    app = new WebAppRunner();
    root = app.root;
    // Inside WEB-INF/lib, so it can be found by scanning the application alone.
    tldJar(root.resolve("WEB-INF/lib/greet.jar"), "greet");
    // Outside the web root, so it can only be reached through the extra class path and a loader
    // built on it.
    Path shared = tldJar(Files.createTempDirectory("shared").resolve("shared.jar"), "shared");
    Files.write(root.resolve("boom.jsp"), ("<%@ taglib prefix=\"g\" uri=\"http://example.com/greet\" %>\n"
        + "<%@ taglib prefix=\"s\" uri=\"http://example.com/shared\" %>\n"
        + "<g:mark/><s:mark/>\n"
        + "<% if (true) throw new Exception(\"boom\"); %>\n").getBytes(StandardCharsets.UTF_8));
    cacheDir = Files.createTempDirectory("tldcache");

    final WebAppContext ctx = app.context;
    // Puts shared.jar on the web application's class path, so the context class loader seen in the
    // listener can load it.
    ctx.setExtraClasspath(shared.toString());
    // Before the servlets start: the container's instance of the servlet goes into the holder
    // named "jsp", and the TLD cache made through it into the context.
    ctx.addEventListener(new ServletContextListener() {
        // setServlet swaps in this instance, so requests and the filter use the same object; any
        // failure is rethrown unchecked so context startup fails instead of running without a
        // cache.
        public void contextInitialized(ServletContextEvent e)
        {
          try {
            jsp = new JspServlet();
            ctx.getServletHandler().getServlet("jsp").setServlet(jsp);
            // Builds the cache from the web root, with a PolicyClassLoader over the context
            // loader, which sees both jars; under the directory URL it writes the _tldcache file
            // and _tlds folder that the tests read back.
            cache = jsp.newApplicationCache(root.toString(),
                new PolicyClassLoader(Thread.currentThread().getContextClassLoader()),
                cacheDir.toUri().toURL(), 0, 0, false);
          } catch (Exception x) {
            throw new RuntimeException(x);
          }
          ServletContext sc = e.getServletContext();
          sc.setAttribute("ojsp.next.isHttpApplication", Boolean.TRUE);
          sc.setAttribute("ojsp.next.useContainerTagLibs", Boolean.FALSE);
          // These attributes are set in contextInitialized, so they are already in place when the
          // servlet, started after the listeners, reads them.
          sc.setAttribute("ojsp.next.tldCache", cache);
        }
        public void contextDestroyed(ServletContextEvent e) { }
      });
    // Applies to *.jsp requests only, not to forwards or includes; the root cause is the page's
    // own exception, which handleErrorStack maps to page lines before the class file path is
    // appended.
    ctx.addFilter(new FilterHolder(new Filter() {
        public void init(FilterConfig c) { }
        public void destroy() { }
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
          throws IOException, ServletException
        {
          HttpServletRequest r = (HttpServletRequest) req;
          try {
            chain.doFilter(req, res);
          } catch (ServletException e) {
            try {
              res.getWriter().print(jsp.handleErrorStack(e.getRootCause(), r)
                                    + "class file: " + jsp.getJspClassFile(r, r.getServletPath()));
            } catch (ClassNotFoundException x) {
              // doFilter may only throw IOException or ServletException, so the checked
              // ClassNotFoundException is wrapped.
              throw new ServletException(x);
            }
          }
        }
      }), "*.jsp", EnumSet.of(DispatcherType.REQUEST));
    app.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    app.close();
  }

  /**
   * Copies the raw list to an array and sorts it in natural order, so the assertion does not rely
   * on the order of getTldListeners; for example [sharedListener, greetListener] becomes
   * [greetListener, sharedListener].
   */
  static List<String> sorted(List l)
  {
    Object[] a = l.toArray();
    Arrays.sort(a);
    return (List) Arrays.asList(a);
  }

  @Test
  public void hooksForAPageThatThrows() throws Exception
  {
    String r = app.get("/boom.jsp");
    assertTrue(r, r.contains("java.lang.Exception: boom"));
    assertTrue(r, r.matches("(?s).*at _boom\\._jspService\\(_boom\\.java:\\d+\\)\\s+\\[SRC:/boom\\.jsp:4\\].*"));
    // The response must end with the class file path, as the filter writes it last.
    assertTrue(r, r.matches("(?s).*class file: \\S+_boom\\.class"));
    assertTrue(jsp.isJspPageExists("/boom.jsp"));
    assertFalse(jsp.isJspPageExists("/none.jsp"));

    // greet comes from WEB-INF/lib and shared from the extra class path; only the cache holds
    // both.
    assertEquals(Arrays.asList("example.greetListener", "example.sharedListener"),
                 sorted(jsp.getTldListeners(cache)));
    assertTrue(jsp.getTagClassMap().containsKey("javax.servlet.jsp.tagext.TagSupport"));
    // Without the cache, only the TLDs of the application itself.
    List l = jsp.getJspTaglibListeners(root.toString(), getClass().getClassLoader(),
                                       new HashMap(), null);
    // The test's own class loader and no cache: greet is found, shared is not.
    assertTrue(l.toString(), l.contains("example.greetListener") && !l.contains("example.sharedListener"));
    // First and last index equal means greet is listed exactly once.
    assertEquals(l.toString(), l.indexOf("example.greetListener"), l.lastIndexOf("example.greetListener"));
    // Each entry in the cache file joins the jar entry's path and the TLD's URI with ^.
    String file = new String(Files.readAllBytes(cacheDir.resolve("_tldcache")), StandardCharsets.UTF_8);
    assertTrue(file, file.contains("greet.jar!/META-INF/x.tld^http://example.com/greet^"));
    assertTrue(file, file.contains("shared.jar!/META-INF/x.tld^http://example.com/shared^"));
  }

  @Test
  public void errorStackWithAColonAndParenthesisInTheMessage() throws Exception
  {
    Files.write(root.resolve("odd.jsp"),
                "<% if (true) throw new Exception(\"my_page: step 5)\"); %>".getBytes(StandardCharsets.UTF_8));
    String r = app.get("/odd.jsp");
    assertTrue(r, r.contains("java.lang.Exception: my_page: step 5)") && r.contains("[SRC:/odd.jsp:1]"));
  }

  @Test
  public void tldCacheIsReadBackUpdatedAndPruned() throws Exception
  {
    Path dir = Files.createTempDirectory("tldcache");
    Path jar = tldJar(Files.createTempDirectory("lib").resolve("x.jar"), "one");
    // A null parent limits the loader to x.jar, so no other TLD on the test class path enters the
    // cache.
    PolicyClassLoader loader =
      new PolicyClassLoader(new URLClassLoader(new URL[] { jar.toUri().toURL() }, null));
    URL dirUrl = dir.toUri().toURL();
    JspServlet s = new JspServlet();
    TldCache c = (TldCache) s.newApplicationCache(root.toString(), loader, dirUrl, 0, 0, false);
    assertEquals(Arrays.asList("example.oneListener"), s.getTldListeners(c));

    // Another TLD with the same timestamp: the cache file is taken as it is.
    FileTime time = Files.getLastModifiedTime(jar);
    // The rewritten jar keeps its old timestamp, so the stored entry still counts as current and
    // the old listener is returned with no reload.
    tldJar(jar, "two");
    Files.setLastModifiedTime(jar, time);
    c = (TldCache) s.newApplicationCache(root.toString(), loader, dirUrl, 0, 0, false);
    assertEquals(Arrays.asList("example.oneListener"), s.getTldListeners(c));
    assertFalse(c.getReloadNeeded());

    // A newer jar is read again.
    Files.setLastModifiedTime(jar, FileTime.fromMillis(time.toMillis() + 5000));
    c = (TldCache) s.newApplicationCache(root.toString(), loader, dirUrl, 0, 0, false);
    assertEquals(Arrays.asList("example.twoListener"), s.getTldListeners(c));
    assertTrue(c.getReloadNeeded());

    // A jar that is gone leaves the cache, and so does its parsed form.
    Files.delete(jar);
    c = (TldCache) s.newApplicationCache(root.toString(), loader, dirUrl, 0, 0, false);
    assertEquals(0, s.getTldListeners(c).size());
    assertEquals(0, Files.size(dir.resolve("_tldcache")));
    assertEquals(0, dir.resolve("_tlds").toFile().list().length);

    try {
      // An http URL as the cache location is refused with IOException.
      s.newApplicationCache(root.toString(), loader, new URL("http://localhost/cache/"), 0, 0, false);
      fail();
    } catch (IOException expected) {
    }
  }

  @Test
  public void errorStackWithoutAPageLine() throws Exception
  {
    // An exception made in the test has no frame from a page.
    Exception e = new Exception("plain");
    CharArrayWriter trace = new CharArrayWriter();
    e.printStackTrace(new PrintWriter(trace, true));
    // No page frame: the trace as it is, also from a servlet that never started.
    assertEquals(trace.toString(), jsp.handleErrorStack(e, null));
    // A servlet that was never initialized returns the same unchanged trace, and a null request is
    // accepted.
    assertEquals(trace.toString(), new JspServlet().handleErrorStack(e, null));
  }
}
