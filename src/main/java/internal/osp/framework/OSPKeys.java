package internal.osp.framework;

import internal.atlaslite.jcce.crypto.HmacAlgorithm;

/**
 * Tenant key material.
 * <p>
 * Symmetric keys live in keystores under aliases of the form {@code SymmetricKey-<algorithm>-<index>};
 * keys of one application or tenant are qualified as {@code <id>.SymmetricKey-<algorithm>-<index>}, and keys
 * made from OAuth client secrets as {@code SymmetricKey-<algorithm>-<appId>:<serviceId>:<kind>:<clientId>}.
 */
public interface OSPKeys
{
    /** The prefix of every symmetric key alias. */
    String SYMMETRIC_KEY_ALIAS_PREFIX = "SymmetricKey-";

    /**
     * The alias of a shared symmetric key.
     *
     * @param algorithm The key algorithm, e.g. "AES" or "HmacSHA256".
     * @param index     The key index (see SymmetricKeyIdentifiers).
     *
     * @return {@code SymmetricKey-<algorithm>-<index>}.
     */
    static String constructKeyAlias(final String algorithm, final int index)
    {
        return SYMMETRIC_KEY_ALIAS_PREFIX + algorithm + '-' + index;
    }

    /**
     * The alias of a shared HMAC key.
     *
     * @param algorithm The HMAC algorithm.
     * @param index     The key index.
     *
     * @return {@code SymmetricKey-<JCA name>-<index>}.
     */
    static String constructKeyAlias(final HmacAlgorithm algorithm, final int index)
    {
        return constructKeyAlias(algorithm.getName(), index);
    }

    /**
     * The alias of a symmetric key of one application or tenant.
     *
     * @param algorithm     The key algorithm.
     * @param appOrTenantId The application or tenant identifier; null or empty for a shared key.
     * @param index         The key index.
     *
     * @return {@code <id>.SymmetricKey-<algorithm>-<index>}, or the shared alias without an identifier.
     */
    static String constructKeyAlias(final String algorithm, final String appOrTenantId, final int index)
    {
        final String alias = constructKeyAlias(algorithm, index);

        return ((appOrTenantId == null) || appOrTenantId.isEmpty()) ? alias : appOrTenantId + '.' + alias;
    }

    /**
     * The alias of a key made from a client secret.
     *
     * @param algorithm The JWA algorithm, e.g. "HS256".
     * @param appId     The application identifier.
     * @param serviceId The service that authenticates the client, e.g. "auth".
     * @param kind      The kind of client, e.g. "oauth2".
     * @param clientId  The client identifier.
     *
     * @return {@code SymmetricKey-<algorithm>-<appId>:<serviceId>:<kind>:<clientId>}.
     */
    static String constructKeyAlias(
            final String algorithm,
            final String appId,
            final String serviceId,
            final String kind,
            final String clientId)
    {
        return SYMMETRIC_KEY_ALIAS_PREFIX + algorithm + '-' + appId + ':' + serviceId + ':' + kind + ':' + clientId;
    }
}
