package oracle.jsp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: a web application in a temporary folder, served by embedded Jetty on a free port of
 * this machine, with the project's own WEB-INF/web.xml unless a test writes another. A test may
 * set up the context (its path, listeners, filters) before start.
 */
public class WebAppRunner implements AutoCloseable
{
    public final Path root;
    public final WebAppContext context = new WebAppContext();
    private Server server;
    private int port;

    public WebAppRunner() throws IOException
    {
        root = Files.createTempDirectory("webapp");
        Files.createDirectories(root.resolve("WEB-INF"));
        Files.copy(Paths.get("src/main/webapp/WEB-INF/web.xml"), root.resolve("WEB-INF/web.xml"));
        context.setContextPath("/");
    }

    /** Writes a file of the application, e.g. put("hello.jsp", "...") . */
    public WebAppRunner put(String path, String text) throws IOException
    {
        Path p = root.resolve(path);
        Files.createDirectories(p.getParent());
        Files.write(p, text.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public WebAppRunner start() throws Exception
    {
        System.setProperty("java.io.tmpdir", Files.createTempDirectory("pages").toString());
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext ctx = context;
        ctx.setResourceBase(root.toString());
        ctx.setParentLoaderPriority(true);
        ctx.setThrowUnavailableOnStartupException(true);
        ctx.setConfigurationClasses(new String[] {
            "org.eclipse.jetty.webapp.WebInfConfiguration",
            "org.eclipse.jetty.webapp.WebXmlConfiguration",
            "org.eclipse.jetty.webapp.MetaInfConfiguration",
            "org.eclipse.jetty.webapp.FragmentConfiguration",
            "org.eclipse.jetty.webapp.JettyWebXmlConfiguration" });
        server.setHandler(ctx);
        server.start();
        port = connector.getLocalPort();
        return this;
    }

    /** The status line's code and the body of a GET, as "code\nbody". */
    public String get(String path) throws IOException
    {
        return read(open(path));
    }

    /** A connection to a path of the context, not yet sent. */
    public HttpURLConnection open(String path) throws IOException
    {
        String ctxPath = "/".equals(context.getContextPath()) ? "" : context.getContextPath();
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + ctxPath + path).openConnection();
    }

    /** Sends the request and gives "code\nbody". */
    public static String read(HttpURLConnection con) throws IOException
    {
        int code = con.getResponseCode();
        InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            in.close();
        }
        return code + "\n" + new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    public void close() throws Exception
    {
        if (server != null) server.stop();
    }
}
