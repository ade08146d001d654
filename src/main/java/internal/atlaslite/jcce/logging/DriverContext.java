package internal.atlaslite.jcce.logging;

import java.io.File;
import java.util.logging.Level;

import javax.net.ssl.SSLSocketFactory;

/**
 * The environment handed to a logging driver: TLS socket factory, default log directory and a logger for the
 * driver's own messages.
 */
public interface DriverContext
{
    SSLSocketFactory getSSLSocketFactory();

    /**
     * @return the directory relative log file names are resolved against; may be null
     */
    File getDefaultLogDir();

    /**
     * @return where a driver reports its own trouble; by default the console (WARNING and above), so that a
     *         log driver never logs into itself
     */
    default CommonLogger getLogger()
    {
        // Each call builds a new console logger, so a driver that logs often should keep the one
        // it got.
        return new ConsoleCommonLogger(Level.WARNING);
    }
}
