package internal.atlaslite.jcce.logging.driver.configuration;

import internal.atlaslite.jcce.logging.ConfigLogging;

/**
 * The configuration of a driver that writes its lines to a file.
 */
public interface ConfigFileLoggingDriver extends ConfigLoggingDriver, ConfigLogging
{
    /**
     * @return the file; a relative name is resolved against the default log directory of the driver context
     */
    String getFileName();
}
