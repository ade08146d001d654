package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jose.JOSEUtil;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWBody;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Mac;

/**
 * Parses compact JWS-signed JSON Web Tokens (RFC 7515, RFC 7519) and, unless turned off, verifies the
 * signature (HS*, RS*, PS*, ES*) and checks "exp" and "nbf" with a 60 second clock skew.
 *
 * @param <H> the header type
 * @param <C> the claims type
 */
public abstract class SignedJWTFactory<H extends JWBody, C extends JWTClaims>
{
    private static final long CLOCK_SKEW_SECONDS = 60;

    private boolean m_validate = true;
    private boolean m_verify = true;

    /**
     * @param validate true (the default) to refuse tokens that are expired or not yet valid
     */
    public void setValidate(final boolean validate)
    {
        m_validate = validate;
    }

    /**
     * @param verify true (the default) to verify the signature
     */
    public void setVerify(final boolean verify)
    {
        m_verify = verify;
    }

    /**
     * @return a new empty header
     */
    protected abstract H newHeader();

    /**
     * @return a new empty claims set
     */
    protected abstract C newClaims();

    /**
     * @param compact the compact serialization header.payload.signature
     * @param algValidator checks "alg" (may be null)
     * @param keySelector gives the verification key (may be null when verification is off)
     * @return the parsed token
     * @throws JWValidationException if the token is malformed, its signature does not verify, or it is
     *         expired or not yet valid
     * @throws JSONParseException if the header or payload is not JSON
     */
    public SignedJWT<H, C> newInstance(final String compact, final JOSEAlgValidator algValidator,
        final JOSEKeySelector keySelector) throws JWValidationException, JSONParseException
    {
        // The limit -1 keeps trailing empty strings. So "a.b." has 3 parts with an empty
        // signature, while "a.b" has 2 and is refused. Null input gives 0 parts and the same
        // error.
        String[] parts = compact != null ? compact.split("\\.", -1) : new String[0];
        if (parts.length != 3)
        {
            throw new JWValidationException("A compact JWS has 3 parts, found " + parts.length);
        }
        // Header and claims are parsed before anything is checked, so malformed JSON fails with
        // JSONParseException even when verification is off.
        H header = newHeader();
        JOSEUtil.parseBody(parts[0], "JWS header", header);
        C claims = newClaims();
        JOSEUtil.parseBody(parts[1], "JWT claims", claims);
        byte[] signature = JOSEUtil.decodePart(parts[2], "JWS signature");

        String alg = header.getStringValue("alg");
        if (alg == null)
        {
            throw new JWValidationException("JWS header has no \"alg\"");
        }
        // A null validator accepts any "alg", including ones that verify() then refuses.
        if (algValidator != null)
        {
            algValidator.validate(alg);
        }
        if (m_verify)
        {
            if (keySelector == null)
            {
                throw new JWValidationException("No key selector to verify the JWS");
            }
            // The signing input is the two encoded parts exactly as received. Re-encoding the
            // parsed header or claims would change the bytes and break verification.
            byte[] signingInput = (parts[0] + '.' + parts[1]).getBytes(StandardCharsets.US_ASCII);
            if (!verify(alg, keySelector.selectKey(header), signingInput, signature))
            {
                throw new JWValidationException("Invalid JWS signature");
            }
        }
        // Time checks run only after the signature has verified. So a token with a bad signature
        // reports the signature, not its expiry.
        if (m_validate)
        {
            long now = System.currentTimeMillis() / 1000;
            long exp = claims.getExpiration();
            long nbf = claims.getNotBefore();
            // A token is expired once now is 60 s past exp: with exp 1000, now 1059 passes and
            // 1060 fails. A missing or negative exp is not checked.
            if (exp >= 0 && now - CLOCK_SKEW_SECONDS >= exp)
            {
                throw new JWValidationException("JWT expired");
            }
            // A token is not yet valid while now is more than 60 s before nbf: with nbf 1000, now
            // 939 fails and 940 passes.
            if (nbf >= 0 && now + CLOCK_SKEW_SECONDS < nbf)
            {
                throw new JWValidationException("JWT not yet valid");
            }
        }
        return new SignedJWT<>(header, claims);
    }

    /**
     * Only MAC and signature algorithms are accepted. A GeneralSecurityException becomes a
     * JWValidationException, while a signature that does not match just returns false.
     */
    private static boolean verify(final String alg, final Key key, final byte[] input, final byte[] signature)
        throws JWValidationException
    {
        JWA.Kind kind = JWA.getKind(alg);
        if (kind != JWA.Kind.MAC && kind != JWA.Kind.SIGNATURE)
        {
            throw new JWValidationException("Unsupported JWS algorithm \"" + alg + "\"");
        }
        try
        {
            JWA.checkKey(alg, key);
            if (kind == JWA.Kind.MAC)
            {
                Mac mac = Mac.getInstance(JWA.toJava(alg));
                mac.init(key);
                // Unlike Arrays.equals, this comparison does not stop at the first differing byte.
                return MessageDigest.isEqual(mac.doFinal(input), signature);
            }
            if (!(key instanceof PublicKey))
            {
                throw new JWValidationException("Algorithm \"" + alg + "\" needs a public key");
            }
            Signature sig = Signature.getInstance(JWA.toJava(alg));
            // PSS parameters must be set before any data is fed. Other algorithms have none.
            if (JWA.getPSSParameterSpec(alg) != null)
            {
                sig.setParameter(JWA.getPSSParameterSpec(alg));
            }
            sig.initVerify((PublicKey) key);
            sig.update(input);
            byte[] encoded = signature;
            // JOSE sends an ECDSA signature as fixed-width R||S, while JCA verifies a DER
            // SEQUENCE, hence the conversion.
            if (JWA.toJava(alg).endsWith("withECDSA"))
            {
                // Each half is the key size rounded up to bytes. 256 bits gives n = 32 and a
                // 64-byte signature; 521 bits gives n = 66 and 132 bytes. A wrong length is
                // reported as an invalid signature.
                int n = (JWA.getKeySizeBits(alg) + 7) / 8;
                if (signature.length != 2 * n)
                {
                    return false;
                }
                encoded = rawToDer(signature, n);
            }
            return sig.verify(encoded);
        }
        catch (GeneralSecurityException e)
        {
            throw new JWValidationException("Cannot verify JWS signature: " + e.getMessage(), e);
        }
    }

    /**
     * Converts a JOSE ECDSA signature R||S to the DER SEQUENCE of two INTEGERs that JCA expects.
     */
    private static byte[] rawToDer(final byte[] raw, final int n)
    {
        byte[] r = derInteger(Arrays.copyOfRange(raw, 0, n));
        byte[] s = derInteger(Arrays.copyOfRange(raw, n, 2 * n));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        int len = r.length + s.length;
        // With n up to 66, each INTEGER is at most 69 bytes and both together at most 138. So the
        // length always fits one byte, with the 0x81 prefix from 128 up.
        if (len >= 0x80)
        {
            out.write(0x81);
        }
        out.write(len);
        out.write(r, 0, r.length);
        out.write(s, 0, s.length);
        return out.toByteArray();
    }

    private static byte[] derInteger(final byte[] unsigned)
    {
        int start = 0;
        // Leading zero bytes are dropped, but at least one byte is kept, so a zero value encodes
        // as 02 01 00.
        while (start < unsigned.length - 1 && unsigned[start] == 0)
        {
            start++;
        }
        // A set top bit would read as negative in DER, so a 0x00 byte is put in front: 0x80
        // becomes 02 02 00 80.
        boolean pad = (unsigned[start] & 0x80) != 0;
        int len = unsigned.length - start + (pad ? 1 : 0);
        byte[] out = new byte[len + 2];
        out[0] = 0x02;
        out[1] = (byte) len;
        System.arraycopy(unsigned, start, out, 2 + (pad ? 1 : 0), unsigned.length - start);
        return out;
    }
}
