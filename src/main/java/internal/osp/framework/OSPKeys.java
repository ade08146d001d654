package internal.osp.framework;

import internal.atlaslite.jcce.crypto.HmacAlgorithm;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The key material of a tenant, on top of its trust: key pairs and symmetric keys in a key library
 * (security property "internal.osp.framework.key-library").
 * <p>
 * Symmetric keys live in keystores under aliases of the form {@code SymmetricKey-<algorithm>-<index>};
 * keys of one application or tenant are qualified as {@code <id>.SymmetricKey-<algorithm>-<index>}, and keys
 * made from OAuth client secrets as {@code SymmetricKey-<algorithm>-<appId>:<serviceId>:<kind>:<clientId>}.
 */
public interface OSPKeys
    extends OSPTrust
{
    /** The prefix of every symmetric key alias. */
    String SYMMETRIC_KEY_ALIAS_PREFIX = "SymmetricKey-";

    /** The HMAC algorithms whose signing keys are always loaded. */
    Collection<HmacAlgorithm> DEFAULT_MAC_ALGORITHMS = Collections.unmodifiableList(Arrays.asList(
        HmacAlgorithm.HMAC_SHA1, HmacAlgorithm.HMAC_SHA_256, HmacAlgorithm.HMAC_SHA_384, HmacAlgorithm.HMAC_SHA_512));

    /** The symmetric encryption algorithms whose keys are always loaded. */
    Collection<String> DEFAULT_ENC_ALGORITHMS = Collections.unmodifiableList(Arrays.asList("AES"));

    /** Key library aliases: the encryption certificate (current and aged) to the alias of its private key. */
    Map<String, String> ENCRYPTION_ALIAS_PUBLIC_TO_PRIVATE = aliasMap(
        "internal.osp.framework.enc-cert", "internal.osp.framework.enc-pk",
        "internal.osp.framework.enc-cert-aged", "internal.osp.framework.enc-pk-aged");

    /** Key library aliases: the signing certificate chain (current and aged) to the alias of its certificate. */
    Map<String, String> SIGNING_CHAIN_ALIAS_TO_CERT_ALIAS = aliasMap(
        "internal.osp.framework.signing-cert-chain", "internal.osp.framework.signing-cert",
        "internal.osp.framework.signing-cert-chain-aged", "internal.osp.framework.signing-cert-aged");

    /**
     * Loads the key material of a tenant: {@link FipsKeysImpl} in FIPS mode unless a password loader supplies the
     * keystore passwords (the rule of {@link OSPTrust#construct}), else {@link StandardKeysImpl}.
     *
     * @param tenant The tenant.
     *
     * @return The tenant's keys.
     *
     * @throws Exception If the keystores cannot be loaded.
     */
    static OSPKeys construct(final OSPTenant tenant)
        throws Exception
    {
        // FIPS keys are used only in FIPS mode and without a password loader. A tenant with a
        // password loader always gets StandardKeysImpl.
        if (OSPContext.getOSPContext().isFipsMode() && (tenant.getPasswordLoader() == null))
        {
            return new FipsKeysImpl(tenant);
        }
        return new StandardKeysImpl(tenant);
    }

    /**
     * @return The tenant whose keys these are.
     */
    OSPTenant getTenant();

    /**
     * @return True if these keys sign.
     */
    boolean doSigning();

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
        // E.g. ("AES", 2) gives "SymmetricKey-AES-2".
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

        // E.g. ("AES", "app1", 2) gives "app1.SymmetricKey-AES-2". Null or "" gives the shared
        // alias "SymmetricKey-AES-2".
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
        // E.g. ("HS256", "a", "auth", "oauth2", "c1") gives "SymmetricKey-HS256-a:auth:oauth2:c1".
        // The parts are joined as given.
        return SYMMETRIC_KEY_ALIAS_PREFIX + algorithm + '-' + appId + ':' + serviceId + ':' + kind + ':' + clientId;
    }

    /**
     * Takes alternating key and value arguments, so an odd count throws
     * ArrayIndexOutOfBoundsException. LinkedHashMap keeps declaration order. A repeated key keeps
     * its last value. The result is unmodifiable.
     */
    private static Map<String, String> aliasMap(final String... keysAndValues)
    {
        final Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return Collections.unmodifiableMap(map);
    }
}
