/*
 * Builds a tenant's key library from its encrypting, signing and optional TLS keystores and
 * publishes it in the security properties. The constructor loads each store through
 * handleRequiredKeystore or handleOptionalKeystore, which can substitute a default keystore
 * definition when configuration errors are mitigated. It then wraps the loaded stores in a
 * MultiStoreFipsKeyLibrary. setKeystore maps tenant-qualified well-known names onto each store's
 * configured key-pair alias, and determineBitSize adds AES and HMAC size mappings based on the
 * JCE's maximum AES key length. The library resolves each request through these mappings and
 * caches every key, certificate and chain it finds under the name that was requested.
 */
package internal.osp.framework;

import internal.atlaslite.jcce.crypto.HmacAlgorithm;
import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.crypto.fips.FipsUtil;
import internal.osp.common.crypto.fips.ProtectionSupplier;
import internal.osp.common.crypto.fips.ProtectionUtil;
import internal.osp.common.statistics.events.MonitoredEvent;
import internal.osp.common.xml.w3c.LibraryKeyResolver;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;
import internal.osp.framework.configuration.healthcheck.HealthCheckDefinitions;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.configuration.schema.CFGOKeyStore.KeyStoreUse;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.crypto.TenantKeyPairCreator;
import internal.osp.framework.exception.OSPTrustStoreUnavailableException;
import internal.osp.framework.monitoring.MonitorSystemEvents;
import internal.osp.framework.monitoring.MonitoredEventParameters;

import java.io.File;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.crypto.Cipher;

/**
 * Tenant-specific key access built on FipsTrustImpl. An instance holds its tenant and the MAC and
 * symmetric algorithm sets it serves. Its nested library classes are inner classes, so they call
 * back into it for makeFullAlias, getTenant, getLogger and getFipsPassword.
 */
public class FipsKeysImpl
extends FipsTrustImpl
implements OSPKeys
{
    // instance data fields
    private final OSPTenant m_tenant;
    /**
     * Holds the configured MAC algorithms merged with DEFAULT_MAC_ALGORITHMS. Because it is a
     * HashSet, an algorithm that appears in both sources is stored once. setStrongest and
     * determineBitSize iterate it to add per-algorithm signing mappings.
     */
    private final Collection<HmacAlgorithm> m_macAlgorithms;
    /**
     * Holds the configured encryption algorithm names merged with DEFAULT_ENC_ALGORITHMS, with
     * duplicates collapsed by the HashSet. It is exposed through getSymmetricEncryptionAlgorithms.
     */
    private final Collection<String> m_skAlgorithms;

    /**
     * Any exception from keystore loading, alias mapping or the AES probe propagates, so a tenant
     * whose required stores cannot be loaded gets no instance. The steps run in a fixed order:
     * stores, then the library, then alias mappings, then the security properties.
     * determineBitSize comes last because it checks for and adds aliases in the finished library.
     */
    FipsKeysImpl(final OSPTenant tenant)
    throws Exception
    {
        // The fifth argument is true when the tenant lists other authentication tenant ids. The
        // sixth is the tenant's mitigate-validation-errors setting, evaluated against the global
        // OSP configuration.
        super(tenant.getTenantConfiguration(),
              tenant.getLogging(),
              tenant.getTenantContextDir(),
              OSPContext.getOSPContext().getTrust(),
              (! CollectionUtil.isEmpty(tenant.getOtherAuthTenantIds())),
              tenant.getTenantConfiguration().isMitigateValidationErrors(OSPContext.getOSPContext().getConfig()));

        // Must be assigned before any keystore handling, because handleRequiredKeystore,
        // handleOptionalKeystore and the lines below reach the tenant through getTenant().
        m_tenant = tenant;

        // Configuration entries are added first and the shared defaults second; duplicates
        // collapse into a single entry.
        m_macAlgorithms = new HashSet<>();
        // - consider items from configuration
        m_macAlgorithms.addAll(m_tenant.getTenantConfiguration().getMACAlgorithms());
        // - add all common algorithms
        synchronized (DEFAULT_MAC_ALGORITHMS)
        {
            // The copy is made while holding the shared default collection's monitor, so code that
            // changes that collection under the same lock cannot interleave with this addAll.
            m_macAlgorithms.addAll(DEFAULT_MAC_ALGORITHMS);
        }

        // Built the same way as the MAC set: configuration first, then defaults, with duplicates
        // collapsed.
        m_skAlgorithms = new HashSet<>();
        // - consider items from configuration
        m_skAlgorithms.addAll(m_tenant.getTenantConfiguration().getEncryptionAlgorithms());
        // - add all common algorithms
        synchronized (DEFAULT_ENC_ALGORITHMS)
        {
            // Uses the same locking as the MAC defaults above: the copy is made under the shared
            // collection's monitor.
            m_skAlgorithms.addAll(DEFAULT_ENC_ALGORITHMS);
        }

        // get the library and get moving...
        final FipsUtil fipsUtil = FipsUtil.getInstance();
        // Assigned only inside the try block. If any keystore step throws, the constructor exits
        // before lib is published or used.
        FipsKeyLibrary lib;

        // Filled from the loaded signing keystore's provider and published unchanged under the
        // signing-provider property.
        Provider signingProv = null;

        // we MUST make sure that the password gets wiped...
        try (PasswordHolder encryptedPw = getFipsPassword())
        {
            // Each keystore definition read from this object is treated as absent when null. The
            // two required stores then fall back to a default definition, and the optional TLS
            // store is skipped.
            final CFGOTenant tenantConfig = getTenant().getTenantConfiguration();

            // The same certificate path collection is passed unchanged to all three keystore
            // loads.
            final Collection<? extends File> certsPath = getCertsPath(getTenant().getTenantContextDir());

            // handle the Encrypting key store...
            final LoadedKeystore encStoreLoaded = handleRequiredKeystore(tenantConfig.getKeyStoreEncrypting(),
                                                                         KeyStoreUse.ENCRYPTING,
                                                                         encryptedPw.getPassword(),
                                                                         fipsUtil,
                                                                         certsPath);
            // handle the Signing key store...
            final LoadedKeystore signingStoreLoaded = handleRequiredKeystore(tenantConfig.getKeyStoreSigning(),
                                                                             KeyStoreUse.SIGNING,
                                                                             encryptedPw.getPassword(),
                                                                             fipsUtil,
                                                                             certsPath);
            // handle the TLS key store if it is defined...
            final LoadedKeystore tlsStoreLoaded = handleOptionalKeystore(tenantConfig.getKeyStoreTLS(),
                                                                         KeyStoreUse.TLS,
                                                                         encryptedPw.getPassword(),
                                                                         fipsUtil,
                                                                         certsPath);
            // - now create our key lib...
            lib = new MultiStoreFipsKeyLibrary(encStoreLoaded.getKeystore(),
                                               signingStoreLoaded.getKeystore(),
                                               (tlsStoreLoaded != null) ? tlsStoreLoaded.getKeystore() : null);
            // handleRequiredKeystore either returns a LoadedKeystore or throws, so the encrypting
            // and signing results are non-null at this point. Only the TLS result can be null, and
            // both the library constructor and setTLSKeystore accept that.
            if (signingStoreLoaded != null)
            {
                // The signing store's JCE provider is the value later published as the signing
                // provider.
                signingProv = signingStoreLoaded.getKeystore().getProvider();
            }

            // now we do all the mapping stuffs...
            // - alias for TLS section
            setTLSKeystore(lib, tlsStoreLoaded);
            // - alias for all signing
            setSigningKeystore(lib, signingStoreLoaded);
            // - alias for all encryption...
            setEncryptionKeystore(lib, encStoreLoaded);
        }

        // must set the FIPS key library into the security properties...
        getSecurityProperties().put("internal.osp.framework.key-library", lib);
        // - key resolver for XML decryption
        getSecurityProperties().put("internal.osp.framework.library-key-resolver",
                                    new LibraryKeyResolver(lib, ENCRYPTION_ALIAS_PUBLIC_TO_PRIVATE.entrySet()));
        // The key library, the LibraryKeyResolver and this provider share one lib instance.
        // determineBitSize keeps adding mappings to that instance after it has been placed in the
        // properties.
        getSecurityProperties().put("internal.osp.framework.signing-provider",
                                    signingProv);

        // Called only after the library is published. If the AES/ECB/PKCS5Padding transformation
        // is missing, this call throws IllegalStateException and construction fails.
        determineBitSize(lib);
    }

    @Override
    protected String getTenantId()
    {
        // Reads the id from the configuration held by the superclass. getConfig() must return a
        // CFGOTenant, or the cast throws ClassCastException.
        return ((CFGOTenant) getConfig()).getId();
    }

    /**
     * Loads a keystore the tenant must have, and never returns null. A null definition is replaced
     * by createDefaultKeystoreDef, and a warning is logged once that default loads. If the
     * configured definition fails and isMitigateErrors() is true, the default is tried next; on
     * success a FUNCTIONAL_LOSS system event is raised and the failure is logged. If mitigation is
     * off, or the failing definition was already the default, the
     * OSPTrustStoreUnavailableException is rethrown.
     */
    protected LoadedKeystore handleRequiredKeystore(CFGOKeyStore keyStoreConfig,
                                                    final KeyStoreUse use,
                                                    final char[] pw,
                                                    final FipsUtil fips,
                                                    final Collection<? extends File> certPath)
    throws OSPTrustStoreUnavailableException
    {
        // Records whether keyStoreConfig is already the default. This stops the catch block from
        // retrying the same default after the default itself has failed.
        boolean loadedDefault = false;
        KeyStore keyStore;

        if (keyStoreConfig == null)
        {
            // substitute the default keystore configuration
            keyStoreConfig = createDefaultKeystoreDef(getTenant().getId(),
                                                      use);
            // - indicate that we are using the default
            loadedDefault = true;
        }

        // A TenantKeyPairCreator is passed only when the definition allows creation on demand;
        // otherwise getKeystore receives null for that argument.
        try
        {
            // attempt to load the store from configuration
            keyStore = getKeystore(keyStoreConfig,
                                   certPath,
                                   pw,
                                   fips,
                                   (keyStoreConfig.isCreateWhenNecessary()) ? new TenantKeyPairCreator(getTenant(), keyStoreConfig) : null);
            // This warning is logged only when the default replaced a missing definition. The
            // numeric arguments are indent levels: 0 for the headline, 1 for each detail under it.
            if (loadedDefault)
            {
                try (LogMessageBuilder lmb = new LogMessageBuilder(Level.WARNING,
                                                                   getLogger()))
                {
                    StringUtil.messageTerse(lmb,
                                            "Configuration error mitigation: using default keystore definition for " + use.toXml() + " keys",
                                            0);
                    StringUtil.labelTerse(lmb,
                                          "Default definition",
                                          1);
                    StringUtil.toStringTerse(lmb,
                                             keyStoreConfig,
                                             1);
                    StringUtil.messageTerse(lmb,
                                            "Correct tenant keystore configuration error so that the configured keys can be used.",
                                            1);
                }
            }
        }
        catch (OSPTrustStoreUnavailableException badThings)
        {
            // scream or cope?
            if ((isMitigateErrors()) &&
                (! loadedDefault))
            {
                // substitute the default keystore configuration

                // fost up a default...
                keyStoreConfig = createDefaultKeystoreDef(getTenant().getId(),
                                                          use);

                // this is a 'freak' if we fail to set up here...
                try
                {
                    // attempt to load the store from configuration
                    keyStore = getKeystore(keyStoreConfig,
                                           certPath,
                                           pw,
                                           fips,
                                           (keyStoreConfig.isCreateWhenNecessary()) ? new TenantKeyPairCreator(getTenant(), keyStoreConfig) : null);

                    // raise an alert...

                    // - general parameters
                    final MonitoredEventParameters params = new MonitoredEventParameters();
                    // The default load succeeded and nothing is thrown, so the exception from the
                    // configured load is carried on the event as structured data instead.
                    params.addStructuredDataItem("exception",
                                                 badThings);
                    // Any Throwable raised anywhere in this block discards itself and rethrows
                    // badThings, the exception from the configured load. That covers a failed
                    // default load, a failed event report and a failed log write alike.
                    params.addDescription("Loading configured keystore for " + use.toXml() + " keys failed. Mitigation: a default configuration was successfully loaded.");
                    params.addDescription("Correct the tenant keystore configuration error so that the configured keys can be used.");
                    // - report the error
                    MonitorSystemEvents.getInstance().add(HealthCheckDefinitions.getTenantComponentId(getTenant().getId(),
                                                                                                      "system.events"),
                                                          MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS,
                                                          "osp.configuration.tenant.load.failure",
                                                          params);

                    // - log the mitigation...
                    try (LogMessageBuilder lmb = new LogMessageBuilder(Level.WARNING,
                                                                       getLogger()))
                    {
                        StringUtil.messageTerse(lmb,
                                                "Loading configured keystore for " + use.toXml() + " keys failed",
                                                0);
                        // - log each exception level
                        Throwable level = badThings;
                        // Logs each level of the cause chain with a rising indent. For example, a
                        // wrapper with one cause produces lines at levels 1 and 2. A CoreException
                        // level is shown as class name plus message; any other throwable uses its
                        // toString().
                        int i = 1;
                        do
                        {
                            String description;
                            if (level instanceof CoreException)
                            {
                                description = level.getClass().getName() + ": " + level.getMessage();
                            }
                            else
                            {
                                description = level.toString();
                            }
                            StringUtil.toStringTerse(lmb,
                                                     "Exception",
                                                     description,
                                                     i++);
                            // - onto the next exception level
                            level = level.getCause();
                        }
                        while (level != null);

                        // Indents 1, 2 and 3 place the mitigation note, its label and the default
                        // definition below the exception lines. The closing advice goes back to
                        // level 2.
                        StringUtil.messageTerse(lmb,
                                                "Configuration error mitigation: using default keystore definition for " + use.toXml() + " keys",
                                                1);
                        StringUtil.labelTerse(lmb,
                                              "Default definition",
                                              2);
                        StringUtil.toStringTerse(lmb,
                                                 keyStoreConfig,
                                                 3);
                        StringUtil.messageTerse(lmb,
                                                "Correct the tenant keystore configuration error so that the expected keys can be used",
                                                2);
                    }
                }
                catch (Throwable reallyBadThings)
                {
                    // the default could not be loaded either - rethrow the original error
                    throw badThings;
                }
            }
            else
            {
                // reraise the exception
                throw badThings;
            }
        }

        // keyStoreConfig is the definition that was actually loaded, possibly the substituted
        // default. setKeystore later reads the key-pair alias from it, so the alias matches the
        // store that was really opened.
        return (new LoadedKeystore(keyStoreConfig,
                                   keyStore));
    }

    /**
     * Loads a keystore the tenant may omit. A null result means the store is unavailable, either
     * because it is not configured or because it failed while mitigation was on. Unlike the
     * required case, no default definition is tried.
     */
    protected LoadedKeystore handleOptionalKeystore(final CFGOKeyStore keyStoreConfig,
                                                    final KeyStoreUse use,
                                                    final char[] pw,
                                                    final FipsUtil fips,
                                                    final Collection<? extends File> certPath)
    throws OSPTrustStoreUnavailableException
    {
        // With no definition there is no store: null is returned without any log entry or event.
        if (keyStoreConfig != null)
        {
            try
            {
                // attempt to load the store from configuration
                return (new LoadedKeystore(keyStoreConfig,
                                           getKeystore(keyStoreConfig,
                                                       certPath,
                                                       pw,
                                                       fips,
                                                       (keyStoreConfig.isCreateWhenNecessary()) ? new TenantKeyPairCreator(getTenant(), keyStoreConfig) : null)));
            }
            catch (OSPTrustStoreUnavailableException badThings)
            {
                // scream or cope?
                if (isMitigateErrors())
                {
                    // With mitigation on, the failure is logged with its stack and reported as a
                    // FUNCTIONAL_LOSS event. Returning null leaves the library without this store,
                    // and setKeystore then adds no names for it.
                    StackUtil.logThrowable("Error attempting to load " + use.toXml() + " keys from " + keyStoreConfig.getLoggableName(),
                                           badThings,
                                           getTenant().getLogging());
                    // - raise an alert...

                    // - general parameters
                    final MonitoredEventParameters params = new MonitoredEventParameters();
                    params.addStructuredDataItem("exception",
                                                 badThings);
                    // The descriptions state that the keys are unavailable, because no substitute
                    // store is loaded in this path.
                    params.addDescription("Loading configured keystore for " + use.toXml() + " keys failed. The configured keys are unavailable.");
                    params.addDescription("Correct the tenant keystore configuration error so that the configured keys can be used.");
                    // - report the error
                    MonitorSystemEvents.getInstance().add(HealthCheckDefinitions.getTenantComponentId(getTenant().getId(),
                                                                                                      "system.events"),
                                                          MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS,
                                                          "osp.configuration.tenant.load.failure",
                                                          params);
                    // - return code indicating "not available"
                    return (null);
                }
                else
                {
                    // reraise the exception
                    throw badThings;
                }
            }
        }
        else
        {
            // not configured
            return (null);
        }
    }

    /**
     * Returns the tenant id as the application id. The instance form of makeFullAlias also uses
     * the tenant id as its prefix.
     */
    @Override
    protected String getAppId()
    {
        return (getTenant().getId());
    }

    /**
     * Maps the TLS names. The key and certificate names use the ssl- spelling while the chain name
     * uses tls-, matching the TLS cases in getKeyStoreFromAlias.
     */
    protected void setTLSKeystore(final FipsKeyLibrary lib,
                                  final LoadedKeystore ksLoaded)
    throws KeyStoreException
    {
        setKeystore(lib,
                    ksLoaded,
                    "internal.osp.framework.ssl-pk",
                    "internal.osp.framework.ssl-cert",
                    "internal.osp.framework.tls-cert-chain");
    }

    /**
     * Maps the three signing names, which getKeyStoreFromAlias routes to the signing store.
     */
    protected void setSigningKeystore(final FipsKeyLibrary lib,
                                      final LoadedKeystore ksLoaded)
    throws KeyStoreException
    {
        setKeystore(lib,
                    ksLoaded,
                    "internal.osp.framework.signing-pk",
                    "internal.osp.framework.signing-cert",
                    "internal.osp.framework.signing-cert-chain");
    }

    /**
     * Maps the three encryption names, which getKeyStoreFromAlias routes to the encrypting store.
     */
    protected void setEncryptionKeystore(final FipsKeyLibrary lib,
                                         final LoadedKeystore ksLoaded)
    throws KeyStoreException
    {
        setKeystore(lib,
                    ksLoaded,
                    "internal.osp.framework.enc-pk",
                    "internal.osp.framework.enc-cert",
                    "internal.osp.framework.enc-cert-chain");
    }

    /**
     * Makes tenant-qualified well-known names resolve to the store's own key-pair alias by
     * recording requested-name to actual-alias in the library. Example: with tenant t1 and alias
     * mykey, t1.internal.osp.framework.signing-pk and t1.internal.osp.framework.signing-cert both
     * resolve to mykey. A null store, or a definition with no alias, adds nothing. containsAlias
     * and entryInstanceOf can throw KeyStoreException, which propagates to the caller.
     */
    protected void setKeystore(final FipsKeyLibrary lib,
                               final LoadedKeystore ksLoaded,
                               final String key,
                               final String cert,
                               final String chain)
    throws KeyStoreException
    {
        // - simply disregard the keystore if no key pair alias has been identified
        if ((ksLoaded != null) &&
            (StringUtil.isDefined(ksLoaded.getDefinition().getKeyPairAlias())))
        {
            // The definition paired with the store is the one actually loaded, possibly a
            // substituted default.
            final CFGOKeyStore ksDef = ksLoaded.getDefinition();
            final KeyStore ks = ksLoaded.getKeystore();

            // the alias name can be from a truststore and the specified keypair alias may NOT exist
            final String alias = ksDef.getKeyPairAlias();
            // - does the alias exist?
            if (ks.containsAlias(alias))
            {
                // - is it a private key?
                if (ks.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class))
                {
                    // The key and certificate names are mapped only for a private-key entry. A
                    // certificate-only entry under the same alias gets neither name.
                    lib.mapAlias(alias,
                                 makeFullAlias(key));
                    lib.mapAlias(alias,
                                 makeFullAlias(cert));
                }
                // - is there a cert chain?
                if (ks.getCertificateChain(alias) != null)
                {
                    // The chain name is checked separately and is mapped whenever the store
                    // returns a chain for the alias.
                    lib.mapAlias(alias,
                                 makeFullAlias(chain));
                }
            }
            // - what about the aged entry...
            final String agedEntName = alias + "-aged";
            // - is it there?
            if (ks.containsAlias(agedEntName))
            {
                // - PK?
                if (ks.entryInstanceOf(agedEntName,
                                       KeyStore.PrivateKeyEntry.class))
                {
                    // The aged entry is checked even when the primary alias is missing. Example:
                    // mykey-aged becomes reachable through
                    // t1.internal.osp.framework.signing-pk-aged and the matching -aged certificate
                    // name.
                    lib.mapAlias(agedEntName,
                                 makeFullAlias(key + "-aged"));
                    lib.mapAlias(agedEntName,
                                 makeFullAlias(cert + "-aged"));
                }
                // - certchain
                if (ks.getCertificateChain(agedEntName) != null)
                {
                    lib.mapAlias(agedEntName,
                                 chain + "-aged");
                }
            }
        }
    }

    @Override
    public OSPTenant getTenant()
    {
        return (m_tenant);
    }

    @Override
    public boolean doSigning()
    {
        // if we are here, it's because we have /a/ key for signing
        return (true);
    }

    /**
     * Returns the set built in the constructor itself, not a copy.
     */
    protected Collection<String> getSymmetricEncryptionAlgorithms()
    {
        return (m_skAlgorithms);
    }

    /**
     * Iterated by setStrongest and determineBitSize to add one group of signing mappings per MAC
     * algorithm.
     */
    protected Collection<? extends HmacAlgorithm> getMACAlgorithms()
    {
        return (m_macAlgorithms);
    }

    /**
     * Establishes the largest AES key size permitted by the JCE, records the result in the security properties and maps
     * the smaller key aliases onto the strongest available ones.
     */
    private void determineBitSize(FipsKeyLibrary lib)
    {
        // AES-128 is recorded as available without any check; only the 192- and 256-bit flags
        // depend on the probe below.
        try
        {
            // do we support 192 and 256 bit?  we confirm this by querying the maximum allowed key length
            getSecurityProperties().put("AES128Available",
                                        Boolean.TRUE);
            // The JCE reports the limit in bits, and returns Integer.MAX_VALUE when there is no
            // limit, which takes the 256 branch. Example: a limit of 128 skips both upper
            // branches, publishes AESMaxKeySize 128 and leaves the 192 and 256 flags unset.
            final int maxKeyLen = Cipher.getMaxAllowedKeyLength("AES/ECB/PKCS5Padding");
            if (maxKeyLen >= 256)
            {
                getSecurityProperties().put("AES192Available",
                                            Boolean.TRUE);
                getSecurityProperties().put("AES256Available",
                                            Boolean.TRUE);

                // AESMaxKeySize is stored as an autoboxed Integer, unlike the Boolean availability
                // flags.
                getSecurityProperties().put("AESMaxKeySize",
                                            256);

                // set-up the strongest!
                setStrongest(lib,
                             SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_256BIT,
                             SymmetricKeyIdentifiers.RESERVED_ID_SIGNING_256BIT,
                             SymmetricKeyIdentifiers.RESERVED_ID_TLS_256BIT);
            }
            else if (maxKeyLen >= 192)
            {
                getSecurityProperties().put("AES192Available",
                                            Boolean.TRUE);

                getSecurityProperties().put("AESMaxKeySize",
                                            192);

                // set-up the strongest!
                setStrongest(lib,
                             SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_192BIT,
                             SymmetricKeyIdentifiers.RESERVED_ID_SIGNING_192BIT,
                             SymmetricKeyIdentifiers.RESERVED_ID_TLS_192BIT);
            }
            else
            {
                getSecurityProperties().put("AESMaxKeySize",
                                            128);

                // set-up the strongest!
                setStrongest(lib,
                             SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_128BIT,
                             SymmetricKeyIdentifiers.RESERVED_ID_SIGNING_128BIT,
                             SymmetricKeyIdentifiers.RESERVED_ID_TLS_128BIT);
            }
            // now we have our maximum strength cipher set-up, we can make our attempts to support the same bit depth
            // for the MAC algorithms - pick whatever is the largest key size is supported AND supported by the JVM
            for (final HmacAlgorithm algo : getMACAlgorithms())
            {
                // Runs after setStrongest. For a MAC algorithm whose 512- or 384-bit signing alias
                // exists in the library, the strongest signing name is remapped to that size.
                // mapAlias replaces the earlier target because the map keeps one entry per name.
                // 512 is tested before 384, so the larger size wins.
                if (lib.containsAlias(OSPKeys.constructKeyAlias(algo,
                                                                SymmetricKeyIdentifiers.RESERVED_ID_SIGNING_512BIT)))
                {
                    // so we map /all/ sizes to this single entry...
                    setSigningStrongest(algo,
                                        lib,
                                        SymmetricKeyIdentifiers.RESERVED_ID_SIGNING_512BIT);
                }
                else if (lib.containsAlias(OSPKeys.constructKeyAlias(algo,
                                                                     SymmetricKeyIdentifiers.RESERVED_ID_SIGNING_384BIT)))
                {
                    setSigningStrongest(algo,
                                        lib,
                                        SymmetricKeyIdentifiers.RESERVED_ID_SIGNING_384BIT);
                }
            }
        }
        catch (NoSuchAlgorithmException badAlgo)
        {
            // The cause is logged at SEVERE and rethrown unchecked, which aborts the FipsKeysImpl
            // constructor that called this method.
            final String message = "Required symmetric key transformation 'AES/ECB/PKCS5Padding' is not available.";
            getLogger().logSevere(message,
                                  badAlgo);
            throw (new IllegalStateException(badAlgo));
        }
    }

    /**
     * Once we have determined what is the strongest key size we can support, then we can set up the alias mappings to allow
     * clients code to specify smaller key size and we can substitute the largest value we can support.
     */
    private void setStrongest(FipsKeyLibrary lib,
                              int smallKey,
                              int smallSig,
                              int bigKey)
    {
        // map any potentially smaller key type to the strongest!
        // for the symmetric cipher
        final String smallAlias = OSPKeys.constructKeyAlias("AES",
                                                            smallKey);
        // Direction matters here. mapAlias(actual, mapped) records mapped to actual, so these
        // calls make the AES strongest-encryption name resolve to the concrete-size name. Example:
        // with a 256-bit limit, the strongest name resolves to the 256-bit encryption name.
        final String bigAlias = OSPKeys.constructKeyAlias("AES",
                                                          SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST);
        // The tenant-qualified pair is mapped as well, because the libraries look up the mapped
        // form of both the full and the short request name.
        final String fullSmallAlias = makeFullAlias(smallAlias);
        final String fullBigAlias = makeFullAlias(bigAlias);
        lib.mapAlias(smallAlias,
                     bigAlias);
        lib.mapAlias(fullSmallAlias,
                     fullBigAlias);
        // for each MAC algorithm
        for (final HmacAlgorithm algo : getMACAlgorithms())
        {
            // map any potentially smaller HMAC sig type to the strongest
            setSigningStrongest(algo,
                                lib,
                                smallSig);
        }
        // - second AES alias family
        final String altSmallAlias = OSPKeys.constructKeyAlias("AES",
                                                               bigKey);
        // The third parameter receives the TLS-size identifier passed by determineBitSize, so the
        // AES strongest-TLS name resolves to that size's name.
        final String aliasAltBigAlias = OSPKeys.constructKeyAlias("AES",
                                                                  SymmetricKeyIdentifiers.RESERVED_ID_TLS_STRONGEST);
        final String fullAltSmallAlias = makeFullAlias(altSmallAlias);
        final String fullAltBigAlias = makeFullAlias(aliasAltBigAlias);
        lib.mapAlias(altSmallAlias,
                     aliasAltBigAlias);
        lib.mapAlias(fullAltSmallAlias,
                     fullAltBigAlias);
    }

    /**
     * Makes one HMAC algorithm's strongest signing name resolve to the given size's name, in both
     * short and tenant-qualified forms. setStrongest calls it once per algorithm, and
     * determineBitSize may call it again for 512 or 384 bits; the later call replaces the earlier
     * mapping.
     */
    private void setSigningStrongest(final HmacAlgorithm algo,
                                     final FipsKeyLibrary lib,
                                     final int smallSig)
    {
        final String smallAlias = OSPKeys.constructKeyAlias(algo,
                                                            smallSig);
        final String bigAlias = OSPKeys.constructKeyAlias(algo,
                                                          SymmetricKeyIdentifiers.RESERVED_ID_SIGNING_STRONGEST);
        final String fullSmallAlias = makeFullAlias(smallAlias);
        final String fullBigAlias = makeFullAlias(bigAlias);
        lib.mapAlias(smallAlias,
                     bigAlias);
        lib.mapAlias(fullSmallAlias,
                     fullBigAlias);
    }

    @Override
    protected String makeFullAlias(final String source)
    {
        // Prefixes the name with the tenant id. Example: tenant t1 and
        // internal.osp.framework.signing-pk give t1.internal.osp.framework.signing-pk, which
        // getKeyStoreFromAlias can strip back to the short name.
        return (makeFullAlias(getTenant().getId(),
                              source));
    }

    /**
     * Joins the two parts with a single dot. By string concatenation, a null appId becomes the
     * text null.
     */
    public static String makeFullAlias(final String appId,
                                       final String source)
    {
        return (appId + '.' + source);
    }

    /**
     * Key library base that resolves aliases and caches keys, certificates and certificate chains.
     */
    protected abstract class FipsKeyLibrary
    implements KeyLibrary
    {
        // instance data fields
        private final Map<String, String> m_aliasMap;
        // - guards the caches below
        private ReadWriteLock m_cacheLock = new ReadWriteLock();
        /**
         * The caches are keyed by the requested alias, not the resolved one. Two names that
         * resolve to the same store entry are therefore cached separately.
         */
        private final Map<String, Key> m_keyCache;
        private final Map<String, Certificate> m_certCache;
        private final Map<String, X509Certificate[]> m_certChainCache;

        protected FipsKeyLibrary()
        {
            // All four maps use StringUtil.CS_CASE_IGNORE_COMPARATOR, so keys that comparator
            // treats as equal share one entry.
            m_aliasMap = new TreeMap<>(StringUtil.CS_CASE_IGNORE_COMPARATOR);
            m_keyCache = new TreeMap<>(StringUtil.CS_CASE_IGNORE_COMPARATOR);
            m_certCache = new TreeMap<>(StringUtil.CS_CASE_IGNORE_COMPARATOR);
            m_certChainCache = new TreeMap<>(StringUtil.CS_CASE_IGNORE_COMPARATOR);
        }

        /**
         * Checks all three caches under the read lock. Only entries already fetched or added
         * through addKey count; alias mappings are never consulted here.
         */
        protected boolean isAliasInCache(final String alias)
        {
            try (final ReadWriteLock.LockState L = m_cacheLock.lockForRead())
            {
                return ((m_keyCache.containsKey(alias)) ||
                        (m_certCache.containsKey(alias)) ||
                        (m_certChainCache.containsKey(alias)));
            }
        }

        /**
         * Records mapped to actual, and a later call with the same mapped name replaces the
         * target. In this file every call happens while FipsKeysImpl is being constructed.
         */
        void mapAlias(final String actual,
                      final String mapped)
        {
            m_aliasMap.put(mapped, actual);
        }

        /**
         * Does a single lookup with no chaining: if A maps to B and B maps to C, A yields B. An
         * unmapped name comes back unchanged, so a fallback lookup can repeat a name that was
         * already tried.
         */
        protected String getEffectiveAlias(final String requested)
        {
            // does it contain a mapping
            String actualAlias = m_aliasMap.get(requested);

            if (actualAlias == null)
            {
                // fallback to the requested alias
                actualAlias = requested;
            }

            return (actualAlias);
        }

        /**
         * Implementations return null when nothing is found. The public getters never cache a null
         * result.
         */
        protected abstract Key loadKey(String alias);

        protected abstract Certificate loadCert(String alias);

        protected abstract Certificate[] loadCertChain(String alias);

        /**
         * A cache hit is read under the read lock. On a miss, loadKey runs with no lock held, and
         * a non-null result is stored under the write lock. Two threads that miss at once may both
         * load, and the later put replaces the earlier value. A null result is not cached, so each
         * later call runs the full fallback chain again.
         */
        @Override
        public final Key getKey(final String alias)
        {
            Key retVal;

            try (final ReadWriteLock.LockState readLock = m_cacheLock.lockForRead())
            {
                // - is it already available in the cache?
                retVal = m_keyCache.get(alias);
            }

            if (retVal == null)
            {
                // - try to load
                retVal = loadKey(alias);
                if (retVal != null)
                {
                    // - if succeeded, save in cache
                    try (final ReadWriteLock.LockState writeLock = m_cacheLock.lockForWrite())
                    {
                        // cache
                        m_keyCache.put(alias, retVal);
                    }
                }
            }

            return (retVal);
        }

        /**
         * Uses the same read, load, then write pattern as getKey, applied to certificates.
         */
        @Override
        public final Certificate getCertificate(final String alias)
        {
            Certificate retVal;

            try (final ReadWriteLock.LockState readLock = m_cacheLock.lockForRead())
            {
                // - is it already available in the cache?
                retVal = m_certCache.get(alias);
            }

            if (retVal == null)
            {
                // - try to load
                retVal = loadCert(alias);
                if (retVal != null)
                {
                    // - if succeeded, save in cache
                    try (final ReadWriteLock.LockState writeLock = m_cacheLock.lockForWrite())
                    {
                        // cache
                        m_certCache.put(alias, retVal);
                    }
                }
            }

            return (retVal);
        }

        /**
         * Converts the loaded chain to X509Certificate[]. If any element is not an
         * X509Certificate, the ClassCastException is caught, null is returned and nothing is
         * cached. An empty loaded chain becomes an empty array, which is cached.
         */
        @Override
        public X509Certificate[] getCertificateChain(final String alias)
        {
            X509Certificate[] retVal;

            try (final ReadWriteLock.LockState readLock = m_cacheLock.lockForRead())
            {
                // - is it already available in the cache?
                retVal = m_certChainCache.get(alias);
            }

            if (retVal == null)
            {
                // - try to load
                final Certificate[] loaded = loadCertChain(alias);

                if (loaded != null)
                {
                    retVal = new X509Certificate[loaded.length];
                    try
                    {
                        int i = 0;
                        for (Certificate cert : loaded)
                        {
                            retVal[i++] = (X509Certificate) cert;
                        }
                        // - update our cache
                        try (final ReadWriteLock.LockState writeLock = m_cacheLock.lockForWrite())
                        {
                            // cache
                            m_certChainCache.put(alias, retVal);
                        }
                    }
                    catch (ClassCastException e)
                    {
                        retVal = null;
                    }
                }
            }

            return (retVal);
        }

        /**
         * Puts a caller-supplied key under the alias, replacing any cached value, so getKey then
         * returns it without touching a store. A null key is ignored.
         */
        @Override
        public void addKey(final Key key,
                           final String alias)
        {
            if (key != null)
            {
                try (final ReadWriteLock.LockState writeLock = m_cacheLock.lockForWrite())
                {
                    m_keyCache.put(alias, key);
                }
            }
        }
    }

    /**
     * A library over a single keystore. Every lookup tries the tenant-qualified name, then the
     * short name, then the mapped form of each.
     */
    protected class SingleStoreFipsKeyLibrary
    extends FipsKeyLibrary
    {
        // instance data fields
        private final KeyStore m_keystore;

        SingleStoreFipsKeyLibrary(final KeyStore keystore,
                                  final String password)
        {
            super();

            m_keystore = keystore;
        }

        /**
         * Reads entries with a null protection parameter. Secret and private key entries yield
         * their key; any other entry kind, or no entry, yields null. Any Throwable is logged at
         * SEVERE when that level is loggable and turned into null.
         */
        @Override
        protected Key loadKey(final String alias)
        {
            try
            {
                final String fullAlias = makeFullAlias(alias);

                KeyStore.Entry entry = getKeystore().getEntry(fullAlias,
                                                              null);
                if (entry == null)
                {
                    // - if not found, search underlying source for short alias
                    //   this allows configurations to choose NOT to use tenant-isolation!
                    entry = getKeystore().getEntry(alias,
                                                   null);

                    // since this operation is very expensive, consider utilising fallbacks
                    if (entry == null)
                    {
                        // does it contain a mapping?
                        final String actualAlias1 = getEffectiveAlias(fullAlias);

                        entry = getKeystore().getEntry(actualAlias1,
                                                       null);

                        if (entry == null)
                        {
                            final String actualAlias = getEffectiveAlias(alias);

                            entry = getKeystore().getEntry(actualAlias,
                                                           null);
                        }
                    }
                }

                // A trusted-certificate entry falls through to the final branch and gives null.
                if (entry instanceof KeyStore.SecretKeyEntry)
                {
                    return (((KeyStore.SecretKeyEntry) entry).getSecretKey());
                }
                else if (entry instanceof KeyStore.PrivateKeyEntry)
                {
                    return (((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
                }
                else
                {
                    // not found
                    return (null);
                }
            }
            catch (Throwable e)
            {
                // has to be thrown by Java code, so treat this like all other JCE method - announce and move on
                // - don't craft messages for disabled loggers...
                if (getTenant().isLoggable(Level.SEVERE))
                {
                    final LogEntry entry = getLogger().buildConfigurationLog("Attempt to obtain key named by '" + alias + "' failed.",
                                                                             e,
                                                                             Level.SEVERE);
                    getLogger().log(entry);
                }
                return (null);
            }
        }

        /**
         * Follows the same four-step order as loadKey, and the first non-null certificate wins.
         * Failures are logged and give null.
         */
        @Override
        protected Certificate loadCert(final String alias)
        {
            try
            {
                final String fullAlias = makeFullAlias(alias);

                Certificate cert = getKeystore().getCertificate(fullAlias);
                if (cert == null)
                {
                    // - if not found, search underlying source for short alias
                    //   this allows configurations to choose NOT to use tenant-isolation!
                    cert = getKeystore().getCertificate(alias);

                    // since this operation is very expensive, consider utilising fallbacks
                    if (cert == null)
                    {
                        // does it contain a mapping?
                        final String actualAlias = getEffectiveAlias(fullAlias);

                        cert = getKeystore().getCertificate(actualAlias);
                        if (cert == null)
                        {
                            final String actualAlias1 = getEffectiveAlias(alias);

                            cert = getKeystore().getCertificate(actualAlias1);
                        }
                    }
                }

                return (cert);
            }
            catch (Throwable e)
            {
                // has to be thrown by Java code, so treat this like all other JCE method - announce and move on
                // - don't craft messages for disabled loggers...
                if (getTenant().isLoggable(Level.SEVERE))
                {
                    final LogEntry entry = getLogger().buildConfigurationLog("Attempt to obtain certificate named by '" + alias + "' failed.",
                                                                             e,
                                                                             Level.SEVERE);
                    getLogger().log(entry);
                }
                return (null);
            }
        }

        /**
         * Follows the same order for chains; the first non-null chain wins, and a failure gives
         * null.
         */
        @Override
        protected Certificate[] loadCertChain(final String alias)
        {
            try
            {
                final String fullAlias = makeFullAlias(alias);

                Certificate[] certChain = getKeystore().getCertificateChain(fullAlias);
                if (certChain == null)
                {
                    // - if not found, search underlying source for short alias
                    //   this allows configurations to choose NOT to use tenant-isolation!
                    certChain = getKeystore().getCertificateChain(alias);

                    // since this operation is very expensive, consider utilising fallbacks
                    if (certChain == null)
                    {
                        // does it contain a mapping?
                        final String actualAlias = getEffectiveAlias(fullAlias);

                        certChain = getKeystore().getCertificateChain(actualAlias);
                        if (certChain == null)
                        {
                            final String actualAlias1 = getEffectiveAlias(alias);

                            certChain = getKeystore().getCertificateChain(actualAlias1);
                        }
                    }
                }

                return (certChain);
            }
            catch (Throwable e)
            {
                // has to be thrown by Java code, so treat this like all other JCE method - announce and move on
                // - don't craft messages for disabled loggers...
                if (getTenant().isLoggable(Level.SEVERE))
                {
                    final LogEntry entry = getLogger().buildConfigurationLog("Attempt to obtain certificate chain named by '" + alias + "' failed.",
                                                                             e,
                                                                             Level.SEVERE);
                    getLogger().log(entry);
                }
                return (null);
            }
        }

        /**
         * Returns true on a cache hit for either form, or when the keystore holds either form.
         * Mappings are not consulted, so a name reachable only through mapAlias reports false
         * until getKey or getCertificate has cached it.
         */
        @Override
        public boolean containsAlias(final String alias)
        {
            try
            {
                final String fullAlias = makeFullAlias(alias);

                // look in cache first
                return ((isAliasInCache(fullAlias)) ||
                        (isAliasInCache(alias)) ||
                        (getKeystore().containsAlias(fullAlias)) ||
                        (getKeystore().containsAlias(alias)));
            }
            catch (Throwable e)
            {
                // has to be thrown by Java code, so treat this like all other JCE method - announce and move on
                // - don't craft messages for disabled loggers...
                if (getTenant().isLoggable(Level.SEVERE))
                {
                    final LogEntry entry = getLogger().buildConfigurationLog("Attempt to determine alias status for '" + alias + "' failed.",
                                                                             e,
                                                                             Level.SEVERE);
                    getLogger().log(entry);
                }
                return (false);
            }
        }

        @Override
        public Iterable<String> aliases()
        {
            // Each iterator() call enumerates the keystore again. If the enumeration fails, the
            // failure is logged and an empty iterator is returned. Only the store's own aliases
            // are listed, not mapped names.
            return (new Iterable<String>()
            {
                @Override
                public Iterator<String> iterator()
                {
                    final Enumeration<String> aliases;
                    try
                    {
                        aliases = getKeystore().aliases();
                    }
                    catch (Throwable e)
                    {
                        // has to be thrown by Java code, so treat this like all other JCE method - announce and move on
                        // - don't craft messages for disabled loggers...
                        if (getTenant().isLoggable(Level.SEVERE))
                        {
                            final LogEntry entry = getLogger().buildConfigurationLog("Attempt to obtain alias from FIPS store failed.",
                                                                                     e,
                                                                                     Level.SEVERE);
                            getLogger().log(entry);
                        }
                        return (Collections.<String>emptyList().iterator());
                    }

                    return (new Iterator<String>()
                    {
                        @Override
                        public boolean hasNext()
                        {
                            return (aliases.hasMoreElements());
                        }

                        @Override
                        public String next()
                        {
                            return (aliases.nextElement());
                        }

                        @Override
                        public void remove()
                        {
                            // read-only view
                            throw (new UnsupportedOperationException());
                        }
                    });
                }
            });
        }

        private KeyStore getKeystore()
        {
            return (m_keystore);
        }
    }

    /**
     * A library over the encrypting, signing and TLS stores. getKeyStoreFromAlias routes each
     * request to one store by its name, so an entry is found only in the store its name routes to.
     * A name that routes nowhere, or to a null store, is never found.
     */
    protected class MultiStoreFipsKeyLibrary
    extends FipsKeyLibrary
    {
        // instance data fields
        private final KeyStore m_enc;
        /**
         * Built once in the constructor from each store's aliases, with the stored spelling as
         * both key and value, so resolveCase can recover that spelling. Aliases added to a store
         * later are missing from the map and pass through resolveCase unchanged.
         */
        private final Map<String, String> m_encCaseMap;
        private final KeyStore m_sign;
        private final Map<String, String> m_signCaseMap;
        private final KeyStore m_tls;
        private final Map<String, String> m_tlsCaseMap;
        /**
         * allocate() builds the union of all three stores' aliases in a HashSet, so an alias held
         * by several stores appears once. aliases() returns whatever m_aliases.get() yields.
         */
        private final LazyAllocator<Iterable<String>> m_aliases = new LazyAllocator<>(new LazyAllocator.HasAllocate<Iterable<String>>()
        {
            @Override
            public Iterable<String> allocate()
            {
                final Collection<String> aliases = new HashSet<>();
                addAliases(aliases,
                           getEnc());
                addAliases(aliases,
                           getSign());
                addAliases(aliases,
                           getTls());

                return (aliases);
            }
        });

        /**
         * Any null store gets an empty case map. Reading a store's aliases can throw
         * KeyStoreException, which escapes this constructor and therefore the FipsKeysImpl
         * constructor too.
         */
        MultiStoreFipsKeyLibrary(final KeyStore enc,
                                 final KeyStore sign,
                                 final KeyStore tls)
        throws KeyStoreException
        {
            super();
            m_enc = enc;
            if (getEnc() != null)
            {
                m_encCaseMap = new TreeMap<>(StringUtil.CS_CASE_IGNORE_COMPARATOR);
                for (final String alias : Collections.list(getEnc().aliases()))
                {
                    m_encCaseMap.put(alias, alias);
                }
            }
            else
            {
                m_encCaseMap = Collections.emptyMap();
            }
            m_sign = sign;
            if (getSign() != null)
            {
                m_signCaseMap = new TreeMap<>(StringUtil.CS_CASE_IGNORE_COMPARATOR);
                for (final String alias : Collections.list(getSign().aliases()))
                {
                    m_signCaseMap.put(alias, alias);
                }
            }
            else
            {
                m_signCaseMap = Collections.emptyMap();
            }
            m_tls = tls;
            if (getTls() != null)
            {
                m_tlsCaseMap = new TreeMap<>(StringUtil.CS_CASE_IGNORE_COMPARATOR);
                for (final String alias : Collections.list(getTls().aliases()))
                {
                    m_tlsCaseMap.put(alias, alias);
                }
            }
            else
            {
                m_tlsCaseMap = Collections.emptyMap();
            }
        }

        protected KeyStore getEnc()
        {
            return (m_enc);
        }

        protected KeyStore getSign()
        {
            return (m_sign);
        }

        protected KeyStore getTls()
        {
            return (m_tls);
        }

        /**
         * Chooses a store from the name alone. Example: with tenant t1, the first dot of
         * t1.internal.osp.framework.signing-pk is at index 2. The text after it starts with the
         * prefix, so the name becomes internal.osp.framework.signing-pk and the signing store is
         * chosen. Null or undefined names give null.
         */
        protected KeyStore getKeyStoreFromAlias(String alias)
        {
            KeyStore retVal = null;

            if (StringUtil.isDefined(alias))
            {
                // we have to account for both the long alias and the short alias...
                // - strip the alias if necessary
                // if this is a key coming from OSP...
                if (alias.contains("internal.osp.framework."))
                {
                    // strip off the prefix if there is any...
                    final int dot = alias.indexOf('.');
                    // Only the part before the first dot is ever removed. For the short name
                    // internal.osp.framework.signing-pk, the first dot is at index 8 and the
                    // remainder does not start with the prefix, so the name is kept as is.
                    if (dot > 0)
                    {
                        final String strip = alias.substring(dot + 1);
                        if (strip.startsWith("internal.osp.framework."))
                        {
                            alias = strip;
                        }
                    }
                    // The string switch is an exact, case-sensitive match; an OSP name not listed
                    // here leaves the result null.
                    switch (alias)
                    {
                        case "internal.osp.framework.signing-pk":
                        case "internal.osp.framework.signing-cert":
                        case "internal.osp.framework.signing-cert-chain":
                        case "internal.osp.framework.signing-pk-aged":
                        case "internal.osp.framework.signing-cert-aged":
                        case "internal.osp.framework.signing-cert-chain-aged":
                            retVal = getSign();
                            break;
                        case "internal.osp.framework.enc-pk":
                        case "internal.osp.framework.enc-cert":
                        case "internal.osp.framework.enc-cert-chain":
                        case "internal.osp.framework.enc-pk-aged":
                        case "internal.osp.framework.enc-cert-aged":
                        case "internal.osp.framework.enc-cert-chain-aged":
                            retVal = getEnc();
                            break;
                        case "internal.osp.framework.ssl-pk":
                        case "internal.osp.framework.ssl-cert":
                        case "internal.osp.framework.tls-cert-chain":
                        case "internal.osp.framework.ssl-pk-aged":
                        case "internal.osp.framework.ssl-cert-aged":
                        case "internal.osp.framework.tls-cert-chain-aged":
                            retVal = getTls();
                            break;
                    }
                }
                // this must be a PCO or user generated key...
                else
                {
                    // the algorithm name is the segment before the last '-'
                    String justAlg = alias;
                    // Other names need at least two '-'. For example, x-HmacSHA256-256 is cut at
                    // the last '-' to x-HmacSHA256, and the part after the next '-' leaves
                    // HmacSHA256. AES-256 has only one '-', so the second search returns -1 and no
                    // store is chosen; a remaining '-' found only at index 0 also gives null.
                    int index = justAlg.lastIndexOf('-');
                    if (index > 0)
                    {
                        justAlg = justAlg.substring(0, index);
                        index = justAlg.lastIndexOf('-');
                        if (index > 0)
                        {
                            justAlg = justAlg.substring(index + 1);
                            // MAC names go to the signing store, and AES, DESede and key-wrapping
                            // names go to the encrypting store. Any other algorithm segment is
                            // sent to the TLS store.
                            if ((HmacAlgorithm.isHmacName(justAlg)) ||
                                (JWA.isMacAlgorithm(justAlg)))
                            {
                                retVal = getSign();
                            }
                            else if (("AES".equalsIgnoreCase(justAlg)) ||
                                     ("DESede".equalsIgnoreCase(justAlg)) ||
                                     (JWA.isKeyWrappingAlgorithm(justAlg)))
                            {
                                retVal = getEnc();
                            }
                            else
                            {
                                // fallback to assuming it is asymmetric crypto
                                retVal = getTls();
                            }
                        }
                    }
                }
            }

            return (retVal);
        }

        /**
         * Picks the case map by identity comparison with the three stores. If two fields hold the
         * same KeyStore object, the first matching branch's map is used. An unknown store or an
         * unknown name returns the input unchanged.
         */
        protected String resolveCase(final String caseInsensitive,
                                     final KeyStore parent)
        {
            String retVal = null;

            // the KeyStore API is case-sensitive, so map to the alias as actually stored
            if (parent == getEnc())
            {
                retVal = m_encCaseMap.get(caseInsensitive);

            }
            else if (parent == getSign())
            {
                retVal = m_signCaseMap.get(caseInsensitive);
            }
            else if (parent == getTls())
            {
                retVal = m_tlsCaseMap.get(caseInsensitive);
            }

            if (retVal == null)
            {
                retVal = caseInsensitive;
            }

            return (retVal);
        }

        /**
         * Opens a fresh password holder for each call and closes it at the end of the try block.
         * Each lookup uses resolveCase for the spelling and the protection parameter for that same
         * name. The order is full, short, mapped full, then mapped short. Example: with tenant t1
         * and key-pair alias mykey, a request for internal.osp.framework.signing-pk that matches
         * nothing directly finds mykey through the mapping added by setKeystore.
         */
        @Override
        protected Key loadKey(final String alias)
        {
            Key key = null;

            final KeyStore keySource = getKeyStoreFromAlias(alias);

            if (keySource != null)
            {
                try (final PasswordHolder encryptedPw = getFipsPassword())
                {
                    final ProtectionSupplier pSup = ProtectionUtil.getPasswordProtectionSupplier(encryptedPw.getPassword());

                    final String fullAlias = makeFullAlias(alias);

                    KeyStore.Entry entry = keySource.getEntry(resolveCase(fullAlias,
                                                                          keySource),
                                                              pSup.getProtection(fullAlias));
                    if (entry == null)
                    {
                        // - if not found, search underlying source for short alias
                        //   this allows configurations to choose NOT to use tenant-isolation!
                        entry = keySource.getEntry(resolveCase(alias,
                                                               keySource),
                                                   pSup.getProtection(alias));

                        // since this operation is very expensive, consider utilising fallbacks
                        if (entry == null)
                        {
                            // does it contain a mapping?
                            final String actualAlias1 = getEffectiveAlias(fullAlias);

                            entry = keySource.getEntry(resolveCase(actualAlias1,
                                                                   keySource),
                                                       pSup.getProtection(actualAlias1));

                            if (entry == null)
                            {
                                final String actualAlias = getEffectiveAlias(alias);

                                entry = keySource.getEntry(resolveCase(actualAlias,
                                                                       keySource),
                                                           pSup.getProtection(actualAlias));
                            }
                        }
                    }
                    // Any other entry kind, or no entry, leaves key null. A Throwable is logged
                    // when SEVERE is loggable and also gives null.
                    if (entry instanceof KeyStore.SecretKeyEntry)
                    {
                        key = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
                    }
                    else if (entry instanceof KeyStore.PrivateKeyEntry)
                    {
                        key = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                    }
                }
                catch (Throwable e)
                {
                    // has to be thrown by Java code, so treat this like all other JCE method - announce and move on
                    // - don't craft messages for disabled loggers...
                    if (getTenant().isLoggable(Level.SEVERE))
                    {
                        final LogEntry entry = getLogger().buildConfigurationLog("Attempt to obtain key named by '" + alias + "' failed.",
                                                                                 e,
                                                                                 Level.SEVERE);
                        getLogger().log(entry);
                    }
                }
            }

            return (key);
        }

        /**
         * Uses the same routing and order as loadKey, but names go to getCertificate exactly as
         * given, without resolveCase, and no password is read.
         */
        @Override
        protected Certificate loadCert(final String alias)
        {
            Certificate cert = null;

            final KeyStore keySource = getKeyStoreFromAlias(alias);

            if (keySource != null)
            {
                try
                {
                    final String fullAlias = makeFullAlias(alias);

                    cert = keySource.getCertificate(fullAlias);
                    if (cert == null)
                    {
                        // - if not found, search underlying source for short alias
                        //   this allows configurations to choose NOT to use tenant-isolation!
                        cert = keySource.getCertificate(alias);

                        // since this operation is very expensive, consider utilising fallbacks
                        if (cert == null)
                        {
                            cert = keySource.getCertificate(getEffectiveAlias(fullAlias));
                            if (cert == null)
                            {
                                cert = keySource.getCertificate(getEffectiveAlias(alias));
                            }
                        }
                    }
                }
                catch (Throwable e)
                {
                    // has to be thrown by Java code, so treat this like all other JCE method - announce and move on
                    // - don't craft messages for disabled loggers...
                    if (getTenant().isLoggable(Level.SEVERE))
                    {
                        final LogEntry entry = getLogger().buildConfigurationLog("Attempt to obtain certificate named by '" + alias + "' failed.",
                                                                                 e,
                                                                                 Level.SEVERE);
                        getLogger().log(entry);
                    }
                }
            }

            return (cert);
        }

        /**
         * Uses the same routing and four-step order for chains, again with names passed as given.
         */
        @Override
        protected Certificate[] loadCertChain(final String alias)
        {
            Certificate[] chain = null;

            final KeyStore keySource = getKeyStoreFromAlias(alias);

            if (keySource != null)
            {
                try
                {
                    final String fullAlias = makeFullAlias(alias);

                    chain = keySource.getCertificateChain(fullAlias);
                    if (chain == null)
                    {
                        // - if not found, search underlying source for short alias
                        //   this allows configurations to choose NOT to use tenant-isolation!
                        chain = keySource.getCertificateChain(alias);

                        // since this operation is very expensive, consider utilising fallbacks
                        if (chain == null)
                        {
                            chain = keySource.getCertificateChain(getEffectiveAlias(fullAlias));

                            if (chain == null)
                            {
                                chain = keySource.getCertificateChain(getEffectiveAlias(alias));
                            }
                        }
                    }
                }
                catch (Throwable e)
                {
                    // has to be thrown by Java code, so treat this like all other JCE method - announce and move on
                    // - don't craft messages for disabled loggers...
                    if (getTenant().isLoggable(Level.SEVERE))
                    {
                        final LogEntry entry = getLogger().buildConfigurationLog("Attempt to obtain certificate named by '" + alias + "' failed.",
                                                                                 e,
                                                                                 Level.SEVERE);
                        getLogger().log(entry);
                    }
                }
            }

            return (chain);
        }

        /**
         * Checks the cache first for either form. On a miss, only the routed store is asked, under
         * the full name and then the short name, with exact spelling. Mappings are not consulted,
         * a name that routes to no store gives false, and a store failure is logged and gives
         * false.
         */
        @Override
        public boolean containsAlias(final String alias)
        {
            final String fullAlias = makeFullAlias(alias);

            // look in cache first
            if ((!isAliasInCache(fullAlias)) &&
                (!isAliasInCache(alias)))
            {
                // not cached, but we still need to check
                final KeyStore keySource = getKeyStoreFromAlias(alias);

                if (keySource != null)
                {
                    try
                    {
                        // look in underlying store...
                        return ((keySource.containsAlias(fullAlias)) ||
                                (keySource.containsAlias(alias)));
                    }
                    catch (Throwable e)
                    {
                        // has to be thrown by Java code, so treat this like all other JCE method - announce and move on
                        // - don't craft messages for disabled loggers...
                        if (getTenant().isLoggable(Level.SEVERE))
                        {
                            final LogEntry entry = getLogger().buildConfigurationLog("Attempt to determine alias status for '" + alias + "' failed.",
                                                                                     e,
                                                                                     Level.SEVERE);
                            getLogger().log(entry);
                        }
                    }
                }
            }
            else
            {
                // found in the cache
                return (true);
            }

            return (false);
        }

        @Override
        public Iterable<String> aliases()
        {
            // Returns the alias union supplied through m_aliases; it lists store aliases only, not
            // mapped or cached names.
            return (m_aliases.get());
        }

        /**
         * Adds the store's aliases exactly as stored. A null store is skipped, and a failing store
         * is logged and left out of the union.
         */
        private void addAliases(final Collection<String> allAliases,
                                final KeyStore keySource)
        {
            if (keySource != null)
            {
                try
                {
                    allAliases.addAll(Collections.list(keySource.aliases()));
                }
                catch (Throwable e)
                {
                    // has to be thrown by Java code, so treat this like all other JCE method - announce and move on
                    // - don't craft messages for disabled loggers...
                    if (getTenant().isLoggable(Level.SEVERE))
                    {
                        final LogEntry entry = getLogger().buildConfigurationLog("Attempt to obtain alias from FIPS store failed.",
                                                                                 e,
                                                                                 Level.SEVERE);
                        getLogger().log(entry);
                    }
                }
            }
        }
    }

    /**
     * Pairs the definition that was used with the store it produced. The definition may be a
     * substituted default, and setKeystore reads the key-pair alias from it.
     */
    protected static class LoadedKeystore
    {
        // instance data fields
        private final CFGOKeyStore m_definition;
        private final KeyStore m_keystore;

        protected LoadedKeystore(final CFGOKeyStore definition,
                                 final KeyStore keystore)
        {
            m_definition = definition;
            m_keystore = keystore;
        }

        public CFGOKeyStore getDefinition()
        {
            return (m_definition);
        }

        public KeyStore getKeystore()
        {
            return (m_keystore);
        }
    }
}
