package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.enumerations.TernaryValue;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The parts of trust-store based TLS socket factories: the factory parameters and a trust manager that also
 * checks the validity period of every certificate of a chain, the trust anchor included.
 */
public final class TrustStoreSSLSocketFactory
{
    /** Whether certificate expiration is checked when it is not configured. */
    public static final boolean DEFAULT_CHECK_EXPIRATION = true;

    /**
     * The parameters of a trust-store socket factory.
     */
    public static class FactoryParameters
    {
        /**
         * UNDEFINED means not configured; a null value is never stored here.
         */
        private TernaryValue m_checkExpiration = TernaryValue.UNDEFINED;

        /**
         * @param checkExpiration Whether certificates are checked for expiration; UNDEFINED (or null) for the default.
         * @return This object.
         */
        public FactoryParameters setCheckExpiration(final TernaryValue checkExpiration)
        {
            m_checkExpiration = (checkExpiration == null) ? TernaryValue.UNDEFINED : checkExpiration;
            return this;
        }

        /**
         * @return Whether certificates are checked for expiration, the default ({@value #DEFAULT_CHECK_EXPIRATION})
         *         applied.
         */
        public boolean getEffectiveCheckExpiration()
        {
            // Only TRUE enables the check when set: UNDEFINED gives the default, and any other
            // value gives false.
            return (m_checkExpiration == TernaryValue.UNDEFINED) ? DEFAULT_CHECK_EXPIRATION
                                                                 : (m_checkExpiration == TernaryValue.TRUE);
        }
    }

    /**
     * A trust manager that delegates, then checks that every certificate of the chain is within its validity
     * period.
     */
    public static class CheckExpTrustManager implements X509TrustManager
    {
        private final X509TrustManager m_delegate;

        public CheckExpTrustManager(final X509TrustManager delegate)
        {
            m_delegate = delegate;
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException
        {
            // The delegate runs first, so a chain it rejects fails with its exception before the
            // validity check runs.
            m_delegate.checkClientTrusted(chain, authType);
            checkValidity(chain);
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException
        {
            m_delegate.checkServerTrusted(chain, authType);
            checkValidity(chain);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return m_delegate.getAcceptedIssuers();
        }

        private static void checkValidity(final X509Certificate[] chain) throws CertificateException
        {
            // A null chain passes this check, and the delegate alone decides on it.
            if (chain != null)
            {
                for (X509Certificate cert : chain)
                {
                    // The check uses the current time. An expired or not-yet-valid certificate
                    // throws a CertificateException, which fails the handshake.
                    cert.checkValidity();
                }
            }
        }
    }

    private TrustStoreSSLSocketFactory()
    {
    }
}
