package internal.osp.framework;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.exception.OSPKeyStoreUnavailableException;
import internal.osp.framework.exception.OSPTrustStoreUnavailableException;
import internal.osp.framework.logging.OSPLogging;

/**
 * The trust of the OSP system (not of a tenant) when FIPS mode is off (or a password loader supplies the keystore passwords).
 *
 */
public class SystemStandardTrustImpl
    extends StandardTrustImpl
{
    /**
     * @param config The OSP configuration; keystores with a relative path are searched for under the
     *               configuration context directory as well as the usual certificate directories.
     */
    public SystemStandardTrustImpl(final CFGOOSP config)
        throws OSPTrustStoreUnavailableException,
               OSPKeyStoreUnavailableException,
               CoreInitializationException
    {
        // The configuration context directory is read from the current OSP context when the trust
        // is built. Whether validation errors are mitigated follows the configuration flag.
        super(config, OSPLogging.getLogger(), OSPContext.getOSPContext().getConfigContextDir(), null, false,
            config.isMitigateValidationErrors());
    }

    /**
     * @return null: the system trust belongs to no tenant.
     */
    @Override
    protected String getTenantId()
    {
        // null marks this trust as the system's rather than a tenant's.
        return null;
    }
}
