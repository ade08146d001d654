package internal.osp.framework.configuration.schema.logging;

import internal.atlaslite.jcce.logging.ConfigLogging;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;
import internal.atlaslite.jcce.xml.w3c.ExecutableConfig;

//==============================================================================
/**
 * <p>
 * Interface for a Logger XML Configuration Object (CFGO).
 *
 */
public interface CFGOLogger extends ExecutableConfig, ConfigDriver
{
    /**
     * Obtain the Logging Type represented by this CFGO.
     *
     * @return Logging Type represented by this CFGO.
     */
    public ConfigLogging.LoggingType getDriverType();


    /**
     * Obtain a duplicate copy of this Logger.
     *
     * @return a duplicate copy, never null.
     */
    public CFGOLogger cloneLogger();

}   // End interface CFGOLogger.
