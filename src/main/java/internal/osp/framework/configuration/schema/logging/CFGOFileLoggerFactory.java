package internal.osp.framework.configuration.schema.logging;

import internal.atlaslite.jcce.xml.w3c.ExecutableFactoryImpl;

/**
 * The {@link LoggerDriverFactory} of the file log driver: builds {@link CFGOFileLogger} from FileLogger elements.
 * Registered in META-INF/services for {@link java.util.ServiceLoader}.
 */
public class CFGOFileLoggerFactory extends ExecutableFactoryImpl<CFGOLogger> implements LoggerDriverFactory
{
    public CFGOFileLoggerFactory()
    {
        // ServiceLoader needs this public no-argument constructor; the factory that builds
        // CFGOFileLogger comes from CFGOFileLogger itself.
        super(CFGOFileLogger.getFactory());
    }
}
