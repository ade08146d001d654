package internal.osp.framework;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.exception.OSPKeyStoreUnavailableException;
import internal.osp.framework.exception.OSPTrustStoreUnavailableException;

import java.security.cert.Certificate;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust interface for the OSP, providing various utility methods related to truststore managed by
 * an implementation.  The implementation, based on the configured truststore,
 * provides trustManager and secure socket factory objects as required.
 */
public interface OSPTrust
{

    /**
     * Construct an instance of trust manager to be used at the access subsystem level.
     *
     * @param config provides configuration/access parameters.
     * @return new trust manager instance.
     *
     * @throws OSPTrustStoreUnavailableException if unable to initialize a trust manager due to problems with truststore.
     * @throws OSPKeyStoreUnavailableException if unable to initialize a trust manager due to problems with the keystore.
     * @throws CoreInitializationException If some other failure condition occurs preventing initialization of the service.
     */
    static OSPTrust construct(CFGOOSP config)
            throws OSPTrustStoreUnavailableException,
                   OSPKeyStoreUnavailableException,
                   CoreInitializationException
    {
        // The FIPS implementation is chosen only when FIPS mode is on and no password loader is
        // configured. With a password loader the standard implementation is used even in FIPS
        // mode.
        if (OSPContext.getOSPContext().isFipsMode() && config.getPasswordLoader() == null)
            return new SystemFipsTrustImpl(config);
        return new SystemStandardTrustImpl(config);
    }

    /**
     * Indicates if access is allowed to the specified tenant.
     *
     * @param tenantId the tenantId to check
     * @return true if access allowed, otherwise false
     */
    boolean allowAccess(Long tenantId);

    /**
     * Performs notification of tenant shut down. Allocated resources can
     * be disposed of as applicable.
     *
     * @param tenantName the name of the tenant being shut down
     */
    static void notifyTenantShutdown (String tenantName)
    {
        // This is static, so the notice goes to TrustImpl as a whole rather than to any single
        // OSPTrust instance.
        TrustImpl.notifyTenantShutdown(tenantName);
    }

    /**
     * Accessible truststore held by the trustManager.
     *
     * @return OSPTrustStore
     */
    OSPTrustStore getTruststore();

    /**
     * Accessible OCSP truststore held by the trustManager.
     *
     * @return OSPTrustStore
     */
    OSPTrustStore getOCSPTruststore();

    /**
     * Basic SSL properties for this OSP
     *
     * @return Properties
     */
    Properties getSecurityProperties();

    /**
     * Retrieve this instance of access' TrustManager
     *
     * @return X509TrustManager
     */
    X509TrustManager getTrustManager();

    /**
     * Returns the access' SSLSocketFactory for this OSP instance derived
     * from socket broker configuration.
     *
     * @return SSLSocketFactory
     */
    SSLSocketFactory getSocketFactory();

    /**
     * Returns the TLS client certificate chain.  If mutual authentication
     * is not used, a null is returned.
     *
     * @return certificate array or null
     */
    Certificate[] getTlsClientCertChain();

    /** Used to identify the type of trust being managed - 'system access' */
    String SYSTEM_ACCESS = "SystemAccess";

}
