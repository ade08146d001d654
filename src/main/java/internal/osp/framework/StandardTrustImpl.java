package internal.osp.framework;

import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.TrustStoreSSLSocketFactory;
import internal.atlaslite.jcce.util.LoadKeyStoreParams;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.crypto.OSPEncryptionKeyStore;
import internal.osp.common.crypto.OSPKeyStore;
import internal.osp.common.crypto.OSPSigningKeyStore;
import internal.osp.common.statistics.events.MonitoredEvent;
import internal.osp.framework.configuration.healthcheck.HealthCheckDefinitions;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.configuration.schema.HasTrustConfiguration;
import internal.osp.framework.crypto.HasKeyPairCreation;
import internal.osp.framework.exception.OSPKeyStoreUnavailableException;
import internal.osp.framework.exception.OSPTrustStoreUnavailableException;
import internal.osp.framework.logging.OSPCommonLogger;
import internal.osp.framework.monitoring.MonitorSystemEvents;
import internal.osp.framework.monitoring.MonitoredEventParameters;
import internal.osp.framework.util.net.OSPTrustManager;
import internal.osp.framework.util.net.client.OSP_SSLSocketFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The trust used when FIPS mode is off: the non-FIPS twin of {@link FipsTrustImpl}. The TLS trust, OCSP trust and
 * TLS client keystores of the configuration are loaded with the type their definition names (else the one their file
 * implies) and opened with the configured passwords. Without a TLS truststore the backup trust's truststore is used,
 * else the Java system truststore. Subclasses supply the tenant identifier.
 */
public abstract class StandardTrustImpl
    extends TrustImpl
{
    private final OSPTrustStore m_truststore;
    private final OSPTrustStore m_ocspTruststore;
    private final X509TrustManager m_trustManager;
    private final SSLSocketFactory m_socketFactory;
    private final Certificate[] m_tlsClientCertChain;

    /**
     * @param configuration The configuration for this trust.
     * @param logger        The logger to use.
     * @param keyStores     The main directory that contains keystore files referenced by relative path.
     * @param backup        Optional trust whose truststore is used when none is configured.
     * @param combineTrusts True to trust the anchors of the backup truststore as well.
     * @param mitigate      True to continue with a fallback when a configured truststore cannot be loaded.
     */
    protected StandardTrustImpl(
            final HasTrustConfiguration configuration,
            final OSPCommonLogger logger,
            final File keyStores,
            final OSPTrust backup,
            final boolean combineTrusts,
            final boolean mitigate)
        throws OSPTrustStoreUnavailableException, CoreInitializationException
    {
        super(configuration, logger, mitigate);

        final Collection<? extends File> paths = getCertsPath(keyStores);
        final CFGOKeyStore tlsTrustConfig = configuration.getKeyStoreTLSTrust();
        final CFGOKeyStore ocspTrustConfig = configuration.getKeyStoreOCSPTrust();
        final CFGOKeyStore tlsConfig = configuration.getKeyStoreTLS();
        // Combining needs a backup; without one only the resolved truststore is trusted.
        boolean combine = combineTrusts && (backup != null);
        boolean checkExpiration = false;

        OSPTrustStore truststore = null;
        if (tlsTrustConfig != null)
        {
            final KeyStore ks = handleOptionalTruststore(tlsTrustConfig, paths);
            if (ks != null)
            {
                truststore = new OSPTrustStore(ks, tlsTrustConfig.getKeyStore(), ks.getType(), OSPTrustStore.TS_TYP_NIDP);
                // Expiration checking comes only from a configured TLS truststore that loaded. The
                // backup and Java system fallbacks leave it false.
                checkExpiration = new TrustStoreSSLSocketFactory.FactoryParameters()
                    .setCheckExpiration(tlsTrustConfig.getCheckCertificateExpiration())
                    .getEffectiveCheckExpiration();
            }
        }
        // Fallback order: configured truststore, then the backup's truststore, then the Java
        // system truststore. Combining is turned off because the backup's keystore would otherwise
        // be trusted twice.
        if ((truststore == null) && (backup != null))
        {
            truststore = backup.getTruststore();
            combine = false;
        }
        if (truststore == null)
        {
            truststore = newJavaSystemTruststore();
        }

        OSPTrustStore ocspTruststore = null;
        if (ocspTrustConfig != null)
        {
            final KeyStore ks = handleOptionalTruststore(ocspTrustConfig, paths);
            if (ks != null)
            {
                ocspTruststore = new OSPTrustStore(ks, ocspTrustConfig.getKeyStore(), ks.getType(), OSPTrustStore.TS_TYP_OCSP);
            }
        }
        // Without a usable OCSP truststore, the TLS truststore's KeyStore is reused under the OCSP
        // type.
        if (ocspTruststore == null)
        {
            ocspTruststore = new OSPTrustStore(truststore.getKeyStore(), truststore.getFileName(), truststore.getType(),
                OSPTrustStore.TS_TYP_OCSP);
        }

        m_truststore = truststore;
        m_ocspTruststore = ocspTruststore;

        // Two keystores only when combining. Otherwise the resolved truststore alone.
        final Set<KeyStore> trustKeystores = combine
            ? new DeuceSet<>(truststore.getKeyStore(), backup.getTruststore().getKeyStore())
            : Collections.singleton(truststore.getKeyStore());
        m_trustManager = OSPTrustManager.newInstance(trustKeystores, checkExpiration);

        KeyStore tlsStore = null;
        Certificate[] tlsClientCertChain = null;
        // keyPass stays open until the socket factory is built, which needs the key password.
        // Without TLS config a PasswordHolder of null keeps one try shape, and the factory gets no
        // client keys.
        try (PasswordHolder keyPass = (tlsConfig != null) ? getKeyPass(tlsConfig) : new PasswordHolder(null))
        {
            if (tlsConfig != null)
            {
                try (PasswordHolder storePass = getStorePass(tlsConfig))
                {
                    // storePass is closed right after loading; only keyPass is still needed below.
                    tlsStore = getTlsClientKeys(tlsConfig, loadKeystore(tlsConfig, paths, null), storePass.getPassword());
                    // A chain is read only when an alias is configured. Otherwise
                    // m_tlsClientCertChain stays null.
                    if (StringUtil.isDefined(tlsConfig.getKeyPairAlias()))
                    {
                        tlsClientCertChain = tlsStore.getCertificateChain(tlsConfig.getKeyPairAlias());
                    }
                }
                catch (IOException | GeneralSecurityException e)
                {
                    // Failures of the TLS client keystore always throw. Unlike truststores, they
                    // are never mitigated.
                    throw new OSPTrustStoreUnavailableException(tlsConfig.getKeyStore(), e);
                }
            }
            try (LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger()))
            {
                // getTrustManager() returns m_trustManager, so that field must be assigned before
                // this line.
                m_socketFactory = OSP_SSLSocketFactory.newInstance(getTrustManager(), tlsStore, keyPass.getPassword(), log, 0);
            }
        }
        m_tlsClientCertChain = tlsClientCertChain;
    }

    /*
     * ***********************************************************************
     * Keystores
     * ***********************************************************************
     */
    /**
     * Loads the keystore of a definition, creating the file and the key pair when a creator is given and they are missing.
     * Keystores of a tenant are cached.
     *
     * @param config  The keystore definition.
     * @param paths   The directories to search for a relative keystore path.
     * @param creator Optional creator of a missing keystore and key pair.
     *
     * @return The loaded keystore.
     *
     * @throws IOException              If the file is missing and cannot be created, or cannot be read.
     * @throws GeneralSecurityException If the keystore cannot be loaded or the key pair cannot be created.
     */
    protected KeyStore loadKeystore(
            final CFGOKeyStore config,
            final Collection<? extends File> paths,
            final HasKeyPairCreation creator)
        throws IOException, GeneralSecurityException
    {
        File file = findKeyStoreFile(config.getKeyStore(), paths);
        if (file == null)
        {
            if (creator == null)
            {
                // Without a creator a missing file is an error, never created.
                throw new FileNotFoundException(config.getKeyStore());
            }
            file = createKeyStore(config, paths);
        }

        final String tenantId = getTenantId();
        // The cache is keyed by tenant and path. With a null tenant identifier keystores are
        // loaded fresh every time and never cached.
        KeyStore ks = (tenantId != null) ? getCachedKeystore(tenantId, file.getPath()) : null;
        if (ks == null)
        {
            // The configured type wins. Otherwise it is inferred from the file, with the JDK
            // default type as fallback.
            final String type = StringUtil.isDefined(config.getType()) ? config.getType()
                : LoadKeyStoreParams.inferType(file, getDefaultKeyStoreType());
            try (PasswordHolder storePass = getStorePass(config))
            {
                ks = new LoadKeyStoreParams(file.getPath(), storePass, type, null).getKeyStore();
            }
            if (tenantId != null)
            {
                cacheKeystore(tenantId, file.getPath(), ks);
            }
        }

        // The key pair is created even for a cached keystore when its alias is missing. createKeys
        // then works on the same instance that sits in the cache.
        if ((creator != null) && StringUtil.isDefined(config.getKeyPairAlias()) && !ks.containsAlias(config.getKeyPairAlias()))
        {
            createKeys(ks, file, config, creator);
        }

        return ks;
    }

    /**
     * Loads the keystore holding the signing or encryption key pair of a definition.
     *
     * @param config    The keystore definition.
     * @param certFiles The directories to search for a relative keystore path.
     * @param signing   True for a {@link OSPSigningKeyStore}, false for a {@link OSPEncryptionKeyStore}.
     * @param creator   Optional creator of a missing keystore and key pair.
     *
     * @return The key pair and the symmetric keys derived from it.
     *
     * @throws OSPKeyStoreUnavailableException If the keystore cannot be found, created or loaded.
     */
    protected OSPKeyStore getOSPKeyStore(
            final CFGOKeyStore config,
            final Collection<? extends File> certFiles,
            final boolean signing,
            final HasKeyPairCreation creator)
        throws OSPKeyStoreUnavailableException,
               UnrecoverableKeyException,
               KeyStoreException,
               NoSuchAlgorithmException
    {
        final KeyStore ks;
        try
        {
            ks = loadKeystore(config, certFiles, creator);
        }
        catch (IOException | GeneralSecurityException e)
        {
            throw new OSPKeyStoreUnavailableException(config.getKeyStore(), e);
        }

        // Both passwords are closed once the key store wrapper is built. The key password falls
        // back to the store password (see getKeyPass).
        try (PasswordHolder keyPass = getKeyPass(config); PasswordHolder storePass = getStorePass(config))
        {
            return signing
                ? new OSPSigningKeyStore(ks, config.getKeyPairAlias(), keyPass.getPassword(), storePass.getPassword())
                : new OSPEncryptionKeyStore(ks, config.getKeyPairAlias(), keyPass.getPassword(), storePass.getPassword());
        }
    }

    /**
     * Loads a configured truststore. If it fails and errors are mitigated, the failure is logged and reported and
     * null is returned.
     */
    protected KeyStore handleOptionalTruststore(
            final CFGOKeyStore config,
            final Collection<? extends File> paths)
        throws OSPTrustStoreUnavailableException
    {
        try
        {
            return loadKeystore(config, paths, null);
        }
        catch (IOException | GeneralSecurityException x)
        {
            final OSPTrustStoreUnavailableException e = new OSPTrustStoreUnavailableException(config.getKeyStore(), x);
            // Without mitigation the load failure goes to the caller.
            if (!isMitigateErrors())
            {
                throw e;
            }

            // A null tenant identifier means the system trust. It selects the event component, the
            // event id and the wording below.
            final boolean system = (getTenantId() == null);
            final String correct = "Correct the " + (system ? "system" : "tenant")
                + " truststore configuration error so that the configured trust material is available.";
            final MonitoredEventParameters evParams = new MonitoredEventParameters();
            evParams.addStructuredDataItem("exception", e);
            evParams.addDescription("Loading truststore failed. The configured trust material is unavailable.");
            evParams.addDescription(correct);
            MonitorSystemEvents.getInstance().add(
                system ? "osp.system.events" : HealthCheckDefinitions.getTenantComponentId(getTenantId(), "system.events"),
                MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS,
                system ? "osp.startup.error" : "osp.configuration.tenant.load.failure",
                evParams);

            try (LogMessageBuilder lb = new LogMessageBuilder(Level.WARNING, getLogger()))
            {
                StringUtil.messageTerse(lb, "Loading configured " + (system ? "system" : "tenant") + " truststore failed", 0);
                StackUtil.logThrowableTerse(lb, e, 1);
                StringUtil.toStringTerse(lb, "Configuration error mitigation", system
                    ? "use Java system truststore."
                    : "use OSP system truststore if available, otherwise use Java system truststore.", 1);
                StringUtil.messageTerse(lb, correct, 1);
            }
            // Null makes the constructor fall back to the backup or Java system truststore.
            return null;
        }
    }

    /**
     * The truststore of the JVM: javax.net.ssl.trustStore, else lib/security/jssecacerts, else lib/security/cacerts.
     */
    private static OSPTrustStore newJavaSystemTruststore()
        throws CoreInitializationException
    {
        File file;
        final String path = System.getProperty("javax.net.ssl.trustStore");
        if (StringUtil.isDefined(path))
        {
            file = new File(path);
        }
        else
        {
            final File security = new File(new File(System.getProperty("java.home"), "lib"), "security");
            file = new File(security, "jssecacerts");
            // jssecacerts is preferred over cacerts, the same lookup order JSSE uses by default.
            if (!file.isFile())
            {
                file = new File(security, "cacerts");
            }
        }

        // Without the property, null is passed and the store is opened without a password.
        final String password = System.getProperty("javax.net.ssl.trustStorePassword");
        try
        {
            // KeyStore.getInstance(File, char[]) detects the keystore type from the file content.
            final KeyStore ks = KeyStore.getInstance(file, (password != null) ? password.toCharArray() : null);
            return new OSPTrustStore(ks, file.getPath(), ks.getType(), OSPTrustStore.TS_TYP_NIDP);
        }
        catch (IOException | GeneralSecurityException e)
        {
            throw new CoreInitializationException("Unable to load the Java system truststore " + file, e);
        }
    }

    /*
     * ***********************************************************************
     * TrustImpl
     * ***********************************************************************
     */
    /**
     * @return The JDK default keystore type.
     */
    @Override
    protected String getDefaultKeyStoreType()
    {
        return KeyStore.getDefaultType();
    }

    /**
     * @return The configured keystore password, resolved through the configuration's password loader.
     */
    @Override
    protected PasswordHolder getStorePass(final CFGOKeyStore config)
    {
        return OSPTrustUtil.getPassword(config.getKeyStorePassword(), getConfig().getPasswordLoader());
    }

    /**
     * @return The configured key pair password, else the keystore password.
     */
    @Override
    protected PasswordHolder getKeyPass(final CFGOKeyStore config)
    {
        // A blank key pair password falls back to the keystore password.
        return StringUtil.isDefined(config.getKeyPairPassword())
            ? OSPTrustUtil.getPassword(config.getKeyPairPassword(), getConfig().getPasswordLoader())
            : getStorePass(config);
    }

    /*
     * ***********************************************************************
     * OSPTrust
     * ***********************************************************************
     */
    @Override
    public OSPTrustStore getTruststore()
    {
        return m_truststore;
    }

    @Override
    public OSPTrustStore getOCSPTruststore()
    {
        return m_ocspTruststore;
    }

    @Override
    public X509TrustManager getTrustManager()
    {
        return m_trustManager;
    }

    @Override
    public SSLSocketFactory getSocketFactory()
    {
        return m_socketFactory;
    }

    @Override
    public Certificate[] getTlsClientCertChain()
    {
        return m_tlsClientCertChain;
    }
}
