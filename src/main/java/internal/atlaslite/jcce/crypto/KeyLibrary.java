package internal.atlaslite.jcce.crypto;

import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * A store of keys, certificates and certificate chains addressed by alias.
 */
public interface KeyLibrary
{
    /**
     * @return the key of the alias, or null
     */
    Key getKey(String alias);

    /**
     * @return the certificate of the alias, or null
     */
    Certificate getCertificate(String alias);

    /**
     * @return the certificate chain of the alias, leaf first, or null
     */
    X509Certificate[] getCertificateChain(String alias);

    boolean containsAlias(String alias);

    /**
     * Aliases are the keys that every other method of this interface takes.
     */
    Iterable<String> aliases();

    /**
     * Adds or replaces the key of an alias.
     */
    void addKey(Key key, String alias);
}
