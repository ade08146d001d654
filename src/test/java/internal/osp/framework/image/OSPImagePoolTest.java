/*
 * Builds a bare OSPContext whose webapp directory is a temporary folder holding one appmark PNG,
 * starts the image pool under the same folder, and looks images up by client, set id and locale.
 * Embedded images are decoded into the pool directory and served from its URL path. External
 * images map to the file itself and to a URL built from its path under "images". Unknown ids fall
 * back to the pool's "image not available" image. After each test the pool is started again with
 * nulls, and OSPContext's static m_OSPContext field is cleared by reflection so each test begins
 * afresh.
 */
package internal.osp.framework.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.osp.common.imagepool.ImageEmbedded;
import internal.osp.common.imagepool.ImageExternal;
import internal.osp.common.imagepool.ImageSet;
import internal.osp.framework.OSPContext;
import internal.osp.framework.config.OSPConfigurationCache;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the image pool as OSPContext.init does (OSPImagePool.initialize, the appmark images of the webapp as
 * defaults), adds a client's image sets as OSPImagePool.add does, and asks for URLs, file paths, sizes and labels.
 */
class OSPImagePoolTest
{
    /**
     * The client id built from tenant t1 and service svc, the same pair every lookup below passes.
     */
    private static final String CLIENT = OSPImagePool.getClientId("t1", "svc");

    @TempDir
    Path m_dir;

    private OSPImagePool m_pool;

    private static byte[] png(final int width, final int height) throws Exception
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An empty RGB image of the given size written as PNG; only its width and height matter to
        // the size assertions.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private String url(final String imageId, final Locale locale)
    {
        return m_pool.getImageUrl(new GenericURI("https://h/osp"), "t1", "svc", imageId, locale);
    }

    @BeforeEach
    void start() throws Exception
    {
        // createDirectories returns webapp/images, and its parent is the webapp folder that
        // getPath hands back.
        final File webapp = Files.createDirectories(m_dir.resolve("webapp/images")).getParent().toFile();
        // The single appmark image: it becomes the default set "is-appmark-default-default" and
        // the default card image URL.
        Files.write(m_dir.resolve("webapp/images/appmark_default.png"), png(10, 10));
        // Only getPath and getWebAppName return values; every other override returns null or an
        // empty list.
        new OSPContext()
        {
            @Override
            public File getPath()
            {
                return webapp;
            }

            @Override
            public File getPluginResourcePath()
            {
                return null;
            }

            @Override
            public File getConfigContextDir()
            {
                return null;
            }

            @Override
            public URL getResource(final String resourcePath)
            {
                return null;
            }

            @Override
            public Collection<? extends String> getWebAppContextPath()
            {
                return List.of();
            }

            @Override
            public String getWebAppName()
            {
                return "osp";
            }

            @Override
            public File getDefaultLogFilePath()
            {
                return null;
            }

            @Override
            public OSPConfigurationCache.LoggerBootstrap getLoggerBootstrap()
            {
                return null;
            }

            @Override
            public File getWebInfDirectory()
            {
                return null;
            }

            @Override
            public String getInitParameter(final String name)
            {
                return null;
            }
        };
        // The pool keeps its files under m_dir/pool and serves them under "images/pool", as the
        // expected URLs show.
        OSPImagePool.initialize(m_dir.resolve("pool").toFile(), "images/pool");
        m_pool = OSPImagePool.getInstance();
    }

    /** The framework's singletons back as other tests expect them: no running context, no pool. */
    @AfterEach
    void stop() throws Exception
    {
        OSPImagePool.initialize(null, null);
        final Field context = OSPContext.class.getDeclaredField("m_OSPContext");
        context.setAccessible(true);
        context.set(null, null);
    }

    @Test
    void imageSetsGiveUrlFilePathSizeAndLabelAndUnknownImagesTheNotAvailableImage() throws Exception
    {
        // 300 by 100, so that bounding it in 150 by 150 shows the aspect ratio kept.
        final byte[] wide = png(300, 100);
        final Path external = Files.createDirectories(m_dir.resolve("tenant/images/brand")).resolve("logo.png");
        Files.write(external, png(40, 80));
        final ImageSet set = new ImageSet("logo", "Logo", ImageSet.DIMENSION_UNKNOWN, ImageSet.DIMENSION_UNKNOWN);
        // The PNG is MIME Base64 encoded as embedded content for locale "en".
        final ImageEmbedded embedded = new ImageEmbedded("logo-en", "English logo", "Logo", "en", MediaType.IMAGE_PNG,
            Base64.getMimeEncoder().encodeToString(wide));
        set.add(embedded);
        // Locale "*" makes this external file the image for every other locale; its path is
        // absolute.
        set.add(new ImageExternal("logo-any", "Any logo", "Logo", "*", MediaType.IMAGE_PNG, external.toString()));
        assertTrue(m_pool.getImagePool().add(CLIENT, set));

        // Embedded: served from the pool directory, where the decoded bytes are written.
        final String name = embedded.getFileName();
        // The pool file name is the image id, a dash, something more, then ".png".
        assertTrue(name.startsWith("logo-en-") && name.endsWith(".png"), name);
        assertEquals("https://h/osp/images/pool/" + CLIENT + "/Embedded/logo/" + name, url("logo", Locale.US));
        final String file = m_pool.getImageFilePath("t1", "svc", "logo", Locale.ENGLISH);
        assertEquals(m_dir.resolve("pool/" + CLIENT + "/Embedded/logo/" + name).toString(), file);
        assertArrayEquals(wide, Files.readAllBytes(Path.of(file)));
        // 300 by 100 in a 150 by 150 box: the width limit gives a factor of 0.5, so 150 by 50.
        assertEquals(new Dimension(150, 50),
            m_pool.getImageBoundedDimensions("t1", "svc", "logo", Locale.ENGLISH, 150, 150));
        assertEquals("English logo", m_pool.getImageLabel("t1", "svc", "logo", Locale.ENGLISH));

        // External, for the other locales: the URL from the path under "images", the file itself.
        assertEquals("https://h/osp/t1/images/brand/logo.png", url("logo", Locale.FRENCH));
        assertEquals(external.toString(), m_pool.getImageFilePath("t1", "svc", "logo", Locale.FRENCH));
        // 40 by 80 already fits in 100 by 100 and comes back unchanged, not enlarged.
        assertEquals(new Dimension(40, 80),
            m_pool.getImageBoundedDimensions("t1", "svc", "logo", Locale.FRENCH, 100, 100));

        // The webapp's appmark images are every client's defaults.
        assertNotNull(m_pool.getImageSet("t1", "svc", "is-appmark-default-default"));
        // With a null locale the default card image set maps to the webapp's appmark file.
        assertEquals("https://h/osp/images/appmark_default.png", url(OSPImagePool.ID_DEFAULT_CARD_IMAGE_SET, null));

        // Unknown image: the embedded "image not available" of the pool, its size and label.
        assertNull(m_pool.getImageSet("t1", "svc", "nosuch"));
        final String missing = url("nosuch", Locale.ENGLISH);
        // The not-available image belongs to the client "SystemDefault", stored as embedded under
        // its own set.
        assertTrue(missing.startsWith("https://h/osp/images/pool/SystemDefault/Embedded/ImageNotAvailable/"), missing);
        assertTrue(new File(m_pool.getImageFilePath("t1", "svc", "nosuch", null)).isFile());
        assertEquals("Image not available", m_pool.getImageLabel("t1", "svc", "nosuch", null));
        // Its size bounded to 100 by 100 comes back as 100 by 100.
        assertEquals(new Dimension(100, 100),
            m_pool.getImageBoundedDimensions("t1", "svc", "nosuch", null, 100, 100));

        // Removing the client removes its embedded files.
        m_pool.getImagePool().remove(CLIENT);
        // The embedded file written for the client is deleted when the client is removed.
        assertFalse(new File(file).exists());
    }

    @Test
    void anImageForTheLocaleOrItsLanguageIsChosenBeforeTheAllLocalesImage() throws Exception
    {
        // "a" comes before "b" in the set's map: the all-locales image is met first.
        final ImageSet set = new ImageSet("s", "S", ImageSet.DIMENSION_UNKNOWN, ImageSet.DIMENSION_UNKNOWN);
        set.add(new ImageExternal("a", "Any", null, "*", MediaType.IMAGE_PNG, "a.png"));
        // The locale list "en_GB#fr" covers Locale.UK exactly and Locale.CANADA_FRENCH (fr_CA) by
        // language, so both pick "English"; Italian and null match neither and get "Any".
        set.add(new ImageExternal("b", "English", null, "en_GB#fr", MediaType.IMAGE_PNG, "b.png"));
        m_pool.getImagePool().add(CLIENT, set);

        assertEquals("English", m_pool.getImageLabel("t1", "svc", "s", Locale.UK));
        assertEquals("English", m_pool.getImageLabel("t1", "svc", "s", Locale.CANADA_FRENCH));
        assertEquals("Any", m_pool.getImageLabel("t1", "svc", "s", Locale.ITALIAN));
        assertEquals("Any", m_pool.getImageLabel("t1", "svc", "s", null));
    }
}
