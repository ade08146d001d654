package internal.osp.framework.persistence;

import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.jose.SingleAlgValidator;
import internal.atlaslite.jcce.jose.SingleSecretKeySelector;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWDecryptionException;
import internal.atlaslite.jcce.jwe.GenericJWE;
import internal.atlaslite.jcce.jwe.GenericJWEFactory;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;
import internal.osp.framework.configuration.persistence.PersistentStorage;

import java.io.IOException;
import java.security.Key;
import java.text.MessageFormat;
import java.util.Properties;

import javax.crypto.SecretKey;

/**
 * Manager to handle encryption/decryption needs for other components.
 */
public class PersistentStorageCryptoManager {

    /**
     * Per-tenant storage key of the marker; tenant "t1" gives "pscm.t1.primary.value".
     */
    private static final String MARKER_VALUE_NAME_TEMPLATE = "pscm.{0}.primary.value";
    /**
     * The marker plaintext is this many random bytes. Only whether it decrypts matters, never its
     * content.
     */
    private static final int MARKER_SIZE = 32;

    private final String m_tenantId;
    private final KeyLibrary m_keys;
    private final String m_contentAlg;
	private final PersistentStorage m_storage;
	private final String m_markerValueName;
	private final TernaryValue m_didKeysRoll;

    /**
     * Create a new instance for the given tenant.
     * <p>
     * @param tenantId   String reflecting the ID of the tenant to which this crypto manager applies.
     * @param keys       KeyLibrary to use to manage keys.
     * @param properties Properties to fetch the AES key size to use.
     * @param storage    PersistentStorage to use.
     * @throws CoreInitializationException if there were problem instantiating the components for the crypto manager.
     */
    public static PersistentStorageCryptoManager newInstance(final String tenantId,
                                                             final KeyLibrary keys,
                                                             final Properties properties,
                                                             final PersistentStorage storage)
            throws CoreInitializationException {
        // Only storage and keys are checked here; tenantId and properties reach the constructor as
        // given.
        if (storage == null) {
            throw new IllegalArgumentException("Storage not specified.");
        }
        if (keys == null) {
            throw new IllegalArgumentException("KeyLibrary not specified.");
        }
        // Only IOException and CryptoException are wrapped. An IllegalStateException from a
        // missing current key during the marker check passes through unwrapped.
        try {
            return new PersistentStorageCryptoManager(tenantId, keys, properties, storage);
        }
        catch(IOException | CryptoException e) {
            throw new CoreInitializationException("Error initializing persistent storage crypto manager.", e);
        }
    }

    /**
     * Constructor for a new instance for the given tenant .
     * <p>
     * @param tenantId   String reflecting the ID of the tenant to which this crypto manager applies.
     * @param keys       KeyLibrary to use to manage keys.
     * @param properties Properties to fetch the AES key size to use.
	 * @param storage    PersistentStorage to use.
	 * @throws IOException     if there were problems reading/writing the storage.
	 * @throws CryptoException if there were problems handling the marker data.
     */
    private PersistentStorageCryptoManager(final String tenantId,
                                           final KeyLibrary keys,
                                           final Properties properties,
                                           final PersistentStorage storage) throws IOException, CryptoException {
        m_tenantId = tenantId;
        m_keys = keys;
        m_storage = storage;

        // A missing entry means 256. Any value other than 192 or 256 (e.g. 128 or 512) selects
        // A128GCM.
        Integer keySize = (Integer)properties.get("AESMaxKeySize");
        if (keySize == null) {
            keySize = 256;
        }

        // With "dir" key management the library key is the content key itself, so its length has
        // to fit this algorithm, e.g. 256 bits for A256GCM.
        final String alg;
        switch(keySize) {
            case 192:
                alg = "A192GCM";
                break;

            case 256:
                alg = "A256GCM";
                break;

            default:
                alg = "A128GCM";
                break;
        }
        m_contentAlg = alg;

		// MessageFormat renders a null tenant as "null", giving "pscm.null.primary.value".
		m_markerValueName = MessageFormat.format(MARKER_VALUE_NAME_TEMPLATE, m_tenantId);
		// Runs once, at construction, and may rewrite the stored marker. Later calls to
		// didKeysRoll only report this stored result.
		m_didKeysRoll = checkForRolledKeys();
    }

	protected String getTenantId() {
        return m_tenantId;
    }

	protected KeyLibrary getKeys() {
        return m_keys;
    }

    protected String getContentAlg() {
        return m_contentAlg;
    }

	protected PersistentStorage getStorage() {
		return m_storage;
	}

	protected String getMarkerValueName() {
		return m_markerValueName;
	}

	/**
	 * Check if the keys have rolled, to possibly re-encrypt things as required by the caller.
	 * <p>
	 * @return TernaryValue, where {@link TernaryValue#TRUE} means keys rolled,
	 *                               {@link TernaryValue#FALSE} means keys did not roll, and
	 *                               {@link TernaryValue#UNDEFINED} means we couldn't tell.
	 * @throws IOException        if there were problems reading/writing the storage.
	 * @throws CryptoException    if there were problems accessing the keys in the libarary.
	 */
	private TernaryValue checkForRolledKeys() throws IOException, CryptoException {
		// Outcomes: a marker that decrypts with the current key gives FALSE. One that decrypts
		// only with the aged key gives TRUE and is rewritten. No marker gives FALSE and one is
		// written. Any other decryption failure gives UNDEFINED and the marker is rewritten.
		final String markerValue = getStorage().getStringValue(getMarkerValueName());
		if (StringUtil.isDefined(markerValue)) {
			try {
				decryptValue(markerValue, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST);
				return TernaryValue.FALSE;
			}
			catch(JWDecryptionException e) {
				if(getKey(SymmetricKeyIdentifiers.AGED_ID_ENCRYPTION_STRONGEST) == null) {
					// With no aged key there is nothing to compare against. The marker is replaced
					// so the next start can tell again.
					getStorage().setValue(getMarkerValueName(), createMarker());
					return TernaryValue.UNDEFINED;
				}

				try {
					decryptValue(markerValue, SymmetricKeyIdentifiers.AGED_ID_ENCRYPTION_STRONGEST);
					// Rewriting under the current key means the next start reports FALSE unless
					// the keys roll again.
					getStorage().setValue(getMarkerValueName(), createMarker());
					return TernaryValue.TRUE;
				}
				catch (JWValidationException | JSONParseException e1) {
					//there is a marker data, but it does not validate nor decrypt with prev or current keys.
					getStorage().setValue(getMarkerValueName(), createMarker());
					return TernaryValue.UNDEFINED;
				}
			}
			catch (JWValidationException | JSONParseException e) {
				//we don't know what to do in this case...
				throw new CryptoException("Error validating marker data.", e);
			}
		}
		else {
			//no marker, write one.
			getStorage().setValue(getMarkerValueName(), createMarker());
			return TernaryValue.FALSE;
		}
	}

	/**
	 * Create the marker string with the current keys.
	 * <p>
	 * @return String, JWE,    never null.
	 * @throws CryptoException     if there were problem encrypting and creating the marker JWE.
	 */
	private String createMarker() throws CryptoException {
		// The encoded random bytes are wrapped in a JWE under the current key, so a later key
		// change makes this marker fail to decrypt with the then-current key.
		return encryptValue(Base64Url.encode(RandomUtil.generateRandomByteArray(MARKER_SIZE)));
	}

	/**
	 * Whether the keys did roll.
	 * <p>
	 * @return TernaryValue; see {@link #checkForRolledKeys()} for the possible interpretations.
	 */
	public TernaryValue didKeysRoll() {
		return m_didKeysRoll;
	}

    /**
     * Encrypt the specified value into a JWE, using the 'current' key.
     * <p>
     * @param value String to encrypt.
     * @return String, JWE; never null.
     * @throws IllegalStateException    if no key was available.
     * @throws CryptoException          if there were errors during the encryption process.
     */
    public String encryptValue(final String value) throws CryptoException {
        // Encryption always uses the current key. The aged key is only ever used for decryption.
        final SecretKey key = getKey(SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST);

        if (key == null) {
            throw new IllegalStateException("Encryption key unavailable.");
        }

        final GenericJWE jwe = GenericJWEFactory.getInstance().newInstance();
        try {
            // "dir" means no wrapped key is carried in the JWE, hence the null key-management key.
            jwe.setKeyManagement("dir", (Key) null);
            jwe.setCEK(getContentAlg(), key);

            jwe.setRawPayload(StringUtil.toUTF8Bytes(value));

            return jwe.getCompactSerialization();
        } catch (JWValidationException | IllegalStateException | IOException e) {
            throw new CryptoException("Error encrypting data.", e);
        }
    }

    /**
     * Decrypt, using the current key first if possible, or the previous one if required, the specified
     * JWE.
     * <p>
     * @param value    String, JWE, to decrypt.
     * @return Decrypted data, as a String; never null.
     * @throws IllegalArgumentException if the specified JWE value is not defined.
     * @throws CryptoException          if there were exceptions during the decryption operation itself.
     *                                  NOTE: JSON Parse exceptions are also converted to CryptoExceptions here.
     */
    public String decryptValue(final String value) throws CryptoException {
        if (!StringUtil.isDefined(value)) {
            throw new IllegalArgumentException("No encrypted data.");
        }

        try {
            // Current key first. Only a JWDecryptionException, and only when an aged key exists,
            // leads to a second attempt.
            return decryptValue(value, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST);
        } catch (JWDecryptionException e) {
            // Without an aged key, a failure with the current key is final.
            if(getKey(SymmetricKeyIdentifiers.AGED_ID_ENCRYPTION_STRONGEST) == null ) {
                throw new CryptoException("Error decrypting data.", e);
            }
            //otherwise we'll try with the previous just below.
        } catch (JWValidationException | JSONParseException e) {
            //exception types are different, do not try with old key.
            throw new CryptoException("Error decrypting data.", e);
        }

        try {
            return decryptValue(value, SymmetricKeyIdentifiers.AGED_ID_ENCRYPTION_STRONGEST);
        }
        catch (JWValidationException | JSONParseException e) {
            //not logging any decrypted/encrypted data.
            throw new CryptoException("Error decrypting data.", e);
        }
    }

    /**
     * Update an encrypted JWE, so it uses the current key instead of the previous one.
     * <p>
     * @param value String to update.
     * @return String; never null.
     * @throws CryptoException          if there were problems re-encrypting using the current key.
     */
    public String updateEncryptedValue(final String value) throws CryptoException {
        // The aged key is tried first. A value it decrypts is re-encrypted under the current key;
        // otherwise the value must already decrypt with the current key.
        if(getKey(SymmetricKeyIdentifiers.AGED_ID_ENCRYPTION_STRONGEST) != null) {
            try {
                return encryptValue(decryptValue(value, SymmetricKeyIdentifiers.AGED_ID_ENCRYPTION_STRONGEST));
            }
            catch (JWDecryptionException e) {
                //ignore and try with current key below
            }
            catch (JWValidationException | JSONParseException e) {
                throw new CryptoException("Error decrypting data.", e);
            }
        }

        try {
            // Already under the current key: the input is returned as is and nothing is
            // re-encrypted.
            decryptValue(value, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST);
            return value;
        }
        catch (Throwable e) {
            throw new CryptoException("Error decrypting data.", e);
        }
    }

    /**
     * Decrypt the JWE using the specified 'key' version.
     * <p>
     * @param keyVersion int; the 'version' of the key to use.
     * @param value      String, JWE to decrypt using the specified 'key' version.
     * @return String, decrypted; never null.
     * @throws JWDecryptionException     if there were some errors during the decryption operation.
     * @throws JWValidationException     by container; should not happen with provided validator.
     * @throws JSONParseException        by container; should not happen with provided validator.
     * @throws IllegalStateException     if the key was not found, decryption cannot proceed.
     */
    private String decryptValue(final String value, final int keyVersion) throws JWDecryptionException, JWValidationException, JSONParseException {

        final SecretKey key = getKey(keyVersion);

        if (key == null) {
            throw new IllegalStateException("Encryption key unavailable.");
        }

        // The validator accepts only "dir" JWEs, and the selector offers only this key. A value
        // made with another key surfaces as JWDecryptionException, which the callers use to try
        // the aged key.
        final GenericJWE jwe = GenericJWEFactory.getInstance().newInstance(
                value,
                new SingleAlgValidator("dir"),
                new SingleSecretKeySelector(key));

        final byte[] payload = jwe.getRawPayload();
        return StringUtil.toUTF8String(payload);
    }

    /**
     * Fetch the key from the library. We look for an 'AES' key; we look at the 'specific'
     * version first, falling back to a 'default' one if required.
     * <p>
     * @param keyVersion int, key 'version', either 120 (current) or 79 (previous).
     * @return SecretKey; null if not found.
     */
    private SecretKey getKey(final int keyVersion) {
        //
        //Fetch the specific key.
        final String alias = OSPKeys.constructKeyAlias("AES", getTenantId(), keyVersion);
        // Tenant-specific alias first; its absence is not an error.
        SecretKey key = (SecretKey)getKeys().getKey(alias);
        if(key == null) {
            //
            //No specific key, so fetch the 'default' one.
            final String defaultAlias = OSPKeys.constructKeyAlias("AES", keyVersion);
            // Shared alias without a tenant, used by every tenant lacking its own key. Null if
            // this is missing too.
            key = (SecretKey)getKeys().getKey(defaultAlias);
        }
        return key;
    }
}
