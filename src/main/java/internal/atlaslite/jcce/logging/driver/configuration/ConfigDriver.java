package internal.atlaslite.jcce.logging.driver.configuration;

/**
 * The common type of the configurations of logging drivers.
 */
public interface ConfigDriver
{
}
