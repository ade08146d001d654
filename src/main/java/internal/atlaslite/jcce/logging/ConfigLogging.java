package internal.atlaslite.jcce.logging;

import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;

/**
 * A driver configuration that says which role its driver plays: a log (FILE) driver receives log entries, an
 * AUDIT driver receives audit events (see DriverSet).
 */
public interface ConfigLogging extends ConfigDriver
{
    /**
     * The role of a logging driver.
     */
    enum LoggingType
    {
        /** receives log entries */
        FILE,
        /** receives audit events */
        AUDIT
    }

    LoggingType getDriverType();
}
