/*
 * Each test starts its own embedded webapp in a JUnit temporary directory, and its setup lambda
 * uses tenant to add XML to t1's tenantcfg.xml and to write service files. The UUID test
 * configures a version 1 factory backed by a file storage. It stops the context to read and
 * rewrite the saved state, restarts to see that state used, then switches the factory to version
 * 4. The class loader test compiles a service at runtime, packs it with a ServiceLoader
 * registration into a jar in t1's own lib folder, then checks that requests reach it and that only
 * the tenant's class loader defines it.
 */
package internal.osp.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.util.uuid.UUIDFactory;
import internal.osp.framework.servlet.EmbeddedWebapp;

import java.io.Reader;
import java.io.Writer;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tenant UUIDs (OSPUUIDFactory with the state in a configured storage plug-in) and a tenant's service class loaded
 * from a jar of the tenant, in the example webapp started as jetty:run starts it.
 */
class TenantUUIDAndClassLoaderTest
{
    /** Adds to t1's tenantcfg.xml and writes the service files (id, element) of t1. */
    private static void tenant(final Path webapp, final String add, final String... services) throws Exception
    {
        // Adds tenant elements to t1's tenantcfg.xml and writes t1's service files; it runs inside
        // the setup lambda, against the fresh webapp folder.
        final Path t1 = webapp.resolve("WEB-INF/conf/current/t1");
        final Path tenantcfg = t1.resolve("tenantcfg.xml");
        // Inserting before the closing Tenant tag makes the added XML children of the Tenant
        // element.
        EmbeddedWebapp.edit(tenantcfg, "</ospcfg:Tenant>", add + "</ospcfg:Tenant>");
        Files.createDirectories(t1.resolve("services"));
        // Services come in pairs of id and XML text; id "jecho" is written to
        // services/jechocfg.xml.
        for (int i = 0; i < services.length; i += 2)
            Files.writeString(t1.resolve("services/" + services[i] + "cfg.xml"), services[i + 1]);
    }

    private static UUID uuid()
    {
        // Converts to java.util.UUID for version(), node(), clockSequence() and timestamp(). Apart
        // from version(), these throw UnsupportedOperationException on anything but a version 1
        // UUID, so only version() is used after the switch to version 4.
        return UUIDFactory.toJava(OSPContext.getOSPContext().getTenant("t1").newUUID());
    }

    @Test
    void version1StateIsKeptInTheConfiguredStorageAcrossARestartAndVersion4IsRandom(@TempDir final Path dir) throws Exception
    {
        final Path store = dir.resolve("store.properties");
        // The FileStorage gets the absolute path of store.properties, and the UUIDFactory names it
        // as its PersistentStorage.
        try (EmbeddedWebapp webapp = EmbeddedWebapp.start(dir, w -> tenant(w, "<ospcfg:FileStorage id=\"store\" file=\"" + store
            + "\"/><ospcfg:UUIDFactory version=\"1\" hardwareAddress=\"021122334455\"><ospcfg:Reference type=\"PersistentStorage\""
            + " refId=\"store\"/></ospcfg:UUIDFactory>")))
        {
            final UUID first = uuid();
            assertEquals(1, first.version());
            // The 48-bit node field equals the configured hardwareAddress read as hex.
            assertEquals(0x021122334455L, first.node());

            // The state saved at the stop is read back at the start: the clock sequence put in the storage is used.
            webapp.getContext().stop();
            final Properties saved = new Properties();
            try (Reader in = Files.newBufferedReader(store))
            {
                saved.load(in);
            }
            assertEquals("1", saved.getProperty("uuid.version"));
            // In the colon-separated state, field 2 is the clock sequence of the UUIDs made so
            // far, and field 3 a time no earlier than the first UUID's timestamp.
            final String[] state = saved.getProperty("uuid.factory.state").split(":");
            assertEquals(first.clockSequence(), Integer.parseInt(state[2]), saved.toString());
            assertTrue(Long.parseLong(state[3]) >= first.timestamp());
            // Only the clock sequence is changed, to 1234, so a UUID made after the restart shows
            // whether the stored state was read.
            saved.setProperty("uuid.factory.state", String.join(":", state[0], state[1], "1234", state[3]));
            try (Writer out = Files.newBufferedWriter(store))
            {
                saved.store(out, null);
            }
            webapp.getContext().start();
            final UUID resumed = uuid();
            assertEquals(1234, resumed.clockSequence());
            // The timestamp continues past the stored time rather than reusing it.
            assertTrue(resumed.timestamp() > Long.parseLong(state[3]));

            webapp.getContext().stop();
            final Path tenantcfg = webapp.getWebapp().resolve("WEB-INF/conf/current/t1/tenantcfg.xml");
            // Only the version changes; the storage and its Reference stay in place.
            EmbeddedWebapp.edit(tenantcfg, "version=\"1\"", "version=\"4\"");
            webapp.getContext().start();
            assertEquals(4, uuid().version());
        }
    }

    @Test
    void serviceClassInAJarOfTheTenantIsLoadedByTheTenantsClassLoader(@TempDir final Path dir) throws Exception
    {
        final Path source = Files.createDirectories(dir.resolve("src/t1ext")).resolve("JarEcho.java");
        // The service extends EchoService. Its Factory claims elements whose local name is
        // JarEcho, and its Cfg names this class as the one to run.
        Files.writeString(source, """
            package t1ext;
            public class JarEcho extends internal.osp.framework.servlet.EchoService {
              public JarEcho(Cfg c, internal.osp.framework.OSPTenant t, java.util.Properties p) { super(c, t, p); }
              public static class Cfg extends Config {
                public Cfg(Cfg c) { super(c); }
                Cfg(org.w3c.dom.Element e) { super(e.getAttribute("id"), e.getAttribute("displayName")); }
                @Override public String getJavaClass() { return JarEcho.class.getName(); }
              }
              public static class Factory extends internal.osp.framework.servlet.EchoService.Factory {
                @Override public boolean canCreate(org.w3c.dom.Element e) { return "JarEcho".equals(e.getLocalName()); }
                @Override public Cfg newExecutable(org.w3c.dom.Element e) { return new Cfg(e); }
              }
            }""");
        final Path classes = dir.resolve("classes");
        // Compiled against the test's own class path so the framework types resolve; a return
        // value of 0 means success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
            "-d", classes.toString(), source.toString()));
        final Path jar = dir.resolve("jarecho.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)))
        {
            // ServiceLoader registration that names the nested Factory by its binary name with
            // "$".
            out.putNextEntry(new JarEntry("META-INF/services/internal.osp.framework.configuration.service.ServiceFactory"));
            out.write("t1ext.JarEcho$Factory".getBytes());
            // All three class files are copied in, the nested ones under their "$" names, since
            // the factory and config are needed alongside the service.
            for (final String name : new String[] { "JarEcho", "JarEcho$Cfg", "JarEcho$Factory" })
            {
                out.putNextEntry(new JarEntry("t1ext/" + name + ".class"));
                out.write(Files.readAllBytes(classes.resolve("t1ext/" + name + ".class")));
            }
        }
        try (EmbeddedWebapp webapp = EmbeddedWebapp.start(dir, w -> {
            // The tenant's folder of TenantClassLoaderFactory: WEB-INF/lib/<tenant> (beside the jars of WEB-INF/lib).
            Files.copy(jar, Files.createDirectories(w.resolve("WEB-INF/lib/t1")).resolve("jarecho.jar"));
            // The Reference makes t1 use service jecho, whose file holds a JarEcho element in the
            // configuration namespace with id jecho.
            tenant(w, "<ospcfg:Reference type=\"Service\" refId=\"jecho\"/>", "jecho", "<ospcfg:JarEcho xmlns:ospcfg=\"uri.osp.xml.config.05.2015\" id=\"jecho\"/>");
        }))
        {
            // The path after the tenant and service id, "a/b", is what the echo sends back.
            final HttpResponse<String> response = webapp.sendTo("localhost", "GET", "/main/t1/jecho/a/b");
            assertEquals(200, response.statusCode(), response.body());
            assertEquals("echo a/b", response.body());
            final OSPTenant tenant = OSPContext.getOSPContext().getTenant("t1");
            final Class<?> service = tenant.getService("jecho").getClass();
            assertEquals("t1ext.JarEcho", service.getName());
            // The service class is defined by the tenant configuration's class loader.
            assertSame(tenant.getTenantConfiguration().getClassLoader(), service.getClassLoader());
            // Class.forName uses this test class's loader, which cannot see WEB-INF/lib/t1, so the
            // class is not on the application class path.
            assertThrows(ClassNotFoundException.class, () -> Class.forName(service.getName()));
        }
    }
}
