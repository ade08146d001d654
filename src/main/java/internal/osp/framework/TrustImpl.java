package internal.osp.framework;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.pool.thread.CommonThreadPool;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.LoadKeyStoreParams;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.HasFileLocation;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.configuration.schema.HasTrustConfiguration;
import internal.osp.framework.configuration.schema.KeyStoreResolver;
import internal.osp.framework.crypto.HasKeyPairCreation;
import internal.osp.framework.crypto.OSPKeyManager;
import internal.osp.framework.logging.OSPCommonLogger;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * Base class for the implementation of the {@link OSPTrust} interface.
 */
public abstract class TrustImpl implements OSPTrust
  {
  /**
   * The system property that refers to an external path to be searched to locate certificate/key files.
   */
  private static final String SYSTEM_PROPERTY_CERTS_DIR = "osp.certs.dir";

  /**
   * The time to cache an instance of a {@link KeyStore} - 4 minutes.
   */
  private static final long CACHED_KEYSTORE_TTL = 4 * 60 * 1000;

  /**
   * The interval at which to run the keystore cache cleaner - 2 minutes.
   */
  private static final long CACHE_CLEANER_INTERVAL = 2 * 60 * 1000;

  /**
   * The thread-safe lock used to control access to the keystore cache.
   */
  private static final ReadWriteLock g_ksCacheLock = new ReadWriteLock();

  /**
   * The map that caches {@link KeyStore} instances.
   */
  private static final Map<KeystoreCacheKey, KeystoreEntry> g_ksCache = new HashMap<KeystoreCacheKey, KeystoreEntry>();

  /**
   * A handle to the scheduled task that cleans the cache of old keystore instances.
   */
  private static ScheduledFuture<?> g_ksCacheCleaner;

  /**
   * The runnable task that will run at regular intervals to clean the cache of expired keystores.
   */
  private static final CacheCleaner CLEANER_SINGLETON = new CacheCleaner();

  /**
   * The global security properties for this instance.
   */
  private final Properties m_securityProperties;

  /**
   * The system-level value to use for authorizing {@link #allowAccess(Long)}.
   */
  private final long m_systemAccess = System.currentTimeMillis();

  /**
   * The configuration for which trust is being managed.
   */
  private final HasTrustConfiguration m_config;

  /**
   * The central logger for this instance.
   */
  private final OSPCommonLogger m_logger;

  /**
   * The flag to determine whether to mitigate errors when creating necessary trust model artifacts.
   */
  private final boolean m_mitigateErrors;

  /**
   * The name suffix (following the tenant identifier) of the default keystore file.
   */
  private static final String DEFAULT_KEYSTORE_NAME = "-tenant-default-keys.";

  /**
   * The password used for the default keystore and its key pair.
   */
  private static final String DEFAULT_PASSWORD = "password";

  /**
   * The prefix of the key pair alias in the default keystore.
   */
  private static final String ALIAS_PREFIX = "tenant-";

  /**
   * The key size used when creating the default key pair.
   */
  private static final int DEFAULT_KEY_SIZE = 2048;

  /**
   * The validity in days of the default key pair.
   */
  private static final int DEFAULT_VALIDITY = 730;

  /**
   * Construct the base trust implementation.
   *
   * @param p_configuration
   *   The configuration which describes the trust model to use.
   *
   * @param p_logger
   *   The {@link OSPCommonLogger} instance to which messages are logged.
   *
   * @param p_mitigate
   *   If true, when a keystore is specified but doesn't exist, we will create the keystore and any public/private keypairs specified in the configuration.
   */
  protected TrustImpl(final HasTrustConfiguration p_configuration, final OSPCommonLogger p_logger, final boolean p_mitigate)
    {
    m_config = p_configuration;
    m_logger = p_logger;
    m_mitigateErrors = p_mitigate;
    // The properties object must exist before the constructor stores the system access value in it
    // through getSecurityProperties().
    m_securityProperties = new Properties();

    // Always add the system access right
    getSecurityProperties().put("SystemAccess", new Long(getSystemAccess()));
    }

  /**
   * Returns the default key store type to use when the source of a keystore is not provided.
   *
   * @return The default type.
   */
  protected abstract String getDefaultKeyStoreType();

  /**
   * Obtain the storage password for the specified key store definition.
   *
   * @param p_keyStore
   *   The key store definition.
   *
   * @return The password to use; note that {@link PasswordHolder#isEmpty()} is also applicable.
   */
  protected abstract PasswordHolder getStorePass(final CFGOKeyStore p_keyStore);

  /**
   * Obtain the key password for the specified key store definition.
   *
   * @param p_keyStore
   *   The key store definition.
   *
   * @return The password to use; note that {@link PasswordHolder#isEmpty()} is also applicable.
   */
  protected abstract PasswordHolder getKeyPass(final CFGOKeyStore p_keyStore);

  /**
   * Whether to mitigate errors when creating necessary trust model artifacts.
   *
   * @return True if keystores, keypairs, etc need to be created when necessary, otherwise false.
   */
  protected boolean isMitigateErrors()
    {
    return m_mitigateErrors;
    }

  /**
   * Returns the tenant identifier (if any) associated with the resource being secured.
   *
   * @return <code>null</code> if the resource is not assigned to a tenant, otherwise the tenant identifier.
   */
  protected abstract String getTenantId();

  /**
   * Obtain the future handle for the currently running keystore cache cleaner runnable.
   *
   * @return The future or null if not running.
   */
  protected static ScheduledFuture<?> getKeystoreCacheCleaner()
    {
    return g_ksCacheCleaner;
    }

  /**
   * Set the future handle for the currently running keystore cache cleaner runnable.
   *
   * @param p_cleaner
   *   The future or null if not running.
   */
  protected static void setKeystoreCacheCleaner(final ScheduledFuture<?> p_cleaner)
    {
    g_ksCacheCleaner = p_cleaner;
    }

  /**
   * Get the lock used to control access to the keystore cache.
   *
   * @return The reentrant lock.
   */
  protected static ReadWriteLock getKeystoreCacheLock()
    {
    return g_ksCacheLock;
    }

  /**
   * Obtain the map that caches instances of active {@link KeyStore} instances.
   *
   * @return The map.
   */
  protected static Map<KeystoreCacheKey, KeystoreEntry> getKeystoreCache()
    {
    return g_ksCache;
    }

  /**
   * Notify the static trust management component that the specified tenant is no longer in-use. Any cached information for the tenant can be released.
   * <p>This method expects that if a tenant definition is modified, the existing one is terminated and a new instance started.</p>
   *
   * @param p_tenantId
   *   The tenant identifier.
   */
  public static void notifyTenantShutdown(final String p_tenantId)
    {
    // Only perform removal if the tenant id is valid
    if (StringUtil.isDefined(p_tenantId))
      {
      // Remove all entries for the tenant
      try (final ReadWriteLock.LockState ignored = getKeystoreCacheLock().lockForWrite())
        {
        // Removal goes through the iterator so the map can be changed while it is being walked.
        // The write lock keeps readers and the cleaner out meanwhile.
        for (final Iterator<Map.Entry<KeystoreCacheKey, KeystoreEntry>> i = getKeystoreCache().entrySet().iterator(); i.hasNext();)
          {
          // p_tenantId is known to be defined here, so calling equals on it is safe. Keys with a
          // null tenant are never removed by this method.
          if (p_tenantId.equals(i.next().getKey().getTenantId()))
            {
            i.remove();
            }
          }
        }
      }
    }

  /**
   * Get the identifier of the security domain.
   * <p>Default implementation returns null; sub-classes should override to provide the appropriate value</p>
   *
   * @return The security domain identifier.
   */
  protected String getAppId()
    {
    // Default is no app identifier
    return null;
    }

  /**
   * Return optional file location information about the path that contains the configuration file.
   *
   * @return <code>null</code> if the configuration was not loaded from a specific location.
   */
  protected HasFileLocation getLocation()
    {
    return getConfig();
    }

  /**
   * Get the configuration for which trust is being managed.
   *
   * @return The configuration.
   */
  protected HasTrustConfiguration getConfig()
    {
    return m_config;
    }

  /**
   * Return the logger it's configured to use.
   *
   * @return The logger.
   */
  protected OSPCommonLogger getLogger()
    {
    return m_logger;
    }

  /**
   * Obtain the system access right that is automatically added to the properties returned by {@link #getSecurityProperties()}.
   *
   * @return The system access value.
   */
  protected long getSystemAccess()
    {
    return m_systemAccess;
    }

  /**
   * @see OSPTrust#getSecurityProperties()
   */
  @Override
  public Properties getSecurityProperties()
    {
    return m_securityProperties;
    }

  @Override
  public boolean allowAccess(final Long p_systemAccess)
    {
    // Access is granted only for the exact millisecond value captured when this instance was
    // constructed. That value is also published in the security properties under "SystemAccess".
    // Null never matches.
    return (p_systemAccess != null && ((p_systemAccess.longValue()) == getSystemAccess()));
    }

  /**
   * A enhanced implementation of {@link KeyStoreResolver} that attempts to find existing keystores using the configured locations.
   *
   * @param p_trustConfiguration
   *   The trust configuration being used to process the request.
   *
   * @param p_defaultCertsDirectory
   *   Optional default directory to including in the certificate directory search.
   *
   * @return A resolver instance.
   */
  public static KeyStoreResolver newKeyStoreResolver(final HasFileLocation p_trustConfiguration, final File p_defaultCertsDirectory)
    {
    // NULL_INSTANCE discards the progress messages produced while the search path is built.
    try (final LogMessageBuilder builder = LogMessageBuilder.NULL_INSTANCE)
      {
      return newKeyStoreResolver(p_trustConfiguration, p_defaultCertsDirectory, builder, 0);
      }
    }

  /**
   * A enhanced implementation of {@link KeyStoreResolver} that attempts to find existing keystores using the configured locations.
   *
   * @param p_trustConfiguration
   *   The trust configuration being used to process the request.
   *
   * @param p_defaultCertsDirectory
   *   Optional default directory to including in the certificate directory search.
   *
   * @param p_builder
   *   The builder to which the progress of the initialization are logged.
   *
   * @param p_level
   *   The logging indentation level.
   *
   * @return A resolver instance.
   */
  public static KeyStoreResolver newKeyStoreResolver(final HasFileLocation p_trustConfiguration, final File p_defaultCertsDirectory, final LogMessageBuilder p_builder, final int p_level)
    {
    return new KsResolver(p_trustConfiguration, getCertsPath(p_defaultCertsDirectory, p_builder, p_level));
    }

  /**
   * Given the specified keystore file path, find an existing file that matches that path.
   *
   * @param p_keyStorePath
   *   The provided, potential keystore file path.
   *
   * @param p_certsDirectories
   *   The directories to include in the search for the keystore file.
   *
   * @return If found, the file. If not found, <code>null</code>.
   */
  protected File findKeyStoreFile(final String p_keyStorePath, final Collection<? extends File> p_certsDirectories)
    {
    return findKeyStoreFile(p_keyStorePath, getLocation(), p_certsDirectories);
    }

  /**
   * Given the specified keystore file path, find an existing file that matches that path.
   *
   * @param p_keyStorePath
   *   The provided, potential keystore file path.
   *
   * @param p_location
   *   The default file system location that contains the configuration which is being used to resolve the keystore path.
   *
   * @param p_certsDirectories
   *   The directories to include in the search for the keystore file.
   *
   * @return If found, the file. If not found, <code>null</code>.
   */
  private static File findKeyStoreFile(final String p_keyStorePath, final HasFileLocation p_location, final Collection<? extends File> p_certsDirectories)
    {
    // look for the keystore path if it's defined
    File keyStorePath = null;
    // An empty or undefined path resolves to null.
    if (StringUtil.isDefined(p_keyStorePath))
      {
      // Start with the specified path
      keyStorePath = new File(p_keyStorePath);

      // We were provided a relative path; compare it to the cert directories
      if (keyStorePath.getParentFile() == null)
        {
        for (final File certDir : p_certsDirectories)
          {
          keyStorePath = new File(certDir, p_keyStorePath);
          if (keyStorePath.isFile() && keyStorePath.canRead())
            {
            break;
            }
          // The candidate is reset so that a miss in the last directory yields null instead of
          // that last candidate.
          keyStorePath = null;
          }
        }

      // We were provided at least a relative path; check against the default configuration location
      else if (!keyStorePath.isAbsolute())
        {
        // A relative path that names a directory is resolved against the configuration location,
        // so p_location must be non-null in that case. An absolute path is used exactly as given.
        keyStorePath = new File(p_location.getLocation(), p_keyStorePath);
        }

      // Check the keystore location
      if (keyStorePath != null && (!keyStorePath.exists() || !keyStorePath.canRead()))
        {
        keyStorePath = null;
        }
      }

    return keyStorePath;
    }

  /**
   * Obtain the list directories, in order, where certificate related resources should be stored or found.
   *
   * @param p_defaultCertsDirectory
   *   Optional default directory to including in the certificate directory search.
   *
   * @return The ordered list of directories.
   */
  protected Collection<? extends File> getCertsPath(final File p_defaultCertsDirectory)
    {
    try (final LogMessageBuilder builder = new LogMessageBuilder(Level.FINEST, getLogger()))
      {
      return getCertsPath(p_defaultCertsDirectory, builder, 0);
      }
    }

  /**
   * Obtain the list directories, in order, where certificate related resources should be stored or found.
   *
   * @param p_defaultCertsDirectory
   *   Optional default directory to including in the certificate directory search.
   *
   * @param p_builder
   *   The builder to which the progress of the determination is logged (at level {@link Level#FINEST}).
   *
   * @param p_level
   *   The logging indentation level.
   *
   * @return The ordered list of directories.
   */
  private static Collection<? extends File> getCertsPath(final File p_defaultCertsDirectory, final LogMessageBuilder p_builder, final int p_level)
    {
    StringUtil.messageTerse(p_builder, "Get certificates directories", p_level);

    // Determine the WEB-INF/certs directory
    File webInfCerts = null;
    if (p_defaultCertsDirectory != null)
      {
      webInfCerts = new File(new File(p_defaultCertsDirectory, "WEB-INF"), "certs");
      }

    // Determine system property settings
    File configCerts = null;
    final String configCertsPath = System.getProperty(SYSTEM_PROPERTY_CERTS_DIR);
    if (StringUtil.isDefined(configCertsPath))
      {
      configCerts = new File(configCertsPath);
      // A directory set by the system property that is missing, unreadable or not searchable is
      // dropped with a warning rather than failing.
      if (!configCerts.isDirectory() || !configCerts.canRead() || !configCerts.canExecute())
        {
        try (final LogMessageBuilder.LevelState ignored = p_builder.pushLevel(Level.WARNING))
          {
          StringUtil.toStringTerse(p_builder, "System-property-specified directory does not exist or is not readable", configCerts, p_level + 1);
          configCerts = null;
          }
        }
      }

    // Determine the path for the external context
    File externalContext = ExternalResourcesSupportFactory.getExternalContextDir();
    if (externalContext != null)
      {
      externalContext = new File(new File(externalContext, "WEB-INF"), "certs");
      }

    // Determine the path for within the WEB-INF/certs directory
    final File webInf = new File(OSPContext.getOSPContext().getWebInfDirectory(), "certs");

    // Create the search list - note that only those the exist and are accessible will be included
    final Set<File> retval = new LinkedHashSet<File>(CollectionUtil.getHashInitialCapacity(5));
    // The search order is the default directory's WEB-INF/certs, the osp.certs.dir property, the
    // external context's WEB-INF/certs, the application's WEB-INF/certs, and finally the default
    // directory itself.
    addCertsDir(retval, webInfCerts, p_builder, p_level + 1);
    addCertsDir(retval, configCerts, p_builder, p_level + 1);
    addCertsDir(retval, externalContext, p_builder, p_level + 1);
    addCertsDir(retval, webInf, p_builder, p_level + 1);
    addCertsDir(retval, p_defaultCertsDirectory, p_builder, p_level + 1);
    if (CollectionUtil.isEmpty(retval) && p_builder.isLoggableTerse())
      {
      StringUtil.message(p_builder, "No directories found", p_level + 1);
      }

    return retval;
    }

  /**
   * Add the specified directory to the specified collection if it exists.
   *
   * @param p_collection
   *   The collection to which the directory will be added if it exists and is a valid directory.
   *
   * @param p_directory
   *   The potential directory.
   *
   * @param p_builder
   *   The builder to log the directory being included.
   *
   * @param p_level
   *   The logging indentation level.
   */
  private static void addCertsDir(final Collection<File> p_collection, final File p_directory, final LogMessageBuilder p_builder, final int p_level)
    {
    try
      {
      if (p_directory != null && p_directory.isDirectory())
        {
        if (p_directory.canRead() && p_directory.canExecute())
          {
          // Canonical paths let the set collapse duplicate directories. If canonicalization fails,
          // the directory is logged and skipped.
          final File directory = p_directory.getCanonicalFile();
          p_collection.add(directory);
          if (p_builder.isLoggableVerbose())
            {
            p_builder.append(StringUtil.getSpaces(p_level)).append(directory).append('\n');
            }
          }
        else
          {
          StringUtil.toStringTerse(p_builder, "Candidate certificate directory cannot be read", p_directory, p_level);
          }
        }
      }
    catch (IOException ioe)
      {
      StringUtil.toStringTerse(p_builder, "Error obtaining directory path for", p_directory, p_level);
      }
    }

  /**
   * Get a key store that contains the keys for TLS client authentication.
   * <p>The following conditions must be true:</p>
   * <ul>
   * <li>The key store definition provides a keypair alias to use</li>
   * <li>AND either of the following is true
   * <ul>
   * <li>The key pair password is defined OR</li>
   * <li>the keystore password is defined</li>
   * </ul>
   * </li>
   * <li>More than one set of keys are in the supplied key store</li>
   * </ul>
   *
   * @param p_keyStore
   *   The keystore definition that may contain client authentication details.
   *
   * @param p_storeInstance
   *   The store instance containing the key pairs to use for client authentication.
   *
   * @param p_storePassword
   *   The key store's password.
   *
   * @return If the conditions for generating a new store are met and the store could be created, that {@link KeyStore} instance, otherwise the supplied store instance.
   *
   * @throws CoreInitializationException
   *   On any error.
   */
  protected KeyStore getTlsClientKeys(final CFGOKeyStore p_keyStore, final KeyStore p_storeInstance, final char[] p_storePassword) throws CoreInitializationException
    {
    final KeyStore retval;

    // A trimmed store is considered only when an alias is configured together with a key-pair or
    // keystore password. Otherwise the supplied store is returned unchanged.
    if (StringUtil.isDefined(p_keyStore.getKeyPairAlias()) && (StringUtil.isDefined(p_keyStore.getKeyPairPassword()) || StringUtil.isDefined(p_keyStore.getKeyStorePassword())))
      {
      try
        {
        // Only create a keypair-only client authentication store if the supplied store has multiple keys
        int keysFound = 0;
        for (final String alias : Collections.list(p_storeInstance.aliases()))
          {
          // Because of the short-circuit, the counter only advances for private-key entries.
          // Counting stops once it passes 2, since the only question is whether at least two keys
          // exist.
          if (p_storeInstance.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class) && ++keysFound > 2)
            {
            break;
            }
          }
        // With zero or one private key there is nothing to choose between, so the original store
        // is used.
        if (keysFound < 2)
          {
          retval = p_storeInstance;
          }

        else
          {
          // Create a new clean instance of the key store
          final KeyStore storeInstance = KeyStore.getInstance(p_storeInstance.getType());
          // Loading with a null stream creates an empty store of the same type as the source.
          storeInstance.load(null, p_storePassword);

          // Copy the entry over
          try (final PasswordHolder keyPass = getKeyPass(p_keyStore))
            {
            // The same protection is used to read and to write the entry, so the copy keeps the
            // original key password.
            final KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(keyPass.getPassword());
            // If the alias refers to something other than a private-key entry, the cast fails. The
            // resulting ClassCastException is reported below as an initialization error.
            final KeyStore.PrivateKeyEntry keyPair = (KeyStore.PrivateKeyEntry) p_storeInstance.getEntry(p_keyStore.getKeyPairAlias(), pp);
            storeInstance.setEntry(p_keyStore.getKeyPairAlias(), keyPair, pp);
            }

          // Use the new store instance that contains only the single key pair
          retval = storeInstance;
          }
        }
      catch (final KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException | ClassCastException | CertificateException | IOException e)
        {
        // Every failure while building the trimmed store is wrapped in a single
        // CoreInitializationException.
        throw new CoreInitializationException("Error preparing TLS key material", e);
        }
      }

    else
      {
      retval = p_storeInstance;
      }

    return retval;
    }

  /**
   * Given the specified path identifying a keystore file and a configured store type, attempt to determine a {@code JCE} {@code Keystore} type.
   *
   * @param p_path
   *   The path to the keystore file that should be used to determine the type; may be <code>null</code>.
   *
   * @param p_type
   *   The configured type that should be used to determine the type; may be <code>null</code>.
   *
   * @return The determined type, otherwise the tenant's preferred type.
   */
  protected String inferKeyStoreType(final File p_path, final String p_type)
    {
    String keyStoreType = p_type;

    // No type is specified
    if (!StringUtil.isDefined(keyStoreType))
      {
      // Try inferring the type
      keyStoreType = LoadKeyStoreParams.inferType(p_path, getDefaultKeyStoreType());
      }

    // JKS is not used; substitute another type
    if ("jks".equalsIgnoreCase(keyStoreType))
      {
      // Default to the preferred type
      keyStoreType = getDefaultKeyStoreType();

      // Preferred type is also JKS, use pkcs12
      if ("jks".equalsIgnoreCase(keyStoreType))
        {
        keyStoreType = "PKCS12";
        }
      }

    return keyStoreType;
    }

  /**
   * Attempt to create a keystore file and empty keystore for the keystore definition.
   *
   * @param p_keyStore
   *   The keystore definition.
   *
   * @param p_certsPath
   *   The directories to include in the search for the keystore file.
   *
   * @return The {@link File} instance referring to where the keystore was created.
   *
   * @throws IOException
   *   On any file access error.
   *
   * @throws GeneralSecurityException
   *   If the type specified in the configuration is not supported by the JVM.
   */
  protected File createKeyStore(final CFGOKeyStore p_keyStore, final Collection<? extends File> p_certsPath) throws GeneralSecurityException, IOException
    {
    // Resolve a keystore file for the keystore definition
    File keyStorePath = new File(p_keyStore.getKeyStore());
    // An absolute path is used as is. A bare file name goes into the first certificate directory
    // when there is one. Any other relative path is resolved against the configuration location.
    // Example: "keys.p12" with directories [/a, /b] becomes /a/keys.p12, while "sub/keys.p12"
    // becomes the configuration location plus sub/keys.p12.
    if (!keyStorePath.isAbsolute())
      {
      if (keyStorePath.getParentFile() == null && !CollectionUtil.isEmpty(p_certsPath))
        {
        keyStorePath = new File(CollectionUtil.getFirst(p_certsPath), keyStorePath.getPath());
        }
      else
        {
        keyStorePath = new File(getLocation().getLocation(), keyStorePath.getPath());
        }
      }

    // Determine the store type
    final String storeType = inferKeyStoreType(keyStorePath, p_keyStore.getType());

    // Create the store using the specified type
    KeyStore storeInstance;
    try
      {
      storeInstance = KeyStore.getInstance(storeType);
      }
    catch (final KeyStoreException kse)
      {
      // fall back to the default
      if (!StringUtil.isDefined(p_keyStore.getType()))
        {
        storeInstance = KeyStore.getInstance(getDefaultKeyStoreType());
        }

      // Use the specified type
      else
        {
        throw kse;
        }
      }

    // Create and initialize the keystore
    try (final PasswordHolder storePass = getStorePass(p_keyStore))
      {
      // Loading with a null stream initializes an empty store, which is then written out. Any
      // existing file at that path is overwritten. Missing parent directories make the
      // FileOutputStream fail with an IOException.
      storeInstance.load(null, storePass.getPassword());

      try (final OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(keyStorePath)))
        {
        storeInstance.store(outputStream, storePass.getPassword());
        }
      }

    return keyStorePath;
    }

  /**
   * Within the specified keystore instance, create the specified key pair and save to the specified keystore file.
   *
   * @param p_storeInstance
   *   The in-memory instance of the the keystore.
   *
   * @param p_keyStorePath
   *   The file system instance of the the keystore.
   *
   * @param p_keyStore
   *   The keystore definition.
   *
   * @param p_keyPairSource
   *   The source of the desired key pair.
   *
   * @throws IOException
   *   On any file access error.
   *
   * @throws GeneralSecurityException
   *   If the type specified in the configuration is not supported by the JVM.
   */
  protected void createKeys(final KeyStore p_storeInstance, final File p_keyStorePath, final CFGOKeyStore p_keyStore, final HasKeyPairCreation p_keyPairSource) throws GeneralSecurityException, IOException
    {
    // Create the keys
    final Map.Entry<? extends Certificate, ? extends PrivateKey> entry = p_keyPairSource.createKeyPair();

    try (final PasswordHolder storePass = getStorePass(p_keyStore))
      {
      try (final PasswordHolder keyPass = getKeyPass(p_keyStore))
        {
        // Add to the keystore
        p_storeInstance.setKeyEntry(p_keyStore.getKeyPairAlias(), entry.getValue(), keyPass.getPassword(), new Certificate[]
            { entry.getKey() });
        // The new key entry is written to disk first because the key manager below works on the
        // file path, not on the in-memory instance.
        try (final OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(p_keyStorePath)))
          {
          p_storeInstance.store(outputStream, storePass.getPassword());
          }

        // Load the metadata file
        final String storeType = inferKeyStoreType(p_keyStorePath, p_keyStore.getType());
        // The store type is determined with the same rule createKeyStore used, applied to the path
        // and the configured type.
        final OSPKeyManager km = new OSPKeyManager(getAppId(), p_keyStorePath.getPath(), storeType, null, storePass, keyPass, p_keyStore.getUses(), getLogger());
        km.execute(OSPKeyManager.Command.GENKEYS);
        km.close();

        // Read in the newly saved keystore
        try (final InputStream inputStream = new BufferedInputStream(new FileInputStream(p_keyStorePath)))
          {
          p_storeInstance.load(inputStream, storePass.getPassword());
          }
        }
      }
    }

  /**
   * Construct the keystore definition that will be used to initialize the default indicating where the keystore and default keys should be created.
   *
   * @param p_tenantId
   *   The tenant identifier for which the keystore will be created.
   *
   * @param p_keystoreUse
   *   The use to which the keystore will be restricted.
   *
   * @return The definition.
   */
  protected CFGOKeyStore createDefaultKeystoreDef(final String p_tenantId, final CFGOKeyStore.KeyStoreUse p_keystoreUse)
    {
    // The lower-cased default type serves both as the store type and as the file extension.
    // Example: tenant "t1" with default type "PKCS12" gives the file
    // "t1-tenant-default-keys.pkcs12" of type "pkcs12", with an alias of "tenant-" followed by the
    // use's XML name.
    final String storeType = getDefaultKeyStoreType().toLowerCase();

    // Create the keystore definition
    final CFGOKeyStore retval = new CFGOKeyStore(Collections.singleton(p_keystoreUse), p_tenantId + DEFAULT_KEYSTORE_NAME + storeType, storeType, DEFAULT_PASSWORD, ALIAS_PREFIX
        + p_keystoreUse.toXml(), DEFAULT_PASSWORD);
    // The keystore is created on demand with a 2048-bit RSA key pair, a SHA-256 signature and a
    // validity of 730 days.
    retval.setCreateWhenNecessary(true);
    retval.setCreationKeyAlg("RSA");
    retval.setCreationKeySize(DEFAULT_KEY_SIZE);
    retval.setCreationSigAlg(HashAlgorithm.SHA_256);
    retval.setCreationValidityDays(DEFAULT_VALIDITY);

    return retval;
    }

  /**
   * Get a {@link KeyStore} instance from the cache if it exists.
   *
   * @param p_tenantId
   *   The tenant identifier for which the store was created.
   *
   * @param p_keyStorePath
   *   The path to the keystore to obtain.
   *
   * @return If found, the cached {@link KeyStore} instance, otherwise <code>null</code>.
   */
  protected KeyStore getCachedKeystore(final String p_tenantId, final String p_keyStorePath)
    {
    final KeystoreCacheKey key = new KeystoreCacheKey(p_tenantId, p_keyStorePath);
    KeystoreEntry retval;
    // Lookups use the read lock so concurrent readers do not block each other. The access time is
    // then updated outside the lock, which is why KeystoreEntry keeps it in an AtomicLong.
    try (final ReadWriteLock.LockState ignored = getKeystoreCacheLock().lockForRead())
      {
      retval = getKeystoreCache().get(key);
      }

    // Set the time when accessed
    if (retval != null)
      {
      retval.setLastAccessed();
      return retval.getKeystore();
      }

    return null;
    }

  /**
   * Place the specified {@link KeyStore} instance into the cache.
   *
   * @param p_tenantId
   *   The tenant identifier for which the store was created.
   *
   * @param p_keyStorePath
   *   The path to the keystore that is being cached.
   *
   * @param p_keystore
   *   The cached {@link KeyStore} instance.
   */
  protected void cacheKeystore(final String p_tenantId, final String p_keyStorePath, final KeyStore p_keystore)
    {
    final KeystoreCacheKey key = new KeystoreCacheKey(p_tenantId, p_keyStorePath);
    try (final ReadWriteLock.LockState ignored = getKeystoreCacheLock().lockForWrite())
      {
      // A put for the same tenant and path replaces the earlier entry and resets its access time.
      getKeystoreCache().put(key, new KeystoreEntry(p_keystore));

      // Schedule the cleanup task if not yet scheduled
      if (getKeystoreCacheCleaner() == null)
        {
        // Only one cleaner is ever pending. A non-null handle means a run is scheduled or in
        // progress. The check and the scheduling happen under the write lock, so two concurrent
        // puts cannot schedule two cleaners.
        setKeystoreCacheCleaner(CommonThreadPool.getExecutor().schedule(CLEANER_SINGLETON, CACHE_CLEANER_INTERVAL, TimeUnit.MILLISECONDS));
        }
      }
    }

  /**
   * Models a key used to access a {@link KeystoreEntry} instance in the keystore cache.
   */
  private static class KeystoreCacheKey implements Comparable<KeystoreCacheKey>, HasBuildString
    {
    /**
     * The tenant id with which the keystore is associated.
     */
    private final String m_tenantId;

    /**
     * The path to the keystore file as provided for the keystore.
     */
    private final String m_keystorePath;

    /**
     * The hash code calculated once at creation time.
     */
    private final int m_hashCode;

    /**
     * Construct the key.
     *
     * @param p_tenantId
     *   The tenant id with which the keystore is associated.
     *
     * @param p_keystorePath
     *   The path to the keystore file as provided for the keystore.
     */
    private KeystoreCacheKey(final String p_tenantId, final String p_keystorePath)
      {
      m_tenantId = p_tenantId;
      m_keystorePath = p_keystorePath;

      // Pre-calculate hash code
      m_hashCode = HashCodeUtil.hash(HashCodeUtil.hash(0, getTenantId()), getKeystorePath());
      }

    /**
     * Get the tenant id with which the keystore is associated.
     *
     * @return The tenant id.
     */
    protected String getTenantId()
      {
      return m_tenantId;
      }

    /**
     * Get the path to the keystore file as provided for the keystore.
     *
     * @return The path.
     */
    protected String getKeystorePath()
      {
      return m_keystorePath;
      }

    @Override
    public int compareTo(final KeystoreCacheKey p_other)
      {
      int retval = getTenantId().compareTo(p_other.getTenantId());
      if (retval == 0)
        {
        retval = getKeystorePath().compareTo(p_other.getKeystorePath());
        }
      return retval;
      }

    @Override
    public int hashCode()
      {
      return m_hashCode;
      }

    @Override
    public boolean equals(final Object p_other)
      {
      if (this == p_other)
        {
        return true;
        }

      if (p_other instanceof KeystoreCacheKey)
        {
        return (getTenantId().equals(((KeystoreCacheKey) p_other).getTenantId()) && getKeystorePath().equals(((KeystoreCacheKey) p_other).getKeystorePath()));
        }

      return false;
      }

    @Override
    public StringBuilder buildString(final StringBuilder p_builder, final int p_level)
      {
      StringUtil.toStringSimpleClass(p_builder, this, p_level);
      StringUtil.toString(p_builder, "Tenant", getTenantId(), p_level + 1);
      StringUtil.toString(p_builder, "Path", getKeystorePath(), p_level + 1);
      return p_builder;
      }

    @Override
    public final String toString()
      {
      return buildString(new StringBuilder(), 0).toString();
      }
    }

  /**
   * Models a instance of {@link KeyStore} in the cache.
   */
  private static class KeystoreEntry
    {
    /**
     * The instance of {@link KeyStore} being cached.
     */
    private final KeyStore m_keystore;

    /**
     * The time in milliseconds when the entry was last accessed.
     */
    private final AtomicLong m_lastAccessed;

    /**
     * Construct the entry.
     *
     * @param p_keyStore
     *   The keystore being cached.
     */
    private KeystoreEntry(final KeyStore p_keyStore)
      {
      m_keystore = p_keyStore;
      m_lastAccessed = new AtomicLong(System.currentTimeMillis());
      }

    /**
     * Get the instance of {@link KeyStore} being cached.
     *
     * @return The keystore.
     */
    public KeyStore getKeystore()
      {
      return m_keystore;
      }

    /**
     * Get the time when the keystore was last accessed.
     *
     * @return The time in milliseconds.
     */
    public long getLastAccessed()
      {
      return m_lastAccessed.get();
      }

    /**
     * Set the time when the keystore was last accessed.
     */
    public void setLastAccessed()
      {
      m_lastAccessed.set(System.currentTimeMillis());
      }
    }

  /**
   * A enhanced implementation of {@link KeyStoreResolver} that attempts to find existing keystores using the configured locations.
   */
  private static class KsResolver implements KeyStoreResolver
    {
    /**
     * The default location of the configuration which was used to look for secured resources.
     */
    private final HasFileLocation m_location;

    /**
     * The directories to include in the search for the keystore file.
     */
    private final Collection<? extends File> m_paths;

    /**
     * Construct the resolver. If the collection of paths is null it is treated as an empty list.
     *
     * @param p_location
     *   The default location of the configuration which was used to look for secured resources.
     *
     * @param p_paths
     *   The directories to include in the search for the keystore file.
     */
    private KsResolver(final HasFileLocation p_location, final Collection<? extends File> p_paths)
      {
      m_location = p_location;
      // A null path collection becomes an empty list, so a bare file name then resolves to null.
      m_paths = p_paths != null ? p_paths : Collections.<File> emptyList();
      }

    /**
     * Get the default location of the configuration which was used to look for secured resources.
     *
     * @return The location as a {@link HasFileLocation} instance.
     */
    protected HasFileLocation getLocation()
      {
      return m_location;
      }

    /**
     * Get the directories to include in the search for the keystore file.
     *
     * @return The directory list.
     */
    protected Collection<? extends File> getPaths()
      {
      return m_paths;
      }

    /**
     * @see KeyStoreResolver#resolveKeyStore(File)
     */
    @Override
    public File resolveKeyStore(final File p_originalPath)
      {
      return findKeyStoreFile(p_originalPath.getPath(), getLocation(), getPaths());
      }
    }

  /**
   * Cancel the global keystore cache clearing task.
   */
  public static void cleanup()
    {
    // Obtain the instance and clear the global reference
    ScheduledFuture<?> cleanerTask;
    try (final ReadWriteLock.LockState ignored = getKeystoreCacheLock().lockForWrite())
      {
      // The handle is read and cleared under the same lock that cacheKeystore and the cleaner use
      // to set it. This keeps the swap atomic with respect to them.
      cleanerTask = getKeystoreCacheCleaner();
      setKeystoreCacheCleaner(null);
      }

    // Cancel the cache clearer
    if (cleanerTask != null && !cleanerTask.isCancelled() && !cleanerTask.isDone())
      {
      // cancel(true) also interrupts a run that is already in progress.
      cleanerTask.cancel(true);
      }
    }

  /**
   * Models the task that runs at regular intervals to remove stale keystore instances from the cache.
   */
  private static class CacheCleaner implements Runnable
    {
    @Override
    public void run()
      {
      try (final LogMessageBuilder builder = new LogMessageBuilder(Level.FINEST, OSPLogging.getLogger()))
        {
        try
          {
          StringUtil.messageDebug(builder, "Keystore cache cleaner running", 0);

          Collection<KeystoreCacheKey> keyList = null;
          int size;

          // Find all keys that have expired
          try (final ReadWriteLock.LockState ignored = getKeystoreCacheLock().lockForRead())
            {
            final long now = System.currentTimeMillis();
            for (final Map.Entry<KeystoreCacheKey, KeystoreEntry> entry : getKeystoreCache().entrySet())
              {
              // Expiry counts from the last access, not from insertion. The TTL is 4 minutes and
              // the cleaner runs every 2 minutes, so an idle entry is removed between 4 and about
              // 6 minutes after its last read. Example: last read at 0:00, cleaner runs at 2:00
              // (age 2, kept), 4:00 (age 4, not greater than the TTL, kept) and 6:00 (removed).
              if (now - entry.getValue().getLastAccessed() > CACHED_KEYSTORE_TTL)
                {
                if (keyList == null)
                  {
                  keyList = new ArrayList<KeystoreCacheKey>();
                  }
                keyList.add(entry.getKey());
                }
              }
            // The size is read inside the same read-locked pass as the expiry scan, so both
            // reflect one consistent view of the cache.
            size = getKeystoreCache().size();
            }

          StringUtil.toStringDebug(builder, "Total entries", size, 1);
          StringUtil.toStringDebug(builder, "Entries to remove", keyList != null ? keyList.size() : 0, 1);

          // Nothing to do, continue running based on our existence
          if (CollectionUtil.isEmpty(keyList))
            {
            try (final ReadWriteLock.LockState ignored = getKeystoreCacheLock().lockForWrite())
              {
              // Since the set is empty, we can quickly check to determine if the cache is empty and we just ran
              if (size > 0)
                {
                StringUtil.toStringDebug(builder, "Remaining entries", getKeystoreCache().size(), 1);

                StringUtil.messageDebug(builder, "Rescheduling cache cleaner", 1);
                // The cleaner is a one-shot task that schedules itself again, instead of running
                // at a fixed rate. Each run decides whether another run is needed.
                setKeystoreCacheCleaner(CommonThreadPool.getExecutor().schedule(this, CACHE_CLEANER_INTERVAL, TimeUnit.MILLISECONDS));
                }

              // The cache has been emptied
              else
                {
                StringUtil.messageDebug(builder, "Cache cleanup is complete", 1);
                // Clearing the handle lets the next cacheKeystore call start a new cleaner once
                // entries are cached again.
                setKeystoreCacheCleaner(null);
                }
              }
            // Returning here skips the removal pass, since no key qualified.
            return;
            }

          // Clear out expired entries
          StringUtil.messageDebug(builder, "Removing cached keystore instances", 1);

          try (final ReadWriteLock.LockState ignored = getKeystoreCacheLock().lockForWrite())
            {
            final long now = System.currentTimeMillis();

            // Run through the computed keys and remove them as appropriate
            final Map<KeystoreCacheKey, KeystoreEntry> cache = getKeystoreCache();
            for (final KeystoreCacheKey key : keyList)
              {
              // The entry is checked again under the write lock because it may have been read
              // between the read-locked scan and this point. A read updates the access time, so
              // such an entry is kept rather than dropped.
              if ((now - cache.get(key).getLastAccessed()) > CACHED_KEYSTORE_TTL)
                {
                cache.remove(key);
                }
              }

            // The cleaner will continue scheduling itself while the cache has entries
            if (cache.size() > 0)
              {
              StringUtil.toStringDebug(builder, "Remaining entries", getKeystoreCache().size(), 1);

              StringUtil.messageDebug(builder, "Rescheduling cache cleaner", 1);
              setKeystoreCacheCleaner(CommonThreadPool.getExecutor().schedule(this, CACHE_CLEANER_INTERVAL, TimeUnit.MILLISECONDS));
              }

            else
              {
              StringUtil.messageDebug(builder, "Cache cleanup is complete", 1);
              setKeystoreCacheCleaner(null);
              }
            }
          }
        catch (final Throwable t)
          {
          // Throwable is caught so that no error escapes into the shared executor thread. A run
          // that fails here does not reschedule itself.
          StackUtil.logThrowable(builder, "Unexpected error running trust cache cleaner.", t, 1);
          }
        }
      }
    }
  }
