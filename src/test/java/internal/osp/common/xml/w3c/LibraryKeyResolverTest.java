/*
 * Tests a key resolver for XML encryption that turns a certificate named in a KeyInfo into the
 * matching private key from a key library. One-time setup builds one RSA key pair and two
 * self-signed certificates over it that differ only in serial number. resolver() serves the first
 * certificate and its key from an in-memory library. One test encrypts an element end to end and
 * decrypts it with the resolver as the only key source; the other writes the certificate with each
 * identification method and checks which ones find the key.
 */
package internal.osp.common.xml.w3c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;
import internal.osp.framework.OSPKeys;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import reloc.org.bouncycastle.asn1.x500.X500Name;
import reloc.org.bouncycastle.asn1.x509.Extension;
import reloc.org.bouncycastle.cert.X509v3CertificateBuilder;
import reloc.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import reloc.org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import reloc.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import reloc.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Resolves the private key of an encryption certificate named in an XML KeyInfo, with the resolver and key library
 * aliases StandardKeysImpl puts in the tenant's security properties.
 */
class LibraryKeyResolverTest
{
    private static KeyPair s_pair;
    private static X509Certificate s_cert;
    /**
     * It has the same subject, issuer and key as s_cert but serial 10, so it must not match by
     * DER, by issuer and serial, or by digest.
     */
    private static X509Certificate s_other;

    private static X509Certificate cert(final KeyPair pair, final String dn, final BigInteger serial) throws Exception
    {
        final X500Name name = new X500Name(dn);
        // Self-signed: the name is both issuer and subject, valid from now for 86400000 ms, which
        // is 24 hours.
        final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, serial, new Date(),
            new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic());
        // A non-critical subject key identifier computed from the public key, which the X509_SKI
        // lookup needs.
        builder.addExtension(Extension.subjectKeyIdentifier, false,
            new JcaX509ExtensionUtils().createSubjectKeyIdentifier(pair.getPublic()));
        return new JcaX509CertificateConverter().getCertificate(
            builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    }

    @BeforeAll
    static void keys() throws Exception
    {
        // The XML security library must be initialized before any XMLCipher or KeyInfo is used.
        org.apache.xml.security.Init.init();
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        s_pair = generator.generateKeyPair();
        // The organization value holds an escaped comma, so issuer-and-serial matching meets an
        // escaped name.
        s_cert = cert(s_pair, "CN=Enc Key,O=Acme\\, Inc.,C=US", new BigInteger("123456789012345678901234567890"));
        s_other = cert(s_pair, "CN=Enc Key,O=Acme\\, Inc.,C=US", BigInteger.TEN);
    }

    /** The tenant's encryption certificate and private key, under the aliases of OSPKeys. */
    private static LibraryKeyResolver resolver()
    {
        final Map<String, Object> entries = new HashMap<>();
        entries.put("internal.osp.framework.enc-cert", s_cert);
        entries.put("internal.osp.framework.enc-pk", s_pair.getPrivate());
        // Every method of the proxy answers with the entry for its first argument. A lookup by
        // either alias therefore returns the certificate or the key, and any other alias returns
        // null.
        final KeyLibrary library = (KeyLibrary) Proxy.newProxyInstance(KeyLibrary.class.getClassLoader(),
            new Class<?>[] { KeyLibrary.class }, (p, m, a) -> entries.get(a[0]));
        // The resolver receives OSPKeys' public-to-private alias pairs, which must equal the map
        // keys above for lookups to hit.
        return new LibraryKeyResolver(library, OSPKeys.ENCRYPTION_ALIAS_PUBLIC_TO_PRIVATE.entrySet());
    }

    private static Document parse(final String xml) throws Exception
    {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // XML encryption elements are namespaced, so the builder is namespace aware for the
        // library's element lookups and for getLocalName.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void anElementEncryptedToTheCertificateDecryptsWithTheKeyTheResolverFinds() throws Exception
    {
        final Document doc = parse("<a><secret>s\u00e9same</secret></a>");
        final KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        final SecretKey dataKey = generator.generateKey();
        final XMLCipher wrap = XMLCipher.getInstance(XMLCipher.RSA_OAEP);
        wrap.init(XMLCipher.WRAP_MODE, s_cert.getPublicKey());
        // The AES data key is wrapped with RSA-OAEP under the certificate's public key, so only
        // the matching private key can unwrap it.
        final EncryptedKey encryptedKey = wrap.encryptKey(doc, dataKey);
        encryptedKey.setKeyInfo(new KeyInfo(doc));
        // The wrapped key's KeyInfo names the certificate by subject key identifier, which needs
        // no digest algorithm.
        XmlSecUtil.setKeyInfo(encryptedKey.getKeyInfo(), s_cert, XmlKeyIdentification.X509_SKI, null);
        final XMLCipher encrypt = XMLCipher.getInstance(XMLCipher.AES_128_GCM);
        encrypt.init(XMLCipher.ENCRYPT_MODE, dataKey);
        final EncryptedData data = encrypt.getEncryptedData();
        data.setKeyInfo(new KeyInfo(doc));
        data.getKeyInfo().add(encryptedKey);
        // With false, the whole secret element, not just its content, is replaced by an
        // EncryptedData element whose KeyInfo carries the wrapped key.
        encrypt.doFinal(doc, (Element) doc.getDocumentElement().getFirstChild(), false);
        final Element encrypted = (Element) doc.getDocumentElement().getFirstChild();
        assertEquals("EncryptedData", encrypted.getLocalName());

        final XMLCipher decrypt = XMLCipher.getInstance();
        // No key is given, so the cipher must unwrap the data key from the embedded EncryptedKey
        // using the private key the resolver finds.
        decrypt.init(XMLCipher.DECRYPT_MODE, null);
        decrypt.registerInternalKeyResolver(resolver());
        decrypt.doFinal(doc, encrypted);
        assertEquals("s\u00e9same", doc.getDocumentElement().getTextContent());
    }

    /** The certificate as each key identification method of XmlSecUtil.setKeyInfo writes it. */
    private static PrivateKey resolve(final LibraryKeyResolver resolver, final X509Certificate cert,
                                      final XmlKeyIdentification method) throws Exception
    {
        final KeyInfo keyInfo = new KeyInfo(parse("<a/>"));
        // SHA-256 is the digest the X509_DIGEST method writes; the throwaway document only owns
        // the KeyInfo elements.
        XmlSecUtil.setKeyInfo(keyInfo, cert, method, "SHA-256");
        keyInfo.registerInternalKeyResolver(resolver);
        // Returns null when no registered resolver can map the certificate reference to a key.
        return keyInfo.getPrivateKey();
    }

    @Test
    void eachKeyIdentificationFindsThePrivateKeyAndAnotherCertificateNone() throws Exception
    {
        final LibraryKeyResolver resolver = resolver();
        for (final XmlKeyIdentification method : new XmlKeyIdentification[] { XmlKeyIdentification.X509_CERTIFICATE,
            XmlKeyIdentification.X509_ISSUER_SERIAL, XmlKeyIdentification.X509_DIGEST, XmlKeyIdentification.X509_SKI })
        {
            // twice: the first lookup fills the method's cache, the second reads it
            assertEquals(s_pair.getPrivate(), resolve(resolver, s_cert, method), method.name());
            assertEquals(s_pair.getPrivate(), resolve(resolver, s_cert, method), method.name());
        }
        // Same issuer and key (so same SKI), another serial number and DER.
        assertNull(resolve(resolver, s_other, XmlKeyIdentification.X509_CERTIFICATE));
        assertNull(resolve(resolver, s_other, XmlKeyIdentification.X509_ISSUER_SERIAL));
        assertNull(resolve(resolver, s_other, XmlKeyIdentification.X509_DIGEST));
        // Naming the certificate by subject name alone finds no key with this resolver.
        assertNull(resolve(resolver, s_cert, XmlKeyIdentification.X509_SUBJECT_NAME));
    }
}
