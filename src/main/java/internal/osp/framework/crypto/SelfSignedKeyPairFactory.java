package internal.osp.framework.crypto;

import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.util.CertificateUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.crypto.fips.FipsUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAGenParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import reloc.org.bouncycastle.asn1.x500.X500Name;
import reloc.org.bouncycastle.asn1.x509.Extension;
import reloc.org.bouncycastle.asn1.x509.KeyUsage;
import reloc.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import reloc.org.bouncycastle.cert.X509v3CertificateBuilder;
import reloc.org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import reloc.org.bouncycastle.operator.ContentSigner;
import reloc.org.bouncycastle.operator.OperatorCreationException;
import reloc.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Generates key pairs and self-signed certificates.
 */
@SuppressWarnings("deprecation")
public abstract class SelfSignedKeyPairFactory
{
    //
    // Private Constants
    //

    /**
     * Milliseconds in one day.
     */
    private static final long MS_PER_DAY = 86400000L;

    /**
     * Map of {@linkplain CertificateUtil.KeyUsage}s to BC {@linkplain KeyUsage} bits.
     */
    private static final Map<? extends CertificateUtil.KeyUsage, ? extends Integer> KU_TO_BITS;

    /**
     * Map of NIST elliptic curve names to SUN elliptic curve names.
     */
    private static final Map<? extends String, ? extends String> NIST_TO_SUN_EC_NAME;

    static
    {
        // These are Bouncy Castle KeyUsage bit values. Bit 0 (digitalSignature) is the high bit of
        // the first byte, and bit 8 (decipherOnly) falls into the second byte, hence 0x8000. For
        // example, DIGITAL_SIGNATURE plus KEY_ENCIPHERMENT gives 0x80 | 0x20 = 0xA0.
        KU_TO_BITS = CollectionUtil.finalHashMap(
                CollectionUtil.newEntry(CertificateUtil.KeyUsage.DIGITAL_SIGNATURE, Integer.valueOf(0x80)),
                CollectionUtil.newEntry(CertificateUtil.KeyUsage.NON_REPUDIATION, Integer.valueOf(0x40)),
                CollectionUtil.newEntry(CertificateUtil.KeyUsage.KEY_ENCIPHERMENT, Integer.valueOf(0x20)),
                CollectionUtil.newEntry(CertificateUtil.KeyUsage.DATA_ENCIPHERMENT, Integer.valueOf(0x10)),
                CollectionUtil.newEntry(CertificateUtil.KeyUsage.KEY_AGREEMENT, Integer.valueOf(0x08)),
                CollectionUtil.newEntry(CertificateUtil.KeyUsage.KEY_CERTSIGN, Integer.valueOf(0x04)),
                CollectionUtil.newEntry(CertificateUtil.KeyUsage.CRL_SIGN, Integer.valueOf(0x02)),
                CollectionUtil.newEntry(CertificateUtil.KeyUsage.ENCIPHER_ONLY, Integer.valueOf(0x01)),
                CollectionUtil.newEntry(CertificateUtil.KeyUsage.DECIPHER_ONLY, Integer.valueOf(0x8000)));

        // The keys must cover every curve name the EC switch in generateKeyPair can produce. The
        // fallback ECGenParameterSpec needs the SEC names in the values.
        NIST_TO_SUN_EC_NAME = CollectionUtil.finalHashMap(
                CollectionUtil.newEntry("P-192", "secp192r1"),
                CollectionUtil.newEntry("P-224", "secp224r1"),
                CollectionUtil.newEntry("P-256", "secp256r1"),
                CollectionUtil.newEntry("P-384", "secp384r1"),
                CollectionUtil.newEntry("P-521", "secp521r1"));
    }

    //
    // Singleton Implementation
    //

    private static final SelfSignedKeyPairFactory SINGLETON;

    /**
     * Static initializers run in textual order, so both maps above are ready before the singleton
     * is built.
     */
    static
    {
        try
        {
            SINGLETON = new FactoryImpl();
        }
        catch (GeneralSecurityException gsEx)
        {
            // A static initializer cannot throw a checked exception. If the FIPS SecureRandom
            // cannot be created, class initialization fails and every later use of the class fails
            // too.
            throw new RuntimeException(gsEx);
        }
    }

    //
    // Members
    //

    private final SecureRandom m_secureRandom;

    //
    // Constructor
    //

    /**
     * Constructor.
     *
     * @throws GeneralSecurityException if a FIPS {@link SecureRandom} could not be created.
     */
    private SelfSignedKeyPairFactory() throws GeneralSecurityException
    {
        // One SecureRandom serves every key pair, serial number and later call on the singleton.
        m_secureRandom = FipsUtil.getInstance().getSecureRandom();
    }

    //
    // Public Methods
    //

    /**
     * Get the singleton instance of this factory.
     *
     * @return The singleton instance of this factory.
     */
    public static SelfSignedKeyPairFactory getInstance()
    {
        return SINGLETON;
    }

    /**
     * Generate a key pair and a self-signed certificate.
     *
     * @param subjectDn The subject DN (and issuer DN) of the certificate, as an X.500 distinguished name string.
     * @param algorithm An algorithm name: "RSA", "EC", or "DSA".
     * @param keySize The key size in bits. For elliptic curve, the key size is converted to a NIST curve name:
     *  <table>
     *      <tr><th>Key Size</th><th>Curve Name</th></tr>
     *      <tr><td>192</td><td>P-192</td></tr>
     *      <tr><td>224</td><td>P-224</td></tr>
     *      <tr><td>256</td><td>P-256</td></tr>
     *      <tr><td>384</td><td>P-384</td></tr>
     *      <tr><td>521</td><td>P-521</td></tr>
     *  </table>
     *                  The curve parameters are taken from {@link JWA}, or else an {@link ECGenParameterSpec}
     *                  is created.
     * @param signatureAlgorithm The signature algorithm, such as "MD5" or "SHA-256". "SHA-256" is used if
     *                           a <code>null</code> or empty value is specified. If "with" is found in it, it is
     *                           used as is. If no "with" is found, the name is made specific by
     *                           <code>algorithm</code>.
     * @param validityDays The number of days, starting today, the certificate is valid. Also used to
     *  generate end date.
     * @param keyUsage The intended key usages. PKIX mandates this certificate extension on CAs and should be on
     *  certificates intended for SSL/TLS. Invoke {@link #getUsageBits(Collection)} to populate this argument.
     * @param critical If <code>true</code>, the <i>key usage</i> extension is considered critical by PKIX.
     *
     * @return The generated key pair and self-signed certificate (public key included in the certificate).
     *
     * @throws GeneralSecurityException If there was an error generating the key pair or certificate.
     *
     * @see #getUsageBits(Collection)
     */
    public KeyCertData generateKeyPair(final String subjectDn, final String algorithm, final int keySize,
            final String signatureAlgorithm, final int validityDays, final int keyUsage, final boolean critical)
            throws GeneralSecurityException
    {
        //
        // Create an algorithm parameter generator.
        //

        AlgorithmParameterSpec ks;

        // If this is RSA,
        if ("RSA".equals(algorithm))
        {
            // F4 is the public exponent 65537, and keySize is the modulus length, for example
            // 2048.
            ks = new RSAKeyGenParameterSpec(keySize, RSAKeyGenParameterSpec.F4);
        }
        // If this is DSA,
        else if ("DSA".equals(algorithm))
            ks = new DSAGenParameterSpec(keySize, ((keySize <= 1024) ? 160 : 224));
        // If this is EC,
        else if ("EC".equals(algorithm))
        {
            // Convert key size to curve name.
            final String nistCurveName;
            // Only these five sizes are accepted. Note that the largest is 521, not 512, and any
            // other size throws IllegalArgumentException.
            switch (keySize)
            {
                case 192:
                    nistCurveName = "P-192";
                    break;
                case 224:
                    nistCurveName = "P-224";
                    break;
                case 256:
                    nistCurveName = "P-256";
                    break;
                case 384:
                    nistCurveName = "P-384";
                    break;
                case 521:
                    nistCurveName = "P-521";
                    break;
                default:
                    throw new IllegalArgumentException("Key size " + keySize + " not supported for " + algorithm + " " +
                            "algorithm.");
            }

            // Try to get the EC curve parameters from JWA.
            ks = JWA.getECParameterSpec(nistCurveName);
            // The JWA spec is preferred. Only when it is null is the curve chosen by name, leaving
            // the provider to supply its parameters.
            if (ks == null)
            {
                //
                // That didn't work. Create a regular curve specification.
                //

                // Map the NIST curve name.
                final String curveName = NIST_TO_SUN_EC_NAME.get(nistCurveName);
                if (!StringUtil.isDefined(curveName))
                    throw new IllegalArgumentException("Unsupported curve name: " + nistCurveName);

                // Create the generator.
                ks = new ECGenParameterSpec(curveName);
            }
        }
        else
            throw new NoSuchAlgorithmException("Unsupported algorithm " + algorithm);

        return generateKeyPair(subjectDn, algorithm, ks, signatureAlgorithm, validityDays, keyUsage, critical);
    }

    /**
     * Generate a key pair and a self-signed certificate. This will use the provided {@link AlgorithmParameterSpec}
     * to generate the key pair. The signature will be made with the private key of the generated key pair.
     *
     * @param subjectDn The subject DN (and issuer DN) of the certificate, as an X.500 distinguished name string.
     * @param algorithm An algorithm name, such as "RSA", "EC", or "DSA".
     * @param ks <b>Required</b> parameters for key generation. This must match the parameters supported by
     *           the specified <b>algorithm</b>.
     * @param signatureAlgorithm The signature algorithm, such as "MD5" or "SHA-256". "SHA-256" is used if
     *                           a <code>null</code> or empty value is specified. If "with" is found in it, it is
     *                           used as is. If no "with" is found, the name is made specific by
     *                           <code>algorithm</code>.
     * @param validityDays The number of days, starting today, the certificate is valid. Also used to
     *  generate end date.
     * @param keyUsage The intended key usages. PKIX mandates this certificate extension on CAs and should be on
     *  certificates intended for SSL/TLS. Invoke {@link #getUsageBits(Collection)} to populate this argument.
     * @param critical If <code>true</code>, the <i>key usage</i> extension is considered critical by PKIX.
     *
     * @return The generated key pair and self-signed certificate (public key included in the certificate).
     *
     * @throws GeneralSecurityException If there was an error generating the key pair or certificate.
     *
     * @see #getUsageBits(Collection)
     */
    public abstract KeyCertData generateKeyPair(final String subjectDn, final String algorithm,
            final AlgorithmParameterSpec ks, final String signatureAlgorithm, final int validityDays,
            final int keyUsage, final boolean critical) throws GeneralSecurityException;

    /**
     * Get the specified key usages as BC key usage bits.
     *
     * @param greenHatKUs The intended key usages, specified as {@linkplain CertificateUtil.KeyUsage} values.
     *  May be <code>null</code> for no key usages.
     *
     * @return The key usages represented as BC bit data.
     */
    public int getUsageBits(final Collection<? extends CertificateUtil.KeyUsage> greenHatKUs)
    {
        // Start with no bits.
        int bitData = 0x0000;

        // If there's data,
        if (!CollectionUtil.isEmpty(greenHatKUs))
        {
            // For each key usage,
            for (CertificateUtil.KeyUsage greenHatKU : greenHatKUs)
                bitData |= KU_TO_BITS.get(greenHatKU).intValue();
        }

        return bitData;
    }

    /**
     * Generate a key pair and a self-signed certificate. The certificate data will be loaded from the provided
     * certificate. This is a simple convenience method to translate the provided certificate to a
     * call to
     * {@linkplain #generateKeyPair(String, String, AlgorithmParameterSpec,
     * String, int, int, boolean)}.
     * The new certificate copies the subject, key parameters, validity period, signature algorithm and key usages
     * of the provided certificate; other extensions are not copied.
     *
     * @param pattern The certificate that acts as a pattern for the new self-signed certificate.
     *
     * @return The generated key pair and self-signed certificate (public key included in the certificate).
     *
     * @throws GeneralSecurityException If the key algorithm is not supported or there was an error generating
     *  the key pair or certificate.
     *
     * @see #generateKeyPair(String, String, AlgorithmParameterSpec, String, int, int,
     * boolean)
     */
    public KeyCertData generateKeyPair(final X509Certificate pattern)
            throws GeneralSecurityException
    {
        final AlgorithmParameterSpec keyGenParams;

        // Determine algorithm type and create a generator.
        switch (pattern.getPublicKey().getAlgorithm())
        {
            case "RSA":
                // Only the modulus length is taken from the pattern. The new key always uses
                // exponent F4, whatever exponent the pattern has.
                keyGenParams = new RSAKeyGenParameterSpec(((RSAPublicKey)pattern.getPublicKey()).getModulus()
                        .bitLength(), RSAKeyGenParameterSpec.F4);
                break;
            case "DSA":
                final DSAParams params = ((DSAPublicKey)pattern.getPublicKey()).getParams();
                // Only the p and q lengths are copied, for example 2048 and 224. Fresh domain
                // parameters are generated rather than reusing the pattern's p, q and g.
                keyGenParams = new DSAGenParameterSpec(params.getP().bitLength(), params.getQ().bitLength());
                break;
            case "EC":
                // The pattern's full curve parameters are reused, so the new key is on the same
                // curve.
                keyGenParams = ((ECPublicKey)pattern.getPublicKey()).getParams();
                break;
            default:
                throw new NoSuchAlgorithmException("Unsupported algorithm " + pattern.getPublicKey().getAlgorithm());
        }

        // Copy subject.
        final String subjectDN = pattern.getSubjectDN().toString();

        // Copy validity.
        final int validityDays = (int)(
                (pattern.getNotAfter().getTime() - pattern.getNotBefore().getTime()) / MS_PER_DAY);

        // Determine key usages.
        final Collection<String> extensions = pattern.getCriticalExtensionOIDs();
        // getCriticalExtensionOIDs returns null when there are no critical extensions. An empty
        // list lets the contains() check below run without a null test.
        final Collection<String> criticalOIDs;
        if (extensions != null)
            criticalOIDs = extensions;
        else
            criticalOIDs = Collections.emptyList();

        //
        // Process key usage extension.
        //

        int usageBits = 0x0;
        boolean critical = false;

        // The key usage is null if the certificate has no key usage extension.
        final boolean[] ku = pattern.getKeyUsage();
        // Without a key usage extension, usageBits stays 0 and critical stays false, so the new
        // certificate gets no key usage extension.
        if (ku != null)
        {
            // Determine whether the extension is critical.
            critical = criticalOIDs.contains(Extension.keyUsage.getId());

            // Copy over each key usage.
            int bitIndex = 0;
            Collection<CertificateUtil.KeyUsage> keyUsages = new ArrayList<>(ku.length);
            for (boolean mult : ku)
            {
                // If this is set,
                if (mult)
                {
                    // Get the key usage.
                    CertificateUtil.KeyUsage keyUsage = CertificateUtil.KeyUsage.DIGITAL_SIGNATURE.fromIndex(bitIndex);
                    // A fromIndex result of DIGITAL_SIGNATURE is kept only when bitIndex is that
                    // usage's own index. At any other index it is dropped.
                    if ((keyUsage != CertificateUtil.KeyUsage.DIGITAL_SIGNATURE) ||
                            (bitIndex == CertificateUtil.KeyUsage.DIGITAL_SIGNATURE.getIndex()))
                    {
                        keyUsages.add(keyUsage);
                    }
                }

                // Count bits regardless.
                ++bitIndex;
            }

            // This round-trips the pattern's boolean array through KU_TO_BITS, so the new
            // extension carries the same usages as the pattern.
            usageBits = getUsageBits(keyUsages);
        }

        // Determine signature algorithm.
        final String signatureAlgorithm = pattern.getSigAlgName();

        // Validity is the pattern's span truncated to whole days, starting from now rather than
        // the pattern's start. For example, 365 days and 23 hours gives 365. The pattern's JCA
        // signature name contains "with", so it is used as is.
        return generateKeyPair(subjectDN, pattern.getPublicKey().getAlgorithm(), keyGenParams,
                signatureAlgorithm, validityDays, usageBits, critical);
    }

    /**
     * Get the {@link SecureRandom} instance to use for generating key pairs. All implementations of
     * this class should use this method to ensure the same (FIPS) pseudo-random number generator is used
     * for all key pairs.
     *
     * @return The {@link SecureRandom} instance to use for generating key pairs.
     */
    protected SecureRandom getSecureRandom()
    {
        return m_secureRandom;
    }

    //
    // Private Implementation Classes
    //

    /**
     * An implementation of {@link SelfSignedKeyPairFactory} that uses Bouncy Castle to
     * build the X.509 certificates and JCA to generate the key pair.
     */
    private static class FactoryImpl extends SelfSignedKeyPairFactory
    {
        /**
         * This calls the private superclass constructor, which creates the SecureRandom. Being
         * private, that constructor lets only nested classes extend the factory.
         */
        FactoryImpl()
                throws GeneralSecurityException
        {
        }

        /**
         * A null or empty signature algorithm becomes "SHA-256". A name without "with", matched
         * ignoring case, gets "with" plus the key algorithm appended. For example, "SHA-256" with
         * "RSA" becomes "SHA-256withRSA".
         */
        @Override
        public KeyCertData generateKeyPair(final String subjectDn, final String algorithm,
                final AlgorithmParameterSpec ks, final String signatureAlgorithm, final int validityDays,
                final int keyUsage, final boolean critical) throws GeneralSecurityException
        {
            //
            // Generate key pair.
            //

            String sigAlgorithm = signatureAlgorithm;
            if (!StringUtil.isDefined(sigAlgorithm))
                sigAlgorithm = "SHA-256";

            // The key pair generator uses the default provider for the algorithm, but its
            // randomness always comes from the shared FIPS SecureRandom.
            final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm);
            keyPairGenerator.initialize(ks, getSecureRandom());
            final KeyPair keyPair = keyPairGenerator.generateKeyPair();

            //
            // Build certificate.
            //

            final X500Name x500Name = new X500Name(new X500Principal(subjectDn).getName());
            final BigInteger serialNumber = BigInteger.valueOf(getSecureRandom().nextLong());
            final Date startDate = new Date();
            // The long times int product cannot overflow for any int day count. For example, 365
            // days adds 31,536,000,000 ms.
            final Date endDate = new Date(startDate.getTime() + MS_PER_DAY * validityDays);
            final SubjectPublicKeyInfo subPubKeyInfo =
                    SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());

            // Issuer and subject are the same name, and the certificate is signed with the new
            // private key, which makes it self-signed. X500Principal rejects a malformed DN string
            // with IllegalArgumentException.
            final X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(x500Name, serialNumber,
                    startDate, endDate, x500Name, subPubKeyInfo);
            try
            {
                // Use key usage bits.
                if (keyUsage != 0)
                    certificateBuilder.addExtension(Extension.keyUsage, critical, new KeyUsage(keyUsage));

                // Add a subject key identifier derived from the public key.
                JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
                certificateBuilder.addExtension(Extension.subjectKeyIdentifier, false,
                        extUtils.createSubjectKeyIdentifier(keyPair.getPublic()));

                // Build name.
                if (!sigAlgorithm.toLowerCase(Locale.ROOT).contains("with"))
                    sigAlgorithm = sigAlgorithm + "with" + algorithm;

                // Now let Bouncy Castle sign it.
                final ContentSigner contentSigner = new JcaContentSignerBuilder(sigAlgorithm)
                        .build(keyPair.getPrivate());
                final byte[] encodedCert = certificateBuilder.build(contentSigner).getEncoded();

                // Parse it into a certificate.
                CertificateFactory factory = CertificateFactory.getInstance("X509");
                // The encoded bytes are parsed back so callers receive a standard JCA
                // X509Certificate rather than a Bouncy Castle holder.
                X509Certificate certificate = (X509Certificate)factory.generateCertificate(
                        new MemoryInputStream(encodedCert));

                // Return it.
                return new KeyCertData(keyPair.getPrivate(), certificate);
            }
            catch (OperatorCreationException | IOException ioEx)
            {
                // Both exceptions are wrapped in CertificateException, a GeneralSecurityException,
                // so the method's throws clause covers an unusable signature name too.
                throw new CertificateException("Error creating certificate", ioEx);
            }
        }
    }

    /**
     * {@link SelfSignedKeyPairFactory} key and certificate generation result.
     */
    public static class KeyCertData
    {
        /**
         * The public key is not stored separately. Callers get it from the certificate.
         */
        private final PrivateKey m_privateKey;
        private final X509Certificate m_certificate;

        //
        // Constructor
        //

        private KeyCertData(final PrivateKey privateKey, final X509Certificate certificate)
        {
            // The constructor is private, so only this factory creates results.
            m_privateKey = privateKey;
            m_certificate = certificate;
        }

        //
        // Public Methods
        //

        /**
         * Get the private key.
         *
         * @return The private key.
         */
        public PrivateKey getPrivateKey()
        {
            return m_privateKey;
        }

        /**
         * Get the certificate.
         *
         * @return The certificate.
         */
        public X509Certificate getCertificate()
        {
            return m_certificate;
        }
    }
}
