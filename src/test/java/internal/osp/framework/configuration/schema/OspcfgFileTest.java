/*
 * Parses ospcfg.xml text given as strings into schema objects through ConfigurationUtil with
 * CFGOOSP's factory. It uses a class-loader provider that gives back the test's own loader for
 * every tenant. One test writes a configuration out with writeConfig, reloads it and compares the
 * objects. The other takes a table of refused attribute values and checks that strict validation
 * reports an error, while mitigated validation gives a warning naming the default and the getter
 * returns that default.
 */
package internal.osp.framework.configuration.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.validation.ValidationMessage;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.osp.framework.configuration.ConfigurationUtil;
import internal.osp.framework.configuration.schema.CFGOEntryPoint.Access;
import internal.osp.framework.configuration.schema.logging.CFGOFileLogger;
import internal.osp.framework.configuration.tenant.HasTenantClassLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads ospcfg.xml into the schema objects as OSPConfigurationCache does (ConfigurationUtil with CFGOOSP's factory),
 * validates it, and writes it back with ConfigurationUtil.writeConfig.
 */
class OspcfgFileTest
{
    /**
     * Every tenant gets the loader that loaded this test, so no tenant-specific classes are
     * needed; clearing does nothing.
     */
    private static final HasTenantClassLoader LOADERS = new HasTenantClassLoader()
    {
        @Override
        public ClassLoader getTenantClassLoader(final String tenant)
        {
            return OspcfgFileTest.class.getClassLoader();
        }

        @Override
        public void clearTenantClassLoader(final String tenant)
        {
        }
    };

    @TempDir
    Path m_dir;

    /**
     * Wraps the given children in an OSP root that declares the ospcfg namespace, then parses it
     * from UTF-8 bytes with empty Properties.
     */
    private static CFGOOSP load(final String children) throws Exception
    {
        final String xml = "<ospcfg:OSP xmlns:ospcfg=\"uri.osp.xml.config.05.2015\">" + children + "</ospcfg:OSP>";

        return ConfigurationUtil.loadConfigStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
            CFGOOSP.getFactory(LOADERS), new Properties(), null);
    }

    private static ValidationMessages validate(final CFGOOSP cfg, final boolean mitigate)
    {
        final ValidationMessages vm = new ValidationMessages();

        // The mitigation flag decides whether a refused value is reported as an error or as a
        // warning with the default used.
        vm.setMitigateErrors(mitigate);
        cfg.validate(vm);
        return vm;
    }

    @Test
    void fileReadWrittenAndReadAgainGivesEqualObjects() throws Exception
    {
        final CFGOOSP cfg = load("""
            <ospcfg:FileLogger id="main" level="FINE" fileName="osp.log" type="audit"/>
            <ospcfg:EntryPoint name="Main" access="open"/>
            <ospcfg:HealthCheck notificationDays="10" onHeartbeat="false">
              <ospcfg:HealthCheckPolicy type="Keys" notificationDays="5"/>
            </ospcfg:HealthCheck>
            <ospcfg:ThreadPool corePoolSize="4" maxPoolSize="40" keepAliveTime="1m" removeOnCancel="true"/>
            <ospcfg:Tenant id="t1">
              <ospcfg:CryptoAlgorithms><ospcfg:Encryption>AES</ospcfg:Encryption><ospcfg:MAC>HmacSHA256</ospcfg:MAC></ospcfg:CryptoAlgorithms>
              <ospcfg:Cookies httpOnly="true" base64CharsToReplace="=" base64ReplacementChars="."/>
            </ospcfg:Tenant>
            """);
        final ValidationMessages vm = validate(cfg, false);

        // The message supplier is called only if the assertion fails.
        assertTrue(vm.isEmpty(), vm::toString);
        final CFGOFileLogger logger = (CFGOFileLogger)cfg.getLogger("main");
        assertEquals(Level.FINE, logger.getLevel());
        assertEquals(Access.OPEN, cfg.getEntryPoints().iterator().next().getAccess());
        assertEquals(10, cfg.getHealthCheck().getNotificationDays());
        // The keepAliveTime "1m" is read as one minute, held as 60000 milliseconds.
        assertEquals(60000L, cfg.getThreadPool().getKeepAliveTime());
        assertEquals(".", String.valueOf(cfg.getTenantConfig("t1").getConfig().getCookies().getBase64ReplacementChars()));

        // without an XML source (a configuration changed in memory) writeConfig serializes the objects
        cfg.setXmlSource(null);
        final File file = m_dir.resolve("ospcfg.xml").toFile();
        // Writes to the temporary folder of this test, and the file is then loaded back through
        // the file-reading path.
        ConfigurationUtil.writeConfig(file, cfg);
        final CFGOOSP again = ConfigurationUtil.loadConfigFile(file, CFGOOSP.getFactory(LOADERS), new Properties(), null);

        // The whole configuration and the separate parts below must compare equal after the write
        // and reload.
        assertEquals(cfg, again);
        assertEquals(cfg.getTenantConfig("t1").getConfig().getCookies(), again.getTenantConfig("t1").getConfig().getCookies());
        assertEquals(cfg.getLoggers(), again.getLoggers());
        assertEquals(cfg.getTenantConfig("t1").getConfig().getCryptoAlgorithms(), again.getTenantConfig("t1").getConfig().getCryptoAlgorithms());
    }

    @Test
    void refusedValuesGiveAnErrorOrUnderMitigationAWarningAndTheDefault() throws Exception
    {
        record Case(String xml, Function<CFGOOSP, Object> value, Object expected) { }
        // Negative and non-numeric corePoolSize both end at 10, an unknown access value at CLOSED,
        // and negative notificationDays at 30.
        final Case[] cases = {
            new Case("<ospcfg:ThreadPool corePoolSize=\"-5\"/>", c -> c.getThreadPool().getCorePoolSize(), 10),
            new Case("<ospcfg:ThreadPool corePoolSize=\"abc\"/>", c -> c.getThreadPool().getCorePoolSize(), 10),
            new Case("<ospcfg:EntryPoint name=\"Main\" access=\"wide\"/>",
                c -> c.getEntryPoints().iterator().next().getAccess(), Access.CLOSED),
            new Case("<ospcfg:HealthCheck notificationDays=\"-5\"/>", c -> c.getHealthCheck().getNotificationDays(), 30) };

        for (final Case c : cases)
        {
            // Each mode gets its own freshly loaded object, so the strict run leaves nothing on
            // the object checked under mitigation.
            final ValidationMessages strict = validate(load(c.xml()), false);
            assertTrue(strict.anyErrors(), c.xml());

            final CFGOOSP cfg = load(c.xml());
            final ValidationMessages lenient = validate(cfg, true);
            assertFalse(lenient.anyErrors(), c.xml() + lenient);
            // Under mitigation the first message must be a warning, not an error.
            final ValidationMessage warning = lenient.getMessages().iterator().next();
            assertEquals(ValidationMessage.Level.WARNING, warning.getLevel(), c.xml());
            // For an Access value the message shows the constant's toXml() form; a number appears
            // as written, for example default value "10" will be used.
            final Object text = (c.expected() instanceof Access) ? ((Access)c.expected()).toXml() : c.expected();
            assertTrue(warning.getMessage().contains("default value \"" + text + "\" will be used"), warning.getMessage());
            assertEquals(c.expected(), c.value().apply(cfg), c.xml());
        }
    }
}
