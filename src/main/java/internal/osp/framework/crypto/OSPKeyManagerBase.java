package internal.osp.framework.crypto;

import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.crypto.PasswordInMemory;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.crypto.fips.ProtectionSupplier;
import internal.osp.common.crypto.fips.ProtectionUtil;
import internal.osp.framework.configuration.schema.CFGOKeyStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Common base functionality for symmetric key managers.
 */
public abstract class OSPKeyManagerBase
{
    /**
     * All possible key store uses.
     */
    public static final Collection<? extends CFGOKeyStore.KeyStoreUse> ALL_USES;

    static
    {
        // Built once when the class loads and holds exactly the three KeyStoreUse values
        // ENCRYPTING, SIGNING and TLS.
        ALL_USES = CollectionUtil.finalCollection(CFGOKeyStore.KeyStoreUse.ENCRYPTING,
                CFGOKeyStore.KeyStoreUse.SIGNING, CFGOKeyStore.KeyStoreUse.TLS);
    }

    /**
     * Secret key data.
     */
    protected static class SecretKeyData
    {
        /**
         * The descriptor's alias picks the keystore entry the key is written to in storeKeys, so
         * two SecretKeyData objects with the same alias end with only the later key stored.
         */
        private final SymmetricKeyDescriptor m_descriptor;
        private final SecretKey m_key;

        /**
         * Create a new instance with the specified parameters.
         *
         * @param descriptor The {@link SymmetricKeyDescriptor} describing the key.
         * @param key The secret key.
         */
        public SecretKeyData(final SymmetricKeyDescriptor descriptor, final SecretKey key)
        {
            m_descriptor = descriptor;
            m_key = key;
        }

        /**
         * Get the {@link SymmetricKeyDescriptor} describing the key.
         *
         * @return The {@link SymmetricKeyDescriptor} describing the key.
         */
        public SymmetricKeyDescriptor getDescriptor()
        {
            return m_descriptor;
        }

        /**
         * Get the secret key.
         *
         * @return The secret key.
         */
        public SecretKey getKey()
        {
            return m_key;
        }
    }

    //
    // Private Members
    //

    private final CommonLogger m_logger;
    private final SymmetricKeyDescriptorGenerator m_keyDescriptorGenerator;
    /**
     * Null only for instances built from an existing keystore. close() uses this through
     * isStorePassEmpty() to decide whether to save.
     */
    private final PasswordInMemory m_storePass;
    /**
     * Null when no key password or an empty one was given. getKeyPass() then falls back to the
     * store password.
     */
    private final PasswordInMemory m_keyPass;
    private final String m_keyStorePath;
    private final KeyStore m_keyStore;
    /**
     * Stays null until setCryptoProviderName is called. While it is null or empty,
     * newApplicationKeys uses the default KeyGenerator provider.
     */
    private String m_cryptoProviderName;

    //
    // Constructor
    //

    /**
     * Create a new instance with no default algorithm lists.
     *
     * @param appId The application identifier.
     * @param keyStorePath The path to the keystore.
     * @param keyStoreType The type of key store to load. JKS keystores are rejected.
     * @param providerName The JCA provider name for the key store.
     *  If <code>null</code> or an empty string is passed, the default key store provider will be used.
     * @param storePassword The keystore password.
     * @param keyPassword The password for the keys in the keystore or <code>null</code> to use the keystore password.
     * @param uses The key usages to generate keys for or <code>null</code> for all uses.
     * @param logger The {@link CommonLogger} to log messages to.
     *
     * @throws KeyStoreException if the keystore type is JKS.
     * @throws GeneralSecurityException if the keystore could not be loaded.
     * @throws NullPointerException if provided logger is <code>null</code>.
     * @throws IllegalArgumentException if the key store path is empty or the key store password is empty.
     * @throws IOException if the key store data can't be read from disk.
     */
    protected OSPKeyManagerBase(final String appId, final String keyStorePath, final String keyStoreType,
            final String providerName, final PasswordHolder storePassword, final PasswordHolder keyPassword,
            final Collection<? extends CFGOKeyStore.KeyStoreUse> uses, final CommonLogger logger)
            throws GeneralSecurityException, IOException
    {
        // Passing null for all three algorithm lists leaves the descriptor generator to pick its
        // defaults.
        this(appId, keyStorePath, keyStoreType, providerName, storePassword, keyPassword, uses, null, null, null,
                logger);
    }

    /**
     * Create a new instance with the specified default algorithm lists.
     *
     * @param appId The application identifier.
     * @param keyStorePath The path to the keystore.
     * @param keyStoreType The type of key store to load. JKS keystores are rejected.
     * @param providerName The JCA provider name for the key store.
     *  If <code>null</code> or an empty string is passed, the default key store provider will be used.
     * @param storePassword The keystore password.
     * @param keyPassword The password for the keys in the keystore or <code>null</code> to use the keystore password.
     * @param uses The key usages to generate keys for or <code>null</code> for all uses.
     * @param encryptionAlgorithms The encryption algorithms to generate keys for or <code>null</code> for default.
     * @param hmacAlgorithms The HMAC algorithms to generate keys for or <code>null</code> for default.
     * @param tlsAlgorithms The TLS algorithms to generate keys for or <code>null</code> for default.
     * @param logger The {@link CommonLogger} to log messages to.
     *
     * @throws KeyStoreException if the keystore type is JKS.
     * @throws GeneralSecurityException if the keystore could not be loaded.
     * @throws NullPointerException if provided logger is <code>null</code>.
     * @throws IllegalArgumentException if the key store path is empty or the key store password is empty.
     * @throws IOException if the key store data can't be read from disk.
     */
    protected OSPKeyManagerBase(final String appId, final String keyStorePath, final String keyStoreType,
            final String providerName, final PasswordHolder storePassword, final PasswordHolder keyPassword,
            final Collection<? extends CFGOKeyStore.KeyStoreUse> uses,
            final Collection<? extends String> encryptionAlgorithms, final Collection<? extends String> hmacAlgorithms,
            final Collection<? extends String> tlsAlgorithms, final CommonLogger logger)
            throws GeneralSecurityException, IOException
    {
        //
        // Verify parameters and private state.
        //

        if (logger == null)
            throw new NullPointerException("Logger may not be null.");
        m_logger = logger;

        // The check ignores case, so "jks" is rejected too. It runs before the descriptor
        // generator or any password is set up.
        if ("JKS".equalsIgnoreCase(keyStoreType))
            throw new KeyStoreException("JKS keystores cannot store secret keys.");

        // Built before the path and password checks, so errors raised by the generator for the app
        // id, uses or algorithms come out first.
        m_keyDescriptorGenerator = new SymmetricKeyDescriptorGenerator(appId, uses, encryptionAlgorithms, hmacAlgorithms,
                tlsAlgorithms);

        // No keystore path specified.
        if (!StringUtil.isDefined(keyStorePath))
            throw new IllegalArgumentException("No keystore path or name specified.");
        // This must be set before loadKeyStore runs. loadKeyStore opens getKeyStorePath(), not its
        // own path parameter.
        m_keyStorePath = keyStorePath;

        // If keystore password not specified,
        if ((storePassword == null) || (ArrayUtil.isEmpty(storePassword.getPassword())))
            throw new IllegalArgumentException("No keystore password specified.");
        // Only a non-null, non-empty store password gets this far. The caller's holder is still
        // what loadKeyStore reads the password from.
        m_storePass = new PasswordInMemory(storePassword);

        // If key password not specified,
        if ((keyPassword == null) || (ArrayUtil.isEmpty(keyPassword.getPassword())))
            m_keyPass = null;
        else
            m_keyPass = new PasswordInMemory(keyPassword);

        //
        // Load the store
        //

        // Open the store.
        m_keyStore = loadKeyStore(keyStorePath, keyStoreType, storePassword, providerName);
    }

    /**
     * Create a new instance from an existing keystore. The keystore password is not known to this instance,
     * so the keystore is not saved on {@link #close()}.
     *
     * @param appId The application identifier.
     * @param keyStore The keystore to use.
     * @param keyStorePath The path to the keystore.
     * @param keyPassword The password for the keys in the keystore or <code>null</code> to use the keystore password.
     * @param uses The key usages to generate keys for or <code>null</code> for all uses.
     * @param encryptionAlgorithms The encryption algorithms to generate keys for or <code>null</code> for default.
     * @param hmacAlgorithms The HMAC algorithms to generate keys for or <code>null</code> for default.
     * @param tlsAlgorithms The TLS algorithms to generate keys for or <code>null</code> for default.
     * @param logger The {@link CommonLogger} to log messages to.
     *
     * @throws KeyStoreException if the keystore is of type JKS.
     * @throws NullPointerException if provided logger is <code>null</code>.
     */
    protected OSPKeyManagerBase(final String appId, final KeyStore keyStore, final String keyStorePath,
            final PasswordHolder keyPassword, final Collection<? extends CFGOKeyStore.KeyStoreUse> uses,
            final Collection<? extends String> encryptionAlgorithms, final Collection<? extends String> hmacAlgorithms,
            final Collection<? extends String> tlsAlgorithms, final CommonLogger logger) throws GeneralSecurityException
    {
        //
        // Verify parameters and private state.
        //

        if (logger == null)
            throw new NullPointerException("Logger may not be null.");
        // The logger is checked before the keystore, so a null logger is reported even when
        // keyStore is also null.
        m_logger = logger;

        // keyStore must not be null, because its type is read here.
        if ("JKS".equalsIgnoreCase(keyStore.getType()))
            throw new KeyStoreException("JKS keystores cannot store secret keys.");

        m_keyDescriptorGenerator = new SymmetricKeyDescriptorGenerator(appId, uses, encryptionAlgorithms, hmacAlgorithms,
                tlsAlgorithms);

        // Keystore path.
        m_keyStorePath = keyStorePath;

        // The keystore password is not known.
        m_storePass = null;

        // If key password not specified,
        if ((keyPassword == null) || (ArrayUtil.isEmpty(keyPassword.getPassword())))
            m_keyPass = null;
        else
            m_keyPass = new PasswordInMemory(keyPassword);

        //
        // Set keystore.
        //

        m_keyStore = keyStore;
    }

    //
    // Protected Methods
    //

    /**
     * Get the logger.
     *
     * @return The logger.
     */
    protected CommonLogger getLogger()
    {
        return m_logger;
    }

    /**
     * Get the {@link SymmetricKeyDescriptorGenerator}.
     *
     * @return The {@link SymmetricKeyDescriptorGenerator}.
     */
    protected SymmetricKeyDescriptorGenerator getDescriptorGenerator()
    {
        return m_keyDescriptorGenerator;
    }

    /**
     * Load keystore data from disk into memory. If the keystore file does not exist, an empty keystore is created.
     *
     * @param keyStorePath The path to the keystore.
     * @param keyStoreType The type of key store to load.
     * @param password The keystore password.
     * @param providerName The JCA provider name for the key store.
     *  If <code>null</code> or an empty string is passed, the default key store provider will be used.
     *
     * @return The loaded keystore.
     *
     * @throws GeneralSecurityException If the keystore type or provider is not found
     *  or the keystore is corrupted.
     * @throws IOException if the keystore data can't be read from disk.
     */
    @SuppressWarnings("boxing")
    protected KeyStore loadKeyStore(final String keyStorePath, final String keyStoreType, final PasswordHolder password,
            final String providerName) throws GeneralSecurityException, IOException
    {
        //
        // Get a keystore instance.
        //

        final KeyStore keyStore;
        // A null or empty provider name selects the default provider for this keystore type.
        if (!StringUtil.isDefined(providerName))
            keyStore = KeyStore.getInstance(keyStoreType);
        else
            keyStore = KeyStore.getInstance(keyStoreType, providerName);

        // Try to open the keystore.
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(getKeyStorePath())))
        {
            // The file read is getKeyStorePath(), so m_keyStorePath must already be set. Only a
            // missing file falls back to an empty store. Other I/O errors and a wrong password
            // propagate. An empty store created here reaches disk only when close() saves it.
            keyStore.load(inputStream, password.getPassword());
        }
        catch (FileNotFoundException fnfEx)
        {
            // The keystore doesn't exist yet; start with an empty one.
            keyStore.load(null, password.getPassword());
        }

        return keyStore;
    }

    /**
     * Set the collection of algorithms. If the provided collection yields no algorithms,
     * then the default collection is used.
     *
     * @param algorithms The collection to store the algorithms to.
     * @param providedAlgorithms The provided algorithms or <code>null</code> to use the default algorithms.
     * @param defaultAlgorithms The default algorithms.
     */
    protected void setAlgorithms(final Collection<String> algorithms,
            final Collection<? extends String> providedAlgorithms, final Collection<? extends String> defaultAlgorithms)
    {
        // Defaults are used only when the target collection is still empty after the provided
        // algorithms are copied. They are never merged into a non-empty result.
        CollectionUtil.copy(algorithms, providedAlgorithms);
        if (algorithms.isEmpty())
            CollectionUtil.copy(algorithms, defaultAlgorithms);
    }

    //
    // Public Methods
    //

    /**
     * Get the application ID.
     *
     * @return The application ID.
     */
    public String getAppId()
    {
        return getDescriptorGenerator().getAppId();
    }

    /**
     * Get the path to the keystore.
     *
     * @return The path to the keystore.
     */
    public String getKeyStorePath()
    {
        return m_keyStorePath;
    }

    /**
     * Get the keystore that is being managed.
     *
     * @return The keystore that is being managed.
     */
    protected KeyStore getKeyStore()
    {
        return m_keyStore;
    }

    /**
     * Get the password for the keystore.
     *
     * @return The password for the keystore.
     */
    public PasswordHolder getStorePass()
    {
        // A null store password, as in the existing-keystore constructor, yields a holder wrapping
        // null rather than null itself. A CryptoException is rethrown unchecked, so callers do not
        // declare it.
        if (m_storePass != null)
        {
            try
            {
                return m_storePass.getPassword();
            }
            catch (CryptoException cryptoEx)
            {
                throw new IllegalStateException("Unexpected error decrypting keystore password.", cryptoEx);
            }
        }
        else
            return new PasswordHolder(null);
    }

    /**
     * Returns <code>true</code> if a password was not specified for the keystore.
     *
     * @return <code>true</code> if a password was not specified for the keystore.
     */
    public boolean isStorePassEmpty()
    {
        // This is always true for instances built from an existing keystore, because m_storePass
        // is null there.
        return ((m_storePass == null) || (m_storePass.isEmpty()));
    }

    /**
     * Get the password for keys in the keystore.
     *
     * @return The password for keys in the keystore.
     */
    protected PasswordHolder getKeyPass()
    {
        // With no key password, keys are protected with the store password. If that is also
        // absent, the holder wraps null.
        if (m_keyPass != null)
        {
            try
            {
                return m_keyPass.getPassword();
            }
            catch (CryptoException cryptoEx)
            {
                throw new IllegalStateException("Unexpected error decrypting key password.", cryptoEx);
            }
        }
        else
            return getStorePass();
    }

    /**
     * Get the uses.
     *
     * @return The uses.
     */
    protected Collection<? extends CFGOKeyStore.KeyStoreUse> getUses()
    {
        return getDescriptorGenerator().getUses();
    }

    /**
     * Get the name of the JCA provider to use for cryptographic operations.
     *
     * @return The name of the JCA provider to use for cryptographic operations.
     */
    public String getCryptoProviderName()
    {
        return m_cryptoProviderName;
    }

    /**
     * Set the name of the JCA provider to use for cryptographic operations.
     *
     * @param providerName The name of the JCA provider to use for cryptographic operations.
     */
    public void setCryptoProviderName(final String providerName)
    {
        // newApplicationKeys tests this value with isDefined, so null and empty both mean the
        // default provider.
        m_cryptoProviderName = StringUtil.notEmpty(providerName);
    }

    /**
     * Get the encryption algorithms.
     *
     * @return The encryption algorithms.
     */
    public Collection<? extends String> getEncryptionAlgorithms()
    {
        return getDescriptorGenerator().getEncryptionAlgorithms();
    }

    /**
     * Get the HMAC algorithms.
     *
     * @return The HMAC algorithm.
     */
    public Collection<? extends String> getHmacAlgorithms()
    {
        return getDescriptorGenerator().getHmacAlgorithms();
    }

    /**
     * Get the TLS algorithms.
     *
     * @return The TLS algorithm.
     */
    public Collection<? extends String> getTlsAlgorithms()
    {
        return getDescriptorGenerator().getTlsAlgorithms();
    }

    /**
     * Generate new application keys and store them in the keystore, replacing keys with the same aliases.
     *
     * @throws GeneralSecurityException if there was an error creating secret keys.
     */
    @SuppressWarnings("boxing")
    public void newApplicationKeys() throws GeneralSecurityException
    {
        //
        // Log whether keys are shared or application specific.
        //

        if (!StringUtil.isDefined(getAppId()))
        {
            // An undefined app id means the generated keys are shared rather than tied to one
            // application.
            getLogger().logFinest("Generating new shared symmetric keys.");
        }
        else
        {
            getLogger().logFinest("Generating new symmetric keys for application " + getAppId() + '.');
        }

        //
        // Generate new keys.
        //

        Collection<? extends SymmetricKeyDescriptor> descriptors = getDescriptorGenerator().generateDescriptors();
        // All keys are generated before any is stored. If an algorithm, provider or bit size is
        // rejected, the keystore is left unchanged.
        Collection<SecretKeyData> keyData = new ArrayList<>(descriptors.size());
        for (SymmetricKeyDescriptor descriptor : descriptors)
        {
            // This guard skips building the message string when finest logging is off.
            if (getLogger().isLoggableFinest())
            {
                getLogger().logFinest("Generating " + descriptor.getBitSize() + "-bit " +
                        descriptor.getAlgorithm() + " key with alias " + descriptor.getAlias());
            }

            KeyGenerator keyGenerator;
            if (!StringUtil.isDefined(getCryptoProviderName()))
            {
                keyGenerator = KeyGenerator.getInstance(descriptor.getAlgorithm());
            }
            else
            {
                keyGenerator = KeyGenerator.getInstance(descriptor.getAlgorithm(),
                        getCryptoProviderName());
            }

            // The bit size comes straight from the descriptor, for example 256 for a 256-bit AES
            // key. No explicit SecureRandom is passed, so the generator's default source is used.
            keyGenerator.init(descriptor.getBitSize());
            SecretKey key = keyGenerator.generateKey();
            keyData.add(new SecretKeyData(descriptor, key));
        }

        //
        // Store keys in the keystore.
        //

        storeKeys(keyData, getKeyStore());
    }

    /**
     * Store the keys into the specified keystore. If keys with the same aliases already exist, they will be
     * overwritten.
     *
     * @param secretKeys The {@link SecretKey}s to store.
     * @param store The keystore to store the keys to.
     *
     * @throws GeneralSecurityException if there was an error storing the secret keys.
     */
    protected void storeKeys(final Collection<? extends SecretKeyData> secretKeys, final KeyStore store)
            throws GeneralSecurityException
    {
        //
        // Generate a protection supplier.
        //

        ProtectionSupplier keyProtectionSupplier = ProtectionUtil.getPasswordProtectionSupplier(getKeyPass());

        //
        // Set secret keys.
        //

        for (SecretKeyData secretKey : secretKeys)
        {
            // If the key already exists, delete it.
            if (store.containsAlias(secretKey.getDescriptor().getAlias()))
                store.deleteEntry(secretKey.getDescriptor().getAlias());

            // Set the key.
            store.setEntry(secretKey.getDescriptor().getAlias(), new KeyStore.SecretKeyEntry(secretKey.getKey()),
                    keyProtectionSupplier.getProtection(secretKey.getDescriptor().getAlias()));
        }
    }

    /**
     * Save keystore data to disk.
     *
     * @throws FileNotFoundException if the keystore could not be created.
     * @throws IOException if there was an error writing the keystore data to disk.
     * @throws KeyStoreException if there was an error storing the keys to disk.
     * @throws NoSuchAlgorithmException if the algorithm used to check
     *  the integrity of the keystore cannot be found
     * @throws CertificateException if any of the certificates included in the keystore data could not be stored
     */
    public void close() throws FileNotFoundException, IOException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException
    {
        // If there is a keystore, a path to save it to and a keystore password,
        if ((getKeyStore() != null) && (StringUtil.isDefined(getKeyStorePath())) && (!isStorePassEmpty()))
        {
            // Saving needs all three conditions, so instances without a store password never
            // write. Opening the stream truncates the existing file before store() writes the
            // in-memory keystore. Generated keys reach disk only here.
            try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(getKeyStorePath())))
            {
                // The holder is AutoCloseable and is closed as soon as the store has been written.
                try (PasswordHolder storePass = getStorePass())
                {
                    getKeyStore().store(outputStream, storePass.getPassword());
                }
            }
        }
    }

    //
    // Protected Methods
    //

    /**
     * Construct a key alias. This is a simple convenience to the {@link #getDescriptorGenerator()} method.
     *
     * @param baseName The name the key is to be given.
     * @param index The index, used to make aliases unique.
     *
     * @return The complete alias.
     */
    protected String constructKeyAlias(final String baseName, final int index)
    {
        // Aliases come from the descriptor generator, so aliases built here match those given to
        // generated keys.
        return getDescriptorGenerator().constructKeyAlias(baseName, index);
    }
}
