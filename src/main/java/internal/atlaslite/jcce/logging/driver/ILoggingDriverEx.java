package internal.atlaslite.jcce.logging.driver;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;

import java.util.Map;
import java.util.logging.Level;

/**
 * A logging driver loaded by a DriverSet from the class named in its configuration. It needs a public
 * constructor taking (its configuration, DriverContext).
 */
public interface ILoggingDriverEx
{
    /**
     * Releases the destination.
     */
    void close() throws CoreException;

    void setLogLevel(Level level);

    boolean isLoggable(Level level);

    void log(LogEntry entry);

    Map<String, Object> populateMonitorData();

    void resetMonitorData();

    /**
     * @return true if this running driver can also serve config
     */
    boolean isShareable(ConfigDriver config);

    /**
     * Logs everything until revertLogLevel().
     */
    void setMostVerboseLogLevel();

    /**
     * Undoes setMostVerboseLogLevel().
     */
    void revertLogLevel() throws CoreException;

    /**
     * @return the most verbose level this driver writes; by default found through isLoggable()
     */
    default Level getLevel()
    {
        // Tried from most to least verbose, so the first loggable level is the most verbose
        // written; a driver taking INFO and above returns INFO.
        for (Level level : new Level[] {Level.FINEST, Level.FINER, Level.FINE, Level.CONFIG, Level.INFO,
                                        Level.WARNING, Level.SEVERE})
        {
            if (isLoggable(level))
            {
                return level;
            }
        }
        // Not even SEVERE is loggable.
        return Level.OFF;
    }

    /**
     * @return true if this driver, registered as an audit driver, writes such an event; false by default
     */
    default boolean isAuditable(final XdasTaxonomy taxonomy, final Level level)
    {
        // Without an override the driver declines every audit event.
        return false;
    }

    /**
     * Writes an audit event; does nothing by default.
     */
    default void audit(final AuditEvent event)
    {
    }
}
