package internal.osp.framework.logging;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.logging.ConfigLogging;
import internal.atlaslite.jcce.logging.entry.schema.LevelFields;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.configuration.schema.logging.CFGOFileLogger;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts file drivers as OSPContext.startLoggingDrivers does (OSPLogging.initialize, then add) and logs and audits
 * through OSPLogging, the way the framework does; the lines land in ShareableLoggerBaseEx's file driver.
 */
class OSPLoggingTest
{
    @TempDir
    Path m_dir;

    @AfterEach
    void stop() throws Exception
    {
        OSPLogging.deinitialize();
    }

    /** A file logger element as the framework's configuration gives it (file "<id>.log", driver FileLoggingDriver). */
    private static CFGOFileLogger logger(final String id, final Level level, final ConfigLogging.LoggingType type)
    {
        final CFGOFileLogger logger = new CFGOFileLogger(id, null);
        logger.setLevel(level);
        logger.setDriverType(type);
        return logger;
    }

    @Test
    void fileDriversWriteWhatIsAtOrAboveTheirLevel() throws Exception
    {
        OSPLogging.initialize(m_dir.toFile());
        OSPLogging.add(null, logger("osp", Level.INFO, ConfigLogging.LoggingType.FILE), null);
        OSPLogging.add(null, logger("audit", Level.WARNING, ConfigLogging.LoggingType.AUDIT), null);

        OSPLogging.logInfo("info kept");
        OSPLogging.logFine("fine left out");
        OSPLogging.log(OSPLogging.buildConfigurationLog("entry kept", Level.SEVERE));
        OSPLogging.log(OSPLogging.buildConfigurationLog("entry left out", Level.FINE));
        OSPLogging.audit(OSPLogging.buildLifeCycleAudit(XdasTaxonomy.XDAS_AE_START_SYS, Level.WARNING));
        OSPLogging.audit(OSPLogging.buildLifeCycleAudit(XdasTaxonomy.XDAS_AE_SHUTDOWN_SYS, Level.INFO));

        final String log = Files.readString(m_dir.resolve("osp.log"));
        final String audit = Files.readString(m_dir.resolve("audit.log"));
        assertTrue(log.contains("info kept") && log.contains("entry kept") && log.contains("[OSP]"), log);
        assertFalse(log.contains("left out") || log.contains("StartSystem"), log);
        assertTrue(audit.contains("StartSystem") && audit.contains("LifeCycle"), audit);
        assertFalse(audit.contains("StopSystem") || audit.contains("kept"), audit);

        // switched to the most verbose level and back
        OSPLogging.setAllFileLoggersToMostVerboseLevel();
        OSPLogging.logFine("fine while verbose");
        OSPLogging.revertAllFileLoggersToOriginalLevel();
        OSPLogging.logFine("fine after revert");
        OSPLogging.setLogLevel(Level.FINE);
        OSPLogging.revertAllFileLoggersToOriginalLevel();
        OSPLogging.logFine("fine after second revert");
        OSPLogging.setAllFileLoggersToMostVerboseLevel();
        OSPLogging.setLogLevel(Level.INFO);
        OSPLogging.revertAllFileLoggersToOriginalLevel();
        OSPLogging.setAllFileLoggersToMostVerboseLevel();
        OSPLogging.logFine("fine verbose again");
        final String after = Files.readString(m_dir.resolve("osp.log"));
        assertTrue(after.contains("fine while verbose") && !after.contains("fine after"), after);
        assertTrue(after.contains("fine verbose again"), after);
    }

    @Test
    void jsonFileDriverQuotesATimeStampGivenInMilliseconds() throws Exception
    {
        final String xml = "<ospcfg:FileLogger xmlns:ospcfg=\"uri.osp.xml.config.05.2015\" id=\"json\" level=\"INFO\""
            + " outputFormat=\"JSON\" fieldFormatIds=\"timestamp,logData\"/>";
        OSPLogging.initialize(m_dir.toFile());
        OSPLogging.add(null, CFGOFileLogger.getFactory().newInstance(XMLUtil.documentFromInputStream(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement()), null);

        OSPLogging.log(OSPLogging.buildConfigurationLog("json entry", Level.SEVERE).put(LevelFields.FIELD_TIMESTAMP, 0L));

        final String log = Files.readString(m_dir.resolve("json.log"));
        assertTrue(log.contains("\"timestamp\":\"1970-01-01T00:00:00Z\""), log);
    }
}
