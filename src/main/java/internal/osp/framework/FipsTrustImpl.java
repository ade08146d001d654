/*
 * Builds the trust material used in FIPS mode and fixes it once in the constructor: a TLS
 * truststore, an OCSP truststore, a trust manager, an SSL socket factory and an optional TLS
 * client certificate chain. The constructor gets the FIPS password once and resolves key store
 * files from the configured search paths through getKeystore. When no TLS truststore loads, it
 * falls back first to a backup trust's store and then to a new empty FIPS key store. The OCSP
 * store reuses the TLS trust key store unless one is configured. getFipsPassword supplies the
 * store and key password, from a service-loaded supplier or else a system-property supplier.
 */
package internal.osp.framework;

import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.TrustStoreSSLSocketFactory;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.crypto.fips.FipsPasswordSupplier;
import internal.osp.common.crypto.fips.FipsUtil;
import internal.osp.common.statistics.events.MonitoredEvent;
import internal.osp.framework.configuration.healthcheck.HealthCheckDefinitions;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.configuration.schema.HasTrustConfiguration;
import internal.osp.framework.crypto.HasKeyPairCreation;
import internal.osp.framework.exception.OSPTrustStoreUnavailableException;
import internal.osp.framework.logging.OSPCommonLogger;
import internal.osp.framework.monitoring.MonitorSystemEvents;
import internal.osp.framework.monitoring.MonitoredEventParameters;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.framework.servlet.OSPServletContext;
import internal.osp.framework.util.net.OSPTrustManager;
import internal.osp.framework.util.net.client.OSP_SSLSocketFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.logging.Level;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public abstract class FipsTrustImpl extends TrustImpl {
    /**
     * Each field is assigned exactly once, near the end of the constructor, and the getters return
     * them as stored.
     */
    private final OSPTrustStore m_truststore;
    private final OSPTrustStore m_ocspTruststore;
    private final X509TrustManager m_trustManager;
    private final SSLSocketFactory m_socketFactory;
    private final Certificate[] m_tlsClientCertChain;
    
    
    /**
     * 
     * @param configuration      the configuration for this trust.
     * @param keyStores          the main directory that contains key store files 
     *                           referenced by relative path.
     * @param logger             the logger to use.
     * @param systemAccess       the system access flag passed to the base trust.
     * @throws OSPTrustStoreUnavailableException 
     */
    FipsTrustImpl(HasTrustConfiguration configuration, File keyStores, OSPCommonLogger logger, boolean systemAccess)
    throws CoreInitializationException, OSPTrustStoreUnavailableException {
        // Passes no backup and combineTrusts false, so the trust manager covers only this
        // configuration's truststore.
        this(configuration, logger, keyStores, null, false, systemAccess);
    }
        
    /**
     * 
     * @param configuration      the configuration for this trust.
     * @param logger             the logger to use.
     * @param keyStores          the main directory that contains key store files 
     *                           referenced by relative path. 
     * @param backup             optional trust to use as a backup.
     * @param combineTrusts      true to combine the trust with the default one.
     * @param systemAccess       the system access flag passed to the base trust.
     * @throws OSPTrustStoreUnavailableException 
     */
    @SuppressWarnings("unchecked")
    protected FipsTrustImpl(HasTrustConfiguration configuration, OSPCommonLogger logger, File keyStores, OSPTrust backup, boolean combineTrusts, boolean systemAccess)
    throws CoreInitializationException, OSPTrustStoreUnavailableException {
        //  save the log adapter and configuration before anything else so they are available to the other methods
        super(configuration, logger, systemAccess);
        // Publishes the system access value under "SystemAccess"; allowAccess compares callers
        // against the same getSystemAccess value.
        getSecurityProperties().put("SystemAccess", new Long(getSystemAccess()));
        
        // The locals gather results so that each final field is assigned only after its fallbacks
        // are settled.
        OSPTrustStore keyStore = null;
        OSPTrustStore ocspStore = null;
        KeyStore tlsStore = null;
        boolean checkExpiration = false;
        Certificate[] tlsClientCertChain = null;
        
        // The holder is closed when this block ends, and every store loaded inside it shares the
        // one password it holds.
        try (PasswordHolder holder = getFipsPassword()) {
            FipsUtil fips = FipsUtil.getInstance();
            
            //  build the list of places to look for files
            Collection<? extends File> paths = getCertsPath(keyStores);

            //  go through the entries of the configuration and 
            //  load up each of those trusts.
            CFGOKeyStore storeTLSTrustConfig = configuration.getKeyStoreTLSTrust();
            CFGOKeyStore storeOCSPTrustConfig = configuration.getKeyStoreOCSPTrust();
            CFGOKeyStore storeTLSConfig = configuration.getKeyStoreTLS();

            // The TLS trust store is optional. handleOptionalTruststore returns null when loading
            // fails and errors are mitigated, and in that case checkExpiration stays false.
            if (storeTLSTrustConfig != null) {
                KeyStore ks = handleOptionalTruststore(storeTLSTrustConfig, paths, holder.getPassword(), fips);
                if (ks != null) {
                    keyStore = new FipsTrustStore(ks, "NIDP");
                    // The configured flag goes through FactoryParameters, so the trust manager
                    // gets the effective expiration setting rather than the raw configuration
                    // value.
                    checkExpiration = new TrustStoreSSLSocketFactory.FactoryParameters()
                        .setCheckExpiration(storeTLSTrustConfig.getCheckCertificateExpiration())
                        .getEffectiveCheckExpiration();
                }
            }

            // Once the backup's own store is in use, combining would pair that key store with
            // itself, so only the single store is used.
            if (keyStore == null && backup != null) {
                keyStore = backup.getTruststore();
                combineTrusts = false; //  if we are not combining, there is no use for
                                       //  the combined trust manager
            }
            try {
                // Last fallback: an empty store, so m_truststore is never null and the later
                // getKeyStore calls are safe.
                if (keyStore == null) keyStore = new FipsTrustStore(newEmptyFipsKeyStore(), "NIDP");
            } catch (KeyStoreException|NoSuchAlgorithmException|CertificateException|IOException e) {
                throw new CoreInitializationException("Unable to create empty FIPS-mode truststore", e);
            }

            if (storeOCSPTrustConfig != null) {
                KeyStore ks = handleOptionalTruststore(storeOCSPTrustConfig, paths, holder.getPassword(), fips);
                if (ks != null) {
                    ocspStore = new FipsTrustStore(ks, "OCSP");
                }
            }
            // Without a separate OCSP store, the same KeyStore object as the TLS truststore is
            // wrapped again, this time described as "OCSP".
            if (ocspStore == null) {
                ocspStore = new FipsTrustStore(keyStore.getKeyStore(), "OCSP");
            }
            // owner is null here, so a missing TLS client key store file becomes an error instead
            // of being created. The chain is looked up by the configured key pair alias, and
            // KeyStore returns null for an alias it does not hold. With no TLS config, the
            // truststore's key store is passed to the socket factory in place of client keys.
            if (storeTLSConfig != null) {
                tlsStore = getTlsClientKeys(storeTLSConfig, getKeystore(storeTLSConfig, paths, holder.getPassword(), fips, null), holder.getPassword());
                try {
                    tlsClientCertChain = tlsStore.getCertificateChain(storeTLSConfig.getKeyPairAlias());
                } catch (KeyStoreException e) {
                    throw new CoreInitializationException("Unexpected error retrieving TLS client certificate key chain", e);
                }
            } else if (keyStore != null) {
                tlsStore = keyStore.getKeyStore();
            }

            m_truststore = keyStore;
            m_ocspTruststore = ocspStore;

            // Combining gives a two-element set of this store and the backup's store; otherwise
            // the set holds just this truststore.
            Set<KeyStore> allKeystores = null;
            if (combineTrusts && backup != null) {
                allKeystores = new DeuceSet<>(getTruststore().getKeyStore(), backup.getTruststore().getKeyStore());
            } else {
                allKeystores = Collections.singleton(getTruststore().getKeyStore());
            }

            // Must run before the socket factory is built, because that line reads the trust
            // manager back through getTrustManager.
            m_trustManager = OSPTrustManager.newInstance(allKeystores, checkExpiration);
            try (LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
                m_socketFactory = OSP_SSLSocketFactory.newInstance(getTrustManager(), tlsStore, holder.getPassword(), log, 0);
            }
            
            m_tlsClientCertChain = tlsClientCertChain;
        } catch (OSPTrustStoreUnavailableException e) {
            throw new CoreInitializationException("Truststore unavailable", e);
        }

    }
    
    /**
     * Returns the loaded key store. On failure it returns null when isMitigateErrors is set, after
     * raising a functional-loss monitoring event and logging a warning; otherwise it rethrows the
     * failure.
     */
    protected KeyStore handleOptionalTruststore(final CFGOKeyStore storeTrustConfig, 
                    final Collection<? extends File> paths,
                    final char[] storePass,
                    final FipsUtil fips) throws OSPTrustStoreUnavailableException {
        KeyStore ks = null;
        try {
            ks = getKeystore(storeTrustConfig, paths, storePass, fips, null);
        } catch (final OSPTrustStoreUnavailableException e) {
            if (this.isMitigateErrors()) {
                final MonitoredEventParameters evParams = new MonitoredEventParameters();
                evParams.addStructuredDataItem("exception", e);
                evParams.addDescription("Loading truststore failed. The configured trust material is unavailable.");
                final String componentId;
                final String eventId;
                // A null tenant id marks the system trust, which reports under the system events
                // component with the startup error id. A tenant trust reports under its tenant
                // component with the tenant load failure id.
                if (getTenantId() == null) {
                    evParams.addDescription("Correct the system truststore configuration error so that the configured trust material is available.");
                    componentId = "osp.system.events";
                    eventId = "osp.startup.error";
                } else {
                    evParams.addDescription("Correct the tenant truststore configuration error so that the configured trust material is available.");
                    componentId = HealthCheckDefinitions.getTenantComponentId(getTenantId(),
                                    "system.events");
                    eventId = "osp.configuration.tenant.load.failure";
                }
                MonitorSystemEvents.getInstance().add(
                                componentId,
                                MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS,
                                eventId,
                                evParams);
                
                // The warning log mirrors the monitoring event, with the cause and the mitigation
                // indented one level under the headline.
                try (LogMessageBuilder lb = new LogMessageBuilder(Level.WARNING, getLogger())) {
                    if (getTenantId() == null) {
                        StringUtil.messageTerse(lb, "Loading configured system truststore failed", 0);
                        StackUtil.logThrowableTerse(lb, e, 1);
                        StringUtil.toStringTerse(lb, "Configuration error mitigation", "use Java system truststore.", 1);
                        StringUtil.messageTerse(lb, 
                                        "Correct the system truststore configuration error so that the expected trust material is available",
                                        1);
                    } else {
                        StringUtil.messageTerse(lb, "Loading configured tenant truststore failed", 0);
                        StackUtil.logThrowableTerse(lb, e, 1);
                        StringUtil.toStringTerse(lb, "Configuration error mitigation", "use OSP system truststore if available, otherwise use Java system truststore.", 1);
                        StringUtil.messageTerse(lb, 
                                        "Correct the tenant truststore configuration error so that the expected trust material is available",
                                        1);
                    }
                }
            } else {
                throw e;
            }
        }
        return ks;
    }
    
    /**
     * Loading with a null stream gives an empty, initialized key store of the FIPS default type.
     */
    protected KeyStore newEmptyFipsKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore newStore = KeyStore.getInstance(this.getDefaultKeyStoreType());
        try (PasswordHolder holder = getFipsPassword()) {
            newStore.load(null, holder.getPassword());
        }
        return newStore;
    }
    
    /**
     * Taking the type from FipsUtil keeps it the same as the type FipsTrustStore passes for the
     * stores it wraps.
     */
    @Override
    protected String getDefaultKeyStoreType() {
        return FipsUtil.getInstance().getDefaultKeyStoreType();
    }
    
    /**
     * Ignores the per-store configuration: every store password is the FIPS password.
     */
    @Override
    protected PasswordHolder getStorePass(CFGOKeyStore config) {
        return this.getFipsPassword();
    }
    
    /**
     * Key passwords likewise ignore the configuration and use the FIPS password.
     */
    @Override
    protected PasswordHolder getKeyPass(CFGOKeyStore config) {
        return this.getFipsPassword();
    }
    
    @Override
    public OSPTrustStore getTruststore() {
        return m_truststore;
    }
    
    @Override
    public OSPTrustStore getOCSPTruststore() {
        return m_ocspTruststore;
    }
    
    @Override
    public X509TrustManager getTrustManager() {
        return m_trustManager;
    }
    
    @Override
    public SSLSocketFactory getSocketFactory() {
        return m_socketFactory;
    }
    
    @Override
    public Certificate[] getTlsClientCertChain() {
        return m_tlsClientCertChain;
    }
    
    /**
     * A null value never matches; otherwise access requires exact equality with this trust's
     * system access value.
     */
    @Override
    public boolean allowAccess(Long systemAccess) {
        return systemAccess != null && systemAccess.longValue() == this.getSystemAccess();
    }
    
    /**
     * Returns the alias unchanged here. FipsTrustStore.getCert calls this first and falls back to
     * the plain alias.
     */
    protected String makeFullAlias(final String alias) {
        return alias;
    }
    
    /**
     * Loads the supplier interface by name through the common class loader so that providers
     * visible there are found; if the name does not resolve, the local interface is used. Each
     * provider's getPassword is invoked in turn and the first non-null result wins. If none gives
     * one, the system-property supplier is tried, and with still no password an
     * IllegalStateException is thrown. The caller owns the returned holder and closes it, as the
     * constructor does with try-with-resources.
     */
    public static PasswordHolder getFipsPassword() {
        char[] pass = null;
        String supplierClassName = FipsPasswordSupplier.class.getName();
        ClassLoader cl = ExternalResourcesSupportFactory.getInstance(
                        ((OSPServletContext) OSPContext.getOSPContext()).getServletContext()
                        ).getCommonClassLoader();
        Class<? extends FipsPasswordSupplier> foundSupplierClass = null;
        try {
            foundSupplierClass = (Class<? extends FipsPasswordSupplier>) cl.loadClass(supplierClassName);
        } catch (ClassNotFoundException e) {
            foundSupplierClass = FipsPasswordSupplier.class;
        }
        try {
            //  the supplier may come from another class loader, so it is called reflectively
            Method getPassMeth = foundSupplierClass.getMethod("getPassword");
            // ServiceLoader.load(Class) searches with the thread context class loader.
            Iterator<?> itr = ServiceLoader.load(foundSupplierClass).iterator();
            while (itr.hasNext()) {
                Object s = itr.next();
                try {
                    pass = (char[]) getPassMeth.invoke(s);
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                // Stops at the first provider that returns a password; providers after it are
                // never called.
                if (pass != null) break;
            }
        } catch (NoSuchMethodException | SecurityException e) {
            e.printStackTrace();
        }
        
        if (pass == null) {
            FipsPasswordSupplier defaultSupplier = new SysPropFipsPasswordSupplier();
            pass = defaultSupplier.getPassword();
        }
        
        if (pass == null) throw new IllegalStateException("No password available for FIPS mode");
        
        return new PasswordHolder(pass);
    }

    /**
     * This method gets a KeyStore that contains the corresponding key and cert
     * either from a file or by generating it.
     * 
     * @param config the key store config.
     * @param paths the places to look for the key store file.
     * @param modifiedFipsPassword the password of the key store.
     * @param fips the FIPS utility used to load the key store.
     * @param owner optional creator of missing key stores and keys.
     * @return the key in a keystore.
     */
    protected KeyStore getKeystore(CFGOKeyStore config, Collection<? extends File> paths, char[] modifiedFipsPassword, 
                    FipsUtil fips, HasKeyPairCreation owner) throws OSPTrustStoreUnavailableException {
        // Looks for the file along the given paths. If it is missing and owner is null, a
        // FileNotFoundException is raised; with an owner, the file is created. The alias check and
        // key creation also happen only with an owner, and the store is reloaded afterwards so it
        // reflects what createKeys wrote. Any Throwable is wrapped in
        // OSPTrustStoreUnavailableException carrying the configured store name.
        File file = findKeyStoreFile(config.getKeyStore(), paths);
        try {
            if (file == null) {
                //  doesn't exist, so we must generate the file
                if ((owner != null)) {
                    file = createKeyStore(config, paths);
                } else {
                    throw new FileNotFoundException(config.getKeyStore());
                }
            }
                
            //  got the file, so lets load it from File.
            KeyStore ks = fips.getFipsKeyStore(file, modifiedFipsPassword);
            
            //  make sure that the key is there. 
            if (!ks.containsAlias(config.getKeyPairAlias()) && owner != null) {
                //  not found, so add it
                createKeys(ks, file, config, owner);
                //  and reload the keystore
                ks = fips.getFipsKeyStore(file, modifiedFipsPassword);
            }
            return ks; 
        } catch (Throwable e) {
            throw new OSPTrustStoreUnavailableException(config.getKeyStore(), e);
        }
    }
    
    /**
     * Wraps a key store with the FIPS default type and a use description, "NIDP" or "OCSP" in this
     * class.
     */
    protected final class FipsTrustStore extends OSPTrustStore {
        FipsTrustStore(KeyStore keystore, String useDescription) {
            super(keystore, "", FipsUtil.getInstance().getDefaultKeyStoreType(), useDescription);
        }

        /**
         * Tries makeFullAlias(alias) first, then the plain alias. For "a" with the identity
         * makeFullAlias, both lookups use "a".
         */
        @Override
        public X509Certificate getCert(String alias) {
            X509Certificate certificate = null;
            final String fullAlias = makeFullAlias(alias);
            certificate = super.getCert(fullAlias);
            if (null == certificate) {
                certificate = super.getCert(alias);
            }
            return certificate;
        }
    }
}
