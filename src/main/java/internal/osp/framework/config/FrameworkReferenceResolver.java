package internal.osp.framework.config;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.schema.base.ReferenceUtil;

/**
 * Resolves the references of a system configuration and of its tenants at framework level: tenant references
 * against the tenants of the system, service references against the services of its tenants. The framework cannot
 * judge the other reference types, so they are reported as undetermined.
 */
public class FrameworkReferenceResolver
implements ReferenceResolver
{
    private final CFGOOSP m_system;

    /**
     * @param system The system configuration.
     */
    public FrameworkReferenceResolver(final CFGOOSP system)
    {
        m_system = system;
    }

    @Override
    public TernaryValue isResolvable(final String id, final ReferenceType type)
    {
        if (type == ReferenceType.TENANT || type == ReferenceType.SERVICE)
        {
            // Object.class is passed because only whether something is found matters here, not its
            // type.
            return resolve(id, type, Object.class) != null ? TernaryValue.TRUE : TernaryValue.FALSE;
        }
        return TernaryValue.UNDEFINED;
    }

    @Override
    public TernaryValue isResolvable(final int id, final ReferenceType type)
    {
        // Numeric references are never judged at framework level.
        return TernaryValue.UNDEFINED;
    }

    @Override
    public <T> T resolve(final String id, final ReferenceType type, final Class<? extends T> cls)
    {
        Object instance = null;

        // A null system or an undefined id leaves instance null, and
        // ReferenceUtil.returnOrDelegate then gets nothing to return.
        if (null != m_system && StringUtil.isDefined(id))
        {
            if (type == ReferenceType.TENANT)
            {
                instance = m_system.getTenantUnqualified(id);
            }
            else if (type == ReferenceType.SERVICE)
            {
                // The first tenant that defines the service wins, in the order getAllTenants
                // gives. The same id in a later tenant is never reached.
                for (final CFGOTenant tenant : m_system.getAllTenants())
                {
                    instance = tenant.getService(id);
                    if (null != instance)
                    {
                        break;
                    }
                }
            }
        }
        return ReferenceUtil.returnOrDelegate(id, type, cls, instance, null);
    }

    @Override
    public <T> T resolve(final int id, final ReferenceType type, final Class<? extends T> cls)
    {
        // Numeric references never resolve here.
        return null;
    }
}
