package internal.osp.framework.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.osp.framework.OSPConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example webapp (webapp/src/main/webapp) started in embedded Jetty on 127.0.0.1, as jetty:run starts it:
 * OSPServletContextListener, JettyContainerPlugin, the Heartbeat and Main servlets.
 */
class OSPWebappTest
{
    private static final String BROWSER = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    @TempDir
    static Path s_dir;

    private static Path s_webapp;

    private static Server s_server;

    private static WebAppContext s_context;

    private static int s_port;

    @BeforeAll
    static void start() throws Exception
    {
        s_webapp = s_dir.resolve("webapp");
        copy(Path.of("../webapp/src/main/webapp"), s_webapp);
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            s_port = socket.getLocalPort();
        }
        System.setProperty("jetty.base", s_dir.toString());
        s_server = new Server();
        final ServerConnector connector = new ServerConnector(s_server);
        connector.setHost("127.0.0.1");
        connector.setPort(s_port);
        s_server.addConnector(connector);
        s_context = new WebAppContext(s_webapp.toString(), "/");
        s_context.setParentLoaderPriority(true);
        s_server.setHandler(s_context);
        s_server.start();
    }

    @AfterAll
    static void stop() throws Exception
    {
        s_server.stop();
    }

    private static void copy(final Path from, final Path to) throws IOException
    {
        try (Stream<Path> files = Files.walk(from))
        {
            for (final Path file : (Iterable<Path>)files::iterator)
            {
                final Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file))
                    Files.createDirectories(target);
                else if (!file.toString().endsWith(".p12"))
                    Files.copy(file, target);
            }
        }
    }

    private static HttpResponse<String> get(final String path, final String... headers) throws Exception
    {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + s_port + path));
        if (headers.length > 0)
            request.headers(headers);
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void heartbeatOfTheSystemAndOfTheTenantPass() throws Exception
    {
        for (final String path : new String[] { "/heartbeat", "/heartbeat/t1" })
        {
            final HttpResponse<String> response = get(path);
            assertEquals(200, response.statusCode(), path + response.body());
            assertTrue(response.body().contains("The heartbeat check passed"), response.body());
        }
        assertTrue(Files.isRegularFile(s_webapp.resolve("WEB-INF/certs/t1-keys.p12")), "tenant keystore created");
        assertTrue(Files.readString(s_dir.resolve("logs/osp.log")).contains("Request URL: /heartbeat/t1"));
    }

    @Test
    void unknownTenantIsNotFound() throws Exception
    {
        final HttpResponse<String> heartbeat = get("/heartbeat/nope");
        assertEquals(504, heartbeat.statusCode());
        assertTrue(heartbeat.body().contains("Unknown tenant identifier: nope"), heartbeat.body());

        assertEquals(404, get("/main/nope").statusCode());
        final HttpResponse<String> page = get("/main/t1/nosuchservice", "User-Agent", BROWSER);
        assertEquals(404, page.statusCode());
        assertTrue(page.body().contains("<h1>Not found</h1>"), page.body());
    }

    @Test
    void staticFileOfTheTenantIsServed() throws Exception
    {
        final HttpResponse<String> response = get("/t1/hello.txt");
        assertEquals(200, response.statusCode());
        assertEquals("Hello from tenant t1.", response.body().trim());
    }

    @Test
    void closedEntryPointIsNotFoundAfterARestartThatKeepsTheKeystore() throws Exception
    {
        final Path keystore = s_webapp.resolve("WEB-INF/certs/t1-keys.p12");
        assertEquals(200, get("/heartbeat").statusCode());
        final byte[] keys = Files.readAllBytes(keystore);
        final Path ospcfg = s_webapp.resolve("WEB-INF/conf/current/ospcfg.xml");
        final String open = Files.readString(ospcfg);

        s_context.stop();
        assertNull(s_context.getServletContext().getAttribute(OSPConstants.APP_CONTEXT));
        Files.writeString(ospcfg, open.replace("name=\"Heartbeat\" access=\"open\"", "name=\"Heartbeat\" access=\"closed\""));
        try
        {
            s_context.start();
            assertNotNull(s_context.getServletContext().getAttribute(OSPConstants.APP_CONTEXT));
            assertEquals(404, get("/heartbeat").statusCode());
            assertEquals(new String(keys, "ISO-8859-1"), new String(Files.readAllBytes(keystore), "ISO-8859-1"));
        }
        finally
        {
            s_context.stop();
            Files.writeString(ospcfg, open);
            s_context.start();
        }
        assertEquals(200, get("/heartbeat").statusCode());
    }
}
