package internal.atlaslite.jcce.oauth2.oic;

import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwa.JWAInvalidKeyException;
import internal.atlaslite.jcce.util.StringUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives JOSE keys from an OAuth client secret (OpenID Connect Core 1.0, sections 10.1 and 10.2):
 * for the HMAC algorithms the key is the UTF-8 octets of the secret; for symmetric key wrapping it is
 * the left-most bits of the SHA-2 hash of those octets.
 */
public final class IdTokenSecretKeyGenerator
{
    private IdTokenSecretKeyGenerator()
    {
    }

    /**
     * @param secret the client secret
     * @param jwaAlg a JOSE MAC (HS*) or symmetric key-wrapping (A*KW, A*GCMKW) algorithm
     * @return the key for the algorithm
     * @throws OpenIdClientSecretToKeyException if the secret is too short for the algorithm
     * @throws JWAInvalidKeyException if the algorithm is not a symmetric MAC or key-wrapping algorithm,
     *         or the JVM does not allow the key size
     */
    public static SecretKey keyFromSecret(final char[] secret, final String jwaAlg)
        throws OpenIdClientSecretToKeyException, JWAInvalidKeyException
    {
        boolean mac = JWA.isMacAlgorithm(jwaAlg);
        // The algorithm must be a symmetric MAC or key-wrapping algorithm, and asymmetric ones are
        // rejected. The check runs before the secret is looked at.
        if (JWA.isAsymmetricKeyAlgorithm(jwaAlg) || !(mac || JWA.isKeyWrappingAlgorithm(jwaAlg)))
        {
            throw new JWAInvalidKeyException("Algorithm \"" + jwaAlg + "\" cannot use a client secret");
        }
        int bits = JWA.getKeySizeBits(jwaAlg);
        // An HMAC secret needs as many UTF-8 bytes as the key has bits/8, e.g. 32 bytes for 256
        // bits. Wrapping needs only one byte because the hash supplies the key bits.
        int minSize = mac ? bits / 8 : 1;
        // A null secret is treated as empty and so fails the length check. Length counts UTF-8
        // bytes, so "é" counts as two.
        byte[] bytes = StringUtil.toUTF8Bytes(secret != null ? secret : new char[0]);
        byte[] hash = null;
        try
        {
            if (bytes.length < minSize)
            {
                throw new OpenIdClientSecretToKeyException("Client secret of " + bytes.length
                    + " bytes is too short for \"" + jwaAlg + "\"; the minimum is " + minSize + " bytes", minSize);
            }
            SecretKey key;
            if (mac)
            {
                key = new SecretKeySpec(bytes, JWA.toJava(jwaAlg));
            }
            else
            {
                // The digest has at least as many bits as the key, e.g. 128 or 256 bits use
                // SHA-256 and 384 uses SHA-384. The key is its leftmost bits/8 bytes, e.g. 16 for
                // 128 bits.
                hash = MessageDigest.getInstance(bits <= 256 ? "SHA-256" : bits <= 384 ? "SHA-384" : "SHA-512")
                    .digest(bytes);
                // The key algorithm is "AES" for both KW and GCMKW.
                key = new SecretKeySpec(hash, 0, bits / 8, "AES");
            }
            JWA.checkKey(jwaAlg, key);
            return key;
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new JWAInvalidKeyException("Cannot hash client secret for \"" + jwaAlg + "\"", e);
        }
        finally
        {
            // SecretKeySpec keeps its own copy, so wiping these buffers leaves the key intact. The
            // caller's char array is not wiped.
            Arrays.fill(bytes, (byte) 0);
            if (hash != null)
            {
                Arrays.fill(hash, (byte) 0);
            }
        }
    }
}
