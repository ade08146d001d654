package internal.osp.framework.config;

import internal.osp.framework.configuration.schema.CFGOBootstrap;
import internal.osp.framework.configuration.schema.CFGOOSP;

/**
 * A loaded system configuration: the OSP configuration (ospcfg.xml with its tenants) and the bootstrap configuration
 * (bootstrapcfg.xml) it was loaded with.
 */
public class SystemConfiguration
{
    /**
     * Both fields may be null and are fixed at construction. The references are stored as given.
     */
    private final CFGOOSP m_system;
    private final CFGOBootstrap m_bootstrap;

    /**
     * @param system The OSP configuration (may be null).
     * @param bootstrap The bootstrap configuration (may be null).
     */
    public SystemConfiguration(final CFGOOSP system, final CFGOBootstrap bootstrap)
    {
        m_system = system;
        m_bootstrap = bootstrap;
    }

    /**
     * @return The OSP configuration, or null.
     */
    public CFGOOSP getSystem()
    {
        return m_system;
    }

    /**
     * @return The bootstrap configuration, or null when there is none.
     */
    public CFGOBootstrap getBootstrap()
    {
        return m_bootstrap;
    }
}
