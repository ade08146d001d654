/*
 * Tests the example webapp started in embedded Jetty under a fresh temporary directory for each
 * test, with each test shaping the webapp through the start callback. It covers end-user messages
 * from custom resource files with locale fallback, and a configuration root moved outside the
 * webapp either by a system property or by a root config file. It also covers the image pool:
 * appmark defaults found in the images directory, plus one tenant image set that mixes an embedded
 * and an external image. Around each test the webapp is closed and the static external-directory
 * state is reset, so every start looks for the root again.
 */
package internal.osp.framework;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.osp.framework.configuration.schema.base.CFGOImageEmbedded;
import internal.osp.framework.configuration.schema.base.CFGOImageExternal;
import internal.osp.framework.configuration.schema.base.CFGOImageSet;
import internal.osp.framework.image.OSPImagePool;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.servlet.EmbeddedWebapp;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example webapp started in embedded Jetty: its end-user messages with custom resource files, a configuration
 * root moved outside the webapp, and the image pool of the started framework.
 */
class ResourcesAndImagesTest
{
    /**
     * System property naming the external configuration root; it is cleared around every test.
     */
    private static final String EXT_DIR = "internal.osp.framework.ext-context-dir";

    @TempDir
    Path m_dir;

    private EmbeddedWebapp m_webapp;

    /** ExternalResourcesSupportFactory keeps the external directory that the first start found: forget it. */
    @BeforeEach
    @AfterEach
    void forgetExternalContextDir() throws Exception
    {
        // This runs both before and after each test; m_webapp is set only by a start, so in
        // practice the close happens after a test.
        if (m_webapp != null)
            m_webapp.close();
        System.clearProperty(EXT_DIR);
        // Clears the static flag by reflection so the next start looks for an external directory
        // again.
        final Field checked = ExternalResourcesSupportFactory.class.getDeclaredField("g_externalChecked");
        checked.setAccessible(true);
        checked.set(null, false);
    }

    /**
     * Encodes a new RGB image of the given size, which is all black, as PNG bytes.
     */
    private static byte[] png(final int width, final int height) throws Exception
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static void write(final Path file, final String text) throws Exception
    {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private String heartbeat(final String language) throws Exception
    {
        // Accept-Language selects the locale of the heartbeat text, and the body goes into the
        // failure message.
        final HttpResponse<String> response = m_webapp.get("/heartbeat", "Accept-Language", language);
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    @Test
    void customResourcesOverrideTheBaseBundleAndALocaleFallsBackToItsLanguageThenTheBaseFile() throws Exception
    {
        // The files are written before the framework starts, so its resource loading finds them.
        m_webapp = EmbeddedWebapp.start(m_dir, webapp -> {
            final Path custom = webapp.resolve("WEB-INF/resources/custom");
            write(custom.resolve("osp_enduser_custom_resources.properties"), "OSPENDUSER.16010=Custom heartbeat.");
            write(custom.resolve("osp_enduser_custom_resources_fr.properties"), "OSPENDUSER.16010=Battement.");
        });
        // fr-CA has no file of its own and falls back to the _fr file; de has none at all and
        // falls back to the base custom file.
        assertTrue(heartbeat("fr-CA").contains("Battement."));
        assertTrue(heartbeat("de").contains("Custom heartbeat."));

        final OSPContext context = OSPContext.getOSPContext();
        // The French request returns the English text with both arguments filled in.
        assertEquals("The service echo (e1) is not running.", ResourceManager.getInstance().getString(
            context.getOSPResourceManager().getEndUserResDesc(), "OSPENDUSER.117", Locale.FRENCH, "echo", "e1"));
        // An unknown key comes back as the key itself.
        assertEquals("OSPENDUSER.nosuch", ResourceManager.getInstance().getString(context, "OSPENDUSER.nosuch", Locale.FRENCH));
    }

    /** A second configuration root: ext/WEB-INF/conf/current with tenant t1 named "External one". */
    private Path externalRoot() throws Exception
    {
        final Path ext = m_dir.resolve("ext");
        // Relative to the working directory: the configuration from the example webapp's sources
        // in the sibling webapp module.
        final Path conf = Path.of("../webapp/src/main/webapp/WEB-INF/conf/current");
        write(ext.resolve("WEB-INF/conf/current/ospcfg.xml"), Files.readString(conf.resolve("ospcfg.xml")));
        write(ext.resolve("WEB-INF/conf/current/t1/tenantcfg.xml"),
            Files.readString(conf.resolve("t1/tenantcfg.xml")).replace("Tenant one", "External one"));
        // A message that only this root has, which the heartbeat check looks for.
        write(ext.resolve("WEB-INF/resources/custom/osp_enduser_custom_resources.properties"), "OSPENDUSER.16010=External.");
        return ext;
    }

    private void assertStartedFrom(final Path ext) throws Exception
    {
        assertEquals("External one (t1)", OSPContext.getOSPContext().getTenant("t1").getLoggableName());
        // Canonical files make differently written paths to the same directory compare equal.
        assertEquals(ext.toFile().getCanonicalFile(), OSPContext.getOSPContext().getConfigContextDir().getCanonicalFile());
        assertTrue(heartbeat("en").contains("External."));
    }

    @Test
    void theSystemPropertyMovesTheConfigurationRoot() throws Exception
    {
        final Path ext = externalRoot();
        // The property must be set before the start, because the root is chosen during startup.
        System.setProperty(EXT_DIR, ext.toString());
        m_webapp = EmbeddedWebapp.start(m_dir, webapp -> { });
        assertStartedFrom(ext);
    }

    @Test
    void theRootConfigFileOfTheContainerMovesTheConfigurationRoot() throws Exception
    {
        final Path ext = externalRoot();
        // etc/osp-root-config.txt under the container directory holds the root's path, and no
        // system property is set in this case.
        write(m_dir.resolve("etc/osp-root-config.txt"), ext.toString());
        m_webapp = EmbeddedWebapp.start(m_dir, webapp -> { });
        assertStartedFrom(ext);
    }

    @Test
    void theImagePoolHasTheAppmarkDefaultsAndATenantsEmbeddedAndExternalImages() throws Exception
    {
        // 300 by 100 gives a 3:1 ratio for the bounded-size check below.
        final byte[] wide = png(300, 100);
        m_webapp = EmbeddedWebapp.start(m_dir, webapp -> {
            Files.createDirectories(webapp.resolve("images"));
            // These two file names give the two appmark image set ids asserted below.
            Files.write(webapp.resolve("images/appmark_default.png"), png(10, 10));
            Files.write(webapp.resolve("images/appmark_my_brand_2.gif"), png(20, 20));
            // Adds the echo service that the tenant's image set is attached to.
            EmbeddedWebapp.addEchoService(webapp);
        });
        final OSPImagePool pool = OSPImagePool.getInstance();
        final OSPTenant tenant = OSPContext.getOSPContext().getTenant("t1");
        // The base URL is built from the running server's port.
        final String base = "http://127.0.0.1:" + m_webapp.getContext().getServer().getURI().getPort();
        assertTrue(pool.getImageSetIds(OSPImagePool.ANY_CLIENT).containsAll(List.of("is-appmark-default-default",
            "is-appmark-my_brand-default", OSPImagePool.ID_DEFAULT_CARD_IMAGE_SET)));
        // With no locale, the default card set of t1's echo service resolves to the default
        // appmark.
        final String appmark = pool.getImageUrl(new GenericURI(base), "t1", "echo", OSPImagePool.ID_DEFAULT_CARD_IMAGE_SET, null);
        assertEquals(base + "/images/appmark_default.png", appmark);
        assertEquals(200, m_webapp.get(appmark.substring(base.length())).statusCode());

        // The external image lives under the tenant's images directory, and its configured path
        // brand/logo.png is relative to that directory.
        final Path logo = tenant.getTenantContextDir().toPath().resolve("images/brand/logo.png");
        Files.createDirectories(logo.getParent());
        Files.write(logo, png(40, 80));
        // One set holding an embedded English image that carries the wide PNG in MIME Base64, and
        // an external image for any language ("*").
        final CFGOImageSet set = new CFGOImageSet("logo", "Logo",
            List.of(new CFGOImageEmbedded("logo-en", "Logo", "English logo", "en", MediaType.IMAGE_PNG,
                Base64.getMimeEncoder().encodeToString(wide))),
            List.of(new CFGOImageExternal("logo-any", "Logo", "Any logo", "*", MediaType.IMAGE_PNG, "brand/logo.png")));
        try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, OSPLogging.getLogger()))
        {
            // add returns 1 for the single set passed in.
            assertEquals(1, pool.add(tenant, tenant.getService("echo"), List.of(set), lmb, 0));
        }

        // Embedded: written to the pool directory of the webapp and served from there.
        final String url = pool.getImageUrl(new GenericURI(base), "t1", "echo", "logo", Locale.ENGLISH);
        // The embedded file name begins with logo-en- followed by a part the test does not fix.
        assertTrue(url.startsWith(base + "/images/pool/t1.echo/Embedded/logo/logo-en-"), url);
        assertEquals(200, m_webapp.get(url.substring(base.length())).statusCode());
        assertArrayEquals(wide, Files.readAllBytes(Path.of(pool.getImageFilePath("t1", "echo", "logo", Locale.ENGLISH))));
        // Bounded to 150 by 150, the 300 by 100 image keeps its ratio: the width limits, 300
        // becomes 150, and so the height halves to 50.
        assertEquals(new Dimension(150, 50), pool.getImageBoundedDimensions("t1", "echo", "logo", Locale.ENGLISH, 150, 150));
        assertEquals("English logo", pool.getImageLabel("t1", "echo", "logo", Locale.ENGLISH));

        // External: the file under the tenant's images directory, served by the tenant's default servlet.
        assertEquals(logo.toString(), pool.getImageFilePath("t1", "echo", "logo", Locale.FRENCH));
        assertEquals(base + "/t1/images/brand/logo.png", pool.getImageUrl(new GenericURI(base), "t1", "echo", "logo", Locale.FRENCH));
        final HttpResponse<String> external = m_webapp.get("/t1/images/brand/logo.png");
        assertEquals(200, external.statusCode());
        // Content-Length equals the file size, so the file is served unchanged.
        assertEquals(String.valueOf(Files.size(logo)), external.headers().firstValue("Content-Length").orElse(""));
        // 40 by 80 already fits within 100 by 100, so it is returned at its own size.
        assertEquals(new Dimension(40, 80), pool.getImageBoundedDimensions("t1", "echo", "logo", Locale.FRENCH, 100, 100));
    }
}
