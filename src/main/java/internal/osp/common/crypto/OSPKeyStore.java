package internal.osp.common.crypto;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.encoding.HashDigests;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAMultiPrimePrivateCrtKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.logging.Level;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * Stores key metadata.
 *
 */
public abstract class OSPKeyStore
	implements HasBuildString, HasLoggableName
	{
	/*
	 * ***********************************************************************
	 * Construction
	 * ***********************************************************************
	 */
	protected OSPKeyStore(
			KeyStore		keyStore,
			String			alias,
			char[]			password,
			char[]			fallbackPassword)
		throws UnrecoverableKeyException,
		       KeyStoreException,
		       NoSuchAlgorithmException
		{
		// The hash comes only from the given password, never from the fallback. When the password
		// is empty, the stored hash is empty, so only an empty password passes the checks in
		// getPrivateKey and getSymKey.
		m_keyStore       = keyStore;
		m_alias          = alias;
		m_keyPasswordHash = calcPasswordHash(password);

		// The fallback password is used only to open the keystore entry, and only when no key
		// password is given.
		char []	vaultPassword = ArrayUtil.isEmpty(password) ? fallbackPassword : password;
		m_privateKey     = m_keyStore.getKey(getAlias(), vaultPassword);

		// These calls must run after m_privateKey is set, because generateSymmetricKey reads it.
		// Each call yields null when the entry holds no PrivateKey.
		m_symmetricKey128 = generateSymmetricKey(   128);
		m_symmetricKey192 = generateSymmetricKey(   192);
		m_symmetricKey256 = generateSymmetricKey(   256);
		}
	
	/*
	 * ***********************************************************************
	 * Service
	 * ***********************************************************************
	 */
	/*
	 * SHA-256 hash of the password; an empty array for an empty password.
	 */
	protected static byte[] calcPasswordHash(
			char[] chars)
		{
		// Null or empty input returns the shared empty array rather than a digest, so every empty
		// password compares equal to every other.
		if (ArrayUtil.isEmpty(chars)) { return ByteUtil.EMPTY_ARRAY; }
		
		try { return HashDigests.digest(StringUtil.toUTF8Bytes(chars), HashAlgorithm.SHA_256); } 
		catch (NoSuchAlgorithmException x) 
			{
			throw new IllegalStateException("Error calculating SHA-256 hash", x);
			}
		}
	
	/**
	 * The alias of the key.
	 * 
	 * @return The alias of the key.
	 */
	protected String getAlias() { return m_alias; }
	
	/**
	 * Hash of the key password.
	 * 
	 * @return Hash of the key password.
	 */
	protected byte[] getKeyPasswordHash() { return m_keyPasswordHash; }

	/**
	 * Gets the private key.
	 * 
	 * @return The private key.
	 */
	protected Key getPrivateKey() { return m_privateKey; }
	
	/**
	 * What the key is used for.
	 *
	 * @return What the key is used for.
	 */
	protected abstract String getUse();
	
	/**
	 * Returns the private key for the specified password.
	 *
	 * @param alias The alias of the keystore.
	 * @param password The password of the private key.
	 *
	 * @return The private key.
	 *
	 * @see KeyStore#getKey(String,char[])
	 */
	public Key getPrivateKey(
			String		alias,
			char[]		password)
		{
		// A wrong alias or password returns null instead of throwing. The password is checked by
		// comparing SHA-256 hashes, not the characters themselves.
		if ((alias   == null) || !alias.equals(getAlias()))                     { return null; }
		if ((password == null) || !Arrays.equals(calcPasswordHash(password), getKeyPasswordHash())) { return null; }
		
		return getPrivateKey();
		}
	
	/**
	 * Returns the specified key.
	 *
	 * @param alias      The alias of the private key.
	 * @param password   The password for the key.
	 * @param symmetricKey The private key.
	 *
	 * @return The specified key, if the alias and password match; otherwise null.
	 * 
	 * @see #getPrivateKey(String, char[])
	 */
	protected byte[] getSymKey(
			String		alias,
			char[]		password,
			byte[]		symmetricKey)
		{
		// This applies the same alias and password rule as getPrivateKey. The stored array itself
		// is returned, so a caller that changes it changes the key every later caller receives.
		if (!StringUtil.areReferencesEqual(alias, getAlias()))                          { return null; }
		if (!Arrays.equals(calcPasswordHash(password), getKeyPasswordHash())) { return null; }
		
		return symmetricKey;
		}
	
	/**
	 * Returns a 128-bit symmetric key for the specified
	 * password.
	 *
	 * @param userAlias The alias of the private key.
	 * @param password The password of the private key.
	 *
	 * @return A 128-bit symmetric key, or null if the privateKey does not match
	 * the keystore.
	 * 
	 * @see #getPrivateKey(String, char[])
	 * @see #getPrivateKey()
	 */
	public byte[] get128BitSymmetricKey(
			String		userAlias, 
			char[]		password)
		{
		return getSymKey(userAlias, password, m_symmetricKey128);
		}

	/**
	 * Returns a 192-bit symmetric key for the specified
	 * password.
	 *
	 * @param userAlias The alias of the private key.
	 * @param password The password of the private key.
	 *
	 * @return A 192-bit symmetric key, or null if the privateKey does not match
	 * the keystore.
	 * 
	 * @see #getPrivateKey(String, char[])
	 * @see #getPrivateKey()
	 */
	public byte[] get192BitSymmetricKey(String		userAlias, 
			                            char[]		password)
		{
		return getSymKey(userAlias, password, m_symmetricKey192);
		}

	/**
	 * Returns a 256-bit symmetric key for the specified
	 * password.
	 *
	 * @param userAlias The alias of the private key.
	 * @param password The password of the private key.
	 *
	 * @return A 256-bit symmetric key, or null if the privateKey does not match
	 * the keystore.
	 * 
	 * @see #getPrivateKey(String, char[])
	 * @see #getPrivateKey()
	 */
	public byte[] get256BitSymmetricKey(String		userAlias, 
			                            char[]		password)
		{
		return getSymKey(userAlias, password, m_symmetricKey256);
		}
	
	/**
	 * Gets the key descriptor.
	 *
	 * @return The key descriptor.
	 */
	public abstract OSPKeyDescriptor getKeyDescriptor();

	/**
	 * The keystore.
	 *
	 * @return The keystore.
	 */
	public KeyStore getKeyStore() { return m_keyStore; }

	/**
	 * The public certificate.
	 *
	 * @return The public certificate.
	 */
	public X509Certificate getPublicCertificate()
		{
		return getKeyDescriptor().getCertificate();
		}
	
	/**
	 * The certificate chain.
	 *
	 * @return The certificate chain.
	 */
	public X509Certificate[] getCertificateChain()
		{
		return getCertificateChain(getAlias());
		}
	
	/**
	 * The certificate chain.
	 *
	 * @param alias The alias of the key.
	 * @return The certificate chain.
	 */
	public X509Certificate[] getCertificateChain(String alias)
	    {
	    if (StringUtil.isDefined(alias))
	        {
	        try
	            {
                // Every failure yields null: an undefined alias, no chain, a keystore error, or an
                // entry that is not an X509Certificate (the cast below raises ClassCastException).
                Certificate[] certificateChain = getKeyStore().getCertificateChain(alias);
                if (ArrayUtil.isEmpty(certificateChain))
                    { return null; }
                else
                    {
                    X509Certificate[] certificates = new X509Certificate[certificateChain.length];
                    int i = 0;
                    for (Certificate certificate : certificateChain)
                        { certificates[i++] = (X509Certificate)certificate; }
                    
                    return certificates;
                    }
                }
            catch (KeyStoreException|ClassCastException x)
                { return null; }
            }
	    else
	        { return null; }
	    }
	
	/**
	 * Returns a size (in bits) symmetric key for the specified
	 * private key.
	 * <p>
	 * Only handle PrivateKeys which have getModulus() (RSA),
	 * getX() (DH, DSA) or getS() (EC)
	 *
	 * @param size the size of the key, in bits
	 * @return A symmetric key of the specified size, or null if there is no
	 * supported private key.
	 * 
     */
	protected byte[] generateSymmetricKey(int size)
		{
		// This check covers a null key and non-private keys. It runs before the size check, so an
		// unsupported key returns null even for an invalid size.
		if (!(getPrivateKey() instanceof PrivateKey))
		    { return null; }
		if (0 != (size % 8))  { throw new IllegalArgumentException("Bit size " + size + " is not a multiple of 8"); }
		
		// For example, 128 bits gives 16 bytes, 192 gives 24 and 256 gives 32.
		int		numBytes = size / 8;
		byte[]	bytes1;
		byte[]	bytes2;
		
		BigInteger	bi1 = null;
		BigInteger	bi2 = null;
		
		// bi1 is the primary value and bi2 a second value from the same key. EC keys supply only
		// bi1, and DH or DSA keys without parameters leave bi2 null.
		if      (getPrivateKey() instanceof RSAPrivateKey)                { bi1 = ((RSAPrivateKey)           getPrivateKey()).getModulus();                   bi2 = ((RSAPrivateKey)                            getPrivateKey()).getPrivateExponent();}
		else if (getPrivateKey() instanceof RSAPrivateCrtKey)             { bi1 = ((RSAPrivateCrtKey)        getPrivateKey()).getModulus();                   bi2 = ((RSAPrivateCrtKey)                         getPrivateKey()).getPrimeP();         }
		else if (getPrivateKey() instanceof RSAMultiPrimePrivateCrtKey)   { bi1 = ((RSAMultiPrimePrivateCrtKey)getPrivateKey()).getModulus();                   bi2 = ((RSAMultiPrimePrivateCrtKey)               getPrivateKey()).getPrimeExponentP(); }
		else if (getPrivateKey() instanceof DHPrivateKey)                 { bi1 = ((DHPrivateKey)            getPrivateKey()).getX();         {DHParameterSpec dhParams = ((DHPrivateKey)(getPrivateKey())).getParams(); if (null != dhParams) bi2 = dhParams.getP();} } 
		else if (getPrivateKey() instanceof DSAPrivateKey)                { bi1 = ((DSAPrivateKey)           getPrivateKey()).getX();         {DSAParams dsaParams = ((DSAPrivateKey)(getPrivateKey())).getParams(); if (null != dsaParams) bi2 = dsaParams.getP();} } 
		else if (getPrivateKey() instanceof ECPrivateKey)                 { bi1 = ((ECPrivateKey)            getPrivateKey()).getS(); }
		
		// No key is derived without a nonzero first value.
		if ((null == bi1) || BigInteger.ZERO.equals(bi1))                 { return null; }
		// A missing or zero second value is replaced by bi1 times 7, so both byte sources are
		// non-empty.
		if ((null == bi2) || BigInteger.ZERO.equals(bi2))                 { bi2 = bi1.multiply(new BigInteger("7")); }
		
		byte[]	key   = new byte[numBytes];
		int		index1 = 0;
		int		index2 = 0;
		
		// toByteArray gives big-endian two's complement bytes, which may begin with a zero sign
		// byte. Those bytes are used as they are.
		bytes1 = bi1.toByteArray();
		bytes2 = bi2.toByteArray();
		
		// Interleave the bytes of both values, wrapping around each when exhausted
		for (int ndx=0; ndx<numBytes; ndx++)
			{
			// Even positions take the next byte of bytes1 and odd positions the next byte of
			// bytes2. With bytes1 = {a,b,c} and bytes2 = {x,y}, a 6-byte key is a,x,b,y,c,x.
			if (0 == (ndx % 2))
				{
				key[ndx]    = bytes1[index1++];
				if (index1 >= bytes1.length)  { index1 = 0; }
				}
			else
				{
				key[ndx]    = bytes2[index2++];
				if (index2 >= bytes2.length)  { index2 = 0; }				
				}
			}
			
		return key;
		}
	
	/*
	 * ***********************************************************************
	 * Validation
	 * ***********************************************************************
	 */
	public void validate() throws CoreException
		{
		try
			{
			// The checks run in order and stop at the first failure: the alias must be defined and
			// present, the private key loaded, and then the subclass descriptor must hold a
			// certificate.
			if (!StringUtil.isDefined(m_alias) || !m_keyStore.containsAlias(m_alias))
				{ throw new CoreException(new LoggableMessage("Keystore does not contain alias: \"" + m_alias + '"', Level.SEVERE)); }
			else if (m_privateKey == null)
				{ throw new CoreException(new LoggableMessage("No private key in keystore for alias: \"" + m_alias + '"', Level.SEVERE)); }
			else if (getKeyDescriptor().getCertificate() == null)
				{ throw new CoreException(new LoggableMessage("No certificate in keystore for alias: \"" + m_alias + '"', Level.SEVERE)); }
			}
		catch (KeyStoreException x)
			{ throw new CoreInitializationException("Error validating keystore.", x); }
		}
	
	/*
	 * ***********************************************************************
	 * HasLoggableName
	 * ***********************************************************************
	 */
	@Override
	public String getLoggableName()
		{
		StringBuilder		sb = new StringBuilder();
		
		// The result has the form Keystore[<use>, key=<alias>].
		sb.append("Keystore[").append(getUse()).append(", key=").append(getAlias()).append(']');
		
		return sb.toString();
		}

	/*
	 * ***********************************************************************
	 * HasBuildString
	 * ***********************************************************************
	 */
	@Override
	public StringBuilder buildString(StringBuilder dest, int indent)
		{
		StringUtil.toStringSimpleClass(dest, this, indent);
		StringUtil.toString(dest, "Use", getUse(), indent+1);
		StringUtil.toString(dest, "Alias", getAlias(), indent+1);
		
		return dest;
		}
	
	/** NOTE: declared final to insure subclasses do not override. */
	@Override
	public final String toString() { return buildString(new StringBuilder(), 0).toString(); }

	/*
	 * ***********************************************************************
	 * Variables
	 * ***********************************************************************
	 */
	private final KeyStore		m_keyStore;
	private final byte[]		m_keyPasswordHash;
	private final String		m_alias;
	private final Key			m_privateKey;
	private final byte[]		m_symmetricKey128;
	private final byte[]		m_symmetricKey192;
	private final byte[]		m_symmetricKey256;
	}
