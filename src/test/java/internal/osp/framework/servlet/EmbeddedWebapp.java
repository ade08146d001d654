package internal.osp.framework.servlet;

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
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;

/**
 * Test helper: a copy of the example webapp (webapp/src/main/webapp) in a directory of the test, started in embedded
 * Jetty as jetty:run starts it: the connector of webapp/jetty.xml on a free port of 127.0.0.1 (${jetty.base} is the
 * test's directory).
 */
public final class EmbeddedWebapp implements AutoCloseable
{
    /** A test's change to the copied webapp before it starts. */
    public interface Setup
    {
        void apply(Path webapp) throws Exception;
    }

    private final Path m_base;

    private final Path m_webapp;

    private final int m_port;

    private final Server m_server = new Server();

    private final WebAppContext m_context;

    private EmbeddedWebapp(final Path base, final Setup setup) throws Exception
    {
        m_base = base;
        // Each test base gets its own webapp copy, so edits made by setup never reach the source
        // tree.
        m_webapp = base.resolve("webapp");
        copy(Path.of("../webapp/src/main/webapp"), m_webapp);
        // Setup runs on the copy before the port is chosen and the server is configured, so its
        // edits are in place at start.
        setup.apply(m_webapp);
        // Port 0 with the loopback address picks a free port on 127.0.0.1. The socket is closed at
        // once so that Jetty can bind the same port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            m_port = socket.getLocalPort();
        }
        final XmlConfiguration jettyXml = new XmlConfiguration(Resource.newResource(Path.of("../webapp/jetty.xml")));
        // jetty.xml configures this Server instead of creating its own, so start() and close() act
        // on the configured connector.
        jettyXml.getIdMap().put("Server", m_server);
        jettyXml.getProperties().put("osp.port", Integer.toString(m_port));
        jettyXml.configure();
        m_context = new WebAppContext(m_webapp.toString(), "/");
        // Classes load from the test's class path first, so the webapp and the test share one
        // OSPContext and the test plug-ins.
        m_context.setParentLoaderPriority(true);
        m_server.setHandler(m_context);
    }

    /**
     * Copies the example webapp into {@code base}/webapp, applies {@code setup} and starts it.
     */
    public static EmbeddedWebapp start(final Path base, final Setup setup) throws Exception
    {
        final EmbeddedWebapp webapp = new EmbeddedWebapp(base, setup);
        // A JVM-wide property set before start; the last instance started decides ${jetty.base}.
        System.setProperty("jetty.base", base.toString());
        webapp.m_server.start();
        return webapp;
    }

    private static void copy(final Path from, final Path to) throws IOException
    {
        try (Stream<Path> files = Files.walk(from))
        {
            for (final Path file : (Iterable<Path>)files::iterator)
            {
                // Resolves the relative path as a string, so the copy also works between different
                // file systems.
                final Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file))
                    Files.createDirectories(target);
                else if (!file.toString().endsWith(".p12"))
                    Files.copy(file, target);
            }
        }
    }

    /** Replaces in the file each text by the next ({@code fromTo} are from, to pairs). */
    public static void edit(final Path file, final String... fromTo) throws IOException
    {
        String text = Files.readString(file);
        // Pairs are applied in order and each replaces every occurrence, so a later pair sees the
        // results of earlier ones. An odd count throws when it reaches the last from.
        for (int i = 0; i < fromTo.length; i += 2)
            text = text.replace(fromTo[i], fromTo[i + 1]);
        Files.writeString(file, text);
    }

    /** Gives tenant t1 of the webapp the test service EchoService as "echo". */
    public static void addEchoService(final Path webapp) throws IOException
    {
        final Path t1 = webapp.resolve("WEB-INF/conf/current/t1");
        Files.createDirectories(t1.resolve("services"));
        Files.writeString(t1.resolve("services/echocfg.xml"),
            "<ospcfg:EchoService xmlns:ospcfg=\"uri.osp.xml.config.05.2015\" id=\"echo\" displayName=\"Echo\"/>");
        // If tenantcfg.xml has no "</ospcfg:Tenant>", the file is left unchanged and t1 gets no
        // echo reference.
        edit(t1.resolve("tenantcfg.xml"), "</ospcfg:Tenant>", "<ospcfg:Reference type=\"Service\" refId=\"echo\"/></ospcfg:Tenant>");
    }

    public Path getWebapp()
    {
        return m_webapp;
    }

    public WebAppContext getContext()
    {
        return m_context;
    }

    /** The framework's log (osp.log in ${jetty.base}/logs). */
    public String readLog() throws IOException
    {
        return Files.readString(m_base.resolve("logs/osp.log"));
    }

    /** Sends a request to 127.0.0.1; {@code headers} are name, value pairs. */
    public HttpResponse<String> send(final String method, final String path, final String... headers) throws Exception
    {
        return sendTo("127.0.0.1", method, path, headers);
    }

    /**
     * Sends a request to the host name (a tenant's service answers only a host that matches the tenant's HTTP
     * interfaces: the container's connector is 127.0.0.1, whose name is localhost).
     */
    public HttpResponse<String> sendTo(final String host, final String method, final String path, final String... headers)
        throws Exception
    {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + host + ":" + m_port + path))
            .method(method, HttpRequest.BodyPublishers.noBody());
        if (headers.length > 0)
            request.headers(headers);
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> get(final String path, final String... headers) throws Exception
    {
        return send("GET", path, headers);
    }

    @Override
    public void close() throws Exception
    {
        m_server.stop();
    }
}
