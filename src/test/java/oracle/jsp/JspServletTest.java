/*
 * Runs the older JSP servlet under the context path /old in embedded Jetty and checks its pages
 * over HTTP. start builds one application for the whole class: it rewrites the older web.xml to
 * add the translate_params and default_error_encoding init params, writes the test pages and
 * starts the server. Each test then sends GETs through get, which also stores the response's
 * Set-Cookie and content type in static fields for the assertions that follow. All tests share
 * that one running application and its application scope; the unsafe_reload test starts a second
 * runner of its own.
 */
package oracle.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.jsp.app.JspExecUtil;

/**
 * The older servlet, oracle.jsp.JspServlet, with its own web.xml (src/main/webapp-old), serves
 * pages of an application under the context path /old in embedded Jetty.
 */
public class JspServletTest
{
    /**
     * Shared by every test of the class: created and started in start, closed in stop.
     */
    static WebAppRunner app;

    @BeforeClass
    public static void start() throws Exception
    {
        app = new WebAppRunner();
        app.context.setContextPath("/old");
        // The init params are inserted just before each <load-on-startup>, so they land inside the
        // servlet element that has one; if the file had no such tag, replace would leave it
        // unchanged and the params would be missing.
        put("WEB-INF/web.xml", new String(Files.readAllBytes(Paths.get("src/main/webapp-old/WEB-INF/web.xml")),
                                          StandardCharsets.UTF_8)
            .replace("<load-on-startup>", "<init-param><param-name>translate_params</param-name>"
                     + "<param-value>true</param-value></init-param><init-param><param-name>default_error_encoding</param-name>"
                     + "<param-value>windows-1251</param-value></init-param><load-on-startup>"));
        // Sets the application attribute k that dir/page.jsp reads, so servesPagesOfTheApplication
        // requests this page before that one.
        put("hello.jsp", "<% application.setAttribute(\"k\", \"shared\"); %>Hello <%= request.getParameter(\"name\") %> at <%= request.getContextPath() %>");
        // Prints the first character of n as an int, so the assertion compares a code point rather
        // than text whose bytes depend on the response charset.
        put("cyr.jsp", "<%@ page contentType=\"text/html; charset=windows-1251\" %>"
            // the container decodes the query as ISO-8859-1, like the engines translate_params is for
            + "<% request.setAttribute(\"org.eclipse.jetty.server.Request.queryEncoding\", \"ISO-8859-1\"); %>"
            + "<%= (int) request.getParameter(\"n\").charAt(0) %>");
        // Stores set in the session only when it is given; a later request without it prints the
        // stored value only if its cookie joins the same session.
        put("sess.jsp", "<% if (request.getParameter(\"set\") != null)"
            + " session.setAttribute(\"who\", request.getParameter(\"set\")); %>who=<%= session.getAttribute(\"who\") %>");
        put("inc.jsp", "a <jsp:include page=\"part.jsp\" flush=\"true\"><jsp:param name=\"p\" value=\"1\"/></jsp:include> b");
        // The text "lost" written before the forward is expected to be gone from the response,
        // leaving only part.jsp's output.
        put("fwd.jsp", "lost<jsp:forward page=\"part.jsp\"><jsp:param name=\"p\" value=\"2\"/></jsp:forward>");
        put("part.jsp", "[p=<%= request.getParameter(\"p\") %>]");
        put("edit.jsp", "one");
        // The message holds HTML markup so that the error page can be checked for escaping; the if
        // (true) keeps javac from rejecting the page's remaining generated code as unreachable.
        put("throws.jsp", "<% if (true) throw new IllegalStateException(\"<b>bad</b>\"); %>");
        // An import with no value, so translation fails with a syntax error.
        put("syntax.jsp", "<%@ page import= %>");
        put("dir/page.jsp", "dir <%= application.getAttribute(\"k\") %>");
        // Setting c to null should remove it, which the page then shows as c=null.
        put("clear.jsp", "<% application.setAttribute(\"c\", \"v\"); application.setAttribute(\"c\", null); %>c=<%= application.getAttribute(\"c\") %>");
        app.start();
    }

    /** Stopping destroys the servlet, which invalidates every application without failing. */
    @AfterClass
    public static void stop() throws Exception
    {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Everything printed to System.err while the servlet is destroyed is captured so it can be
        // searched for a NullPointerException.
        System.setErr(new PrintStream(log, true));
        try {
            app.close();
        } finally {
            // Restored in finally, so later output is not lost even if close throws.
            System.setErr(err);
        }
        assertFalse(log.toString(), log.toString().contains("NullPointerException"));
    }

    static void put(String path, String text) throws Exception
    {
        app.put(path, text);
    }

    /**
     * "code\nbody" of a GET, sending the cookie when not null; keeps the cookie set in setCookie
     * and the content type in type.
     */
    static String get(String path, String cookie) throws Exception
    {
        HttpURLConnection con = app.open(path);
        if (cookie != null)
            con.setRequestProperty("Cookie", cookie);
        String r = WebAppRunner.read(con);
        // Overwritten on every call, and null when the response sets no cookie.
        setCookie = con.getHeaderField("Set-Cookie");
        type = con.getContentType();
        return r;
    }

    /**
     * Written by each get and read by the assertions after it, so they must be read before the
     * next get.
     */
    static String setCookie, type;

    @Test
    public void servesPagesOfTheApplication() throws Exception
    {
        assertEquals("200\nHello Ann at /old", get("/hello.jsp?name=Ann", null));
        // one application for the context: its pages in every folder share the application scope
        assertEquals("200\ndir shared", get("/dir/page.jsp", null));
        assertEquals("200\na [p=1] b", get("/inc.jsp", null));
        assertEquals("200\n[p=2]", get("/fwd.jsp", null));
    }

    @Test
    public void execPassesEachArgumentWhole() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One argument containing two spaces comes back with both spaces, which it would not if
        // the command line were split on whitespace.
        assertEquals(0, JspExecUtil.executeWmsg("echo", new String[] {"a  b"}, null, out));
        assertEquals("a  b\n", out.toString());
    }

    @Test
    public void nullValueRemovesApplicationAttribute() throws Exception
    {
        assertEquals("200\nc=null", get("/clear.jsp", null));
    }

    @Test
    public void translatesParamsKeepsSessionsAndReloadsEditedPages() throws Exception
    {
        // windows-1251 0xEF is U+043F, which translate_params makes of the ISO-8859-1 decoded value
        assertEquals("200\n" + 0x43F, get("/cyr.jsp?n=%EF", null));

        get("/sess.jsp?set=Ann", null);
        // Sends back only the name=value pair before the first ';' of Set-Cookie.
        assertEquals("200\nwho=Ann", get("/sess.jsp", setCookie.split(";")[0]));

        assertEquals("200\none", get("/edit.jsp", null));
        put("edit.jsp", "two");
        // Moving the timestamp 5 seconds ahead makes it differ from the one the page was compiled
        // at, even when both writes fall in the same timestamp tick.
        app.root.resolve("edit.jsp").toFile().setLastModified(System.currentTimeMillis() + 5000);
        assertEquals("200\ntwo", get("/edit.jsp", null));
    }

    @Test
    public void precompilesWithoutRunning() throws Exception
    {
        // A bare jsp_precompile translates and compiles the page without running it, so the
        // exception is never thrown.
        String r = get("/throws.jsp?jsp_precompile", null);
        assertTrue(r, r.contains("precompiled successfully"));
        r = get("/hello.jsp?jsp_precompile=yes", null);
        assertTrue(r, r.contains("Invalid value for the jsp_precompile parameter"));
    }

    @Test
    public void reportsErrorsAsHtml() throws Exception
    {
        // without debug_mode a missing page shows the exception's class only, not the path
        String r = get("/nothere.jsp", null);
        // A missing page is still reported with status 200 as an HTML error page.
        assertTrue(r, r.startsWith("200\n") && r.contains("java.io.FileNotFoundException"));
        // No "FileNotFoundException:" means the exception's message, which would carry the path,
        // is left out.
        assertFalse(r, r.contains("FileNotFoundException:"));
        // and comes in the charset of default_error_encoding
        assertEquals("text/html;charset=windows-1251", type);
        r = get("/syntax.jsp", null);
        assertTrue(r, r.contains("Request URI:/old/syntax.jsp") && r.contains("A quoted value was expected"));
        r = get("/throws.jsp", null);
        // The markup in the message comes back escaped as &lt; and &gt;.
        assertTrue(r, r.contains("java.lang.IllegalStateException: &lt;b&gt;bad&lt;/b&gt;"));
    }

    @Test
    public void unsafeReloadWaitsForARequestStillRunningThePage() throws Exception
    {
        // A separate runner is needed because unsafe_reload is an init param; try-with-resources
        // stops its server.
        try (WebAppRunner other = new WebAppRunner()) {
            other.put("WEB-INF/web.xml", new String(Files.readAllBytes(Paths.get("src/main/webapp-old/WEB-INF/web.xml")),
                                                    StandardCharsets.UTF_8)
                .replace("<load-on-startup>", "<init-param><param-name>unsafe_reload</param-name>"
                         + "<param-value>true</param-value></init-param><load-on-startup>"));
            other.put("slow.jsp", "<% if (request.getParameter(\"wait\") != null) Thread.sleep(2000); %>one");
            other.start();
            assertEquals("200\none", other.get("/slow.jsp"));
            // Runs a request that sleeps 2 seconds inside the old page, on a thread of its own.
            FutureTask<String> running = new FutureTask<>(() -> other.get("/slow.jsp?wait"));
            new Thread(running).start();
            // Gives that request time to start running the page before the file is edited.
            Thread.sleep(500);
            other.put("slow.jsp", "two");
            other.root.resolve("slow.jsp").toFile().setLastModified(System.currentTimeMillis() + 5000);
            assertEquals("200\ntwo", other.get("/slow.jsp"));
            // The request that was already running still finishes with the old page's output.
            assertEquals("200\none", running.get());
        }
    }
}
