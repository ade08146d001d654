/*
 * Holds JWK member names and computes key ids. getKeyId builds the RFC 7638 thumbprint JSON for
 * RSA and EC keys and hashes it with SHA-256. unsigned and coordinateLength produce the big-endian
 * byte forms of RSA integers and EC coordinates, which JWKey uses as well.
 */
package internal.atlaslite.jcce.jwk;

import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jws.Base64Url;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

/**
 * JSON Web Key (RFC 7517) field names and helpers.
 */
public final class JWK
{
    public static final String KTY = "kty";
    public static final String KID = "kid";
    public static final String USE = "use";
    public static final String KEY_OPS = "key_ops";
    public static final String ALG = "alg";
    public static final String X5C = "x5c";
    public static final String N = "n";
    public static final String E = "e";
    public static final String CRV = "crv";
    public static final String X = "x";
    public static final String Y = "y";

    private JWK()
    {
    }

    /**
     * @param key a public key
     * @return the RFC 7638 SHA-256 thumbprint (base64url) for RSA and EC keys; for other keys the
     *         base64url SHA-256 of the encoded key
     */
    public static String getKeyId(final PublicKey key)
    {
        byte[] input;
        if (key instanceof RSAPublicKey || key instanceof ECPublicKey)
        {
            StringWriter out = new StringWriter();
            JSONSerializer json = new JSONSerializer(out);
            try
            {
                json.startObject();
                // Members are written in sorted order (e, kty, n for RSA; crv, kty, x, y for EC)
                // as RFC 7638 requires; changing that order changes every key id.
                if (key instanceof RSAPublicKey)
                {
                    RSAPublicKey rsa = (RSAPublicKey) key;
                    json.name(E).stringValue(Base64Url.encode(unsigned(rsa.getPublicExponent(), 0)));
                    json.name(KTY).stringValue("RSA");
                    json.name(N).stringValue(Base64Url.encode(unsigned(rsa.getModulus(), 0)));
                }
                else
                {
                    ECPublicKey ec = (ECPublicKey) key;
                    // Coordinates are padded to the full field length, so a P-256 key always
                    // yields 32-byte x and y, even when a coordinate has leading zero bytes.
                    int len = coordinateLength(ec);
                    json.name(CRV).stringValue(JWA.getCurveName(ec.getParams()));
                    json.name(KTY).stringValue("EC");
                    json.name(X).stringValue(Base64Url.encode(unsigned(ec.getW().getAffineX(), len)));
                    json.name(Y).stringValue(Base64Url.encode(unsigned(ec.getW().getAffineY(), len)));
                }
                json.endObject();
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
            input = out.toString().getBytes(StandardCharsets.UTF_8);
        }
        else
        {
            input = key.getEncoded();
        }
        try
        {
            return Base64Url.encode(MessageDigest.getInstance("SHA-256").digest(input));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /**
     * @return the byte length of a coordinate of the key's curve
     */
    static int coordinateLength(final ECPublicKey key)
    {
        // Rounds the field size in bits up to whole bytes: P-256 gives (256+7)/8 = 32, and P-521
        // gives (521+7)/8 = 66.
        return (key.getParams().getCurve().getField().getFieldSize() + 7) / 8;
    }

    /**
     * @param value a non-negative integer
     * @param length the length to left-pad to with zeros, or 0 for the minimal length
     * @return the unsigned big-endian bytes of value
     */
    static byte[] unsigned(final BigInteger value, final int length)
    {
        // toByteArray is two's complement and adds a 0x00 sign byte when the top bit is set. For
        // example, a 2048-bit modulus comes back as 257 bytes, and this step trims it to 256.
        byte[] bytes = value.toByteArray();
        // The length check keeps a lone zero byte, so a value of zero gives one byte rather than
        // an empty array.
        if (bytes.length > 1 && bytes[0] == 0)
        {
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        // A length of 0 never pads, and a value longer than length is returned unchanged rather
        // than truncated.
        if (bytes.length < length)
        {
            byte[] padded = new byte[length];
            System.arraycopy(bytes, 0, padded, length - bytes.length, bytes.length);
            bytes = padded;
        }
        return bytes;
    }
}
