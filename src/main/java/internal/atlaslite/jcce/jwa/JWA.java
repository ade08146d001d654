package internal.atlaslite.jcce.jwa;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * The JSON Web Algorithms registry (RFC 7518): maps JOSE algorithm names to their kind, JCA name and
 * key size, and checks keys against them. Lookups ignore case.
 */
public final class JWA
{
    /** What an algorithm does. */
    public enum Kind
    {
        /**
         * NONE is for "none" and DIRECT is for "dir"; neither takes a key.
         */
        MAC, SIGNATURE, KEY_WRAP, KEY_AGREEMENT, DIRECT, CONTENT_ENCRYPTION, NONE
    }

    /**
     * The minimum modulus length checkKey applies to every RSA algorithm.
     */
    private static final int MIN_RSA_BITS = 2048;
    /**
     * Keyed by upper-case name. It is filled only by the static initializer and never changed
     * afterwards.
     */
    private static final Map<String, Alg> s_algs = new HashMap<>();
    /**
     * Maps the JOSE curve name to the standard name that ECGenParameterSpec accepts.
     */
    private static final Map<String, String> s_curves = new HashMap<>();

    static
    {
        for (int bits : new int[] {256, 384, 512})
        {
            // For HMAC, keyBits is the minimum key length, which equals the hash length: HS384
            // needs at least 384 bits.
            add("HS" + bits, Kind.MAC, "HmacSHA" + bits, bits, null);
            // RSA entries store 0 bits; checkKey applies MIN_RSA_BITS to them instead.
            add("RS" + bits, Kind.SIGNATURE, "SHA" + bits + "withRSA", 0, "RSA");
            // All three PS algorithms share one JCA name; getPSSParameterSpec chooses the hash.
            add("PS" + bits, Kind.SIGNATURE, "RSASSA-PSS", 0, "RSA");
            // ES512 uses curve P-521, so its size is 521 and not 512.
            add("ES" + bits, Kind.SIGNATURE, "SHA" + bits + "withECDSA", bits == 512 ? 521 : bits, "EC");
        }
        for (int bits : new int[] {128, 192, 256})
        {
            // For AES algorithms, keyBits is the exact key length: A192KW needs a 192-bit
            // (24-byte) key.
            add("A" + bits + "KW", Kind.KEY_WRAP, "AESWrap", bits, null);
            add("A" + bits + "GCMKW", Kind.KEY_WRAP, "AES/GCM/NoPadding", bits, null);
            // Stores the size of the wrapping key; the key itself is EC.
            add("ECDH-ES+A" + bits + "KW", Kind.KEY_WRAP, "ECDH", bits, "EC");
            add("A" + bits + "GCM", Kind.CONTENT_ENCRYPTION, "AES/GCM/NoPadding", bits, null);
        }
        add("RSA1_5", Kind.KEY_WRAP, "RSA/ECB/PKCS1Padding", 0, "RSA");
        add("RSA-OAEP", Kind.KEY_WRAP, "RSA/ECB/OAEPWithSHA-1AndMGF1Padding", 0, "RSA");
        add("RSA-OAEP-256", Kind.KEY_WRAP, "RSA/ECB/OAEPWithSHA-256AndMGF1Padding", 0, "RSA");
        add("ECDH-ES", Kind.KEY_AGREEMENT, "ECDH", 0, "EC");
        // No JCA name and no key.
        add("dir", Kind.DIRECT, null, 0, null);
        add("none", Kind.NONE, null, 0, null);
        // Keys are upper case, to match the upper-casing lookup in getECParameterSpec.
        s_curves.put("P-256", "secp256r1");
        s_curves.put("P-384", "secp384r1");
        s_curves.put("P-521", "secp521r1");
    }

    private JWA()
    {
    }

    /**
     * @param alg a JOSE algorithm name
     * @return true for the HMAC algorithms HS256, HS384 and HS512
     */
    public static boolean isMacAlgorithm(final String alg)
    {
        return getKind(alg) == Kind.MAC;
    }

    /**
     * @param alg a JOSE algorithm name
     * @return true for the key-wrapping (key-encryption) algorithms, symmetric or asymmetric
     */
    public static boolean isKeyWrappingAlgorithm(final String alg)
    {
        return getKind(alg) == Kind.KEY_WRAP;
    }

    /**
     * @param alg a JOSE algorithm name
     * @return true for the content-encryption algorithms (A128GCM, A192GCM, A256GCM)
     */
    public static boolean isContentEncryptionAlgorithm(final String alg)
    {
        return getKind(alg) == Kind.CONTENT_ENCRYPTION;
    }

    /**
     * @param alg a JOSE algorithm name
     * @return true for algorithms that use a public/private key pair (RSA or EC)
     */
    public static boolean isAsymmetricKeyAlgorithm(final String alg)
    {
        Alg a = get(alg);
        // True for RS*, PS*, ES*, RSA1_5, RSA-OAEP*, ECDH-ES and ECDH-ES+A*KW.
        return a != null && a.m_keyType != null;
    }

    /**
     * @param alg a JOSE algorithm name
     * @return the kind of the algorithm, or null when unknown
     */
    public static Kind getKind(final String alg)
    {
        Alg a = get(alg);
        return a != null ? a.m_kind : null;
    }

    /**
     * @param alg a JOSE algorithm name
     * @return the JCA name (Mac, Signature, Cipher or KeyAgreement algorithm), or null when unknown or
     *         when the algorithm has none ("dir", "none")
     */
    public static String toJava(final String alg)
    {
        Alg a = get(alg);
        return a != null ? a.m_java : null;
    }

    /**
     * @param alg a JOSE algorithm name
     * @return the symmetric key size in bits (the minimum for HMAC, the curve size for ES*), or 0 when
     *         the algorithm has none
     */
    public static int getKeySizeBits(final String alg)
    {
        Alg a = get(alg);
        // Examples: "ES512" gives 521 and "RS256" gives 0.
        return a != null ? a.m_keyBits : 0;
    }

    /**
     * @param alg a JOSE signature algorithm name
     * @return the PSS parameters for PS256/384/512, else null
     */
    public static PSSParameterSpec getPSSParameterSpec(final String alg)
    {
        // Null becomes "", so it returns null instead of throwing.
        String name = alg != null ? alg.toUpperCase(Locale.ROOT) : "";
        // Ensures the name is PS256, PS384 or PS512, so the suffix always parses as an integer.
        if (!name.startsWith("PS") || get(name) == null)
        {
            return null;
        }
        int bits = Integer.parseInt(name.substring(2));
        String digest = "SHA-" + bits;
        // For PS384: SHA-384 digest, MGF1 with SHA-384, a 48-byte salt (384 / 8) and trailer field
        // 1.
        return new PSSParameterSpec(digest, "MGF1", new MGF1ParameterSpec(digest), bits / 8, 1);
    }

    /**
     * @param nistCurve a JOSE curve name: "P-256", "P-384" or "P-521"
     * @return the curve parameters, or null for another curve or when the provider cannot make them
     */
    public static ECParameterSpec getECParameterSpec(final String nistCurve)
    {
        String name = nistCurve != null ? s_curves.get(nistCurve.toUpperCase(Locale.ROOT)) : null;
        if (name == null)
        {
            return null;
        }
        try
        {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec(name));
            return params.getParameterSpec(ECParameterSpec.class);
        }
        catch (GeneralSecurityException e)
        {
            // A provider failure gives null, the same as an unknown curve.
            return null;
        }
    }

    /**
     * @param spec EC curve parameters
     * @return the JOSE curve name ("P-256", "P-384", "P-521") for the field size, or null
     */
    public static String getCurveName(final ECParameterSpec spec)
    {
        // The field size is 521 for P-521, not 512. spec must not be null.
        switch (spec.getCurve().getField().getFieldSize())
        {
            case 256:
                return "P-256";
            case 384:
                return "P-384";
            case 521:
                return "P-521";
            default:
                return null;
        }
    }

    /**
     * Checks that a key suits an algorithm: the exact size for AES algorithms (and that the JVM allows
     * it), at least the hash size for HMAC, RSA keys of at least 2048 bits, EC keys on the curve of ES*.
     *
     * @param alg a JOSE algorithm name
     * @param key the key
     * @throws JWAInvalidKeyException if the algorithm is unknown or the key does not suit it
     */
    public static void checkKey(final String alg, final Key key) throws JWAInvalidKeyException
    {
        Alg a = get(alg);
        if (a == null)
        {
            throw new JWAInvalidKeyException("Unsupported algorithm \"" + alg + "\"");
        }
        // "dir" and "none" need a null key and refuse any other.
        if (a.m_kind == Kind.NONE || a.m_kind == Kind.DIRECT)
        {
            if (key != null)
            {
                throw new JWAInvalidKeyException("Algorithm \"" + alg + "\" takes no key");
            }
            return;
        }
        if (key == null)
        {
            throw new JWAInvalidKeyException("Algorithm \"" + alg + "\" needs a key");
        }
        if ("RSA".equals(a.m_keyType))
        {
            // A non-RSA key gets the same message as an RSA key that is too short.
            if (!(key instanceof RSAKey) || ((RSAKey) key).getModulus().bitLength() < MIN_RSA_BITS)
            {
                throw new JWAInvalidKeyException("Algorithm \"" + alg + "\" needs an RSA key of at least "
                    + MIN_RSA_BITS + " bits");
            }
        }
        else if ("EC".equals(a.m_keyType))
        {
            if (!(key instanceof ECKey))
            {
                throw new JWAInvalidKeyException("Algorithm \"" + alg + "\" needs an EC key");
            }
            int field = ((ECKey) key).getParams().getCurve().getField().getFieldSize();
            // Only ES* is tied to one curve; the ECDH algorithms accept an EC key on any curve
            // here.
            if (a.m_kind == Kind.SIGNATURE && field != a.m_keyBits)
            {
                throw new JWAInvalidKeyException("EC key on a " + field + "-bit curve does not suit \""
                    + alg + "\"");
            }
        }
        else
        {
            byte[] encoded = key.getEncoded();
            // The size comes from the encoded bytes: a 32-byte key counts as 256 bits. A key with
            // no encoding counts as 0 and fails.
            int bits = encoded != null ? encoded.length * 8 : 0;
            // HMAC needs at least keyBits; AES needs exactly keyBits. For example, HS256 accepts
            // 64 bytes, but A128GCM needs exactly 16.
            if (a.m_kind == Kind.MAC ? bits < a.m_keyBits : bits != a.m_keyBits)
            {
                throw new JWAInvalidKeyException("Algorithm \"" + alg + "\" needs a key of "
                    + (a.m_kind == Kind.MAC ? "at least " : "") + a.m_keyBits + " bits, got " + bits);
            }
            if (a.m_kind != Kind.MAC)
            {
                // Every symmetric algorithm except HMAC is AES, so this checks the size against
                // the JVM's crypto policy.
                checkAllowedKeyLength("AES", a.m_keyBits);
            }
        }
    }

    /**
     * @param javaAlg a JCA cipher algorithm name
     * @param bits a key size
     * @throws JWAInvalidKeyException if the JVM's policy does not allow keys of this size
     */
    public static void checkAllowedKeyLength(final String javaAlg, final int bits) throws JWAInvalidKeyException
    {
        try
        {
            if (Cipher.getMaxAllowedKeyLength(javaAlg) < bits)
            {
                throw new JWAInvalidKeyException(bits + "-bit " + javaAlg + " keys are not allowed in this JVM");
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            // An unknown cipher name is reported as an invalid key, with the cause kept.
            throw new JWAInvalidKeyException("Cannot check " + javaAlg + " key size", e);
        }
    }

    private static Alg get(final String alg)
    {
        // Trimmed and upper-cased, so " hs256 " finds HS256. Null finds nothing.
        return alg != null ? s_algs.get(alg.trim().toUpperCase(Locale.ROOT)) : null;
    }

    private static void add(final String name, final Kind kind, final String java, final int keyBits,
        final String keyType)
    {
        // Stored upper case to match get(): "dir" is stored as "DIR". Adding the same name again
        // replaces the entry.
        s_algs.put(name.toUpperCase(Locale.ROOT), new Alg(kind, java, keyBits, keyType));
    }

    private static final class Alg
    {
        private final Kind m_kind;
        private final String m_java;
        private final int m_keyBits;
        private final String m_keyType;

        Alg(final Kind kind, final String java, final int keyBits, final String keyType)
        {
            m_kind = kind;
            m_java = java;
            m_keyBits = keyBits;
            m_keyType = keyType;
        }
    }
}
