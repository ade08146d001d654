package internal.osp.framework.crypto;

import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.crypto.CryptoFactory;
import internal.atlaslite.jcce.crypto.Decryption;
import internal.atlaslite.jcce.crypto.HmacAlgorithm;
import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.crypto.ProviderAlgorithmNames;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;

//==============================================================================
/**
 * <p>
 * A generic service for performing cryptographic operations.
 */
@SuppressWarnings("PMD.LongVariable")
public class CryptoProvider
{
    // ------------------------------------------------------------------------
    // Constants pertaining to HMACs.
    // ------------------------------------------------------------------------

    /**
     * Collection of the standard algorithms for signing data in an HMAC.
     */
    private static final Collection<? extends HmacAlgorithm> MAC_ALGS =
        CollectionUtil.finalCollection(HmacAlgorithm.HMAC_SHA_256,
                                       HmacAlgorithm.HMAC_SHA_384,
                                       HmacAlgorithm.HMAC_SHA_512);

    /**
     * Data structure for converting standard HMAC algorithms (enumeration values) into
     * identifiers for persistence within the encoded session information.
     */
     @SuppressWarnings("PMD.MutableStaticState" /* Immutable following initialization */)
     private static final Map<? extends HmacAlgorithm, ? extends Byte> MAC_TO_ID =
        CollectionUtil.finalHashMap(
            CollectionUtil.newEntry(HmacAlgorithm.NONE,         Byte.valueOf((byte) 0)),
            CollectionUtil.newEntry(HmacAlgorithm.MD5,          Byte.valueOf((byte) 1)),
            CollectionUtil.newEntry(HmacAlgorithm.HMAC_SHA1,    Byte.valueOf((byte) 2)),
            CollectionUtil.newEntry(HmacAlgorithm.HMAC_SHA_256, Byte.valueOf((byte) 3)),
            CollectionUtil.newEntry(HmacAlgorithm.HMAC_SHA_384, Byte.valueOf((byte) 4)),
            CollectionUtil.newEntry(HmacAlgorithm.HMAC_SHA_512, Byte.valueOf((byte) 5)));

    /**
     * Data structure for converting identifiers for standard HMAC algorithms into enumeration
     * values.
     */
    @SuppressWarnings("PMD.MutableStaticState" /* Immutable following initialization */)
    private static final Map<? extends Byte, ? extends HmacAlgorithm> ID_TO_MAC =
        CollectionUtil.finalReverseMap(MAC_TO_ID);


    // ------------------------------------------------------------------------
    // Data members.
    // ------------------------------------------------------------------------

    /**
     * The symmetric encryption and signing keys used by this service.
     */
    private final KeyLibrary m_keys;

    /**
     * Lock used for concurrent access to {@link #m_currentToAged}.
     */
    private final ReadWriteLock m_lock = new ReadWriteLock();

    /**
     * Cache of current and "aged" key pairs for use during integrity verification
     * and decryption.
     */
    private final Map<String, Key> m_currentToAged = new HashMap<>();


    // ------------------------------------------------------------------------
    // Construction.
    // ------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param p_keys key library containing both encryption keys and signing keys.
     */
    public CryptoProvider(final KeyLibrary p_keys)
    {
        m_keys = p_keys;
    }   // End of constructor.


    // ------------------------------------------------------------------------
    // Data conversion utilities.
    // ------------------------------------------------------------------------

    /**
     * Obtain the internal identifier given to a particular HMAC algorithm.
     *
     * @param p_algorithm HMAC algorithm.
     *
     * @return internal identifier in range -1 through 255, inclusive. A return value of -1
     * indicates the HMAC algorithm was not recognized.
     */
    public static int getHmacAlgorithmId(final HmacAlgorithm p_algorithm)
    {
        int id = -1;
        final Byte macId = MAC_TO_ID.get(p_algorithm);
        if (macId != null)
        {
            // Masking with 0xff turns the signed byte into 0 through 255. The shown table only
            // holds 0 through 5, so the result is -1 or 0 through 5, and NONE yields 0.
            id = macId.intValue() & 0xff;
        }
        return id;
    }   // End of getHmacAlgorithmId().


    /**
     * Obtain the HMAC algorithm for a particular identifier number.
     *
     * @param p_id    MAC algorithm in the range 1 - 5, inclusive.
     *
     * @return corresponding HMAC algorithm. May yield null.
     */
    public static HmacAlgorithm getHmacAlgorithm(final int p_id)
    {
        // Only the low 8 bits of p_id are used because of the byte cast, so 259 resolves the same
        // as 3. An id that is not in the table yields null.
        HmacAlgorithm rv = ID_TO_MAC.get(Byte.valueOf((byte) p_id));
        // NONE is stored under id 0 so it can be written, but callers of this method get null for
        // it, the same as for an unknown id.
        if (rv == HmacAlgorithm.NONE)
        {
            rv = null;
        }
        return rv;
    }   // End of getHmacAlgorithm().


    /**
     * Accessor for obtaining the keys used by this service.
     *
     * @return key library.
     */
    public KeyLibrary getKeys()
    {
        return m_keys;
    }   // End of getKeys().


    /**
     * Obtain the Lock used for concurrent access to the "Current to Aged" Key pairs.
     *
     * @return the Lock used for concurrent access to the "Current to Aged" Key pairs, never null.
     */
    protected ReadWriteLock getLock()
    {
        // This lock guards getCurrentToAged(). Subclasses that touch the map through that accessor
        // must hold it: the read lock for lookups and the write lock for puts.
        return m_lock;
    }   // End of getLock().


    /**
     * Obtain the cache of the "Current-to-Aged" Key pairs.
     *
     * @return the cache of the "Current-to-Aged" Key pairs, never null.
     */
    protected Map<String, Key> getCurrentToAged()
    {
        // This is the live map, not a copy. It may hold null values, which record that no aged key
        // exists for a current alias.
        return m_currentToAged;
    }   // End of getCurrentToAged().


    // ------------------------------------------------------------------------
    // Signing.
    // ------------------------------------------------------------------------

    /**
     * Create an instance that can perform a data signing operation.
     *
     * @param p_params    Includes the HMAC Key Algorithm and HMAC Key Identifer.
     *
     * @return an instance that can perform a data signing operation.
     *
     * @throws NoSuchAlgorithmException if the HMAC algorithm is unknown.
     * @throws NoSuchKeyException       if the HMAC key cannot be found.
     * @throws InvalidKeyException      if the HMAC key is bad.
     *
     * @see #getHmacAlgorithm
     * @see #getHmacAlgorithmId
     */
    public Signer newSigner(final HasCryptoParams p_params)
        throws NoSuchKeyException,
               InvalidKeyException,
               NoSuchAlgorithmException
    {
        return newSigner(p_params.getHmacKeyIndex(),
                         p_params.getHmacAlgorithm());
    }   // End of newSigner().


    /**
     * Create an instance that can perform a data signing operation.
     *
     * @param p_keyRefId  symmetric key identifier.
     * @param p_hmacAlg   HMAC algorithm.
     *
     * @return an instance that can perform a data signing operation.
     *
     * @throws NoSuchAlgorithmException if the HMAC algorithm is unknown.
     * @throws NoSuchKeyException       if the HMAC key cannot be found.
     * @throws InvalidKeyException      if the HMAC key is bad.
     */
    public Signer newSigner(final int          p_keyRefId,
                            final HmacAlgorithm p_hmacAlg)
        throws NoSuchKeyException,
               InvalidKeyException,
               NoSuchAlgorithmException
    {
        // The key is resolved and the Mac initialised when the signer is built, so a missing or
        // bad key fails here and not in sign().
        return(new SignerImpl(p_keyRefId, p_hmacAlg));
    }   // End of newSigner().


    /**
     * Initialize a mechanism for computing a MAC with detection of cryptographic service errors
     * deferred until the the Validator is used.
     *
     * @param p_signature signature to check (full MAC).
     * @param p_params    Includes the HMAC Key Algorithm and HMAC Key Identifer.
     *
     * @return an instance that can perform a data signature validation operation.
     *
     * @throws NoSuchAlgorithmException if the HMAC algorithm is unknown.
     * @throws NoSuchKeyException       if the HMAC key cannot be found.
     * @throws InvalidKeyException      if the HMAC key is bad.
     *
     * @see #getHmacAlgorithm
     * @see #getHmacAlgorithmId
     */
    public Validator newValidator(final byte[] p_signature, final HasCryptoParams p_params)
        throws NoSuchKeyException,
               InvalidKeyException,
               NoSuchAlgorithmException
    {
        return(newValidator(p_signature,
                            p_params.getHmacKeyIndex(),
                            p_params.getHmacAlgorithm()));
    }   // End of newValidator().


    /**
     * Initialize a mechanism for computing a MAC with detection of cryptographic service errors
     * deferred until the the Validator is used.
     *
     * @param p_signature signature to check (full MAC).
     * @param p_keyRefId  symmetric key identifier.
     * @param p_hmacAlg   HMAC algorithm.
     *
     * @return an instance that can perform a data signature validation operation.
     *
     * @throws NoSuchAlgorithmException if the HMAC algorithm is unknown.
     * @throws NoSuchKeyException       if the HMAC key cannot be found.
     * @throws InvalidKeyException      if the HMAC key is bad.
     */
    public Validator newValidator(final byte[]        p_signature,
                                  final int           p_keyRefId,
                                  final HmacAlgorithm p_hmacAlg)
        throws NoSuchKeyException,
               InvalidKeyException,
               NoSuchAlgorithmException
    {
        // The signature array is kept by reference. Changing it before validate() changes what the
        // MAC is compared against.
        return(new ValidatorImpl(p_keyRefId, p_hmacAlg, p_signature));
    }   // End of newValidator().


    /**
     * Compute a signature for a given data byte sequence.
     *
     * @param p_data      data byte sequence (input).
     * @param p_params    Includes the HMAC Key Algorithm and HMAC Key Identifer.
     *
     * @return computed signature value (full MAC).
     *
     * @throws NoSuchAlgorithmException if the signature algorithm is not supported.
     * @throws InvalidKeyException      if there is a problem with the key.
     * @throws NoSuchKeyException       if the key cannot be found.
     *
     * @see #getHmacAlgorithm
     * @see #getHmacAlgorithmId
     */
    public byte[] sign(final byte[] p_data, final HasCryptoParams p_params)
        throws NoSuchKeyException,
               InvalidKeyException,
               NoSuchAlgorithmException
    {
        return(sign(p_data, p_params.getHmacKeyIndex(), p_params.getHmacAlgorithm()));
    }   // End of sign().


    /**
     * Compute a signature for a given data byte sequence.
     *
     * @param p_data      data byte sequence (input).
     * @param p_keyRefId  symmetric key identifier.
     * @param p_hmacAlg   HMAC algorithm.
     *
     * @return computed signature value (full MAC).
     *
     * @throws NoSuchAlgorithmException if the signature algorithm is not supported.
     * @throws InvalidKeyException      if there is a problem with the key.
     * @throws NoSuchKeyException       if the key cannot be found.
     */
    public byte[] sign(final byte[]        p_data,
                       final int           p_keyRefId,
                       final HmacAlgorithm p_hmacAlg)
        throws NoSuchKeyException,
               InvalidKeyException,
               NoSuchAlgorithmException
    {
        // Closing the signer resets its Mac, so the same instance is never reused with data left
        // over from this call.
        try (Signer signer = newSigner(p_keyRefId, p_hmacAlg))
        {
            signer.addData(p_data);
            return(signer.sign());
        }
    }   // End of sign().


    /**
     * Validate the signature of a given data byte sequence.
     *
     * @param p_data      data byte sequence (input).
     * @param p_signature signature to check (full MAC).
     * @param p_params    Includes the HMAC Key Algorithm and HMAC Key Identifer.
     *
     * @return true if the signature is valid.
     *
     * @throws NoSuchAlgorithmException if the signature algorithm is not supported.
     * @throws InvalidKeyException      if there is a problem with the key.
     * @throws NoSuchKeyException       if the key cannot be found.
     *
     * @see #getHmacAlgorithm
     * @see #getHmacAlgorithmId
     */
    public boolean validateSignature(final byte[] p_data, final byte[] p_signature, final HasCryptoParams p_params)
        throws NoSuchKeyException,
               InvalidKeyException,
               NoSuchAlgorithmException
    {
        return(validateSignature(p_data,
                                 p_signature,
                                 p_params.getHmacKeyIndex(),
                                 p_params.getHmacAlgorithm()));
    }   // End of validateSignature().


    /**
     * Validate the signature of a given data byte sequence.
     *
     * @param p_data      data byte sequence (input).
     * @param p_signature signature to check (full MAC).
     * @param p_keyRefId  symmetric key identifier.
     * @param p_hmacAlg   HMAC algorithm.
     *
     * @return true if the signature is valid.
     *
     * @throws NoSuchAlgorithmException if the signature algorithm is not supported.
     * @throws InvalidKeyException      if there is a problem with the key.
     * @throws NoSuchKeyException       if the key cannot be found.
     */
    public boolean validateSignature(final byte[]        p_data,
                                     final byte[]        p_signature,
                                     final int           p_keyRefId,
                                     final HmacAlgorithm p_hmacAlg)
        throws NoSuchKeyException,
               NoSuchAlgorithmException,
               InvalidKeyException
    {
        // validate() retries with the aged key when the current key gives a mismatch, so a true
        // result may come from either key.
        try (Validator validator = newValidator(p_signature, p_keyRefId, p_hmacAlg))
        {
            validator.addData(p_data);
            return(validator.validate());
        }
    }   // End of validateSignature().


    // ------------------------------------------------------------------------
    // Encryption.
    // ------------------------------------------------------------------------

    /**
     * Encrypt a data input buffer.
     *
     * @param p_data      input data.
     * @param p_params    Includes the Encryption Key Identifer.
     *
     * @return encrypted data.
     *
     * @throws NoSuchKeyException       if the key cannot be found.
     * @throws CryptoException          on failure for other reasons.
     */
    public byte[] encrypt(final byte[] p_data, final HasCryptoParams p_params)
        throws NoSuchKeyException,
               CryptoException
    {
        return(encrypt(p_data, p_params.getEncKeyIndex()));
    }   // End of encrypt().


    /**
     * Encrypt a data input buffer.
     *
     * @param p_data      input data.
     * @param p_keyRefId  encryption key identifier.
     *
     * @return encrypted data.
     *
     * @throws NoSuchKeyException       if the key cannot be found.
     * @throws CryptoException          on failure for other reasons.
     */
    public byte[] encrypt(final byte[] p_data, final int p_keyRefId)
        throws NoSuchKeyException,
               CryptoException
    {
        // This transform must match the default used by decrypt(byte[], int). If one is changed
        // without the other, data written here will no longer decrypt.
        return(encrypt(p_data, p_keyRefId, "AES/ECB/PKCS5Padding"));
    }   // End of encrypt().


    /**
     * Encrypt a data input buffer.
     *
     * @param p_data      input data.
     * @param p_params    Includes the Encryption Key Identifer.
     * @param p_transform A cryptographic transform specification - must match
     *                    the selected cryptographic service provider and the
     *                    corresponding algorithm used for the given key.
     *
     * @return encrypted data.
     *
     * @throws NoSuchKeyException       if the key cannot be found.
     * @throws CryptoException          on failure for other reasons.
     */
    public byte[] encrypt(final byte[] p_data, final HasCryptoParams p_params, final String p_transform)
        throws NoSuchKeyException,
               CryptoException
    {
        return encrypt(p_data, p_params.getEncKeyIndex(), p_transform);
    }   // End of encrypt().


    /**
     * Encrypt a data input buffer.
     *
     * @param p_data      input data.
     * @param p_keyRefId  encryption key identifier.
     * @param p_transform A cryptographic transform specification - must match
     *                    the selected cryptographic service provider and the
     *                    corresponding algorithm used for the given key.
     *
     * @return encrypted data.
     *
     * @throws NoSuchKeyException       if the key cannot be found.
     * @throws CryptoException          on failure for other reasons.
     */
    public byte[] encrypt(final byte[] p_data, final int p_keyRefId, final String p_transform)
        throws NoSuchKeyException,
               CryptoException
    {
        final String algName = ProviderAlgorithmNames
            .algorithmFromTransform(p_transform);
        // The key is found by an alias built from the algorithm and the identifier together. The
        // same identifier under another transform's algorithm can therefore find a different key
        // or none.
        final String alias   = OSPKeys.constructKeyAlias(algName, p_keyRefId);
        final Key    key     = getKeys().getKey(alias);

        // Encryption never falls back to an aged key. Only the current key is used to produce new
        // ciphertext.
        if (key == null)
        {
            throw new NoSuchKeyException(p_keyRefId, algName);
        }

        return(CryptoFactory.getInstance().getEncryption(key, p_transform).encrypt(p_data));
    }   // End of encrypt().


    // ------------------------------------------------------------------------
    // Compound Cryptographic Operations.
    // ------------------------------------------------------------------------

    /**
     * Compute an alternative form of a plain text encoding that is a MAC over
     * encrypted form of the input plaintext.
     *
     * @param p_data      input data buffer.
     * @param p_params    Includes the HMAC algorithm, Encryption Key Identifer and HMAC Key Identifer.
     *
     * @return cipher text enciphered and digitally signed.
     *
     * @throws NoSuchKeyException       if an encryption key cannot be found.
     * @throws InvalidKeyException      if the certificate's public key is bad.
     * @throws CryptoException          on failure reported by the crypto service.
     *
     * @throws NoSuchAlgorithmException if the signature algorithm is unknown (invalid crypto provider).
     *
     * @see #verifyAndDecrypt(byte[])
     */
    public byte[] encryptAndSign(final byte[] p_data, final HasCryptoParams p_params)
        throws NoSuchKeyException,
               InvalidKeyException,
               CryptoException,
               NoSuchAlgorithmException
    {
        return(encryptAndSign(p_data,
                              p_params.getEncKeyIndex(),
                              p_params.getHmacKeyIndex(),
                              p_params.getHmacAlgorithm()));
    }   // End of encryptAndSign().


    /**
     * <p>
     * Compute an alternative form of a plain text encoding that is a MAC over
     * encrypted form of the input plaintext, using the first standard HMAC algorithm
     * for which a key is available.
     *
     * <p><i>Format</i>: OctetString(MAC_AlgId[1] || KeyId_MAC[1] || KeyId_Enc[1] || Cipher[**]) || OctetString(MAC[**]).
     *
     * @param p_data        input data buffer.
     * @param p_encKeyRefId Key reference identifier for the encryption key only.
     * @param p_macKeyRefId Key reference identifier for the registered HMAC key.
     *
     * @return cipher text enciphered and digitally signed.
     *
     * @throws NoSuchKeyException       if an encryption key cannot be found.
     * @throws InvalidKeyException      if the certificate's public key is bad.
     * @throws CryptoException          on failure reported by the crypto service.
     *
     * @throws NoSuchAlgorithmException if the signature algorithm is unknown (invalid crypto provider).
     *
     * @see #verifyAndDecrypt(byte[])
     */
    public byte[] encryptAndSign(final byte[] p_data, final int p_encKeyRefId, final int p_macKeyRefId)
        throws NoSuchKeyException,
               CryptoException,
               InvalidKeyException,
               NoSuchAlgorithmException
    {
        // The algorithms of MAC_ALGS are tried in turn for this key identifier. The first one with
        // a registered key is used, and its id is written into the output so the reader can tell
        // which was chosen.
        for (final HmacAlgorithm macAlg : MAC_ALGS)
        {
            final String    alias  = OSPKeys.constructKeyAlias(macAlg, p_macKeyRefId);
            final Key       macKey = getKeys().getKey(alias);

            if (macKey != null)
            {
                return(encryptAndSign(p_data, p_encKeyRefId, p_macKeyRefId, macKey, macAlg));
            }
        }

        // The algorithm name in the message is this fixed phrase, so the text reads "... for
        // algorithm Any standard HMAC algorithm is available."
        throw new NoSuchKeyException(p_macKeyRefId, "Any standard HMAC algorithm");
    }   // End of encryptAndSign().


    /**
     * Encrypt and sign data.
     *
     * @param p_data           input data buffer.
     * @param p_encKeyRefId    Key reference identifier for the encryption key only.
     * @param p_macKeyRefId    Key reference identifier for the registered HMAC key.
     * @param p_macAlgorithm   HMAC algorithm, e.g. SHA256 HMAC.
     *
     * @return cipher text enciphered and digitally signed.
     *
     * @throws NoSuchKeyException       if an encryption key cannot be found.
     * @throws InvalidKeyException      if the certificate's public key is bad.
     * @throws CryptoException          on failure reported by the crypto service.
     *
     * @see #verifyAndDecrypt(byte[], int, int)
     *
     * @throws NoSuchAlgorithmException if the signature algorithm is unknown (invalid crypto provider).
     */
    public byte[] encryptAndSign(final byte[]        p_data,
                                 final int           p_encKeyRefId,
                                 final int           p_macKeyRefId,
                                 final HmacAlgorithm p_macAlgorithm)
        throws NoSuchKeyException,
               CryptoException,
               InvalidKeyException,
               NoSuchAlgorithmException
    {
        // Unlike the three-argument form, this uses only the given algorithm and fails instead of
        // trying the others.
        final String alias  = OSPKeys.constructKeyAlias(p_macAlgorithm, p_macKeyRefId);
        final Key    macKey = getKeys().getKey(alias);

        if (macKey == null)
        {
            throw new NoSuchKeyException(p_macKeyRefId, p_macAlgorithm);
        }

        return(encryptAndSign(p_data, p_encKeyRefId, p_macKeyRefId, macKey, p_macAlgorithm));
    }   // End of encryptAndSign().


    /**
     * Encrypt and sign data.
     *
     * @param p_data           input data buffer.
     * @param p_encKeyRefId    Key reference identifier for the encryption key only.
     * @param p_macKeyRefId    Key reference identifier for the registered HMAC key.
     * @param p_hmacKey        HMAC key.
     * @param p_macAlgorithm   HMAC algorithm, e.g. SHA256 HMAC.
     *
     * @return signed cipher text.
     *
     * @throws NoSuchKeyException       if an encryption key cannot be found.
     * @throws InvalidKeyException      if the certificate's public key is bad.
     * @throws CryptoException          on failure reported by the crypto service.
     *
     * @see #verifyAndDecrypt(byte[], int, int)
     *
     * @throws NoSuchAlgorithmException if the signature algorithm is unknown (invalid crypto provider).
     */
    private byte[] encryptAndSign(final byte[]        p_data,
                                  final int           p_encKeyRefId,
                                  final int           p_macKeyRefId,
                                  final Key           p_hmacKey,
                                  final HmacAlgorithm p_macAlgorithm)
        throws NoSuchKeyException,
               CryptoException,
               InvalidKeyException,
               NoSuchAlgorithmException
    {
        // ------------------------------------------------------------------------
        // FORMALITIES - PERFORM ARGUMENT CHECKING.
        // ------------------------------------------------------------------------

        if ((p_macAlgorithm == null) || HmacAlgorithm.NONE.equals(p_macAlgorithm))
        {
            // NONE has a table id (0) but cannot sign, so it is rejected here before any
            // encryption is done.
            throw new CryptoException("Invalid MAC algorithm " + p_macAlgorithm);
        }

        // An algorithm that is not null or NONE but has no id would make the output unreadable by
        // verifyAndDecrypt, so it fails before anything is written.
        final Byte macAlgId = MAC_TO_ID.get(p_macAlgorithm);

        if (macAlgId == null)
        {
            final String msg = "Unexpected error converting HMAC algorithm to identifier: " +
                               p_macAlgorithm;

            throw new CryptoException(msg);
        }

        // ------------------------------------------------------------------------
        // STEP 1: Encrypt the Payload.
        // ------------------------------------------------------------------------

        final byte[]              ciphertext = encrypt(p_data, p_encKeyRefId);
        // The buffer is sized exactly: one byte each for the MAC id, HMAC key id and encryption
        // key id, followed by the ciphertext. With 32 bytes of ciphertext the size is 35.
        final MemoryOutputStream  mos        = new MemoryOutputStream( 3 // MAC-ID + HmacKeyIndex  + EncKeyIndex.
                                                                     + ciphertext.length
                                                                     );
        try
        {
            // ------------------------------------------------------------------------
            // STEP 2: Capture the Cryptography Meta-Data Fields and Ciphertext Payload
            // ------------------------------------------------------------------------

            mos.write(macAlgId.byteValue());
            // Each key identifier is written as a single byte. verifyAndDecrypt reads them back
            // from positions 1 and 2, so this order must stay MAC id, MAC key id, encryption key
            // id.
            mos.write(p_macKeyRefId);
            mos.write(p_encKeyRefId);
            mos.write(ciphertext);
        }
        catch (final IOException x)
        {
            throw new CryptoException("Unexpected error writing cipher text to buffer", x);
        }

        // ------------------------------------------------------------------------
        // STEP 3: Compute the MAC over the buffer.
        // ------------------------------------------------------------------------

        final byte[] dataToSign = mos.toByteArray();
        final byte[] signature;

        // The MAC covers the three header bytes as well as the ciphertext. Changing the algorithm
        // id or either key id therefore makes verification fail.
        try (Signer signer = new SignerImpl(p_hmacKey , p_macAlgorithm))
        {
            signer.addData(dataToSign);
            signature = signer.sign();
        }

        // ------------------------------------------------------------------------
        // STEP 4: Capture Cipher Text Payload and the Computed MAC.
        // ------------------------------------------------------------------------

        final MemoryOutputStream mos2 = new MemoryOutputStream(2 + signature.length + ciphertext.length);
        // Output layout: the signed block as one octet string, then the MAC as a second octet
        // string. verifyAndDecrypt reads the two in this order.
        try (BinaryOutputStream bos = new BinaryOutputStream(mos2))
        {
            bos.writeOctetString(dataToSign);
            bos.writeOctetString(signature);
        }
        catch (final IOException x)
        {
            throw new CryptoException("Unexpected error writing signed data to buffer", x);
        }

        return(mos2.toByteArray());
    }   // End of encryptAndSign().


    /**
     * Utility method for decrypting data assumed to have been encrypted and
     * signed using a prior call to {@link #encryptAndSign(byte[], HasCryptoParams)} and similar
     * functions.
     *
     * @param p_data input buffer containing the ciphered and signed data.
     *
     * @return plain text.
     *
     * @throws CryptoException          on failure.
     * @throws NoSuchAlgorithmException if an algorithm is unknown.
     * @throws InvalidKeyException      if the certificate's public key is bad.
     * @throws NoSuchKeyException       if the key cannot be found.
     *
     * @see #encryptAndSign(byte[], HasCryptoParams)
     */
    public byte[] verifyAndDecrypt(final byte[] p_data)
        throws CryptoException,
               NoSuchKeyException,
               InvalidKeyException,
               NoSuchAlgorithmException
    {
        // The whole array is treated as one encoded value, so trailing bytes after the MAC are not
        // rejected by this overload's range.
        return(verifyAndDecrypt(p_data, 0, p_data.length));
    }   // End of verifyAndDecrypt().


    /**
     * Utility method for decrypting data assumed to have been encrypted and
     * signed using a prior call to {@link #encryptAndSign(byte[], HasCryptoParams)} and similar
     * functions.
     *
     * @param p_data input buffer containing the ciphered and signed data.
     * @param p_offs index offset within p_data.
     * @param p_len  payload length, starting at the offset.
     *
     * @return decrypted data.
     *
     * @throws CryptoException          on failure.
     * @throws NoSuchAlgorithmException if an algorithm is unknown.
     * @throws InvalidKeyException      if the certificate's public key is bad.
     * @throws NoSuchKeyException       if the key cannot be found.
     *
     * @see #encryptAndSign(byte[], HasCryptoParams)
     */
    public byte[] verifyAndDecrypt(final byte[] p_data, final int p_offs, final int p_len)
        throws CryptoException,
               NoSuchKeyException,
               InvalidKeyException,
               NoSuchAlgorithmException
    {
        // ------------------------------------------------------------------------
        // STEP 1: Locate the Cryptography Meta-Data Fields and Ciphertext Payload.
        // ------------------------------------------------------------------------

        final byte   macAlgId;
        final byte   macKeyRefId;
        final byte   encKeyRefId;
        final byte[] signedPayload;
        final byte[] signature;

        // Parsing follows the layout written by encryptAndSign: the first octet string holds three
        // header bytes then ciphertext, and the second holds the MAC.
        try (BinaryInputStream dis = new BinaryInputStream(new MemoryInputStream(p_data, p_offs, p_len)))
        {
            // Header fields are read from inside the signed block, so they are used before they
            // have been verified. They only select the algorithm and keys; nothing is decrypted
            // until the check below passes.
            signedPayload = dis.readOctetString();
            macAlgId      = signedPayload[0];
            macKeyRefId   = signedPayload[1];
            encKeyRefId   = signedPayload[2];
            signature     = dis.readOctetString();
        }
        catch (final IOException x)
        {
            throw new CryptoException("Unexpected reading encrypted and signed data", x);
        }

        // ------------------------------------------------------------------------
        // STEP 2: Verify the Cryptography Payload Data.
        // ------------------------------------------------------------------------

        final HmacAlgorithm algorithm = ID_TO_MAC.get(Byte.valueOf(macAlgId));

        // An id missing from ID_TO_MAC is rejected here, before any key lookup.
        if (algorithm == null)
        {
            final String msg = "Invalid encrypted and signed data: bad HMAC algorithm identifier " +
                               macAlgId;

            throw new CryptoException(msg);
        }

        // The signature must verify before anything is decrypted. Decryption then skips the 3
        // header bytes and uses the encryption key id taken from the header.
        if (!validateSignature(signedPayload, signature, macKeyRefId, algorithm))
        {
            throw new CryptoException("Signature verification failure for encrypted and signed data");
        }

        // ------------------------------------------------------------------------
        // STEP 3: Return the Plain Text.
        // ------------------------------------------------------------------------

        return(decrypt(Arrays.copyOfRange(signedPayload, 3, signedPayload.length), encKeyRefId));
    }   // End of verifyAndDecrypt().


    // ------------------------------------------------------------------------
    // Decryption.
    // ------------------------------------------------------------------------

    /**
     * Perform decryption of data assumed to have been encrypted by the usual
     * means - but not verified.
     *
     * <p>
     * Consider using the {@link #verifyAndDecrypt(byte[], int, int)} method instead.
     *
     * @param p_data    input data to be deciphered.
     * @param p_keyRefId  symmetric key identifier.
     *
     * @return decrypted data.
     *
     * @throws NoSuchKeyException  if an encryption key cannot be found.
     * @throws CryptoException     on problem performing decryption.
     *
     * @see #verifyAndDecrypt(byte[], int, int)
     */
    public byte[] decrypt(final byte[] p_data, final int p_keyRefId)
        throws NoSuchKeyException,
               CryptoException
    {
        // Same default transform as encrypt(byte[], int); the two must stay in step for round
        // trips.
        return(decrypt(p_data, p_keyRefId, "AES/ECB/PKCS5Padding"));
    }   // End of decrypt().


    /**
     * Perform decryption of data assumed to have been encrypted by the usual
     * means - but not verified.
     *
     * <p>
     * Consider using the {@link #verifyAndDecrypt(byte[], int, int)} method instead.
     * If decryption with the current key fails, the "aged" key is tried, if any.
     *
     * @param p_data      input data to be deciphered.
     * @param p_keyRefId  symmetric key identifier.
     * @param p_transform A cryptographic transform specification - must match
     *                    the selected cryptographic service provider and the
     *                    corresponding algorithm used for the given key.
     *
     * @return decrypted data.
     *
     * @throws NoSuchKeyException       if an encryption key cannot be found.
     * @throws CryptoException          on problem performing decryption.
     *
     * @see #verifyAndDecrypt(byte[], int, int)
     */
    public byte[] decrypt(final byte[] p_data, final int p_keyRefId, final String p_transform)
        throws NoSuchKeyException,
               CryptoException
    {
        final String algorithm = ProviderAlgorithmNames.algorithmFromTransform(p_transform);
        final String alias     = OSPKeys.constructKeyAlias(algorithm, p_keyRefId);
        final Key    key       = getKeys().getKey(alias);

        if (key == null)
        {
            throw new NoSuchKeyException(p_keyRefId, algorithm);
        }

        // A missing current key fails above without trying the aged key. The aged fallback is only
        // reached when the current key exists but decryption with it throws.
        final Decryption decryption = CryptoFactory.getInstance().getDecryption(key, p_transform);
        byte[]           plainText;

        try
        {
            plainText = decryption.decrypt(p_data);
        }
        catch (final CryptoException x)
        {
            // Only a CryptoException from the current key leads here. Other exception types pass
            // straight through.
            final Key agedKey = getAgedKey(p_keyRefId, algorithm, alias);

            if (agedKey == null)
            {
                // If there is no aged key, the caller sees the failure from the current key, not a
                // second failure.
                throw x;    // Rethrow the originating problem.
            }

            // Any failure with the aged key propagates as is, and the current key's exception is
            // lost.
            plainText = CryptoFactory.getInstance().getDecryption(agedKey, p_transform).decrypt(p_data);
        }

        return(plainText);
    }   // End of decrypt().


    /**
     * Obtain the "Aged" symmetric Key mapped to the current key, used as a fallback
     * when the current key fails.
     *
     * @param p_keyRefId  Symmetric Key Reference Identifier.
     * @param p_algorithm Key Algorithm.
     * @param p_keyAlias  Full Key Alias.
     *
     * @return the "Aged" key.
     */
    @SuppressWarnings("PMD.NullAssignment")
    protected Key getAgedKey(final int    p_keyRefId,
                             final HmacAlgorithm p_algorithm,
                             final String p_keyAlias)
    {
        return getAgedKey(p_keyRefId, p_algorithm.getName(), p_keyAlias);
    }   // End of getAgedKey().


    /**
     * Obtain the "Aged" symmetric Key mapped to the current key, used as a fallback
     * when the current key fails. Results, including missing keys, are cached.
     *
     * @param p_keyRefId  Symmetric Key Reference Identifier.
     * @param p_algName   Key Algorithm Name.
     * @param p_keyAlias  Full Key Alias.
     *
     * @return the "Aged" key.
     */
    @SuppressWarnings("PMD.NullAssignment")
    protected Key getAgedKey(final int    p_keyRefId,
                             final String p_algName,
                             final String p_keyAlias)
    {
        // Cache rules: a non-null value is a known aged key, and a null value stored under the
        // alias means the lookup was done and found no aged key.
        Key              aged     = null;
        // keyCheck stays true when a key was found. Otherwise it becomes true only if the alias is
        // already in the map with a null value, which skips the lookup.
        boolean          keyCheck = true;

        try (ReadWriteLock.LockState lockState = getLock().lockForRead())
        {
            aged = getCurrentToAged().get(p_keyAlias);

            if (aged == null)
            {
                // containsKey tells a cached "no aged key" (null value present) apart from an
                // alias that was never looked up.
                keyCheck = getCurrentToAged().containsKey(p_keyAlias);
            }
        }

        // The key library lookup runs outside any lock. Only the put below takes the write lock.
        if (!keyCheck)  // Attempting "Current to Aged" Key Mapping?
        {
            // Only identifiers with an entry in RESERVED_TO_AGED have an aged key. For all others
            // nothing is cached, and this mapping is consulted again on every call.
            final Integer     agedId   = SymmetricKeyIdentifiers.RESERVED_TO_AGED.get(Integer.valueOf(p_keyRefId));

            if (agedId != null)
            {
                final String  aliasAged = OSPKeys.constructKeyAlias(p_algName, agedId.intValue());

                // This may be null when no key is registered under the aged alias. The null is
                // still cached, so later calls skip this lookup.
                aged = getKeys().getKey(aliasAged);

                // The cache is keyed by the current key's full alias, not the aged one. Entries
                // for different algorithms with the same identifier stay apart only as far as
                // their aliases differ.
                try (ReadWriteLock.LockState lockState = getLock().lockForWrite())
                {
                    getCurrentToAged().put(p_keyAlias, aged);
                }
            }
        }

        return aged;
    }   // End of getAgedKey().


    // ------------------------------------------------------------------------
    // Interface Elements.
    // ------------------------------------------------------------------------

    /**
     * Provider contract for MAC generation.
     *
     * <p>This type implements {@link AutoCloseable} to ensure resources used in various
     * implementations of this interface class are cleaned up.
     */
    public interface Signer extends AutoCloseable
    {
        /**
         * Supply data to this signer through a call to {@link #addData(byte[],int,int)}
         * passing all of the data within the given buffer.
         *
         * @param p_data the data to sign.
         *
         * @throws IllegalStateException on failure.
         */
        public default void addData(final byte[] p_data)
        {
            // A zero-length array still counts as supplied data. A null array fails when its
            // length is read.
            addData(p_data, 0, p_data.length);
        }   // End of addData().


        /**
         * Supply data to this signer.
         *
         * <p>The data may be supplied in multiple steps using more than one call to this method
         * to allow the caller to manage the buffers used according to how they have been
         * loaded or the computations for which they serve.
         *
         * @param p_data buffer containing data to sign.
         * @param p_off  offset within {@code p_data} where the data to supply begins.
         * @param p_len  the number of bytes to take.
         *
         * @throws IllegalStateException on failure.
         */
        public void addData(final byte[] p_data, final int p_off, final int p_len);


        /**
         * Obtain the signature computed over data supplied previously in calls to the
         * {@link #addData(byte[],int,int)}.
         *
         * @return the computed MAC.
         *
         * @throws IllegalStateException on failure.
         */
        public byte[] sign()
        throws IllegalStateException;


        /**
         * Clean up without declaring a checked exception.
         */
        @Override
        public void close();
    }   // End of interface


    /**
     * Provider contract for validation of a Message Authentication Code using key
     * (secret) and a signature thought to be comprised of one or more (Final) data
     * buffers.
     *
     * <p>This type implements {@link AutoCloseable} to ensure resources used in various
     * implementations of this interface class are cleaned up.
     *
     * @see #addData(byte[],int,int)
     */
    public interface Validator extends AutoCloseable
    {
        /**
         * Supply data to this signature validator though a call to {@link #addData(byte[],int,int)}
         * passing all of the data within the given buffer.
         *
         * @param p_data the data for consideration in validating the signature associated
         *               with this validator.
         *
         * @throws IllegalStateException on failure.
         */
        public default void addData(final byte[] p_data)
        {
            addData(p_data, 0, p_data.length);
        }   // End of addData().


        /**
         * Supply data to this signature validater.
         *
         * <p>The data may be supplied in multiple steps using more than one call to this method
         * to allow the caller to manage the buffers used according to how they have been
         * loaded or the computations for which they serve.
         *
         * @param p_data buffer containing data to sign.
         * @param p_off  offset within {@code p_data} where the data to supply begins.
         * @param p_len  the number of bytes to take.
         *
         * @throws IllegalStateException on failure.
         */
        public void addData(final byte[] p_data, final int p_off, final int p_len);


        /**
         * Perform MAC validation.
         *
         * <p>This method is expected to return a {@code boolean} that indicates
         * whether the provided signature value matches the one computed for the
         * data input supplied.
         *
         * @return {@code true} if the signature was successfully validated or
         * {@code false} if the signature was not valid.
         *
         * @throws IllegalStateException on unexpected state during performance of the
         * operation.
         */
        public boolean validate()
        throws IllegalStateException;


        /**
         * Clean up without declaring a checked exception.
         */
        @Override
        public void close();
    }   // End of interface


    // ------------------------------------------------------------------------
    // - MAC Provider Creating Methods -
    // ------------------------------------------------------------------------

    /**
     * Obtain a Key from the Key Library for the identifier and algorithm indicated.
     *
     * @param p_keyRefId Symmetric Key Identifier.
     * @param p_hmacAlg  MAC/HMAC Algorithm used for Signatures.
     *
     * @return a Key from the Key Library for the identifier and algorithm indicated, never null.
     *
     * @throws NoSuchKeyException On failure to find the Key.
     */
    private Key getKey(final int p_keyRefId, final HmacAlgorithm p_hmacAlg)
        throws NoSuchKeyException
    {
        // Unlike KeyLibrary.getKey, this never returns null; a missing key becomes
        // NoSuchKeyException.
        final String alias = OSPKeys.constructKeyAlias(p_hmacAlg, p_keyRefId);
        final Key    key   = getKeys().getKey(alias);

        if (key == null)
        {
            throw new NoSuchKeyException(p_keyRefId, p_hmacAlg);
        }

        return key;
    }   // End of getKey().


    // ========================================================================
    // Nested Class(es).
    // ========================================================================

    /**
     * Signer computing an HMAC over the supplied data.
     */
    private class SignerImpl implements Signer
    {
        private final Mac     m_mac;
        /**
         * Records whether addData has been called at all, including with zero bytes. It is not
         * cleared by close().
         */
        private boolean m_haveData;

        /**
         * Construct a message authentication code provider instance using the specified
         * parameter information.
         *
         * @param p_keyRefId the identifier for the secret key (previously registered).
         * @param p_hmacAlg  the algorithm for creating the authentication code.
         *
         * @throws NoSuchKeyException       if a secret key is not found.
         * @throws NoSuchAlgorithmException if the algorithm is not available.
         * @throws InvalidKeyException      if the secret key is unusable.
         */
        private SignerImpl(final int           p_keyRefId,
                           final HmacAlgorithm p_hmacAlg)
        throws NoSuchKeyException,
               NoSuchAlgorithmException,
               InvalidKeyException
        {
            // The key lookup runs before the Mac is created, so NoSuchKeyException takes
            // precedence over algorithm or key errors.
            this(getKey(p_keyRefId, p_hmacAlg), p_hmacAlg);
        }   // End of constructor.


        /**
         * Construct a message authentication code provider instance using the specified
         * parameter information.
         *
         * @param p_hmacKey  the secret key.
         * @param p_hmacAlg  the algorithm for creating the authentication code.
         *
         * @throws NoSuchKeyException       if a secret key is not found.
         * @throws NoSuchAlgorithmException if the algorithm is not available.
         * @throws InvalidKeyException      if the secret key is unusable.
         */
        @SuppressWarnings("PMD.EmptyCatchBlock")
        private SignerImpl(final Key           p_hmacKey,
                           final HmacAlgorithm p_hmacAlg)
        throws NoSuchKeyException,
               NoSuchAlgorithmException,
               InvalidKeyException
        {
            // Instantiate the MAC.
            m_mac = Mac.getInstance(p_hmacAlg.toXml());

            // Initialize the MAC with the signing key.
            m_mac.init(p_hmacKey);
        }   // End of constructor.


        /**
         * Supply data to this signature.
         *
         * <p>The data may be supplied in multiple steps using more than one call to this method
         * to allow the caller to manage the buffers used according to how they have been
         * loaded or the computations for which they serve.
         *
         * @param p_data buffer containing data to sign.
         * @param p_off  offset within {@code p_data} where the data to supply begins.
         * @param p_len  the number of bytes to take.
         */
        @Override
        public void addData(final byte[] p_data, final int p_off, final int p_len)
        {
            // The flag is set before update, so it stays true even if update throws on a bad
            // offset or length.
            m_haveData = true;
            m_mac.update(p_data, p_off, p_len);
        }   // End of addData().


        /**
         * Obtain the signature computed over data supplied previously in calls to the
         * {@link #addData(byte[],int,int)}.
         *
         * @return the computed MAC.
         *
         * @throws IllegalStateException on failure.
         */
        @Override
        public byte[] sign()
        throws IllegalStateException
        {
            // Refusing to sign with no data keeps an empty-input MAC from being produced by
            // mistake.
            if (!m_haveData)
            {
                throw new IllegalStateException("No data");
            }
            // doFinal returns the MAC and puts the Mac back in its initialised state with the same
            // key.
            return(m_mac.doFinal());
        }   // End of sign().


        /**
         * Reset the MAC so that the instance may be used again.
         */
        @Override
        public void close()
        {
            // reset discards any data fed in so far but keeps the key.
            m_mac.reset();
        }   // End of close().
    }   // End of nested class SignerImpl


    /**
     * Holds a reference to the caller's buffer, not a copy. The bytes must not change before
     * validate() replays them.
     */
    private static class Segment
    {
        private final byte[]  m_data;
        private final int     m_offset;
        private final int     m_len;

        private Segment(final byte[] p_data,
                        final int    p_off,
                        final int    p_len)
        {
            m_data   = p_data;
            m_offset = p_off;
            m_len    = p_len;
        }   // End of constructor.

        public byte[] getData()
        {
            return(m_data);
        }   // End of getData().

        public int getOffset()
        {
            return(m_offset);
        }   // End of getOffset().

        public int getLen()
        {
            return(m_len);
        }   // End of getLen().
    }   // End of nested class Segment.


    // ------------------------------------------------------------------------
    // MAC-driven Signature Validation Implementation.
    // ------------------------------------------------------------------------

    /**
     * Validator computing an HMAC over the supplied data and comparing it with the
     * expected signature.
     *
     * <p>This implementation allows the caller to supply all of the data for a signature in
     * possibly more than one chunk. The chunks are retained so that the MAC can be
     * recomputed with an "aged" key.
     */
    private class ValidatorImpl implements Validator
    {
        private final Mac               m_mac;
        private final int               m_keyRefId;
        private final HmacAlgorithm     m_hmacAlg;
        private final String            m_keyAlias;

        /**
         * The expected signature value (supplied at construction).
         */
        private final byte[]            m_signature;

        /**
         * The first segment of data to feed into the MAC.
         */
        private byte[]    m_first;

        /**
         * Offset for the first segment.
         */
        private int       m_firstOffset;

        /**
         * Length for the first segment.
         */
        private int       m_firstLen;

        /**
         * Additional segments of data to feed into the MAC.
         */
        private Collection<Segment>  m_additional;


        /**
         * Constructor.
         *
         * @param p_keyRefId  symmetric key reference identifier, necessary for
         *                    use in locating the key.
         * @param p_hmacAlg   HMAC algorithm to use.
         * @param p_signature the signature bytes (full HMAC value); a copy is not
         *                    made, the caller must not change it.
         *
         * @throws NoSuchKeyException       if a secret key is not found.
         * @throws NoSuchAlgorithmException if the algorithm is not available.
         * @throws InvalidKeyException      if the secret key is bad.
         */
        @SuppressWarnings("PMD.EmptyCatchBlock")
        private ValidatorImpl(final int            p_keyRefId,
                              final HmacAlgorithm  p_hmacAlg,
                              final byte[]         p_signature)
        throws NoSuchKeyException, NoSuchAlgorithmException, InvalidKeyException
        {
            m_keyRefId  = p_keyRefId;
            m_hmacAlg   = p_hmacAlg;
            // Stored without copying, like the data segments, so the caller must leave the array
            // unchanged until validate() returns.
            m_signature = p_signature;
            m_keyAlias  = OSPKeys.constructKeyAlias(p_hmacAlg, p_keyRefId);

            final Key signingKey = getKeys().getKey(m_keyAlias);

            // The key lookup and check come first, so a missing key is reported before the
            // algorithm name is resolved. Only the current key is tried here; the aged key is
            // looked up lazily in validate().
            if (signingKey == null)
            {
                throw new NoSuchKeyException(p_keyRefId, p_hmacAlg);
            }

            // Instantiate the MAC.
            m_mac = Mac.getInstance(p_hmacAlg.toXml());

            // Initialize the MAC with the signing key.
            m_mac.init(signingKey);
        }   // End of constructor.


        /**
         * Supply data to this signature.
         *
         * <p>The data may be supplied in multiple steps using more than one call to this method
         * to allow the caller to manage the buffers used according to how they have been
         * loaded or the computations for which they serve.
         *
         * @param p_data buffer containing data to sign.
         * @param p_off  offset within {@code p_data} where the data to supply begins.
         * @param p_len  the number of bytes to take.
         */
        @Override
        public void addData(final byte[] p_data, final int p_off, final int p_len)
        {
            // The first chunk is kept in fields and only later chunks go into a list, so the usual
            // single-buffer call allocates no list.
            if (m_first == null)
            {
                m_first       = p_data;
                m_firstOffset = p_off;
                m_firstLen    = p_len;
            }
            else
            {
                if (m_additional == null)
                {
                    m_additional = new ArrayList<>();
                }
                // Segments are kept in the order they were supplied, because the aged-key
                // recompute must feed the Mac the same bytes in the same order.
                m_additional.add(new Segment(p_data, p_off, p_len));
            }

            // The current-key MAC is updated at once. The retained references are only used again
            // if the current key's MAC does not match.
            m_mac.update(p_data, p_off, p_len);
        }   // End of addData().


        /**
         * Perform MAC validation.
         *
         * <p>This method is expected to return a {@code boolean} that indicates
         * whether the provided signature value matches the one computed for the
         * data input supplied.
         *
         * @return {@code true} if the signature was successfully validated or
         * {@code false} if the signature was not valid.
         *
         * @throws IllegalStateException on unexpected state during performance of the
         * operation.
         */
        @Override
        public boolean validate()
        throws IllegalStateException
        {
            try
            {
                // validate() with no data is an error, not a false result.
                if (m_first == null)
                {
                    throw new IllegalStateException("No data");
                }

                // doFinal leaves the Mac initialised with the current key, so reset and init below
                // are needed to switch to the aged key.
                final byte[] computed = m_mac.doFinal();

                if (Arrays.equals(m_signature, computed))
                {
                    return(true);
                }

                // Check again using the aged key, if any.

                final Key alt = getAgedKey(m_keyRefId, m_hmacAlg, m_keyAlias);

                // With no aged key configured, a mismatch with the current key is final.
                if (alt == null)
                {
                    return(false);
                }

                // After init with the aged key the Mac is left holding that key. A later use of
                // this instance without close() would continue with it.
                m_mac.reset();
                m_mac.init(alt);
                // The data is replayed from the retained references, which is why the chunks are
                // kept rather than only fed to the Mac.
                m_mac.update(m_first, m_firstOffset, m_firstLen);
                if (!CollectionUtil.isEmpty(m_additional))
                {
                    for (final Segment segment : m_additional)
                    {
                        m_mac.update(segment.getData(), segment.getOffset(), segment.getLen());
                    }
                }

                final byte[] computedAlt = m_mac.doFinal();

                if (Arrays.equals(m_signature, computedAlt))
                {
                    return(true);
                }

                return(false);
            }
            catch (final InvalidKeyException ux)
            {
                // Only init with the aged key throws InvalidKeyException here, so it is reported
                // as an unchecked state error to fit the Validator contract.
                throw new IllegalStateException("Unexpected error using fallback key");
            }
        }   // End of validate().


        /**
         * Reset the MAC and release the supplied data so that the instance may be used again.
         */
        @SuppressWarnings("PMD.NullAssignment")
        @Override
        public void close()
        {
            // reset discards any partial data but keeps whichever key was last used in init, which
            // may be the aged key.
            m_mac.reset();

            // Dropping the references releases the caller's buffers. The next addData starts a new
            // first segment.
            m_first      = null;
            m_additional = null;
        }   // End of close().
    }   // End of nested class ValidatorImpl


}   // End of class CryptoProvider.
