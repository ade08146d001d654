package internal.osp.framework.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.osp.framework.OSPConstants;
import internal.osp.framework.OSPContext;
import internal.osp.framework.servlet.jetty.JettyContainerPlugin;
import internal.osp.servlet.jakarta.ServletContextJakarta;

import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example webapp started in embedded Jetty as jetty:run starts it: OSPServletContextListener,
 * JettyContainerPlugin, the Heartbeat and Main servlets.
 */
class OSPWebappTest
{
    private static final String BROWSER = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    @TempDir
    static Path s_dir;

    private static EmbeddedWebapp s_webapp;

    @BeforeAll
    static void start() throws Exception
    {
        s_webapp = EmbeddedWebapp.start(s_dir, EmbeddedWebapp::addEchoService);
    }

    @AfterAll
    static void stop() throws Exception
    {
        s_webapp.close();
    }

    @Test
    void heartbeatOfTheSystemAndOfTheTenantPass() throws Exception
    {
        for (final String path : new String[] { "/heartbeat", "/heartbeat/t1" })
        {
            final HttpResponse<String> response = s_webapp.get(path);
            assertEquals(200, response.statusCode(), path + response.body());
            assertTrue(response.body().contains("The heartbeat check passed"), response.body());
        }
        assertTrue(Files.isRegularFile(s_webapp.getWebapp().resolve("WEB-INF/certs/t1-keys.p12")), "tenant keystore created");
        assertTrue(s_webapp.readLog().contains("Request URL: /heartbeat/t1"));
    }

    @Test
    void unknownTenantIsNotFound() throws Exception
    {
        final HttpResponse<String> heartbeat = s_webapp.get("/heartbeat/nope");
        assertEquals(504, heartbeat.statusCode());
        assertTrue(heartbeat.body().contains("Unknown tenant identifier: nope"), heartbeat.body());

        assertEquals(404, s_webapp.get("/main/nope").statusCode());
        final HttpResponse<String> page = s_webapp.get("/main/t1/nosuchservice", "User-Agent", BROWSER);
        assertEquals(404, page.statusCode());
        assertTrue(page.body().contains("<h1>Not found</h1>"), page.body());
    }

    @Test
    void mainHandsTheRequestToTheTenantsService() throws Exception
    {
        final HttpResponse<String> response = s_webapp.sendTo("localhost", "GET", "/main/t1/echo/a/b");
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("echo a/b", response.body());
        assertEquals(405, s_webapp.sendTo("localhost", "POST", "/main/t1/echo/a").statusCode());

        // refused by IP (no interface of the tenant), the request no longer counts as active
        assertEquals(403, s_webapp.get("/main/t1/echo/a/b").statusCode());
        assertEquals(0, OSPContext.getOSPContext().getTenant("t1").getIncomingHTTPMonitor().getTotalActiveRequests());
    }

    @Test
    void containerPluginAnswersOnlyForJetty()
    {
        final jakarta.servlet.ServletContext tomcat = (jakarta.servlet.ServletContext)Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { jakarta.servlet.ServletContext.class },
            (proxy, method, args) -> "getServerInfo".equals(method.getName()) ? "Apache Tomcat/10.0.27" : null);

        assertNull(new JettyContainerPlugin().getPlugin(ServletContextJakarta.wrap(tomcat)));
        assertNotNull(new JettyContainerPlugin().getPlugin(ServletContextJakarta.wrap(s_webapp.getContext().getServletContext())));
    }

    @Test
    void servletContextAttributeUnderAJavaxNameIsReadBack()
    {
        final internal.osp.servlet.ServletContext context = ServletContextJakarta.wrap(s_webapp.getContext().getServletContext());

        assertNotNull(context.getAttribute("javax.servlet.context.tempdir"), "the container's jakarta attribute");
        context.setAttribute("javax.osp.test", "set");
        assertEquals("set", context.getAttribute("javax.osp.test"));
        context.removeAttribute("javax.osp.test");
    }

    @Test
    void staticFileOfTheTenantIsServed() throws Exception
    {
        final HttpResponse<String> response = s_webapp.get("/t1/hello.txt");
        assertEquals(200, response.statusCode());
        assertEquals("Hello from tenant t1.", response.body().trim());
    }

    @Test
    void closedEntryPointIsNotFoundAfterARestartThatKeepsTheKeystore() throws Exception
    {
        final Path keystore = s_webapp.getWebapp().resolve("WEB-INF/certs/t1-keys.p12");
        assertEquals(200, s_webapp.get("/heartbeat").statusCode());
        final byte[] keys = Files.readAllBytes(keystore);
        final Path ospcfg = s_webapp.getWebapp().resolve("WEB-INF/conf/current/ospcfg.xml");
        final String open = Files.readString(ospcfg);

        s_webapp.getContext().stop();
        assertNull(s_webapp.getContext().getServletContext().getAttribute(OSPConstants.APP_CONTEXT));
        Files.writeString(ospcfg, open.replace("name=\"Heartbeat\" access=\"open\"", "name=\"Heartbeat\" access=\"closed\""));
        try
        {
            s_webapp.getContext().start();
            assertNotNull(s_webapp.getContext().getServletContext().getAttribute(OSPConstants.APP_CONTEXT));
            assertEquals(404, s_webapp.get("/heartbeat").statusCode());
            assertArrayEquals(keys, Files.readAllBytes(keystore));
        }
        finally
        {
            s_webapp.getContext().stop();
            Files.writeString(ospcfg, open);
            s_webapp.getContext().start();
        }
        assertEquals(200, s_webapp.get("/heartbeat").statusCode());
    }
}
