package internal.osp.framework.config;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.schema.base.ReferenceUtil;

import java.io.File;

/**
 * Resolves the references of a tenant while it is being loaded: a service reference resolves to its configuration
 * file <code>&lt;baseConfigDir&gt;/services/&lt;id&gt;cfg.xml</code>, every other reference is resolved by the tenant.
 */
public class ServiceFileSystemReferenceResolver
implements ReferenceResolver
{
    private final CFGOTenant m_tenant;
    private final File m_baseConfigDir;

    /**
     * @param tenant The tenant being loaded.
     * @param baseConfigDir The tenant's configuration directory.
     */
    public ServiceFileSystemReferenceResolver(final CFGOTenant tenant, final File baseConfigDir)
    {
        m_tenant = tenant;
        m_baseConfigDir = baseConfigDir;
    }

    @Override
    public TernaryValue isResolvable(final String id, final ReferenceType type)
    {
        // Services are judged by their configuration file alone, not by the tenant.
        if (type == ReferenceType.SERVICE)
        {
            return getServiceFile(id) != null ? TernaryValue.TRUE : TernaryValue.FALSE;
        }
        return m_tenant.isResolvable(id, type);
    }

    @Override
    public TernaryValue isResolvable(final int id, final ReferenceType type)
    {
        // A numeric id names no service file, so the tenant judges every numeric reference.
        return m_tenant.isResolvable(id, type);
    }

    /**
     * A service reference resolves to its configuration {@link File}; other references are resolved by the tenant.
     */
    @Override
    public <T> T resolve(final String id, final ReferenceType type, final Class<? extends T> cls)
    {
        if (type == ReferenceType.SERVICE)
        {
            // The value handed on is the service's File, not a service configuration.
            return ReferenceUtil.returnOrDelegate(id, type, cls, getServiceFile(id), null);
        }
        return m_tenant.resolve(id, type, cls);
    }

    @Override
    public <T> T resolve(final int id, final ReferenceType type, final Class<? extends T> cls)
    {
        return m_tenant.resolve(id, type, cls);
    }

    private File getServiceFile(final String id)
    {
        // An undefined id or a missing directory gives null, so isResolvable reports FALSE.
        if (!StringUtil.isDefined(id) || null == m_baseConfigDir)
        {
            return null;
        }

        // Following the naming in the class comment, id "log" gives
        // <baseConfigDir>/services/logcfg.xml.
        final File file = new File(new File(m_baseConfigDir, OSPConfigurationCache.DIR_SERVICES),
            id + OSPConfigurationCache.FILESUFFIX_SERVICECFG);

        // Only an existing regular file counts. A directory of that name does not.
        return file.isFile() ? file : null;
    }
}
