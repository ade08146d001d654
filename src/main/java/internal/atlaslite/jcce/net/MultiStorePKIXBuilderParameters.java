package internal.atlaslite.jcce.net;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * PKIX builder parameters whose trust anchors come from several key stores.
 */
public class MultiStorePKIXBuilderParameters extends PKIXBuilderParameters
{
    /**
     * @param anchors The trust anchors, e.g. from {@link #getTrustAnchors(Collection)}; not empty.
     * @throws InvalidAlgorithmParameterException If {@code anchors} is empty.
     */
    public MultiStorePKIXBuilderParameters(final Set<TrustAnchor> anchors) throws InvalidAlgorithmParameterException
    {
        // The empty selector sets no target constraints, so the caller sets the certificate to
        // build a path to. An empty anchor set makes the superclass constructor throw.
        super(anchors, new X509CertSelector());
    }

    /**
     * @param stores Key stores.
     * @return A trust anchor for each X.509 trusted-certificate entry of the stores.
     * @throws KeyStoreException If a store is not loaded.
     */
    public static Set<TrustAnchor> getTrustAnchors(final Collection<? extends KeyStore> stores) throws KeyStoreException
    {
        // A null collection gives an empty set, and the constructor rejects an empty set.
        Set<TrustAnchor> anchors = new HashSet<>();
        if (stores != null)
        {
            for (KeyStore ks : stores)
            {
                for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();)
                {
                    String alias = aliases.nextElement();
                    // Only trusted-certificate entries count. Key entries are skipped even though
                    // they hold certificate chains.
                    if (ks.isCertificateEntry(alias))
                    {
                        Certificate cert = ks.getCertificate(alias);
                        if (cert instanceof X509Certificate)
                        {
                            // A null name-constraints argument means the anchor limits no names.
                            anchors.add(new TrustAnchor((X509Certificate) cert, null));
                        }
                    }
                }
            }
        }
        return anchors;
    }
}
