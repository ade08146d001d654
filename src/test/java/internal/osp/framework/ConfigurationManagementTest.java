/*
 * Tests configuration management on one embedded webapp that is started once for the class in a
 * temporary directory, with an OSPConfigurationCache over its WEB-INF holding the named sets
 * CURRENT and PENDING. The first test edits a pending copy, promotes it to current and merges it
 * into the running OSPContext, then starts and stops a tenant that the change added. The second
 * zips the current system and t1 configuration and checks the download headers. It then unzips the
 * archive over edited files inside a FileBackup whose restore brings the edits back, and finally
 * unzips once more without a backup. Both tests share the static webapp and cache.
 */
package internal.osp.framework;

import static internal.osp.framework.config.OSPConfigurationCache.CURRENT;
import static internal.osp.framework.config.OSPConfigurationCache.PENDING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.content.ZipContent;
import internal.atlaslite.jcce.net.content.ZipContentWriter;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.configuration.ConfigurationUtil;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.servlet.EmbeddedWebapp;
import internal.osp.framework.system.SystemHandlerUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Configuration management on the started example webapp: the configuration cache (current and pending sets), the
 * tenant restart that picks a change up, and the zip of the configuration with its unzip under a file backup.
 */
class ConfigurationManagementTest
{
    /**
     * Shared by both tests: JUnit creates it before start runs, and the webapp is laid out under
     * it.
     */
    @TempDir
    static Path s_dir;

    private static EmbeddedWebapp s_webapp;

    private static OSPConfigurationCache s_cache;

    @BeforeAll
    static void start() throws Exception
    {
        // The empty callback leaves the example webapp unchanged before it starts.
        s_webapp = EmbeddedWebapp.start(s_dir, webapp -> { });
        // The cache reads its sets from the started webapp's WEB-INF, so it can only be built
        // after the start.
        s_cache = new OSPConfigurationCache(s_webapp.getWebapp().resolve("WEB-INF").toFile());
    }

    @AfterAll
    static void stop() throws Exception
    {
        s_webapp.close();
    }

    @Test
    void pendingChangesMovedToCurrentReachTheRunningTenants() throws Exception
    {
        // The pending set begins as a copy of current, so the edits below leave current alone
        // until the promotion.
        s_cache.duplicate(CURRENT, PENDING);
        final SystemConfiguration pending = s_cache.get(PENDING);
        final CFGOOSP system = pending.getSystem();
        // Copies t1 from the pending system under a new display name; the log check near the end
        // looks for this name.
        final CFGOTenant renamed = new CFGOTenant("t1", "Tenant renamed", system.getTenantUnqualified("t1"));
        renamed.setXmlSource(null); // written from its values, not from the XML it was copied from
        OSPConfigurationCache.set(system, renamed);
        // Makes t2's XML by replacing text in t1's file: every "t1" becomes "t2" and every "one"
        // becomes "two", so the id and the names change together.
        final String t2 = Files.readString(s_webapp.getWebapp().resolve("WEB-INF/conf/current/t1/tenantcfg.xml"))
            .replace("t1", "t2").replace("one", "two");
        // Parses the derived XML with the cache's tenant class loader and adds the result to the
        // pending system as a second tenant.
        OSPConfigurationCache.set(system, ConfigurationUtil.loadConfigStream(new ByteArrayInputStream(t2.getBytes(StandardCharsets.UTF_8)),
            CFGOTenant.getFactory(s_cache.getTenantClassLoaderSupplier()), null, null), null);
        // The edited set must be stored back first; only then does duplicating PENDING to CURRENT
        // carry the rename and t2 across.
        s_cache.put(PENDING, pending);
        s_cache.duplicate(PENDING, CURRENT);
        // remove returns true because a pending set existed; afterwards PENDING is gone, while
        // CURRENT keeps the promoted copy.
        assertTrue(s_cache.remove(PENDING));
        assertFalse(s_cache.exists(PENDING));

        final OSPContext context = OSPContext.getOSPContext();
        final SystemConfiguration current = s_cache.get(CURRENT);
        OSPConfigurationCache.merge(context.getConfig(), current.getSystem()); // adds t2 to the running configuration
        // t2 exists in the running configuration only after the merge, and once started its
        // heartbeat must answer 200.
        context.start("t2");
        assertEquals(200, s_webapp.get("/heartbeat/t2").statusCode());
        // Installing current as the running configuration and then setting t1 restarts t1 under
        // its new name, which the log then shows.
        context.setConfig(current);
        context.set("t1");
        assertTrue(s_webapp.readLog().contains("Tenant renamed (t1) started."));
        // Stopping t2 removes it from the context altogether.
        context.stop("t2");
        assertNull(context.getTenant("t2"));
    }

    @Test
    void configurationZipIsUnzippedUnderABackupThatRestores() throws Exception
    {
        // Both files under the current directory are read first, so that the end of the test can
        // compare against their contents.
        final File current = s_cache.getCurrentConfigDirectory();
        final Path ospcfg = current.toPath().resolve("ospcfg.xml");
        final Path tenantcfg = current.toPath().resolve("t1/tenantcfg.xml");
        final String[] saved = { Files.readString(ospcfg), Files.readString(tenantcfg) };
        final ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // A request context for t1; the disposition headers below are set on its responder, and
        // the finally block removes it from the thread.
        final OSPRequestContext rc = new OSPRequestContext(null, OSPContext.getOSPContext().getTenant("t1"));
        try (LogMessageBuilder log = new LogMessageBuilder(Level.FINER, OSPLogging.getLogger()))
        {
            final SystemConfiguration config = s_cache.get(CURRENT);
            // A LinkedHashMap keeps insertion order, so the system file comes before the tenant
            // directory in the archive.
            final Map<ZipEntry, InputStream> entries = new LinkedHashMap<>();
            SystemHandlerUtil.addConfigToZip(entries, ospcfg.toFile(), config.getSystem(), log, 0);
            SystemHandlerUtil.addFileToZip(entries, s_cache.getCurrentConfigTenantDirectory("t1"), log, 0);
            final ZipContentWriter writer = new ZipContentWriter();
            SystemHandlerUtil.addToZip(writer, entries.entrySet(), log, 0);
            // The whole archive stays in memory, and its bytes become the upload that is unzipped
            // below.
            writer.writeContent(zip);

            // The responder needs a request interface, so the first HTTP interface of t1 is used.
            rc.setRequestInterface(rc.getTenant().getHttpInterfaces().iterator().next());
            SystemHandlerUtil.addZipFileDispositionHeader();
            // Without a tenant the file name is osp-system-localhost- followed by 14 digits;
            // passing t1 turns it into osp-tenant-t1-localhost- followed by 14 digits.
            assertTrue(rc.getUIResponder().getHeaders().get("Content-Disposition").iterator().next()
                .matches("attachment;filename=osp-system-localhost-\\d{14}\\.zip"));
            SystemHandlerUtil.addZipFileDispositionHeader(config.getSystem().getTenantUnqualified("t1"));
            assertTrue(rc.getUIResponder().getHeaders().get("Content-Disposition").iterator().next()
                .matches("attachment;filename=osp-tenant-t1-localhost-\\d{14}\\.zip"));

            // Overwrites both files so that the unzip and the restore each produce a visible
            // change.
            Files.writeString(ospcfg, "edited");
            Files.writeString(tenantcfg, "edited");
            final ZipContent upload = new ZipContent(zip.toByteArray());
            // The directory the entries are written under, chosen from the upload, the cache and
            // the current directory.
            final File root = SystemHandlerUtil.getZipRoot(upload, s_cache, current);
            try (FileBackup backup = new FileBackup())
            {
                // With a backup, the unzip records the files it replaces, so restore below puts
                // the edited contents back.
                SystemHandlerUtil.unzip(root, backup, upload, null, log, 0);
                assertEquals(saved[0], Files.readString(ospcfg));
                assertEquals(saved[1], Files.readString(tenantcfg));
                backup.restore();
                assertEquals("edited", Files.readString(ospcfg));
                assertEquals("edited", Files.readString(tenantcfg));
            }
            // With no backup, this unzip writes the saved contents again and records nothing to
            // undo.
            SystemHandlerUtil.unzip(root, null, upload, null, log, 0);
        }
        finally
        {
            rc.removeThreadLocal();
        }
        // After the final unzip, t1's file matches what was read at the start, and the cache still
        // reads t1 with its id.
        assertEquals(saved[1], Files.readString(tenantcfg));
        assertEquals("t1", s_cache.get(CURRENT).getSystem().getTenantUnqualified("t1").getId());
    }
}
