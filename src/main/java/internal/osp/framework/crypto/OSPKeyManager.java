package internal.osp.framework.crypto;

import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.crypto.PasswordInMemory;
import internal.atlaslite.jcce.exception.CoreInvalidDataException;
import internal.atlaslite.jcce.io.file.dsv.DsvReader;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwa.JWAInvalidKeyException;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.oauth2.oic.IdTokenSecretKeyGenerator;
import internal.atlaslite.jcce.oauth2.oic.OpenIdClientSecretToKeyException;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LoadKeyStoreParams;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.osp.common.crypto.OSPEncryptionKeyStore;
import internal.osp.common.crypto.OSPKeyStore;
import internal.osp.common.crypto.OSPSigningKeyStore;
import internal.osp.common.crypto.fips.ProtectionSupplier;
import internal.osp.common.crypto.fips.ProtectionUtil;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;
import internal.osp.framework.configuration.schema.CFGOKeyStore;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

/**
 *  The Key Manager generates, transfers, rolls and deletes identity key pairs and symmetric
 *  keys for an OSP application.  Existing key pairs and symmetric keys can be copied from a
 *  source keystore to the target keystore.
 *
 *  <p>The {@link Command#ROLLKEYS} command will cause a key pair to be rolled.  The existing key
 *  pair will be aliased with the "-aged" suffix and a <strong>new</strong> key pair will be
 *  either self-signed or read from the supplied source keystore.  If the <code>alias</code>
 *  property has not been specified and there is only a single non-aged key pair in the target
 *  keystore, that key pair will be assumed to be the key pair to roll.</p>
 */
public class OSPKeyManager
  extends OSPKeyManagerBase
{
  /**
   *  Default authentication service identifier, used when no service identifier has been set.
   */
  private static final String DEFAULT_AUTH_SERVICE_ID = "auth";


  /**
   *  Key Manager commands.  These are the values of the <code>action</code> property.
   */
  public enum Command
    implements XMLEnum<Command>
  {
    /**
     *  Serves as the default/invalid command that does not execute any behavior.
     */
    INVALID("#INVALID#"),

    /**
     *  Generate new identity key pair and symmetric application keys.
     */
    GENKEYS("genkeys"),

    /**
     *  Transfer existing symmetric application keys and/or identity key pair.
     */
    TRANSFERKEYS("transferkeys"),

    /**
     *  Copy existing key pair to an aged key pair and generate a new key pair.
     */
    ROLLKEYS("rollkeys"),

    /**
     *  Delete rolled/aged keys {@link #ROLLKEYS}.
     */
    DELETEROLLEDKEYS("deleterolledkeys"),

    /**
     *  Generate symmetric keys for OAuth client secrets.
     */
    OAUTHCLIENTKEYS("clientkeys");


    // Private instance fields
    private final String m_name;


    /**
     *  Creates a new {@code Command} for the supplied name.
     *
     *  @param name The enumeration name.
     */
    Command(String name)
    {
      m_name = name;
    }


    /**
     *  Returns the enumeration named by the supplied value; returns this enumeration if the
     *  supplied name does not correspond to an enumeration.
     *
     *  @param xmlValue The name of the needed enumerate value in XML.
     *
     *  @return The corresponding {@code enum} or this enumeration if not found.
     */
    @Override
    public Command fromXml(String xmlValue)
    {
      // The match is exact and case-sensitive. A null or unknown value returns the receiver, so
      // INVALID.fromXml("x") gives INVALID, while GENKEYS.fromXml("x") gives GENKEYS.
      for (Command e: Command.values())
      {
        if (e.getName().equals(xmlValue))
          return e;
      }

      return this;
    }


    /**
     *  Returns the {@code Command}'s name.
     *
     *  @return The name which uniquely identifies this object.
     */
    public String getName()
    {
      return m_name;
    }


    /**
     *  Returns the XML representation of this command--which is the same as the name.
     *
     *  @return The {@code Command} being rendered into XML form.
     */
    @Override
    public String toXml()
    {
      return m_name;
    }


    /**
     *  Returns the ordered list of enum values.
     *
     *  @return An array of the ordered enum values.
     */
    @Override
    public Command[] enumValues()
    {
      return values();
    }
  }


  // Private class fields
  private static final Collection<? extends String> CLIENT_SECRET_ALGS = CollectionUtil.finalCollection(
    new String[] {
      "HS256","HS384","HS512",
      "A128KW","A192KW","A256KW",
      "A128GCMKW","A192GCMKW","A256GCMKW"});
  /**
   * This is a shared, stateless instance in which every option is false, so all operations run.
   */
  private static final KeyManagerOptions DEFAULT_OPTIONS = new DefaultKeyManagerOptions();


  // Private instance fields
  private String m_alias;
  /**
   * A null value means no source keystore. Rolling then generates a self-signed replacement, and
   * transfers cannot run.
   */
  private SourceKeyStoreData m_sourceKeyStoreData;
  private KeyManagerOptions m_options;
  /**
   * The map is keyed by client identifier, so each client has at most one secret.
   */
  private final Map<String, String> m_clientSecrets = new HashMap<String, String>();
  /**
   * The set removes duplicate algorithms. While it is empty, the defaults apply.
   */
  private final Collection<String> m_clientAlgs = new HashSet<String>();
  private String m_authServiceId;


  /**
   *  Creates a new {@code OSPKeyManager}.
   *
   *  @param keystorePath Path to an existing keystore file or the filename to give a new
   *                      keystore.
   *  @param storeType The keystore type.
   *  @param providerName An installed cryptographic provider to use with the keystore.
   *  @param appId An optional application identifier for the application keys.
   *  @param storePass The key store password.
   *  @param keyPass The password for keys stored in the key store.
   *  @param uses An optional set of values from {@link CFGOKeyStore.KeyStoreUse}
   *              describing how applications will use the keystore.
   *  @param logger An optional error logger.
   *
   *  @throws GeneralSecurityException If there is an error retrieving a security provider.
   *  @throws IOException If there is an error reading from the keystore.
   */
  public OSPKeyManager(String keystorePath, String storeType, String providerName,
    String appId, PasswordHolder storePass, PasswordHolder keyPass,
    Collection<? extends CFGOKeyStore.KeyStoreUse> uses,
    CommonLogger logger)
    throws GeneralSecurityException, IOException
  {
    super(keystorePath, storeType, providerName, appId, storePass, keyPass, uses, logger);

    // Passing null installs the defaults, so getOptions and getAuthServiceId never return null
    // after construction.
    setOptions(null);
    setAuthServiceId(null);
  }


  /**
   *  Creates a new {@code OSPKeyManager} from an already loaded, external keystore implementation.
   *
   *  @param appId An optional application identifier for the application keys.
   *  @param keyStore The already loaded keystore to use.
   *  @param provider An installed cryptographic provider to use with the keystore.
   *  @param keyStorePassword A {@code PasswordHolder} for the keystore password to use
   *                          when checking existing keys, creating new symmetric keys and
   *                          storing keys in the keystore.
   *  @param uses An optional set of values from {@link CFGOKeyStore.KeyStoreUse}
   *              describing how applications will use the keystore.
   *  @param logger An optional error logger.
   *
   *  @throws GeneralSecurityException If there is an error retrieving a security provider.
   */
  public OSPKeyManager(String appId, KeyStore keyStore, String provider,
    PasswordHolder keyStorePassword, Collection<? extends CFGOKeyStore.KeyStoreUse> uses,
    CommonLogger logger)
    throws GeneralSecurityException
  {
    super(appId, keyStore, provider, keyStorePassword, uses, null, null, null, logger);

    setOptions(null);
    setAuthServiceId(null);
  }


  /**
   *  Returns the alias for the key pair to be rolled by {@link Command#ROLLKEYS} operations.
   *  The key pair is read from the keystore.
   *
   *  @return The alias of the key pair to be rolled.
   */
  public String getAlias()
  {
    return m_alias;
  }


  /**
   *  Sets the alias for the key pair to be rolled by {@link Command#ROLLKEYS} operations.
   *  The key pair is read from the keystore.
   *
   *  @param alias The alias of the key pair to be rolled.
   */
  public void setAlias(String alias)
  {
    m_alias = StringUtil.notEmpty(alias);
  }


  /**
   *  Returns an unmodifiable view of the client identifiers and their secrets.
   */
  protected Collection<? extends Map.Entry<? extends String, ? extends String>> getClientSecrets()
  {
    return Collections.unmodifiableCollection(m_clientSecrets.entrySet());
  }


  /**
   *  Adds a client secret to the key manager.  During {@link Command#OAUTHCLIENTKEYS}
   *  operations, these secrets will be used with the algorithms returned by
   *  {@link #getClientAlgs() getClientAlgs()} to generate symmetric keys for OAuth client
   *  identification and authentication.  If the secret is not long enough for an algorithm,
   *  it will be ignored for that algorithm.  The generated keys are stored using the naming
   *  convention described in {@link #newOAuthClientKeys()}.
   *
   *  @param clientId A unique identifier for the client.
   *  @param secret The client secret.
   */
  public void addClientSecret(String clientId, String secret)
  {
    // A blank identifier or secret is silently ignored. A repeated identifier replaces the earlier
    // secret.
    if (StringUtil.isDefined(clientId) && StringUtil.isDefined(secret))
      m_clientSecrets.put(clientId, secret);
  }


  /**
   *  Adds client secrets to the key manager from a delimited data (DSV) file.  The first field
   *  of each record is parsed as the client identifier.  The second field is parsed as the client
   *  secret.  Additional fields will be ignored; records without a secret are skipped.  See
   *  {@link #addClientSecret(String,String)} for information on how client secrets are used
   *  to generate symmetric keys.
   *
   *  @param clientFile Path to a delimited data file (DSV) containing client identifiers and
   *                    OAuth client secrets.
   *
   *  @throws IOException If there is an error reading the file.
   *  @throws CoreInvalidDataException If the client data file has records with fewer than
   *                                   two fields or without a client identifier.
   *
   *  @see #addClientSecret(String,String)
   */
  public void addClientSecrets(String clientFile)
    throws IOException, CoreInvalidDataException
  {
    try (InputStream dis = new BufferedInputStream(new FileInputStream(clientFile)))
    {
      String id;
      String secret;
      DsvReader reader = new DsvReader(dis);
      Collection<String> record = reader.getRecord();
      int recNum = 0;

      // Reading stops at the first empty record. Records before it have already been added even if
      // a later record throws.
      while (!CollectionUtil.isEmpty(record))
      {
        // The record number is 1-based and appears in error messages.
        ++recNum;
        if (record.size() < 2)
          throw new CoreInvalidDataException("Record " + recNum + " has fewer than 2 fields");

        id = CollectionUtil.getNth(0, record);
        if (!StringUtil.isDefined(id))
          throw new CoreInvalidDataException("Record " + recNum + " has no client identifier");

        secret = CollectionUtil.getNth(1, record);
        // A record with an identifier but no secret is skipped, not rejected. A repeated
        // identifier replaces the earlier secret.
        if (StringUtil.isDefined(secret))
          m_clientSecrets.put(id, secret);
        else
          getLogger().logFinest("Ignoring client with identifier \"" + id + "\"; no secret");

        record = reader.getRecord();
      }
    }
  }


  /**
   *  Adds a client secret to the configuration using a string of the form
   *  "clientId#secret", where '\' escapes the delimiter.  See
   *  {@link #addClientSecret(String, String)} for additional information.
   *
   *  @param value A delimited data string.
   *
   *  @throws IllegalArgumentException If the delimited data value does not have exactly two
   *                                   fields or has one or two empty fields.
   */
  public void addClientSecret(String value)
  {
    if (StringUtil.isDefined(value))
    {
      // A value such as "a#b#c" yields three fields and is rejected.
      Collection<String> fields = StringUtil.splitEscaped(value, '#', '\\');
      String clientId = CollectionUtil.getNth(0, fields);
      String clientSecret = CollectionUtil.getNth(1, fields);

      // Both the field count and both values are checked, so "id#" and "#secret" are rejected.
      if ((fields.size() != 2) ||
        !StringUtil.isDefined(clientId) || !StringUtil.isDefined(clientSecret))
      {
        throw new IllegalArgumentException("Delimited client data value is invalid.");
      }

      m_clientSecrets.put(clientId, clientSecret);
    }
  }


  /**
   *  Returns the algorithms for which client secrets can be used to generate keys.  If no
   *  algorithms have been set, a default set of HMAC and symmetric key-wrapping algorithms
   *  will be returned.
   *
   *  @return The list of OAuth client secret algorithms to use for key generation.
   */
  public Collection<? extends String> getClientAlgs()
  {
    // An empty set means no explicit choice was made, so the built-in HMAC and key-wrapping list
    // is used.
    if (m_clientAlgs.isEmpty())
      return CLIENT_SECRET_ALGS;

    return Collections.unmodifiableCollection(m_clientAlgs);
  }


  /**
   *  Sets the algorithms for which client secrets can be used to generate keys.
   *
   *  @param algorithms A comma-separated list of JWA algorithm identifiers.  Allowed algorithms
   *                    are restricted to non-asymmetric MAC and key-wrapping algorithms.
   *
   *  @throws IllegalArgumentException If an unsupported algorithm identifier is given.
   *
   *  @see #getClientAlgs()
   */
  public void setClientAlgs(String algorithms)
  {
    Collection<String> algList = null;

    if (StringUtil.isDefined(algorithms))
    {
      // The split allows at most one horizontal whitespace character on each side of a comma.
      // "HS256 , A128KW" gives "HS256" and "A128KW". "HS256,  A128KW" keeps " A128KW", which then
      // fails validation.
      algList = Arrays.asList(algorithms.split("\\h?,\\h?"));
      for (String a: algList)
      {
        // An identifier is accepted only if it is not asymmetric and is either a MAC or a
        // key-wrapping algorithm. The first rejected identifier throws before any algorithm is
        // stored.
        if (!JWA.isAsymmetricKeyAlgorithm(a) &&
          (JWA.isMacAlgorithm(a) || JWA.isKeyWrappingAlgorithm(a)))
        {
          continue;
        }

        throw new IllegalArgumentException("Algorithm identifier \"" + a + "\" is invalid " +
          "for client-secret-based key generation.");
      }
    }

    // A blank string passes null to the collection overload.
    setClientAlgs(algList);
  }


  /**
   *  Gets the service identifier used to set client authentication data.
   *
   *  @return The service identifier.
   */
  public String getAuthServiceId()
  {
    return m_authServiceId;
  }


  /**
   *  Sets the service identifier used to set client authentication data.  If {@code null} or
   *  empty, the default service identifier of "auth" will be used.
   *
   *  @param authServiceId The service identifier.
   */
  public void setAuthServiceId(String authServiceId)
  {
    // A null or empty identifier becomes "auth", so alias construction always has a service
    // identifier.
    m_authServiceId = StringUtil.isDefined(authServiceId) ? authServiceId : DEFAULT_AUTH_SERVICE_ID;
  }


  /**
   *  Sets the algorithms for which client secrets can be used to generate keys.
   *
   *  @param algs The JWA algorithm identifiers.
   */
  public void setClientAlgs(Collection<? extends String> algs)
  {
    CollectionUtil.copy(m_clientAlgs, algs);
  }


  /**
   *  Returns the data source for transferred keys.
   *
   *  @return The data source for transferred keys.
   */
  public SourceKeyStoreData getSourceKeyStoreData()
  {
    return m_sourceKeyStoreData;
  }


  /**
   *  Sets the data source for transferred keys.
   *
   *  @param sourceKeyStoreData The data source for transferred keys.
   */
  public void setSourceKeyStoreData(SourceKeyStoreData sourceKeyStoreData)
  {
    m_sourceKeyStoreData = sourceKeyStoreData;
  }


  /**
   *  @return The {@code KeyManagerOptions} associated with this key manager.
   */
  public KeyManagerOptions getOptions()
  {
    return m_options;
  }


  /**
   *  Sets a new {@code KeyManagerOptions} instance.  If <code>null</code>, the default settings
   *  are used.
   *
   *  @param options A new {@code KeyManagerOptions} instance.
   */
  public void setOptions(KeyManagerOptions options)
  {
    // m_options never holds null, so callers can use getOptions() without a check.
    m_options = options != null ? options : DEFAULT_OPTIONS;
  }


  /**
   *  Executes the specified Key Manager command.
   *
   *  @param command The {@code Command} to execute.
   *
   *  @throws GeneralSecurityException If there is an error processing the keystore.
   *  @throws IOException If there is an error accessing the keystore.
   */
  public void execute(Command command)
    throws GeneralSecurityException, IOException
  {
    // INVALID and any other unlisted command reach the default branch and throw. A null command
    // throws NullPointerException from the switch.
    switch (command)
    {
      case GENKEYS:
        // With the "no symmetric keys" option set, GENKEYS changes nothing.
        if (!getOptions().isNoSymKeys())
          newApplicationKeys();
        else if (getLogger().isLoggableFinest())
        {
          getLogger().logFinest("Ignoring " + Command.GENKEYS.toXml() + " command because " +
            "\"no symmetric keys\" option was specified.");
        }
        break;

      case TRANSFERKEYS:
        transferApplicationKeys();
        break;

      case ROLLKEYS:
        rollKeys();
        break;

      case DELETEROLLEDKEYS:
        deleteRolledKeys();
        break;

      case OAUTHCLIENTKEYS:
        newOAuthClientKeys();
        break;

      default:
        throw new IllegalArgumentException("Invalid or unsupported command.");
    }
  }


  /**
   *  Performs requested key rolling.
   *
   *  @throws GeneralSecurityException If there is an error processing the keystore.
   */
  protected void rollKeys()
    throws GeneralSecurityException
  {
    // The key pair is rolled before the symmetric keys. A failure while rolling the pair stops the
    // symmetric roll.
    if (!getOptions().isNoKeyPairs())
      rollKeyPair();

    if (!getOptions().isNoSymKeys())
      rollSymmetricKeys();
  }


  /**
   *  Deletes aged key pairs and symmetric keys from the keystore according to any specified
   *  options.
   *
   *  @throws GeneralSecurityException If there is an issue with the keystore.
   */
  protected void deleteRolledKeys()
    throws GeneralSecurityException
  {
    if (!getOptions().isNoKeyPairs())
    {
      // An explicit alias is always treated as its aged form. "app" becomes "app-aged", and
      // "app-aged" is left as is.
      String aliasToDelete = getAlias();
      if (StringUtil.isDefined(aliasToDelete))
      {
        if (!aliasToDelete.endsWith("-aged"))
          aliasToDelete += "-aged";

        // Only key entries with a certificate, which are key pairs, are deleted. Secret key
        // entries with the same name are left alone.
        if (getKeyStore().isKeyEntry(aliasToDelete) &&
          (getKeyStore().getCertificate(aliasToDelete) != null))
        {
          getLogger().logFinest("Removing '" + aliasToDelete + "'.");
          getKeyStore().deleteEntry(aliasToDelete);
        }
      }
      else
      {
        // The aliases are copied into a list before the loop, so deleting entries below never acts
        // on the enumeration being walked.
        for (Enumeration<String> e = Collections.enumeration(Collections.list(getKeyStore().aliases())); e.hasMoreElements();)
        {
          String curAlias = e.nextElement();

          // This applies the same key-pair test as the explicit-alias branch. Only aliases ending
          // in "-aged" are removed.
          if ((curAlias.endsWith("-aged")) && getKeyStore().isKeyEntry(curAlias) &&
            (getKeyStore().getCertificate(curAlias) != null))
          {
            getLogger().logFinest("Removing '" + curAlias + "'.");
            getKeyStore().deleteEntry(curAlias);
          }
        }
      }
    }

    if (!getOptions().isNoSymKeys())
    {
      // Each use removes only its aged indexes. Current symmetric keys are never deleted here.
      if (getUses().contains(CFGOKeyStore.KeyStoreUse.ENCRYPTING))
      {
        deleteSymmetricKeys(getEncryptionAlgorithms(),
          SymmetricKeyIdentifiers.AGED_ENCRYPTION_INDEXES);
      }

      if (getUses().contains(CFGOKeyStore.KeyStoreUse.SIGNING))
      {
        deleteSymmetricKeys(getHmacAlgorithms(), SymmetricKeyIdentifiers.AGED_SIGNING_INDEXES);
      }

      if (getUses().contains(CFGOKeyStore.KeyStoreUse.TLS))
      {
        deleteSymmetricKeys(getTlsAlgorithms(), SymmetricKeyIdentifiers.AGED_TLS_INDEXES);
      }
    }
  }


  /**
   *  Generates symmetric keys for each client secret and each algorithm returned by
   *  {@link #getClientAlgs()}.  Each key is stored under the alias built by
   *  {@link OSPKeys#constructKeyAlias} from the algorithm, the application identifier, the
   *  authentication service identifier, "oauth2" and the client identifier, replacing any
   *  existing entry.
   *
   *  @see IdTokenSecretKeyGenerator
   */
  protected void newOAuthClientKeys()
    throws KeyStoreException
  {
    Collection<? extends Map.Entry<? extends String, ? extends String>> clients =
      getClientSecrets();

    // With no client secrets, only a warning is logged and the keystore is left unchanged.
    if (CollectionUtil.isEmpty(clients))
    {
      getLogger().logWarning("Warning: no client secrets");
    }
    else
    {
      Map<String, SecretKey> keyMap = new HashMap<String, SecretKey>();
      char[] secretChars;
      SecretKey key;

      for (Map.Entry<? extends String, ? extends String> eEntry: clients)
      {
        // The map is cleared for each client, so keys derived from one client's secret are never
        // stored under another client's alias.
        keyMap.clear();
        secretChars = eEntry.getValue().toCharArray();

        for (String algKey: getClientAlgs())
        {
          try
          {
            // A secret too short for an algorithm, or an unsupported key size, skips only that
            // algorithm. The client's other keys are still stored.
            key = IdTokenSecretKeyGenerator.keyFromSecret(secretChars, algKey);
            keyMap.put(algKey, key);
          }
          catch (OpenIdClientSecretToKeyException e)
          {
            getLogger().logWarning("Cannot use algorithm \"" + algKey + "\" with secret for " +
              "client \"" + eEntry.getKey() + "\" because secret is too short (minimum secret " +
              "size for algorithm is " + e.getMinSize() + " bytes in UTF-8 encoding).");
          }
          catch (JWAInvalidKeyException e)
          {
            getLogger().logWarning("Cannot generate key for \"" + algKey + "\" with secret for " +
              "client \"" + eEntry.getKey() + "\" because required key size is not supported.");
          }
        }

        ProtectionSupplier protectionSupplier = ProtectionUtil.getPasswordProtectionSupplier(
          getKeyPass());
        for (Map.Entry<String, SecretKey> eKey: keyMap.entrySet())
        {
          String keyAlias = OSPKeys.constructKeyAlias(eKey.getKey(), getAppId(),
            getAuthServiceId(), "oauth2", eEntry.getKey());

          // An existing entry under the alias is removed, so rerunning the command replaces each
          // client key.
          if (getKeyStore().containsAlias(keyAlias))
            getKeyStore().deleteEntry(keyAlias);

          getKeyStore().setEntry(keyAlias, new KeyStore.SecretKeyEntry(eKey.getValue()),
            protectionSupplier.getProtection(keyAlias));
        }
      }
    }
  }


  /**
   *  Deletes the group of symmetric keys specified by the given algorithms and indexes.
   *
   *  @param algorithms The algorithms of the keys to be deleted.
   *  @param indexes The key indexes to be deleted.
   *
   *  @throws KeyStoreException If there is an error accessing the keystore.
   */
  private void deleteSymmetricKeys(Collection<? extends String> algorithms,
    Collection<? extends Integer> indexes)
    throws KeyStoreException
  {
    for (int key: indexes)
    {
      for (String algorithm: algorithms)
      {
        String alias = constructKeyAlias(algorithm, key);
        // Aliases that do not exist are skipped silently, so deleting twice is harmless.
        if (getKeyStore().isKeyEntry(alias))
        {
          getLogger().logFinest("Removing '" + alias + "'.");
          getKeyStore().deleteEntry(alias);
        }
      }
    }
  }


  /**
   *  Transfers the key pair and symmetric keys from the source keystore to this keystore
   *  according to any specified options.
   *
   *  @throws IOException If there is an issue reading from the source keystore or storing the
   *                      key in the target keystore.
   *  @throws GeneralSecurityException If either the source or target keystore has an issue.
   */
  protected void transferApplicationKeys()
    throws IOException, GeneralSecurityException
  {
    if (getLogger().isLoggableFinest())
    {
      StringBuilder msg = new StringBuilder();
      msg.append("Transferring existing keys ");

      if (StringUtil.isDefined(getAppId()))
        msg.append("for application ").append(getAppId()).append(' ');

      msg.append("from ").append(getSourceKeyStoreData().getKeystorePath()).append('.');
      getLogger().logFinest(msg.toString());
    }

    // The source keystore data must be set before TRANSFERKEYS runs, since it is used here
    // unconditionally.
    KeyStore oldKeystore = getSourceKeyStoreData().getKeyStore();

    PrivateKey privKey;
    Certificate[] certs;
    // The key pair is read before any other step. A non-private key throws ClassCastException,
    // which is turned into IllegalArgumentException.
    try (PasswordHolder protectHolder = getSourceKeyStoreData().getKeyPass())
    {
      privKey = (PrivateKey)oldKeystore.getKey(getSourceKeyStoreData().getKeyAlias(),
        protectHolder.getPassword());
      certs = oldKeystore.getCertificateChain(getSourceKeyStoreData().getKeyAlias());
    }
    catch (ClassCastException e)
    {
      throw new IllegalArgumentException("Key specified by " +
        getSourceKeyStoreData().getKeyAlias() + " is not a public/private key pair.");
    }

    // getKey and getCertificateChain both return null when the alias is absent. Either null means
    // the alias cannot be transferred.
    if ((privKey == null) || (certs == null))
      throw new IllegalArgumentException("Alias " + getSourceKeyStoreData().getKeyAlias() + " is not valid.");

    OSPEncryptionKeyStore oldEncryptionSymmetricKeystore = null;
    OSPSigningKeyStore oldSigningSymmetricKeystore = null;
    OSPEncryptionKeyStore oldTlsSymmetricKeystore = null;

    // All source symmetric stores are built before the target keystore is touched. A failure while
    // building them therefore leaves the target unchanged.
    if (!getOptions().isNoSymKeys())
    {
      if (getUses().contains(CFGOKeyStore.KeyStoreUse.ENCRYPTING))
      {
        try (PasswordHolder encKeyPass = getSourceKeyStoreData().getKeyPass())
        {
          try (PasswordHolder encStorePass = getSourceKeyStoreData().getStorePass())
          {
            oldEncryptionSymmetricKeystore = new OSPEncryptionKeyStore(oldKeystore,
              getSourceKeyStoreData().getKeyAlias(), encKeyPass, encStorePass);
          }
        }
      }

      if (getUses().contains(CFGOKeyStore.KeyStoreUse.SIGNING))
      {
        try (PasswordHolder encKeyPass = getSourceKeyStoreData().getKeyPass())
        {
          try (PasswordHolder encStorePass = getSourceKeyStoreData().getStorePass())
          {
            oldSigningSymmetricKeystore = new OSPSigningKeyStore(oldKeystore,
              getSourceKeyStoreData().getKeyAlias(), encKeyPass, encStorePass);
          }
        }
      }

      if (getUses().contains(CFGOKeyStore.KeyStoreUse.TLS))
      {
        // When both ENCRYPTING and TLS are set, the TLS keys are read through the same encryption
        // store instead of building a second one.
        if (oldEncryptionSymmetricKeystore != null)
          oldTlsSymmetricKeystore = oldEncryptionSymmetricKeystore;
        else
        {
          try (PasswordHolder encKeyPass = getSourceKeyStoreData().getKeyPass())
          {
            try (PasswordHolder encStorePass = getSourceKeyStoreData().getStorePass())
            {
              oldTlsSymmetricKeystore = new OSPEncryptionKeyStore(oldKeystore,
                getSourceKeyStoreData().getKeyAlias(), encKeyPass, encStorePass);
            }
          }
        }
      }
    }

    // This is an identity comparison. When the source is the very same KeyStore instance, the pair
    // is already in place and is not rewritten.
    if (!getOptions().isNoKeyPairs() && (oldKeystore != getKeyStore()))
    {
      if (getLogger().isLoggableFinest())
      {
        getLogger().logFinest("Transferring public/private key pair " +
          getSourceKeyStoreData().getKeyAlias());
        if (certs[0] instanceof X509Certificate)
        {
          getLogger().logFinest("  Subject: " +
            ((X509Certificate)certs[0]).getSubjectDN());
        }
      }

      // Removing the existing key entry first makes setKeyEntry a replacement under the source
      // alias.
      if (getKeyStore().isKeyEntry(getSourceKeyStoreData().getKeyAlias()))
        getKeyStore().deleteEntry(getSourceKeyStoreData().getKeyAlias());

      try (PasswordHolder keyPassHolder = getSourceKeyStoreData().getKeyPass())
      {
        // The pair is stored with the source key password, so it keeps the same protection it had
        // in the source.
        getKeyStore().setKeyEntry(getSourceKeyStoreData().getKeyAlias(), privKey,
          keyPassHolder.getPassword(), certs);
      }
    }

    if (oldEncryptionSymmetricKeystore != null)
    {
      try (PasswordHolder keyPassHolder = getSourceKeyStoreData().getKeyPass())
      {
        putSecretKeys(getEncryptionAlgorithms(), SymmetricKeyIdentifiers.ENCRYPTION_INDEXES,
          oldEncryptionSymmetricKeystore, getSourceKeyStoreData().getKeyAlias(), keyPassHolder);
      }
    }

    if (oldSigningSymmetricKeystore != null)
    {
      try (PasswordHolder keyPassHolder = getSourceKeyStoreData().getKeyPass())
      {
        putSecretKeys(getHmacAlgorithms(), SymmetricKeyIdentifiers.SIGNING_INDEXES,
          oldSigningSymmetricKeystore, getSourceKeyStoreData().getKeyAlias(), keyPassHolder);
      }
    }

    if (oldTlsSymmetricKeystore != null)
    {
      try (PasswordHolder keyPassHolder = getSourceKeyStoreData().getKeyPass())
      {
        putSecretKeys(getTlsAlgorithms(), SymmetricKeyIdentifiers.TLS_INDEXES,
          oldTlsSymmetricKeystore, getSourceKeyStoreData().getKeyAlias(), keyPassHolder);
      }
    }
  }


  /**
   *  Copies the symmetric keys for each algorithm and index from the source keystore into
   *  this keystore, replacing any existing entries.
   */
  protected void putSecretKeys(Collection<? extends String> algorithms,
    Collection<? extends Integer> indexes, OSPKeyStore oldKeystore, String oldApplicationAlias,
    PasswordHolder oldPasswordHolder)
    throws KeyStoreException, InvalidKeySpecException
  {
    for (String algorithm: algorithms)
    {
      for (int index: indexes)
      {
        String keyAlias = constructKeyAlias(algorithm, index);
        // An index without a configured size falls back to the default bit size. A size outside
        // 128, 192, 256, 384 and 512 throws IllegalStateException.
        Integer keyBits = SymmetricKeyIdentifiers.BIT_SIZES.get(index);
        if (keyBits == null)
          keyBits = SymmetricKeyDescriptorGenerator.DEFAULT_KEY_BIT_SIZE;
        byte[] keyBytes;

        switch (keyBits)
        {
          case 128:
            keyBytes = oldKeystore.get128BitSymmetricKey(oldApplicationAlias,
              oldPasswordHolder.getPassword());
            break;

          case 192:
            keyBytes = oldKeystore.get192BitSymmetricKey(oldApplicationAlias,
              oldPasswordHolder.getPassword());
            break;

          case 256:
            keyBytes = oldKeystore.get256BitSymmetricKey(oldApplicationAlias,
              oldPasswordHolder.getPassword());
            break;
          // Sizes 384 and 512 require oldKeystore to be an OSPSigningKeyStore. Any other store
          // type reaching these cases throws ClassCastException.
          case 384:
            keyBytes = ((OSPSigningKeyStore)oldKeystore).get384BitSymmetricKey(oldApplicationAlias,
              oldPasswordHolder.getPassword());
            break;
          case 512:
            keyBytes = ((OSPSigningKeyStore)oldKeystore).get512BitSymmetricKey(oldApplicationAlias,
              oldPasswordHolder.getPassword());
            break;

          default:
            throw new IllegalStateException("Invalid key bit size: " + keyBits);
        }

        // The raw bytes are wrapped first, so newKey always holds a usable key. If no factory
        // exists for the algorithm, the plain SecretKeySpec is stored. An InvalidKeySpecException
        // from generateSecret propagates.
        SecretKey newKey = new SecretKeySpec(keyBytes, algorithm);
        try
        {
          SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
          newKey = factory.generateSecret((SecretKeySpec)newKey);
        }
        catch (NoSuchAlgorithmException e) {}; // Could be from unavailable provider or algorithm does not use a SecretKeyFactory

        if (getKeyStore().isKeyEntry(keyAlias))
          getKeyStore().deleteEntry(keyAlias);

        if (getLogger().isLoggableFinest())
        {
          getLogger().logFinest("Transferring " + keyBits + "-bit " + algorithm +
            " key with alias " + keyAlias);
        }

        // The entry is protected with the source key password, not this keystore's key password.
        // The certificate chain is null because this is a secret key.
        getKeyStore().setKeyEntry(keyAlias, newKey, oldPasswordHolder.getPassword(), null);
      }
    }
  }


  /**
   *  Rolls the key pair named by the alias property or, if none is set, the one found by
   *  {@link #findAliasToRoll()}.
   */
  protected void rollKeyPair()
    throws GeneralSecurityException
  {
    String alias = getAlias();
    if (!StringUtil.isDefined(alias))
      alias = findAliasToRoll();

    if (StringUtil.isDefined(alias))
      rollKeyPair(alias);
    else
    {
      getLogger().logWarning("Warning: no key pair specified for rollkeys. " +
        "Only symmetric keys will be rolled.");
    }
  }


  /**
   *  Determines the most likely alias representing the key pair to roll.  Returns
   *  <code>null</code> if no unambiguous key pair can be determined.  This method will return
   *  the most likely certificate in either of two cases:
   *
   *  <ul>
   *    <li>A source keystore is provided and there is only a single key pair
   *        meeting the characteristics of being a key entry, having a non-aged alias and
   *        having a certificate that is a X509Certificate.</li>
   *    <li>A source keystore is not provided and the keystore has only a single key pair
   *        meeting the characteristics of being a key entry, having a non-aged alias, having
   *        a certificate that is a X509Certificate and being a self-signed certificate.</li>
   *  </ul>
   */
  protected String findAliasToRoll()
    throws KeyStoreException
  {
    String alias = null;

    for (Enumeration<String> e = getKeyStore().aliases(); e.hasMoreElements();)
    {
      String curAlias = e.nextElement();

      if (!curAlias.endsWith("-aged") && getKeyStore().isKeyEntry(curAlias) &&
        (getKeyStore().getCertificate(curAlias) instanceof X509Certificate))
      {
        // A second candidate makes the choice ambiguous, and null is returned at once. Without a
        // source keystore, only self-signed candidates set alias, so only they count toward
        // ambiguity.
        if (alias != null)
          return null;

        // Without a source keystore, the replacement is generated from the old certificate. Only a
        // self-signed pair qualifies.
        if (getSourceKeyStoreData() == null)
        {
          X509Certificate cert =
            (X509Certificate)getKeyStore().getCertificate(curAlias);
          if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
            alias = curAlias;
        }
        else
          alias = curAlias;
      }
    }

    return alias;
  }


  /**
   *  Rolls a key pair that is stored under the input alias.
   *
   *  @param alias Alias under which the key pair is stored.
   */
  protected void rollKeyPair(String alias)
    throws GeneralSecurityException
  {
    KeyStore.PrivateKeyEntry oldCert = readKeyPair(getKeyStore(), alias, getKeyPass());

    // Without a source keystore, the first certificate must be a self-signed X.509 certificate,
    // because the new pair is derived from it at 1036.
    if ((getSourceKeyStoreData() == null) &&
      (!(oldCert.getCertificateChain()[0] instanceof X509Certificate) ||
      !((X509Certificate)oldCert.getCertificateChain()[0]).
      getSubjectX500Principal().equals(
      ((X509Certificate)oldCert.getCertificateChain()[0]).getIssuerX500Principal())))
    {
      throw new IllegalArgumentException("The key pair specified by '" + alias + "' cannot " +
        "be automatically rolled.  A replacement key pair in a source keystore must be " +
        "specified.");
    }

    KeyStore.PrivateKeyEntry newCert;
    if (getSourceKeyStoreData() == null)
    {
      getLogger().logFinest("Generating new key pair and self-signed certificate to replace " +
        "'" + alias + "'.");

      // The old certificate serves as the template for the new self-signed pair.
      X509Certificate x509Cert = (X509Certificate)oldCert.getCertificateChain()[0];
      SelfSignedKeyPairFactory.KeyCertData data =
        SelfSignedKeyPairFactory.getInstance().generateKeyPair(x509Cert);

      newCert = new KeyStore.PrivateKeyEntry(data.getPrivateKey(),
        new Certificate[] {data.getCertificate()});
    }
    else
    {
      getLogger().logFinest("Reading key pair and certificate '" +
        getSourceKeyStoreData().getKeyAlias() + "' from keystore '" +
        getSourceKeyStoreData().getKeystorePath() + "' to replace '" + alias +
        "' in keystore '" + getKeyStorePath() + "'.");

      // The source password holder is closed once the entry has been read. The returned entry
      // already holds the key.
      try (PasswordHolder pHolder = getSourceKeyStoreData().getKeyPass())
      {
        newCert = readKeyPair(getSourceKeyStoreData().getKeyStore(),
          getSourceKeyStoreData().getKeyAlias(), pHolder);
      }
    }

    String agedAlias = alias + "-aged";
    getLogger().logFinest("Moving existing key pair '" + alias + "' to alias '" + agedAlias +
      "'.");

    // oldCert already holds the old entry in memory, so deleting the alias before it is re-stored
    // under the aged alias loses nothing written below. Any previous aged entry is replaced.
    getKeyStore().deleteEntry(alias);
    if (getKeyStore().containsAlias(agedAlias))
      getKeyStore().deleteEntry(agedAlias);

    // Both the aged and the replacement entries are protected with this keystore's key password,
    // regardless of where the new pair came from.
    ProtectionSupplier protectionSupplier = ProtectionUtil.getPasswordProtectionSupplier(
      getKeyPass());
    getKeyStore().setEntry(agedAlias, oldCert, protectionSupplier.getProtection(agedAlias));

    getLogger().logFinest("Storing replacement key pair to alias '" + alias + "'.");
    getKeyStore().setEntry(alias, newCert, protectionSupplier.getProtection(alias));
  }


  /**
   *  Moves the symmetric keys of each configured use to their aged aliases and then
   *  generates new application keys.
   */
  protected void rollSymmetricKeys()
    throws GeneralSecurityException
  {
    if (getLogger().isLoggableFinest())
    {
      if (StringUtil.isDefined(getAppId()))
        getLogger().logFinest("Rolling symmetric keys for application " + getAppId() + '.');
      else
        getLogger().logFinest("Rolling shared symmetric keys.");
    }

    if (getUses().contains(CFGOKeyStore.KeyStoreUse.ENCRYPTING))
      rollSymmetricKeys(getEncryptionAlgorithms(), SymmetricKeyIdentifiers.ENCRYPTION_INDEXES);

    if (getUses().contains(CFGOKeyStore.KeyStoreUse.SIGNING))
      rollSymmetricKeys(getHmacAlgorithms(), SymmetricKeyIdentifiers.SIGNING_INDEXES);

    if (getUses().contains(CFGOKeyStore.KeyStoreUse.TLS))
      rollSymmetricKeys(getTlsAlgorithms(), SymmetricKeyIdentifiers.TLS_INDEXES);

    // This must run after the loops above, because rolling deletes every current alias it moves.
    // New keys are then generated into the freed aliases.
    newApplicationKeys();
  }


  /**
   *  Moves each key to the alias of its aged index and then deletes the original entry.
   *  Entries that are not secret keys are skipped with a warning.
   *
   *  @param algorithms The algorithms to be rolled.
   *  @param indexes The key indexes to be rolled.
   *
   *  @throws GeneralSecurityException If the current password cannot access a key or the
   *                                   keystore cannot be updated.
   */
  protected void rollSymmetricKeys(Collection<? extends String> algorithms,
    Collection<? extends Integer> indexes)
    throws GeneralSecurityException
  {
    SecretKey key;
    ProtectionSupplier protectionSupplier = ProtectionUtil.getPasswordProtectionSupplier(getKeyPass());

    for (String algorithm: algorithms)
    {
      for (int index: indexes)
      {
        String curAlias = constructKeyAlias(algorithm, index);

        // The password holder is closed after every read.
        try (PasswordHolder pwHolder = getKeyPass())
        {
          // KeyStore.getKey returns null for an absent alias. A non-secret entry throws
          // ClassCastException. Both cases are logged and skipped rather than failing the roll.
          key = (SecretKey)getKeyStore().getKey(curAlias, pwHolder.getPassword());
        }
        catch (ClassCastException e)
        {
          getLogger().logWarning("Key alias '" + curAlias + "' does not refer to a secret key.");
          continue;
        }

        if (key == null)
        {
          getLogger().logWarning("Key alias '" + curAlias + "' was not found.");
          continue;
        }

        // A missing mapping throws after the key is read but before anything is deleted for this
        // index. Indexes handled earlier in the loop stay rolled.
        Integer reservedIndex = SymmetricKeyIdentifiers.RESERVED_TO_AGED.get(index);
        if (reservedIndex == null)
        {
          throw new IllegalStateException("Unable to map symmetric key index " + index +
            " to an aged index value.");
        }

        String agedAlias = constructKeyAlias(algorithm, reservedIndex);
        getLogger().logFinest("Rolling symmetric key '" + curAlias + "' to '" +
          agedAlias + "'.");
        // The order is: clear the aged slot, remove the current alias, then store the key under
        // the aged alias. Until newApplicationKeys runs, the current alias is empty.
        if (getKeyStore().isKeyEntry(agedAlias))
          getKeyStore().deleteEntry(agedAlias);

        getKeyStore().deleteEntry(curAlias);

        getKeyStore().setEntry(agedAlias, new KeyStore.SecretKeyEntry(key),
          protectionSupplier.getProtection(agedAlias));
      }
    }
  }


  /**
   *  Reads a keystore entry as a public/private key pair.
   *
   *  @param keystore The keystore to use in reading the key pair.
   *  @param alias The entry alias to be read.
   *  @param keyPass A {@code PasswordHolder} for the password of the entry.
   *
   *  @return The key pair entry.
   *
   *  @throws IllegalArgumentException If the alias is not valid or does not refer to a
   *                                   public/private key pair.
   *  @throws GeneralSecurityException If an error occurs reading from the keystore due to an
   *                                   invalid key alias or password or unsupported or unknown
   *                                   algorithm.
   */
  protected KeyStore.PrivateKeyEntry readKeyPair(KeyStore keystore, String alias,
    PasswordHolder keyPass)
    throws GeneralSecurityException
  {
    KeyStore.PrivateKeyEntry pvKeyEntry = null;

    try
    {
      ProtectionSupplier protectionSupplier = ProtectionUtil.getPasswordProtectionSupplier(
        keyPass);
      // getEntry returns null for an absent alias. A secret key or trusted certificate entry
      // throws ClassCastException.
      pvKeyEntry = (KeyStore.PrivateKeyEntry)keystore.getEntry(alias,
        protectionSupplier.getProtection(alias));
    }
    catch (ClassCastException e)
    {
      throw new IllegalArgumentException("Key specified by '" + alias + "' is not a public/" +
        "private key pair.");
    }

    if (pvKeyEntry == null)
      throw new IllegalArgumentException("Alias '" + alias + "' is not valid.");

    return pvKeyEntry;
  }


  /**
   *  Class that encapsulates parameters needed to process keys from a source keystore.
   */
  public static class SourceKeyStoreDataImpl
    implements SourceKeyStoreData
  {
    // Instance fields
    private final String m_keystorePath;
    private final PasswordInMemory m_storePass;
    private final String m_storeType;
    private final String m_providerName;
    private final String m_keyAlias;
    private final PasswordInMemory m_keyPass;
    private final KeyStore m_keyStore;


    /**
     *  Constructs a {@code SourceKeyStoreData} object and initializes the object's properties.
     *  If the key alias is not defined, the only non-aged key entry with an X.509 certificate
     *  in the source keystore is used; if there is none or more than one, construction fails.
     *
     *  @param keystorePath Path of the source keystore.
     *  @param storePass The password of the source keystore. Note that this object will
     *              <strong>not</strong> close the supplied {@code PasswordHolder}.
     *  @param storeType The keystore type or {@code null} if the type should be detected
     *                   from the supplied file.
     *  @param providerName The cryptographic provider name or {@code null} to use a default.
     *  @param keyAlias The alias of the key pair to import or {@code null} to search.
     *  @param keyPass The key password or {@code null} if it is the same as the source
     *                 keystore.  Note that this object will <strong>not</strong> close the
     *                 supplied {@code PasswordHolder}.
     *
     *  @throws IllegalArgumentException If the key alias is not defined and it cannot
     *                                   be determined from the structure of the source keystore.
     *  @throws GeneralSecurityException If an error occurs reading from the keystore due to an
     *                                   invalid key alias or password or unsupported or unknown
     *                                   algorithm.
     *  @throws IOException If there is an error reading the keystore.
     */
    public SourceKeyStoreDataImpl(String keystorePath, PasswordHolder storePass,
      String storeType, String providerName, String keyAlias, PasswordHolder keyPass)
      throws GeneralSecurityException, IOException
    {
      m_keystorePath = keystorePath;
      // The password is copied into this object so the caller can close its own holder.
      m_storePass = new PasswordInMemory(storePass);
      m_providerName = StringUtil.notEmpty(providerName);
      // A null or empty key password is stored as null, so getKeyPass falls back to the store
      // password.
      m_keyPass = (keyPass != null) && !ArrayUtil.isEmpty(keyPass.getPassword()) ?
        new PasswordInMemory(keyPass) : null;
      LoadKeyStoreParams loadKeyStoreParams = new LoadKeyStoreParams(
        keystorePath, storePass, storeType, m_providerName);
      // m_keyStore must be assigned before the alias search below, which reads it through
      // getKeyStore().
      m_keyStore = loadKeyStoreParams.getKeyStore();
      // The type is taken from the loaded keystore, so a detected type is recorded even when
      // storeType was null.
      m_storeType = m_keyStore.getType();

      if (!StringUtil.isDefined(keyAlias))
      {
        String alias = null;

        for (Enumeration<String> e = getKeyStore().aliases(); e.hasMoreElements();)
        {
          String curAlias = e.nextElement();

          if (!curAlias.endsWith("-aged") && getKeyStore().isKeyEntry(curAlias) &&
            (getKeyStore().getCertificate(curAlias) instanceof X509Certificate))
          {
            // A second candidate clears the choice and ends the search, which leads to the
            // exception below. Unlike findAliasToRoll, no self-signed check is made.
            if (alias != null)
            {
              alias = null;
              break;
            }

            alias = curAlias;
          }
        }
        keyAlias = alias;

        if (!StringUtil.isDefined(keyAlias))
          throw new IllegalArgumentException("Unable to determine the source key pair alias.");
      }

      m_keyAlias = keyAlias;
    }


    /**
     *  Returns path of the source keystore.
     *
     *  @return The path of the source keystore.
     */
    @Override
    public String getKeystorePath()
    {
      return m_keystorePath;
    }


    /**
     *  Returns the password of the source keystore. The caller <strong>must</strong> close the
     *  parameter after use.
     *
     *  @return The password of the source keystore.
     *
     *  @throws IllegalStateException If an error occurs accessing the password.
     */
    @Override
    public PasswordHolder getStorePass()
    {
      try
      {
        return m_storePass.getPassword();
      }
      catch (CryptoException e)
      {
        throw new IllegalStateException("Unexpected error decrypting keystore password.", e);
      }
    }


    /**
     *  Returns the keystore type.
     *
     *  @return The keystore type.
     */
    @Override
    public String getStoreType()
    {
      return m_storeType;
    }


    /**
     *  Returns the cryptographic provider name to use to read a keystore.
     *
     *  @return the cryptographic provider name to use to read a keystore.
     */
    @Override
    public String getProviderName()
    {
      return m_providerName;
    }


    /**
     *  Returns the alias of key pair to import.
     *
     *  @return The alias of key pair to import.
     */
    @Override
    public String getKeyAlias()
    {
      return m_keyAlias;
    }


    /**
     *  Returns the key password of the key pair to import. The caller <strong>must</strong> close
     *  the {@code PasswordHolder} after use or it may remain in memory.
     *
     *  @return The key password of the key pair to import or the source keystore password if the
     *          key password has not been set.
     *
     *  @throws IllegalStateException If an error occurs accessing the password.
    */
    @Override
    public PasswordHolder getKeyPass()
    {
      try
      {
        // Each call returns a holder that the caller must close. Without a separate key password,
        // this returns the store password.
        return m_keyPass != null ? m_keyPass.getPassword() : getStorePass();
      }
      catch (CryptoException e)
      {
        throw new IllegalStateException("Unexpected error decrypting key password.", e);
      }
    }


    /**
     *  Returns a {@code KeyStore} for the source keystore.
     *
     *  @return A {@code KeyStore} for the source keystore.
     */
    @Override
    public KeyStore getKeyStore()
    {
      return m_keyStore;
    }
  }


  /**
   *  An implementation of the {@code KeyManagerOptions} interface.  The getters and setters do
   *  not change persisted values--they only change runtime behavior.
   */
  public static class KeyManagerOptionImpl
    implements KeyManagerOptions
  {
    // Private instance fields
    private boolean m_noKeyPairs;
    /**
     * Both flags start false, so a fresh instance runs all operations.
     */
    private boolean m_noSymKeys;


    /**
     *  Indicates whether all key pair-related operations will be skipped during execution.
     *
     *  @return {@code true} if only symmetric keys are processed and {@code false} otherwise.
     */
    @Override
    public boolean isNoKeyPairs()
    {
      return m_noKeyPairs;
    }


    /**
     *  Indicates whether all key pair-related operations will be skipped during execution.
     *
     *  @param noKeyPairs {@code true} if only symmetric keys should be processed and
     *                    {@code false} otherwise.
     */
    public void setNoKeyPair(boolean noKeyPairs)
    {
      m_noKeyPairs = noKeyPairs;
    }


    /**
     *  Indicates whether all symmetric key-related operations will be skipped during execution.
     *
     *  @return {@code true} if only key pairs are processed and {@code false} otherwise.
     */
    @Override
    public boolean isNoSymKeys()
    {
      return m_noSymKeys;
    }


    /**
     *  Indicates whether all symmetric key-related operations will be skipped during execution.
     *
     *  @param noSymKeys {@code true} if only key pairs should be processed and {@code false}
     *                   otherwise.
     */
    public void setNoSymKeys(boolean noSymKeys)
    {
      m_noSymKeys = noSymKeys;
    }
  }


  /**
   *  Default implementation of {@code KeyManagerOptions} interface methods.
   */
  private static class DefaultKeyManagerOptions
    implements KeyManagerOptions
  {
    /**
     *  Indicates whether all key pair-related operations will be skipped during execution.
     *
     *  @return {@code false}
     */
    @Override
    public boolean isNoKeyPairs()
    {
      return false;
    }


    /**
     *  Indicates whether all symmetric key-related operations will be skipped during execution.
     *
     *  @return {@code false}
     */
    @Override
    public boolean isNoSymKeys()
    {
      return false;
    }
  }


  /**
   *  Data source and credential information needed to process keys from a source keystore.
   */
  public static interface SourceKeyStoreData
  {
    /**
     *  Returns path of the source keystore.
     *
     *  @return The path of the source keystore.
     */
    public String getKeystorePath();


    /**
     *  Returns the password of the source keystore. The caller <strong>must</strong> close the
     *  parameter after use.
     *
     *  @return The password of the source keystore.
     */
    public PasswordHolder getStorePass();


    /**
     *  Returns the keystore type.
     *
     *  @return The keystore type.
     */
    public String getStoreType();


    /**
     *  Returns the cryptographic provider name to use to read a keystore.
     *
     *  @return the cryptographic provider name to use to read a keystore.
     */
    public String getProviderName();


    /**
     *  Returns the alias of key pair to import.
     *
     *  @return The alias of key pair to import.
     */
    public String getKeyAlias();


    /**
     *  Returns the key password of the key pair to import. The caller <strong>must</strong>
     *  close the {@code PasswordHolder} after use or it may remain in memory.
     *
     *  @return The key password of the key pair to import or the source keystore password if
     *          the key password has not been set.
    */
    public PasswordHolder getKeyPass();


    /**
     *  Returns the {@code KeyStore} for the source keystore.
     *
     *  @return The {@code KeyStore} for the source keystore.
     */
    public KeyStore getKeyStore();
  }


  /**
   *  Options affecting the behavior of a {@link OSPKeyManager}.
   */
  public static interface KeyManagerOptions
  {
    /**
     *  Indicates whether all key pair-related operations will be skipped during execution.
     *
     *  @return {@code true} if only symmetric keys are processed and {@code false} otherwise.
     */
    public boolean isNoKeyPairs();


    /**
     *  Indicates whether all symmetric key-related operations will be skipped during execution.
     *
     *  @return {@code true} if only key pairs are processed and {@code false} otherwise.
     */
    public boolean isNoSymKeys();
  }
}
