package internal.osp.framework;

import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.crypto.CryptoFactory;
import internal.atlaslite.jcce.crypto.HmacAlgorithm;
import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.encoding.HMacDigests;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.crypto.OSPEncryptionKeyStore;
import internal.osp.common.crypto.OSPKeyStore;
import internal.osp.common.crypto.OSPSigningKeyStore;
import internal.osp.common.statistics.events.MonitoredEvent;
import internal.osp.common.xml.w3c.LibraryKeyResolver;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;
import internal.osp.framework.configuration.healthcheck.HealthCheckDefinitions;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.crypto.TenantKeyPairCreator;
import internal.osp.framework.exception.OSPConfigurationFileInvalidException;
import internal.osp.framework.exception.OSPConfigurationFileNotFound;
import internal.osp.framework.exception.OSPKeyStoreUnavailableException;
import internal.osp.framework.exception.OSPSecurityProviderLoadException;
import internal.osp.framework.exception.OSPTrustStoreUnavailableException;
import internal.osp.framework.monitoring.MonitorSystemEvents;
import internal.osp.framework.monitoring.MonitoredEventParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.xml.security.algorithms.JCEMapper;

class StandardKeysImpl extends StandardTrustImpl implements OSPKeys {

    /**
     * These are fixed inputs for the availability probes in the constructor. Only whether each
     * operation succeeds is used.
     */
    private static final byte[] TEST_128_BIT_KEY =
        HexUtil.hexToBytes("324A08125498F4DE55BDFF0099657493");
    private static final byte[] TEST_192_BIT_KEY =
        HexUtil.hexToBytes("424308825992F34E75BD4F88926572233487194589BD34A0");
    private static final byte[] TEST_256_BIT_KEY =
        HexUtil.hexToBytes("1345134623789789797DFF50996574959887529232342352"
            + "577887FFBB257295");
    private static final byte[] TEST_384_BIT_KEY =
        HexUtil.hexToBytes("00112233445566778899AABBCCDDEEFF00112233445566778"
            + "899AABBCCDDEEFF0011223344556677");
    private static final byte[] TEST_512_BIT_KEY =
        HexUtil.hexToBytes("00112233445566778899AABBCCDDEEFF00112233445566778"
            + "899AABBCCDDEEFF0011223344556677AABBCCDDEEFF");
    private static final byte[] TEST_PLAINTEXT = HexUtil.hexToBytes("abcdef1234567890");

    /**
     * Key library that doesn't validate the algorithm when
     * loading symmetric keys so that non-FIPS algorithms will work.
     */
    private static final class NonFipsKeyLibrary implements KeyLibrary {

        /**
         * The key map.
         */
        private final Map<String, Key> m_keys;

        /**
         * The public certificate map.
         */
        private final Map<String, Certificate> m_certs;

        /**
         * The public certificate chain map.
         */
        private final Map<String, X509Certificate[]> m_certChains;

        /**
         * Constructs an empty key library.
         */
        NonFipsKeyLibrary()
        {
            // All three maps are keyed through StringUtil.CS_CASE_IGNORE_COMPARATOR, so lookup and
            // replacement follow that comparator rather than equals. A put under an alias it
            // treats as equal replaces the earlier entry.
            m_keys = new TreeMap<String, Key>(StringUtil.CS_CASE_IGNORE_COMPARATOR);
            m_certs = new TreeMap<String, Certificate>(StringUtil.CS_CASE_IGNORE_COMPARATOR);
            m_certChains = new TreeMap<String, X509Certificate[]>(StringUtil.CS_CASE_IGNORE_COMPARATOR);
        }

        /**
         * Add a symmetric key to the library.
         *
         * @param key The raw key bytes.
         * @param algorithm The key algorithm.
         * @param index The key index used to build the alias.
         */
        void addKey(final byte[] key, final String algorithm, final int index)
        {
            String alias = OSPKeys.constructKeyAlias(algorithm, index);
            SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
            // This replaces any key already stored under the alias.
            m_keys.put(alias, keySpec);
            return;
        }

        /**
         * Add a symmetric key to the library.
         *
         * @param key The raw key bytes.
         * @param algorithm The HMAC algorithm.
         * @param index The key index used to build the alias.
         */
        void addKey(final byte[] key, final HmacAlgorithm algorithm, final int index)
        {
            addKey(key, algorithm.getName(), index);
        }

        /**
         * Add a key to the library.
         *
         * @param key The {@link Key}.
         * @param alias The alias to load the key under.
         */
        @Override
        public void addKey(final Key key, final String alias)
        {
            m_keys.put(alias, key);
        }

        /**
         * Add a certificate to the library.
         *
         *  @param cert The {@link Certificate}.
         * @param alias The alias to load the certificate under.
         */
        void addCert(final Certificate cert, final String alias)
        {
            m_certs.put(alias, cert);
        }

        /**
         * Add a certificate chain to the library.
         *
         *  @param certChain The {@link X509Certificate} array.
         * @param alias The alias to load the certificate under.
         */
        void addCertChain(final X509Certificate[] certChain, final String alias)
        {
            m_certChains.put(alias, certChain);
        }

        @Override
        public Key getKey(final String alias)
        {
            return m_keys.get(alias);
        }

        @Override
        public Certificate getCertificate(final String alias)
        {
            return m_certs.get(alias);
        }

        @Override
        public X509Certificate[] getCertificateChain(final String alias)
        {
            return m_certChains.get(alias);
        }

        @Override
        public boolean containsAlias(final String alias)
        {
            // The result is true if the alias is in any of the three maps, so a certificate-only
            // alias also counts. The protocol-key loaders rely on this to skip aliases.
            return m_keys.containsKey(alias)
                || m_certs.containsKey(alias)
                || m_certChains.containsKey(alias);
        }

        @Override
        public Iterable<String> aliases()
        {
            // A new HashSet is built on each call, so its order is unspecified and an alias
            // present in several maps appears once. Because HashSet uses equals, two aliases that
            // the maps treat as one but that differ by equals can both appear.
            Set<String> result = new HashSet<String>();
            result.addAll(m_keys.keySet());
            result.addAll(m_certs.keySet());
            result.addAll(m_certChains.keySet());
            return result;
        }
    }

    /**
     * Represents a keystore definition from tenant configuration and the loaded
     * representation of that keystore.
     */
    protected static class LoadedKeystore
    {
        /** Keystore definition. */
        private final CFGOKeyStore m_definition;
        /** Keystore. */
        private final OSPKeyStore m_keystore;

        /**
         * Constructs a {@code LoadedKeystore} from its definition and loaded
         * representation.
         *
         * @param   definition  Keystore definition.
         * @param   keystore    Keystore.
         */
        protected LoadedKeystore(
                final CFGOKeyStore definition,
                final OSPKeyStore keystore)
        {
            m_definition = definition;
            m_keystore = keystore;
        }

        /**
         * @return  Keystore definition
         */
        public CFGOKeyStore getDefinition()
        {
            return m_definition;
        }

        /**
         * @return  Loaded keystore.
         */
        public OSPKeyStore getKeystore()
        {
            return m_keystore;
        }
    }  // class LoadedKeystore

    /**
     * Interface for setting a keystore from configuration.
     *
     */
    protected interface SetKeystore
    {
        /**
         * Loads and sets a keystore from its configuration and certificates
         * referenced but not resolved in the configuration.
         *
         * @param   config
         *          from which to initialize the keystore.
         * @param   certFiles
         *          files from which to obtain certificates that were not resolved
         *          during configuration parsing (may be {@code null}).
         * @return  loaded keystore.
         *
         * @throws  OSPKeyStoreUnavailableException
         *          if a keystore cannot be loaded.
         * @throws  GeneralSecurityException
         *          if a related security error occurs.
         */
        OSPKeyStore set(CFGOKeyStore config, Collection<? extends File> certFiles)
            throws OSPKeyStoreUnavailableException, GeneralSecurityException;
    }

    /**
     * The tenant.
     */
    private final OSPTenant m_tenant;

    /**
     * Each field is the union of the tenant-configured and default algorithms. As HashSets, they
     * collapse duplicates, and their unspecified iteration order is also the order in which keys
     * load.
     */
    private final Collection<HmacAlgorithm> m_macAlgorithms;
    private final Collection<String> m_skAlgorithms;

    /**
     * Matched against whole key store aliases, ignoring case. Group 1 is the algorithm and group 2
     * the application id; groups 3 to 5 must be present but are never read. The groups are greedy,
     * so "symmetrickey-AES-app1:a:b:c" gives "AES" and "app1", but "symmetrickey-AES-my-app:a:b:c"
     * gives "AES-my" and "app", and "symmetrickey-AES-app1:a:b:c:d" gives "AES" and "app1:a".
     */
    private static final String ALIAS_REG_EX = "(?i)symmetrickey-(.+)-(.+):(.+):(.+):(.+)";

    /**
     * Constructor from required values.
     *
     * @param tenant The {@link OSPTenant}.
     * @throws OSPKeyStoreUnavailableException
     */
    StandardKeysImpl(final OSPTenant tenant)
        throws OSPTrustStoreUnavailableException,
               CoreInitializationException,
               OSPSecurityProviderLoadException,
               OSPKeyStoreUnavailableException
    {
        super(
            tenant,
            tenant.getLogging(),
            tenant.getTenantContextDir(),
            OSPContext.getOSPContext().getTrust(),
            !CollectionUtil.isEmpty(tenant.getOtherAuthTenantIds()),
            tenant.getTenantConfiguration().isMitigateValidationErrors(OSPContext.getOSPContext().getConfig()));
        m_tenant = tenant;

        m_macAlgorithms = new HashSet<HmacAlgorithm>();
        m_macAlgorithms.addAll(tenant.getTenantConfiguration().getMACAlgorithms());
        // The copy holds the lock on the shared default collection, so code that changes it under
        // the same lock cannot do so mid-copy.
        synchronized (DEFAULT_MAC_ALGORITHMS) {
            m_macAlgorithms.addAll(DEFAULT_MAC_ALGORITHMS);
        }
        m_skAlgorithms = new HashSet<String>();
        m_skAlgorithms.addAll(tenant.getTenantConfiguration().getEncryptionAlgorithms());
        synchronized (DEFAULT_ENC_ALGORITHMS) {
            m_skAlgorithms.addAll(DEFAULT_ENC_ALGORITHMS);
        }

        // The library is registered before any keystore loads because every loader, setStrongest
        // and the protocol-key loaders fetch it back under this key and cast it to
        // NonFipsKeyLibrary. The resolver is built over the same instance, so keys added later are
        // visible through it.
        final NonFipsKeyLibrary library = new NonFipsKeyLibrary();
        getSecurityProperties().put("internal.osp.framework.key-library", library);
        getSecurityProperties().put("internal.osp.framework.library-key-resolver", new LibraryKeyResolver(
            library,
            OSPKeys.ENCRYPTION_ALIAS_PUBLIC_TO_PRIVATE.entrySet()));

        //check for external keystore
        String providerClass = null;
       // When the external configuration system property is set, its provider class is installed
       // before the keystores load, so the signing loader can open the external keystore through
       // it. Without a providerClass entry, no provider is added. Any failure, including an
       // unreadable file, becomes OSPSecurityProviderLoadException, whose provider class is null
       // if the failure came before that entry was read.
       if (System
          .getProperty("com.novell.nidp.extern.config.file") != null) {
              try {
                  Properties configFile = StandardKeysImpl
                    .getProperties(System
                       .getProperty("com.novell.nidp.extern.config.file"));
                  providerClass = configFile
                     .getProperty("com.novell.nidp.extern.signing.providerClass");
                 if (providerClass != null) {
                     // For this one provider class, a companion provider is added first, which
                     // puts it ahead of the main provider in the preference order.
                     if (providerClass.equals("com.ncipher.provider.km.nCipherKM")) {
                         Security.addProvider((Provider) ClassUtil.getClassFromName("com.ncipher.fixup.provider.nCipherRSAPrivateEncrypt",
                             Provider.class).newInstance());
                     }
                    //add extern security provider
                    Security.addProvider((Provider) ClassUtil.getClassFromName(providerClass, Provider.class).newInstance());
                 }
              }
              catch (Exception e) {
                  throw new OSPSecurityProviderLoadException(providerClass, e);
              }
      }

        CFGOTenant config = getTenant().getTenantConfiguration();
        Collection<? extends File> keystoreFiles =
            getCertsPath(getTenant().getTenantContextDir());
        LoadedKeystore signingKeystoreInfo = null;
        LoadedKeystore encryptionKeystoreInfo = null;
        LoadedKeystore tlsKeystoreInfo = null;
        try {
            // The keystores load in a fixed order: signing, encryption, then TLS. Signing and
            // encryption are required. TLS is loaded only when configured, so its info may be
            // null.
            signingKeystoreInfo = handleRequiredKeystore(
                config.getKeyStoreSigning(),
                CFGOKeyStore.KeyStoreUse.SIGNING,
                keystoreFiles,
                new SetKeystore()
                {
                    public OSPKeyStore set(final CFGOKeyStore keyStoreConfig,
                                 final Collection<? extends File> certFiles)
                        throws OSPKeyStoreUnavailableException,
                               KeyStoreException,
                               NoSuchAlgorithmException,
                               UnrecoverableKeyException
                    {
                        return setSigningKeystore(keyStoreConfig, certFiles);
                    }
                });
            encryptionKeystoreInfo = handleRequiredKeystore(
                config.getKeyStoreEncrypting(),
                CFGOKeyStore.KeyStoreUse.ENCRYPTING,
                keystoreFiles,
                new SetKeystore()
                {
                    public OSPKeyStore set(final CFGOKeyStore keyStoreConfig,
                                 final Collection<? extends File> certFiles)
                        throws OSPKeyStoreUnavailableException,
                        KeyStoreException,
                        NoSuchAlgorithmException,
                        UnrecoverableKeyException
                    {
                        return setEncryptionKeystore(keyStoreConfig, certFiles);
                    }
                });
            tlsKeystoreInfo = handleOptionalKeystore(
                config.getKeyStoreTLS(),
                CFGOKeyStore.KeyStoreUse.TLS,
                keystoreFiles,
                new SetKeystore()
                {
                    public OSPKeyStore set(final CFGOKeyStore keyStoreConfig,
                                 final Collection<? extends File> certFiles)
                        throws OSPKeyStoreUnavailableException,
                        KeyStoreException,
                        NoSuchAlgorithmException,
                        UnrecoverableKeyException
                    {
                        return setTLSKeystore(keyStoreConfig, certFiles);
                    }
                });
        }
        catch (GeneralSecurityException e)
        {
            // Only GeneralSecurityException is wrapped here. Java forbids a multi-catch of related
            // types, and handleRequiredKeystore catches both types together, so
            // OSPKeyStoreUnavailableException is not a GeneralSecurityException and leaves the
            // constructor unwrapped.
            throw new CoreInitializationException(
                "Error initializing key material.",
                e);
        }
        logKeyStores(signingKeystoreInfo, encryptionKeystoreInfo, tlsKeystoreInfo);

        // probe available key sizes; each success selects stronger keys
        CryptoFactory cryptoFactory = CryptoFactory.getInstance();
        // The probes run from weakest to strongest. Each success overwrites AESMaxKeySize and the
        // strongest aliases, so the last probe that succeeds wins, and a failed probe leaves the
        // earlier selection in place. Any Throwable counts as unavailable. If the 128-bit probe
        // fails but the 192-bit one succeeds, AESMaxKeySize becomes 192 and AES128Available is
        // never set. The probes must run after the keystores load, because setStrongest only
        // copies keys that are already in the library.
        try
        {
            cryptoFactory.getEncryption(new SecretKeySpec(TEST_128_BIT_KEY, "AES")).encrypt(TEST_PLAINTEXT);
            getSecurityProperties().put("AES128Available", Boolean.TRUE);
            getSecurityProperties().put("AESMaxKeySize", 128);
            // The arguments are the encryption, signing and TLS indexes, in that order. The third
            // one feeds the TLS strongest aliases.
            setStrongest(SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_128BIT, SymmetricKeyIdentifiers.RESERVED_ID_SIGNING_128BIT, SymmetricKeyIdentifiers.RESERVED_ID_TLS_128BIT);
        }
        catch (final Throwable t)
        {
            // not available; keep the current selection
        }
        try
        {
            cryptoFactory.getEncryption(new SecretKeySpec(TEST_192_BIT_KEY, "AES")).encrypt(TEST_PLAINTEXT);
            getSecurityProperties().put("AES192Available", Boolean.TRUE);
            getSecurityProperties().put("AESMaxKeySize", 192);
            setStrongest(SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_192BIT, SymmetricKeyIdentifiers.RESERVED_ID_SIGNING_192BIT, SymmetricKeyIdentifiers.RESERVED_ID_TLS_192BIT);
        }
        catch (final Throwable t)
        {
            // not available; keep the current selection
        }
        try
        {
            cryptoFactory.getEncryption(new SecretKeySpec(TEST_256_BIT_KEY, "AES")).encrypt(TEST_PLAINTEXT);
            getSecurityProperties().put("AES256Available", Boolean.TRUE);
            getSecurityProperties().put("AESMaxKeySize", 256);
            setStrongest(SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_256BIT, SymmetricKeyIdentifiers.RESERVED_ID_SIGNING_256BIT, SymmetricKeyIdentifiers.RESERVED_ID_TLS_256BIT);
        }
        catch (final Throwable t)
        {
            // not available; keep the current selection
        }
        // The HMAC probes move only the signing strongest aliases. AESMaxKeySize and the
        // encryption and TLS selections stay as the AES probes left them.
        try
        {
            SecretKeySpec keySpec = new SecretKeySpec(
                TEST_384_BIT_KEY, HmacAlgorithm.HMAC_SHA_384.toXml());
            HMacDigests.hMac(TEST_PLAINTEXT, keySpec, HmacAlgorithm.HMAC_SHA_384);
            setSigningStrongest(SymmetricKeyIdentifiers.RESERVED_ID_SIGNING_384BIT);
        }
        catch (final Throwable t)
        {
            // not available; keep the current selection
        }
        try
        {
            SecretKeySpec keySpec = new SecretKeySpec(
                TEST_512_BIT_KEY, HmacAlgorithm.HMAC_SHA_512.toXml());
            HMacDigests.hMac(TEST_PLAINTEXT, keySpec, HmacAlgorithm.HMAC_SHA_512);
            setSigningStrongest(SymmetricKeyIdentifiers.RESERVED_ID_SIGNING_512BIT);
        }
        catch (final Throwable t)
        {
            // not available; keep the current selection
        }
    }

    /**
     * Loads and sets a required (signing or encrypting) keystore from its
     * configuration and certificates referenced but not resolved in the
     * configuration.
     *
     * @param   keystoreDef
     *          keystore definition.  If {@code null}, the default keystore
     *          specified for use with {@code keyStoreUse} will be used.
     * @param   keyStoreUse
     *          use to which the keystore will be put.
     * @param   certFiles
     *          files from which to obtain certificates that were not resolved
     *          during configuration parsing (may be {@code null}).
     * @param   setKeyStoreOp
     *          operation to set the keystore.
     *
     * @return  loaded keystore.
     *
     * @throws  OSPKeyStoreUnavailableException
     *          if a keystore cannot be loaded.
     * @throws  GeneralSecurityException
     *          if a related security error occurs.
     */
    protected LoadedKeystore handleRequiredKeystore(
            final CFGOKeyStore keystoreDef,
            final CFGOKeyStore.KeyStoreUse keyStoreUse,
            final Collection<? extends File> certFiles,
            final SetKeystore setKeyStoreOp)
        throws OSPKeyStoreUnavailableException, GeneralSecurityException
    {
        // A null definition is replaced by the default before loading, and if that default then
        // fails, the failure is thrown at once because there is nothing left to fall back to. With
        // mitigation on, a failed configured definition is retried once with the default. If the
        // retry also fails, the original exception is thrown and the retry's is dropped. The
        // returned LoadedKeystore holds the definition actually loaded, so callers see the default
        // when it was substituted.
        CFGOKeyStore keystore = keystoreDef;
        boolean defaultReplacementApplied = false;
        if (keystore == null)
        {
            keystore = createDefaultKeystoreDef(getTenant().getId(), keyStoreUse);
            defaultReplacementApplied = true;
        }
        OSPKeyStore keystoreInfo;
        try
        {
            // Loading adds keys to the shared library as it goes. Entries added before a failure
            // stay there, and a default retry overwrites any matching aliases.
            keystoreInfo = setKeyStoreOp.set(keystore, certFiles);
            if (defaultReplacementApplied)
            {
                try (LogMessageBuilder logMsg =
                    new LogMessageBuilder(Level.WARNING, getLogger()))
                {
                    StringUtil.messageTerse(logMsg, "Configuration error " +
                        "mitigation: using default keystore definition for "
                        + keyStoreUse.toXml() + " keys", 0);
                    StringUtil.labelTerse(logMsg, "Default definition", 1);
                    StringUtil.toStringTerse(logMsg, keystore, 1);
                    StringUtil.messageTerse(logMsg, "Correct tenant "
                        + "keystore configuration error so that the configured "
                        + "keys can be used.", 1);
                }
            }
        }
        catch (OSPKeyStoreUnavailableException | GeneralSecurityException e)
        {
            if (!isMitigateErrors() || defaultReplacementApplied)
            {
                throw e;
            }
            try
            {
                keystore = createDefaultKeystoreDef(getTenant().getId(), keyStoreUse);
                keystoreInfo = setKeyStoreOp.set(keystore, certFiles);
                // issue monitored event
                MonitoredEventParameters monitorData =
                    new MonitoredEventParameters();
                monitorData.addStructuredDataItem("exception", e);
                monitorData.addDescription("Loading configured keystore for "
                    + keyStoreUse.toXml() + " keys failed. Mitigation: a "
                    + "default configuration was successfully loaded.");
                monitorData.addDescription("Correct the tenant keystore "
                    + "configuration error so that the configured keys can be "
                    + "used.");
                MonitorSystemEvents.getInstance().add(
                    HealthCheckDefinitions.getTenantComponentId(
                        getTenant().getId(),
                        "system.events"),
                    MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS,
                    "osp.configuration.tenant.load.failure",
                    monitorData);
                try (LogMessageBuilder logMsg =
                    new LogMessageBuilder(Level.WARNING, getLogger()))
                {
                    StringUtil.messageTerse(logMsg, "Loading configured "
                        + "keystore for " + keyStoreUse.toXml() + " keys "
                        + "failed", 0);
                    StackUtil.logThrowableTerse(logMsg, e, 1);
                    StringUtil.messageTerse(logMsg, "Configuration error "
                        + "mitigation: using default keystore definition for "
                        + keyStoreUse.toXml() + " keys", 1);
                    StringUtil.labelTerse(logMsg, "Default definition", 2);
                    StringUtil.toStringTerse(logMsg, keystore, 3);
                    StringUtil.messageTerse(logMsg, "Correct the tenant "
                        +"keystore configuration error so that the expected "
                        + "keys can be used", 2);
                }
            }
            catch (Throwable mitigationThrowable)
            {
                // exception during error recovery attempt, throw original
                throw e;
            }
        }
        return new LoadedKeystore(keystore, keystoreInfo);
    }

    /**
     * Loads and sets an optional  keystore from its
     * configuration and certificates referenced but not resolved in the
     * configuration.  This is used for a keystore the errors in the
     * configuration and keystore are not fatal error if the configuration uses
     * key unavailable due to those errors.  Currently intended for the optional
     * TLS client authentication keystore. The tenant's keystore must be directly
     * configured.  If there is no directly configured keystore, none will be loaded.
     *
     * @param   keystoreDef
     *          keystore definition.  If {@code null}, no keystore is loaded.
     * @param   keyStoreUse
     *          use to which the keystore will be put.
     * @param   certFiles
     *          files from which to obtain certificates that were not resolved
     *          during configuration parsing (may be {@code null}).
     * @param   setKeyStoreOp
     *          operation to set the keystore.
     *
     * @return  loaded keystore ({@code null} if none was loaded).
     *
     * @throws  OSPKeyStoreUnavailableException
     *          if a keystore cannot be loaded.
     * @throws  GeneralSecurityException
     *          if a related security error occurs.
     */
    protected LoadedKeystore handleOptionalKeystore(
            final CFGOKeyStore keystoreDef,
            final CFGOKeyStore.KeyStoreUse keyStoreUse,
            final Collection<? extends File> certFiles,
            final SetKeystore setKeyStoreOp)
        throws OSPKeyStoreUnavailableException, GeneralSecurityException
    {
        // A null definition means no keystore and a null result. With mitigation on, a failure is
        // logged and reported as a monitored event, and null is returned, leaving the configured
        // keys absent. Without mitigation, the failure is rethrown.
        LoadedKeystore ks = null;
        if (keystoreDef != null)
        {
            try
            {
                OSPKeyStore keystoreInfo = setKeyStoreOp.set(
                    keystoreDef, certFiles);
                ks = new LoadedKeystore(keystoreDef, keystoreInfo);
            }
            catch (OSPKeyStoreUnavailableException | GeneralSecurityException e)
            {
                if (!isMitigateErrors())
                {
                    throw e;
                }
                // note failure; continue
                StackUtil.logThrowable("Error attempting to load "
                    + keyStoreUse.toXml() + " keys from "
                    + keystoreDef.getLoggableName(), e, getTenant().getLogging());
                MonitoredEventParameters monitorData =
                    new MonitoredEventParameters();
                monitorData.addStructuredDataItem("exception", e);
                monitorData.addDescription("Loading configured keystore for "
                    + keyStoreUse.toXml() + " keys failed. The configured "
                    + "keys are unavailable.");
                monitorData.addDescription("Correct the tenant keystore "
                    + "configuration error so that the configured keys can be "
                    + "used.");
                MonitorSystemEvents.getInstance().add(
                    HealthCheckDefinitions.getTenantComponentId(
                        getTenant().getId(),
                        "system.events"),
                    MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS,
                    "osp.configuration.tenant.load.failure",
                    monitorData);
            }
        }
        return ks;
    }

    @Override
    public OSPTenant getTenant()
    {
        return m_tenant;
    }

    @Override
    protected String getTenantId()
    {
        // This requires getConfig() to be an OSPTenant; anything else throws ClassCastException.
        return ((OSPTenant) getConfig()).getId();
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Must be implemented by subclasses to provide the application id.
     * This is typically the tenant id for standard IDP tenant authentication
     * tenants and trust peer id for other perspectives.
     * </p>
     *
     * @return  application Id.
     */
    @Override
    protected String getAppId()
    {
        return getTenant().getId();
    }

    /* (non-Javadoc)
     * @see internal.osp.framework.StandardTrustImpl#doSigning()
     */
    @Override
    public boolean doSigning() {

        return true;
    }

    /**
     * @return  configured and default symmetric encryption algorithms.
     */
    protected Collection<String> getSymmetricEncryptionAlgorithms()
    {
        return m_skAlgorithms;
    }

    /**
     * @return  configured and default MAC algorithms.
     */
    protected Collection<? extends HmacAlgorithm> getMACAlgorithms() {

        return m_macAlgorithms;
    }

    /**
     * Represents a logging entry for a <code>KeyStore</code>; for combining
     * key stores used for multiple purposes.
     */
    private static class LogKeystoreEntry
    {
        /** Key store to be logged. */
        private final KeyStore m_keystore;
        /** Uses for the key store.*/
        private final Collection<CFGOKeyStore.KeyStoreUse> m_uses;

        /**
         * Constructs a <code>LogKeystoreEntry</code> from required values.
         *
         * @param   keystore
         *          key store to be logged.
         * @param   uses
         *          initial uses for the key store.
         */
        private LogKeystoreEntry(
                final KeyStore keystore,
                final Collection<? extends CFGOKeyStore.KeyStoreUse> uses)
        {
            m_uses = new LinkedHashSet<CFGOKeyStore.KeyStoreUse>();
            m_keystore = keystore;
            addUses(uses);
        }

        /**
         * Adds specified uses for the entry's key store.
         *
         * @param   uses
         *          uses for the key store.
         */
        public void addUses(final Collection<? extends CFGOKeyStore.KeyStoreUse> uses)
        {
            m_uses.addAll(uses);
        }

        /**
         * @return  the key store
         */
        public KeyStore getKeystore()
        {
            return m_keystore;
        }

        /**
         * @return  the uses for the keystore.  Never {@code null}.
         */
        public Collection<CFGOKeyStore.KeyStoreUse> getUses()
        {
            return m_uses;
        }
    }

    /**
     * Logs configured keystores.
     *
     * @param   signingKeystoreInfo
     *          info for the configured keystore to be used for signing.
     * @param   encryptionKeystoreInfo
     *          info for the configured keystore to be used for encryption.
     * @param   tlsKeystoreInfo
     *          info for the configured TLS keystore.  Can be {@code null} when
     *          no TLS keystore is configured.
     */
    protected void logKeyStores(final LoadedKeystore signingKeystoreInfo,
        final LoadedKeystore encryptionKeystoreInfo,
        final LoadedKeystore tlsKeystoreInfo)
    {
        // Nothing is built unless FINER is enabled and at least one keystore is present.
        if (getLogger().isLoggableFiner() && (signingKeystoreInfo != null
            || encryptionKeystoreInfo != null || tlsKeystoreInfo != null))
        {
            //get distinct key stores with uses
            Map<String, LogKeystoreEntry> keystoreEntries =
                new LinkedHashMap<String, LogKeystoreEntry>();
            // Entries are keyed by the definition's key store name, so definitions naming the same
            // store merge into one log line with their uses combined. Insertion order keeps
            // signing, encryption, TLS. For example, signing and encryption on one store log as
            // "signing, encryption keys".
            if (null != signingKeystoreInfo)
            {
                keystoreEntries.put(
                    signingKeystoreInfo.getDefinition().getKeyStore(),
                    new LogKeystoreEntry(signingKeystoreInfo.getKeystore().getKeyStore(),
                        signingKeystoreInfo.getDefinition().getUses()));
            }
            if (null != encryptionKeystoreInfo)
            {
                LogKeystoreEntry keystoreEntry = keystoreEntries.get(
                    encryptionKeystoreInfo.getDefinition().getKeyStore());
                if (keystoreEntry == null)
                {
                    keystoreEntries.put(
                        encryptionKeystoreInfo.getDefinition().getKeyStore(),
                        new LogKeystoreEntry(
                            encryptionKeystoreInfo.getKeystore().getKeyStore(),
                            encryptionKeystoreInfo.getDefinition().getUses()));
                }
                else
                {
                    keystoreEntry.addUses(
                        encryptionKeystoreInfo.getDefinition().getUses());
                }
            }
            if (null != tlsKeystoreInfo)
            {
                LogKeystoreEntry keystoreEntry = keystoreEntries.get(
                    tlsKeystoreInfo.getDefinition().getKeyStore());
                if (keystoreEntry == null)
                {
                    keystoreEntries.put(
                        tlsKeystoreInfo.getDefinition().getKeyStore(),
                        new LogKeystoreEntry(
                            tlsKeystoreInfo.getKeystore().getKeyStore(),
                            tlsKeystoreInfo.getDefinition().getUses()));
                }
                else
                {
                    keystoreEntry.addUses(
                        tlsKeystoreInfo.getDefinition().getUses());
                }
            }

            StringBuilder msgBuild = new StringBuilder();

            for (Map.Entry<String, LogKeystoreEntry> logKeystoreEntry:
                keystoreEntries.entrySet()) {
                msgBuild.setLength(0);
                boolean firstUse = true;
                for (CFGOKeyStore.KeyStoreUse use : logKeystoreEntry.getValue().getUses()) {
                    String useText;
                    switch (use)
                    {
                        case SIGNING:
                            useText = "signing";
                            break;
                        case ENCRYPTING:
                            useText = "encryption";
                            break;
                        case TLS:
                            useText = "TLS client";
                            break;
                        // Uses not listed here are left out of the text. If none remain, the
                        // message is just " keys".
                        default:
                            useText = null;
                    }
                    if (useText != null)
                    {
                        if (!firstUse) {
                            msgBuild.append(", ");
                        }
                        msgBuild.append(useText);
                        firstUse = false;
                    }
                }
                msgBuild.append(" keys");
                OSPTrustUtil.logKeyStore(getLogger(), logKeystoreEntry.getKey(),
                    logKeystoreEntry.getValue().getKeystore(), msgBuild.toString());
            }
        }
    }

    /**
     * Sets the key library to know the strongest available keys of the desired strengths.
     *
     * @param maxSymmetricIndex The index of the strongest symmetric key available.
     * @param maxSignIndex The index of the strongest signing key available.
     * @param maxEncIndex The index of the strongest encryption key available.
     */
    private void setStrongest(
            final int maxSymmetricIndex, final int maxSignIndex, final int maxEncIndex)
    {
        // This expects the NonFipsKeyLibrary registered in the constructor; any other value throws
        // ClassCastException.
        final NonFipsKeyLibrary keyLib = (NonFipsKeyLibrary) getSecurityProperties().get("internal.osp.framework.key-library");
        // For each symmetric algorithm, the key at maxSymmetricIndex is copied to the strongest
        // encryption alias, and its aged partner to the aged strongest alias. A missing key leaves
        // whatever an earlier probe put there, so a weaker key can remain as the strongest.
        for (String algorithm : getSymmetricEncryptionAlgorithms())
        {
            Key key = keyLib.getKey(OSPKeys.constructKeyAlias(algorithm, maxSymmetricIndex));
            if (key != null)
            {
                keyLib.addKey(key, OSPKeys.constructKeyAlias(algorithm, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST));
            }
            Integer oldKeyIndex = SymmetricKeyIdentifiers.RESERVED_TO_AGED.get(maxSymmetricIndex);
            if (oldKeyIndex != null)
            {
                key = keyLib.getKey(OSPKeys.constructKeyAlias(algorithm, oldKeyIndex.intValue()));
                if (key != null)
                {
                    keyLib.addKey(key, OSPKeys.constructKeyAlias(algorithm, SymmetricKeyIdentifiers.AGED_ID_ENCRYPTION_STRONGEST));
                }
            }
        }
        setSigningStrongest(maxSignIndex);
        // The TLS strongest aliases are set for AES only, whatever symmetric algorithms are
        // configured.
        Key key = keyLib.getKey(OSPKeys.constructKeyAlias("AES", maxEncIndex));
        if (key != null)
        {
            keyLib.addKey(key, OSPKeys.constructKeyAlias("AES", SymmetricKeyIdentifiers.RESERVED_ID_TLS_STRONGEST));
        }
        Integer oldKeyIndex = SymmetricKeyIdentifiers.RESERVED_TO_AGED.get(maxEncIndex);
        if (oldKeyIndex != null)
        {
            key = keyLib.getKey(OSPKeys.constructKeyAlias("AES", oldKeyIndex.intValue()));
            if (key != null)
            {
                keyLib.addKey(key, OSPKeys.constructKeyAlias("AES", SymmetricKeyIdentifiers.AGED_ID_TLS_STRONGEST));
            }
        }
    }

    /**
     * Sets the key library to know the strongest available signing keys of the desired strengths.
     *
     * @param maxSignIndex The index of the strongest signing key available.
     */
    private void setSigningStrongest(final int maxSignIndex)
    {
        final NonFipsKeyLibrary keyLib = (NonFipsKeyLibrary) getSecurityProperties().get("internal.osp.framework.key-library");
        for (HmacAlgorithm algorithm : getMACAlgorithms())
        {
            // The copy works as in setStrongest, once for each MAC algorithm. A missing key keeps
            // the earlier selection.
            Key key = keyLib.getKey(OSPKeys.constructKeyAlias(algorithm, maxSignIndex));
            if (key != null)
            {
                keyLib.addKey(key, OSPKeys.constructKeyAlias(algorithm, SymmetricKeyIdentifiers.RESERVED_ID_SIGNING_STRONGEST));
            }
            Integer oldKeyIndex = SymmetricKeyIdentifiers.RESERVED_TO_AGED.get(maxSignIndex);
            if (oldKeyIndex != null)
            {
                key = keyLib.getKey(OSPKeys.constructKeyAlias(algorithm, oldKeyIndex.intValue()));
                if (key != null)
                {
                    keyLib.addKey(key, OSPKeys.constructKeyAlias(algorithm, SymmetricKeyIdentifiers.AGED_ID_SIGNING_STRONGEST));
                }
            }
        }
    }

    /**
     * Gets a secret key with a specified alias, which may be of either the qualified or
     * unqualified form.
     *
     * @param keyStore The key store to be searched.
     * @param password The password for accessing keys.
     * @param qualifiedAlias The desired qualified alias (tried first).
     * @param unqualifiedAlias The fall-back unqualified alias.
     *
     * @return The desired key, if the qualified or unqualified alias identified a secret key entry.  Otherwise,
     * {@code null}.
     */
    private SecretKey getSecretKey(
        final KeyStore keyStore,
        final PasswordHolder password,
        final String qualifiedAlias,
        final String unqualifiedAlias)
    {
        SecretKey result = null;

        // Both aliases are tried in DeuceSet's iteration order, and the first SecretKey found
        // wins. A lookup that throws, or that finds a non-secret entry such as a private key,
        // falls through to the next alias. The result is null when neither alias yields a
        // SecretKey.
        for (String alias : new DeuceSet<String>(qualifiedAlias, unqualifiedAlias))
        {
            try
            {
                if (keyStore.isKeyEntry(alias))
                {
                    final Key testKey = keyStore.getKey(alias, password.getPassword());
                    if (testKey instanceof SecretKey)
                    {
                        result = (SecretKey) testKey;
                        break;
                    }
                }
            }
            catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e)
            {
                // continue with the next alias
            }
        }

        return result;
    }

    /**
     * Derives a symmetric key of the size registered for {@code keyIndex} from the key
     * pair stored in the key store under {@code keyPairAlias} and adds it to the key library.
     *
     * @param library The key library to be updated.
     * @param keyStore The key store to be queried for the key.
     * @param keyPairAlias The alias for the key pair to be queried to obtain (or derive) the symmetric key.
     * @param password The password for accessing keys.
     * @param algorithm The algorithm for which the key is to be stored.
     * @param keyIndex The key index for the key to be stored.
     */
    private void addSecretKey(
        final NonFipsKeyLibrary library,
        final OSPKeyStore keyStore,
        final String keyPairAlias,
        final PasswordHolder password,
        final String algorithm,
        final int keyIndex)
    {
        // Only 192 and 256 have their own branches here. Any other registered size, including 384
        // or 512, is derived at 128 bits, and a missing size falls back to 128 with a warning. A
        // null result adds nothing.
        Integer keySize = SymmetricKeyIdentifiers.BIT_SIZES.get(keyIndex);
        if (null == keySize)
        {
            // fall back to the smallest size
            keySize = 128;
            getLogger().log(Level.WARNING, "No key size found for symmetric key index " + keyIndex);
        }
        byte[] newKey;
        switch(keySize)
        {
            default:
                newKey = keyStore.get128BitSymmetricKey(keyPairAlias, password.getPassword());
                break;
            case 192:
                newKey = keyStore.get192BitSymmetricKey(keyPairAlias, password.getPassword());
                break;
            case 256:
                newKey = keyStore.get256BitSymmetricKey(keyPairAlias, password.getPassword());
                break;
        }
        if (null != newKey)
        {
            library.addKey(newKey, algorithm, keyIndex);
        }
    }

    /**
     * Configures the signing key store.
     *
     * @param   config
     *          signing key store configuration.
     * @param   certFiles
     *          files from which to obtain certificates that were not resolved
     *          during configuration parsing (may be {@code null}).
     * @return  loaded keystore.
     *
     * @throws  OSPKeyStoreUnavailableException
     *          if a keystore cannot be loaded.
     * @throws  KeyStoreException
     *          if a key store cannot be initialized or keys or certificates
     *          cannot be loaded.
     * @throws  NoSuchAlgorithmException
     *          if a key cannot be loaded due to use of an unsupported
     *          algorithm.
     * @throws  UnrecoverableKeyException
     *          if a key cannot be retrieve from the underlying key store.
     */
    private OSPKeyStore setSigningKeystore(final CFGOKeyStore config,
        final Collection<? extends File> certFiles)
        throws OSPKeyStoreUnavailableException, UnrecoverableKeyException,
               KeyStoreException, NoSuchAlgorithmException
    {
        OSPSigningKeyStore signingKeyStore = null;
        // When the external configuration system property is set, the signing keystore is read
        // from that file instead of from the tenant definition's keystore.
        if (System
           .getProperty("com.novell.nidp.extern.config.file") != null) {
            signingKeyStore =
                (OSPSigningKeyStore) StandardKeysImpl.this.getExternKeyStore(
                   config, true);
        }
        else {

            // A key-pair creator is supplied only when the definition allows creation; otherwise
            // null is passed. The cast throws ClassCastException if the returned store is not an
            // OSPSigningKeyStore.
            signingKeyStore =  (OSPSigningKeyStore)
                getOSPKeyStore(config, certFiles, true,
                    (config.isCreateWhenNecessary())
                        ? new TenantKeyPairCreator(getTenant(), config) : null);
        }

        final NonFipsKeyLibrary keyLib =
            (NonFipsKeyLibrary) getSecurityProperties().get("internal.osp.framework.key-library");
        // The password holder is closed when this block exits, normally or by exception, so it
        // must not be kept for later use.
        try (PasswordHolder pw = getKeyPass(config))
        {
            setKeyPairs(keyLib, signingKeyStore, pw, config.getKeyPairAlias(),
                "internal.osp.framework.signing-pk", "internal.osp.framework.signing-cert",
                "internal.osp.framework.signing-cert-chain");

            // The order matters. Standard indexes load first, then custom indexes 0 to 62, then
            // aged keys, then protocol keys. The first three overwrite matching aliases, while the
            // protocol step skips aliases already present.
            for (final HmacAlgorithm algorithm : getMACAlgorithms())
            {
                for (int signingIndex : SymmetricKeyIdentifiers.SIGNING_INDEXES)
                {
                    String unqualifiedAlias = OSPKeys.constructKeyAlias(algorithm, signingIndex);
                    // The tenant-qualified form is the tenant id, a dot, then the unqualified
                    // alias: tenant "t1" gives "t1." followed by it. A key found under either form
                    // is added under the unqualified alias, so both forms fill the same library
                    // entry.
                    String qualifiedAlias = getTenant().getId() + '.' + unqualifiedAlias;
                    SecretKey symmetricKey = getSecretKey(
                        signingKeyStore.getKeyStore(),
                        pw,
                        qualifiedAlias,
                        unqualifiedAlias);
                    // An explicit key in the store takes precedence. The key is derived from the
                    // key pair only when neither alias holds a secret key.
                    if (null != symmetricKey)
                    {
                        // explicitly present in key store, just use it
                        keyLib.addKey(symmetricKey, unqualifiedAlias);
                        continue;
                    }

                    // not in the key store; derive it from the key pair
                    Integer keySize = SymmetricKeyIdentifiers.BIT_SIZES.get(signingIndex);
                    if (null == keySize)
                    {
                        // fall back to the smallest size
                        keySize = 128;
                        getLogger().log(Level.WARNING,
                            "No key size found for symmetric key index " + signingIndex);
                    }
                    final byte[] newKey;
                    switch (keySize)
                    {
                        default:
                            newKey = signingKeyStore.get128BitSymmetricKey(config.getKeyPairAlias(),
                                pw.getPassword());
                            break;
                        case 192:
                            newKey = signingKeyStore.get192BitSymmetricKey(config.getKeyPairAlias(),
                                pw.getPassword());
                            break;
                        case 256:
                            newKey = signingKeyStore.get256BitSymmetricKey(config.getKeyPairAlias(),
                                pw.getPassword());
                            break;
                        case 384:
                            newKey = signingKeyStore.get384BitSymmetricKey(config.getKeyPairAlias(),
                                pw.getPassword());
                            break;
                        case 512:
                            newKey = signingKeyStore.get512BitSymmetricKey(config.getKeyPairAlias(),
                                pw.getPassword());
                            break;
                    }
                    if (null != newKey)
                    {
                        keyLib.addKey(newKey, algorithm, signingIndex);
                    }
                }
            }
            //load custom-index HMAC keys
            loadCustomHmacKeys(signingKeyStore, pw,  getMACAlgorithms());
            //load any aged HMAC keys
            loadAgedHmacKeys(signingKeyStore, pw,  getMACAlgorithms(),
                SymmetricKeyIdentifiers.SIGNING_INDEXES);
            //load protocol specified signing HMAC keys
            loadProtocolHmacKeys(signingKeyStore.getKeyStore(), pw, getMACAlgorithms());
        }
        return signingKeyStore;
    }

    /**
     * Configures the TLS key store.
     *
     * @param   config
     *          TLS key store configuration.
     * @param   certFiles
     *          files from which to obtain certificates that were not resolved
     *          during configuration parsing (may be {@code null}).
     * @return  loaded keystore.
     *
     * @throws  OSPKeyStoreUnavailableException
     *          if a keystore cannot be loaded.
     * @throws  KeyStoreException
     *          if a key store cannot be initialized or keys or certificates
     *          cannot be loaded.
     * @throws  NoSuchAlgorithmException
     *          if a key cannot be loaded due to use of an unsupported
     *          algorithm.
     * @throws  UnrecoverableKeyException
     *          if a key cannot be retrieve from the underlying key store.
     */
    private OSPKeyStore setTLSKeystore(
            final CFGOKeyStore config,
            final Collection<? extends File> certFiles)
        throws OSPKeyStoreUnavailableException, UnrecoverableKeyException,
               KeyStoreException, NoSuchAlgorithmException
    {
        final OSPKeyStore tlsKeyStore = getOSPKeyStore(
                config, certFiles, false,
                (config.isCreateWhenNecessary())
                    ? new TenantKeyPairCreator(getTenant(), config) : null);

        final NonFipsKeyLibrary keyLib =
            (NonFipsKeyLibrary) getSecurityProperties().get("internal.osp.framework.key-library");
        try (PasswordHolder pw = getKeyPass(config))
        {
            setKeyPairs(keyLib, tlsKeyStore, pw, config.getKeyPairAlias(),
                "internal.osp.framework.ssl-pk", "internal.osp.framework.ssl-cert",
                "internal.osp.framework.tls-cert-chain");

            for (final String algorithm : getSymmetricEncryptionAlgorithms())
            {
                for (int tlsIndex : SymmetricKeyIdentifiers.TLS_INDEXES)
                {
                    String unqualifiedAlias = OSPKeys.constructKeyAlias(algorithm, tlsIndex);
                    String qualifiedAlias = getTenant().getId() + '.' + unqualifiedAlias;
                    SecretKey symmetricKey = getSecretKey(
                        tlsKeyStore.getKeyStore(),
                        pw,
                        qualifiedAlias,
                        unqualifiedAlias);
                    if (null != symmetricKey)
                    {
                        // explicitly present in key store, just use it
                        keyLib.addKey(symmetricKey, unqualifiedAlias);
                    }
                    else
                    {
                        // not in the key store; derive it from the key pair
                        addSecretKey(keyLib, tlsKeyStore, config.getKeyPairAlias(), pw,
                            algorithm, tlsIndex);
                    }
                }
            }
            //load any aged SK keys
            loadAgedKeys(tlsKeyStore, pw,  getSymmetricEncryptionAlgorithms(),
                SymmetricKeyIdentifiers.TLS_INDEXES);
        }
        return tlsKeyStore;
    }

    /**
     * Configures the encryption key store.
     *
     * @param   config
     *          encryption key store configuration.
     * @param   certFiles
     *          files from which to obtain certificates that were not resolved
     *          during configuration parsing (may be {@code null}).
     * @return  loaded keystore.
     *
     * @throws  OSPKeyStoreUnavailableException
     *          if a keystore cannot be loaded.
     * @throws  KeyStoreException
     *          if a key store cannot be initialized or keys or certificates
     *          cannot be loaded.
     * @throws  NoSuchAlgorithmException
     *          if a key cannot be loaded due to use of an unsupported
     *          algorithm.
     * @throws  UnrecoverableKeyException
     *          if a key cannot be retrieve from the underlying key store.
     */
    private OSPKeyStore setEncryptionKeystore(
            final CFGOKeyStore config,
            final Collection<? extends File> certFiles)
        throws OSPKeyStoreUnavailableException, UnrecoverableKeyException,
               KeyStoreException, NoSuchAlgorithmException
    {
        final OSPKeyStore encryptionKeyStore = getOSPKeyStore(
            config, certFiles, false,
            (config.isCreateWhenNecessary())
                ? new TenantKeyPairCreator(getTenant(), config) : null);

        final NonFipsKeyLibrary keyLib =
            (NonFipsKeyLibrary) getSecurityProperties().get("internal.osp.framework.key-library");
        try (PasswordHolder pw = getKeyPass(config))
        {
            setKeyPairs(keyLib, encryptionKeyStore, pw, config.getKeyPairAlias(),
                "internal.osp.framework.enc-pk", "internal.osp.framework.enc-cert",
                "internal.osp.framework.enc-cert-chain");

            for (final String algorithm : getSymmetricEncryptionAlgorithms())
            {
                for (int encIndex : SymmetricKeyIdentifiers.ENCRYPTION_INDEXES)
                {
                    String unqualifiedAlias = OSPKeys.constructKeyAlias(algorithm, encIndex);
                    String qualifiedAlias = getTenant().getId() + '.' + unqualifiedAlias;
                    SecretKey symmetricKey = getSecretKey(
                        encryptionKeyStore.getKeyStore(),
                        pw,
                        qualifiedAlias,
                        unqualifiedAlias);
                    if (null != symmetricKey)
                    {
                        // explicitly present in key store, just use it
                        keyLib.addKey(symmetricKey, unqualifiedAlias);
                    }
                    else
                    {
                        // not in the key store; derive it from the key pair
                        addSecretKey(keyLib, encryptionKeyStore, config.getKeyPairAlias(), pw,
                            algorithm, encIndex);
                    }
                }
            }
            //load custom-index SK keys
            loadCustomKeys(encryptionKeyStore, pw,  getSymmetricEncryptionAlgorithms());
            //load any aged SK keys
            loadAgedKeys(encryptionKeyStore, pw,  getSymmetricEncryptionAlgorithms(),
                SymmetricKeyIdentifiers.ENCRYPTION_INDEXES);
            //load protocol specified AES keys
            loadProtocolKeys(encryptionKeyStore.getKeyStore(), pw);
        }
        return encryptionKeyStore;
    }

    /**
     * Loads the key store described by the external configuration file.
     *
     * @return  key store from the external module
     * @throws OSPKeyStoreUnavailableException
     */
    private OSPKeyStore getExternKeyStore(final CFGOKeyStore config, final boolean signing)
        throws OSPKeyStoreUnavailableException
    {
        // The external configuration file is read again here rather than reusing the constructor's
        // copy. Passwords for which StringUtil.isDefined is false are passed on as null. Any
        // failure, including a missing keystoreName entry, becomes OSPKeyStoreUnavailableException
        // carrying ksPath, which is null if the failure came before it was read.
        String ksPath = null;
        KeyStore ks = null;
        String externFile = System.getProperty("com.novell.nidp.extern.config.file");
        try {
            Properties configFile = StandardKeysImpl.getProperties(externFile);
            String providerName = configFile
               .getProperty("com.novell.nidp.extern.signing.providerName");
            String keystoreType = configFile
               .getProperty("com.novell.nidp.extern.signing.keystoreType");
            ksPath = configFile
               .getProperty("com.novell.nidp.extern.signing.keystoreName");
            String ksPwd = configFile
               .getProperty("com.novell.nidp.extern.signing.keystorePwd");
            String alias = configFile.getProperty("com.novell.nidp.extern.signing.alias");
            String keyPwd = configFile.getProperty("com.novell.nidp.extern.signing.keyPwd");
            char[] keystorePwd = null;

            if (StringUtil.isDefined(ksPwd)) {
                keystorePwd = ksPwd.toCharArray();
            }
            char[] keyPassword = null;

            if (StringUtil.isDefined(keyPwd)) {
                keyPassword = keyPwd.toCharArray();
            }

            if (providerName == null) {
                //set provider if not specified
                providerName = "nCipherKM";
            }

            try (FileInputStream ksFile = new FileInputStream(ksPath)) {
                // Without a keystoreType entry, a fixed default type is used. The named provider
                // must already be installed; the constructor installs the one configured in the
                // same file.
                ks = KeyStore.getInstance((keystoreType == null)
                   ? "nCipher.sworld" : keystoreType, providerName);
                if (keystorePwd == null) {
                    ks.load(ksFile, null);
                } else {
                    ks.load(ksFile, keystorePwd);
                }
            }
            // JCEMapper keeps this provider id statically. It therefore applies to every later XML
            // security algorithm lookup in the process, not only to this tenant.
            JCEMapper.setProviderId(providerName);
            // The signing flag selects the store type. The key and keystore passwords may be null
            // here.
            OSPKeyStore tripsKeyStore = signing
               ? new OSPSigningKeyStore(ks, alias, keyPassword, keystorePwd)
               : new OSPEncryptionKeyStore(ks, alias, keyPassword, keystorePwd);

            return tripsKeyStore;
        } catch (Exception e) {
           throw new OSPKeyStoreUnavailableException(ksPath, e);
       }
    }

    /**
     * Loads keys from a key store into a key library.
     *
     * @param   lib
     *          target key library.
     * @param   ks
     *          OSPkeyStore with keys to be loaded.
     * @param   pw
     *          password for keys.
     * @param   keyPairAlias
     *          key pair alias.
     * @param   privateKeyAlias
     *          alias for storing the private key.
     * @param   certAlias
     *          alias for storing the certificate.
     * @param   certChainAlias
     *          alias for storing the certificate chain.
     *
     * @throws  KeyStoreException
     *          if the key store is not initialized or a key or certificate
     *          cannot be loaded.
     * @throws  UnrecoverableKeyException
     *          if a key cannot be retrieve from the underlying key store.
     * @throws  NoSuchAlgorithmException
     *          if a key cannot be loaded due to use of an unsupported
     *          algorithm.
     */
    private void setKeyPairs(final NonFipsKeyLibrary lib,
                             final OSPKeyStore ks,
                             final PasswordHolder pw,
                             final String keyPairAlias,
                             final String privateKeyAlias,
                             final String certAlias,
                             final String certChainAlias)
        throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException
    {
        Key key =
            ks.getPrivateKey(keyPairAlias, pw.getPassword());

        if (key != null)
        {
            lib.addKey(key, privateKeyAlias);
        }

        // The certificate and chain come from the store's no-argument accessors, not from
        // keyPairAlias. Each is added only when it is non-null.
        X509Certificate cert = ks.getPublicCertificate();
        if (cert != null)
        {
            lib.addCert(cert, certAlias);
        }

        X509Certificate[] certChain = ks.getCertificateChain();
        if (certChain != null)
        {
            lib.addCertChain(certChain, certChainAlias);
        }

        //load aged key pair, if present, under the "-aged" aliases
        String oldKeyAlias = keyPairAlias + "-aged";
        // The aged pair is read from the key pair alias plus "-aged" ("kp" becomes "kp-aged") and
        // stored under each library alias plus "-aged". The key and certificate are added only
        // together, while the chain is added on its own. A failure to read the aged key
        // propagates.
        if (ks.getKeyStore().isKeyEntry(oldKeyAlias))
        {
            Certificate aCert = ks.getKeyStore().getCertificate(oldKeyAlias);
            if (aCert != null)
            {
                Key aKey = ks.getKeyStore().getKey(oldKeyAlias, pw.getPassword());
                if (aKey != null)
                {
                    lib.addKey(aKey, privateKeyAlias + "-aged");
                    lib.addCert(aCert, certAlias + "-aged");
                }
            }
            certChain = ks.getCertificateChain(oldKeyAlias);
            if (certChain != null) {
                lib.addCertChain(certChain, certChainAlias + "-aged");
            }
        }
    }

    /**
     * Converts a collection of HMAC algorithms to a collection containing the names of those algorithms.
     *
     * @param algs The collection of {@link HmacAlgorithm}s.
     *
     * @return A collection containing names of the algorithms.
     */
    private Collection<? extends String> algNamesFromHmacAlgs(
        final Collection<? extends HmacAlgorithm> algs)
    {
        Collection<String> result = new ArrayList<String>(algs.size());
        for (HmacAlgorithm alg : algs)
        {
            result.add(alg.getName());
        }
        return result;
    }

    /**
     * Loads any aged HMAC keys for the given key indexes into the key library.
     *
     * @param keystore The key store from which to attempt key loading.
     * @param password The password for accessing keys.
     * @param algs The algorithms for which to load keys (if present in the key store).
     * @param indices The key indexes whose aged keys are to be loaded (if present in the key store).
     */
    private void loadAgedHmacKeys(
            final OSPKeyStore keystore,
            final PasswordHolder password,
            final Collection<? extends HmacAlgorithm> algs,
            final Collection<? extends Integer> indices)
    {
        loadAgedKeys(keystore, password, algNamesFromHmacAlgs(algs), indices);
    }

    /**
     * Loads any aged symmetric keys for the given key indexes into the key library.
     *
     * @param keystore The key store from which to attempt key loading.
     * @param password The password for accessing keys.
     * @param algs The algorithms for which to load keys (if present in the key store).
     * @param indices The key indexes whose aged keys are to be loaded (if present in the key store).
     */
    private void loadAgedKeys(
            final OSPKeyStore keystore,
            final PasswordHolder password,
            final Collection<? extends String> algs,
            final Collection<? extends Integer> indices)
    {
        NonFipsKeyLibrary kl = (NonFipsKeyLibrary) getSecurityProperties().get(
            "internal.osp.framework.key-library");
        for (int keyIndex : indices) {

            // Only indexes mapped in RESERVED_TO_AGED have aged keys. The aged key must be stored
            // explicitly, because nothing is derived for it.
            Integer agedIndex = SymmetricKeyIdentifiers.RESERVED_TO_AGED.get(keyIndex);
            if (agedIndex != null)
            {
                for (final String alg : algs)
                {
                    String unqualifiedAlias = OSPKeys.constructKeyAlias(alg, agedIndex.intValue());
                    String qualifiedAlias = getTenant().getId()
                        + '.' + unqualifiedAlias;

                    SecretKey key = getSecretKey(keystore.getKeyStore(), password,
                        qualifiedAlias, unqualifiedAlias);
                    if (null != key)
                    {
                            // explicitly present in key store, just use it
                            kl.addKey(key, unqualifiedAlias);
                    }
                }
            }
        }
    }

    /**
     * Loads any HMAC keys with a custom key index into the key library.
     *
     * @param keystore The key store from which to attempt key loading.
     * @param password The password for accessing keys.
     * @param algs The algorithms for which to load keys (if present in the key store).
     */
    private void loadCustomHmacKeys(
            final OSPKeyStore keystore,
            final PasswordHolder password,
            final Collection<? extends HmacAlgorithm> algs)
    {
        loadCustomKeys(keystore, password, algNamesFromHmacAlgs(algs));
    }

    /**
     * Loads any symmetric keys with a custom key index into the key library.
     *
     * @param keystore The key store from which to attempt key loading.
     * @param password The password for accessing keys.
     * @param algs The algorithms for which to load keys (if present in the key store).
     */
    private void loadCustomKeys(
            final OSPKeyStore keystore,
            final PasswordHolder password,
            final Collection<? extends String> algs)
    {
        NonFipsKeyLibrary kl = (NonFipsKeyLibrary) getSecurityProperties().get("internal.osp.framework.key-library");
        for (final String alg : algs)
        {
            // Only indexes 0 through 62 are tried, so a custom key at 63 or above is never loaded.
            // Only explicit store entries are taken, and nothing is derived. This makes up to 126
            // key store lookups per algorithm.
            for (int i = 0; i < 63; i++)
            {
                String unqualifiedAlias = OSPKeys.constructKeyAlias(alg, i);
                String qualifiedAlias = getTenant().getId()
                    + '.' + unqualifiedAlias;

                SecretKey key = getSecretKey(keystore.getKeyStore(), password,
                    qualifiedAlias, unqualifiedAlias);
                if (null != key)
                {
                        // explicitly present in key store, just use it
                        kl.addKey(key, unqualifiedAlias);
                }
            }
        }
    }

    /**
     * The pattern is compiled once and shared. A new Matcher is made for each alias because
     * matchers are not thread-safe.
     */
    private static final Pattern ALIAS_PATTERN =
        Pattern.compile(ALIAS_REG_EX);

    /**
     * Loads protocol managed encryption keys from the
     * specified key store into the key library.
     *
     * @param store The {@link KeyStore}.
     * @param password The password for accessing keys.
     *
     * @throws UnrecoverableKeyException if any key cannot be recovered from the key store.
     * @throws KeyStoreException if a query made on the key store is not proper.
     * @throws NoSuchAlgorithmException if a key in the key store uses an unsupported algorithm.
     */
    private void loadProtocolKeys(final KeyStore store, final PasswordHolder password)
        throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException
    {
        NonFipsKeyLibrary kl = (NonFipsKeyLibrary) getSecurityProperties().get("internal.osp.framework.key-library");
        // The alias list is copied before iterating. An alias already in any library map is
        // skipped, so the explicit, derived, custom and aged keys loaded earlier take precedence
        // over a protocol key under the same alias.
        for (String alias : Collections.list(store.aliases()))
        {
            if (kl.containsAlias(alias))
            {
                continue;
            }
            if (!store.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class))
            {
                continue;
            }
            // Only aliases whose application id equals getAppId(), ignoring case, are taken. The
            // key is stored under the full key store alias, not a constructed one. A failure to
            // read it propagates, whereas getSecretKey skips such failures.
            Matcher matcher = ALIAS_PATTERN.matcher(alias);
            // group 1: algorithm, group 2: application id
            if (matcher.matches()
                && matcher.group(2).equalsIgnoreCase(getAppId()))
            {
                String alg = matcher.group(1);
                String upperAlg = alg.toUpperCase();
                // JWA key-wrapping names are mapped to their Java names before the prefix test.
                // The test is case-sensitive, so an unmapped name must itself start with "AES" to
                // be loaded.
                if (JWA.isKeyWrappingAlgorithm(upperAlg))
                {
                    alg = JWA.toJava(upperAlg);
                }
                if (alg.startsWith("AES"))
                {
                    // The entry was checked to be a SecretKeyEntry, so getKey returns a SecretKey
                    // and the cast holds.
                    kl.addKey(
                        (SecretKey) store.getKey(alias, password.getPassword()),
                        alias);
                }
            }
        }
    }

    /**
     * Loads protocol managed signing keys from the
     * specified key store into the key library.
     *
     * @param store The {@link KeyStore}.
     * @param password The password for accessing keys.
     * @param macs The configured MACs.
     *
     * @throws UnrecoverableKeyException if any key cannot be recovered from the key store.
     * @throws KeyStoreException if a query made on the key store is not proper.
     * @throws NoSuchAlgorithmException if a key in the key store uses an unsupported algorithm.
     */
    private void loadProtocolHmacKeys(
            final KeyStore store, final PasswordHolder password,
            final Collection<? extends HmacAlgorithm> macs)
        throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException
    {
        NonFipsKeyLibrary kl = (NonFipsKeyLibrary) getSecurityProperties().get("internal.osp.framework.key-library");
        for (String alias : Collections.list(store.aliases()))
        {
            if (kl.containsAlias(alias))
            {
                continue;
            }
            if (!store.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class))
            {
                continue;
            }
            Matcher matcher = ALIAS_PATTERN.matcher(alias);
            // group 1: algorithm, group 2: application id
            if (matcher.matches()
                && matcher.group(2).equalsIgnoreCase(getAppId()))
            {
                String alg = matcher.group(1);
                String upperAlg = alg.toUpperCase();
                // JWA MAC names are mapped to their Java names. The key is kept only when the
                // resulting algorithm is among the MACs passed in.
                if (JWA.isMacAlgorithm(upperAlg))
                {
                    alg = JWA.toJava(upperAlg);
                }
                if (macs.contains(HmacAlgorithm.NONE.fromXml(alg)))
                {
                    kl.addKey(
                        (SecretKey) store.getKey(alias, password.getPassword()),
                        alias);
                }
            }
        }
    }

    /**
     * Loads properties from the passed path to a localized properties.
     *
     * @param   path
     *          path to properties.
     *
     * @return  properties from the located file.
     *
     * @throws  OSPConfigurationFileNotFound
     *          if the path is {@code null}.
     * @throws
     *          OSPConfigurationFileInvalidException
     *          if a properties file cannot be read or is invalid/corrupt.
     * @throws Exception
     */
    private static Properties getProperties(final String path) throws Exception
    {
        // A null path means the external configuration system property is unset. The failure names
        // that property.
        if (path == null)
        {
            throw new OSPConfigurationFileNotFound("com.novell.nidp.extern.config.file");
        }

        Properties properties = new Properties();

        try
        {
            URL resource = null;

            // A resource under /WEB-INF is preferred, so path "/conf/a.properties" is looked up as
            // "/WEB-INF/conf/a.properties". Without a context or such a resource, path is opened
            // as a file. Any read failure becomes OSPConfigurationFileInvalidException.
            if (OSPContext.getOSPContext() != null)
            {
                resource = OSPContext.getOSPContext().getResource(
                    "/WEB-INF" + path);
            }
            if (resource != null)
            {
                try (InputStream input = resource.openStream())
                {
                    properties.load(input);
                }

            }
            else
            {
                try (FileInputStream input = new FileInputStream(path)) {
                    properties.load(input);
                }
            }
        }
        catch (Exception e)
        {
            throw new OSPConfigurationFileInvalidException(path, e);
        }
        return properties;
    }
}
