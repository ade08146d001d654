/*
 * Resolves the private key referred to by an XML Signature X509Data element by matching its
 * certificate, certificate digest, issuer and serial, or subject key identifier against the
 * certificates held in a key library. The constructor fixes a map from public (certificate)
 * aliases to private-key aliases. The first call to each lookup method builds that method's own
 * index from certificate data to private alias, and later calls answer from the index. All indexes
 * share one read-write lock: a read-locked pass answers when the index already exists, and
 * otherwise a write-locked pass builds the index and then answers. engineResolvePrivateKey chooses
 * the lookup from the element's children, while getPrivateKeys walks the private aliases directly.
 */
package internal.osp.common.xml.w3c;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlDSig;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import javax.crypto.SecretKey;

import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.keys.keyresolver.KeyResolverSpi;
import org.apache.xml.security.keys.storage.StorageResolver;
import org.w3c.dom.Element;

/**
 * <p>
 * A key resolver that indexes a {@link KeyLibrary}
 * instance into the following entities, which can be used to look up
 * {@link java.security.PrivateKey} objects:
 * </p>
 * 
 * <ul>
 * 
 * <li>X509Certificate ASN.1 DER-encoded representation</li>
 * 
 * <li>Digest of the X509Certificate ASN.1 DER-encoded representation</li>
 * 
 * <li>Issuer name and serial number</li>
 * 
 * <li>Subject Key Identifier (W3C-style; first 2 bytes ignored)</li>
 * 
 * </ul>
 */
public class LibraryKeyResolver
    extends
    KeyResolverSpi
{
    /**
     * Guards the lazily built indexes below; each one stays null until its first lookup and is
     * only assigned or filled while the write lock is held.
     */
    private final ReadWriteLock m_lock = new ReadWriteLock();
    private final KeyLibrary m_library;
    /**
     * Maps public alias to private alias in the caller's order; it is fixed after construction and
     * is the source every index is built from.
     */
    private final Map<? extends String,? extends String> m_publicToPrivateAliasMap;
    /**
     * Maps certificate DER bytes to private alias. It is a TreeMap with a byte-array comparator
     * because byte[] keys in a HashMap would match only the same array instance, not equal
     * contents.
     */
    private Map<byte[],String> m_derToPrivateKeyAliasMap;
    /**
     * Maps the digest algorithm identifier from the XML Algorithm attribute to an index of
     * certificate digest bytes to private alias; one inner index is built per algorithm, on first
     * request.
     */
    private Map<String,Map<byte[],String>> m_algToDigestMap;
    /**
     * Maps issuer and serial to private alias, so lookups rely on X509IssuerSerialKey equals and
     * hashCode.
     */
    private Map<X509IssuerSerialKey,String> m_issuerSerialToPrivateKeyAliasMap;
    /**
     * Maps subject key identifier bytes, already stripped of two leading bytes by
     * XmlSecUtil.getX509SKI, to private alias.
     */
    private Map<byte[],String> m_skiToPrivateKeyAliasMap;

    /**
     * Creates a new key resolver.
     * 
     * @param library A key store with a private key / certificate mapping.
     * @param publicToPrivateAliasMap A (few-to-one) map of public to private
     *          key aliases.
     */
    public LibraryKeyResolver(KeyLibrary library,
        Collection<? extends Map.Entry<? extends String,? extends String>> publicToPrivateAliasMap)
    {
        // A null library, or a null or empty alias mapping, fails with IllegalArgumentException,
        // so construction never completes without both.
        if (library == null)
        {
            throw new IllegalArgumentException("Key library may not be null");
        }

        m_library = library;

        if (CollectionUtil.isEmpty(publicToPrivateAliasMap))
        {
            throw new IllegalArgumentException("Public to private alias mapping may not be null or empty");
        }

        // A single entry is kept as a singleton map. Otherwise the entries are copied into a
        // LinkedHashMap, so iteration keeps the caller's order and a repeated public alias keeps
        // only its last value: (a→k1) then (a→k2) leaves a→k2.
        if (publicToPrivateAliasMap.size() == 1)
        {
            Map.Entry<? extends String,? extends String> singleton = CollectionUtil.getFirst(
                publicToPrivateAliasMap);

            m_publicToPrivateAliasMap = Collections.singletonMap(singleton.getKey(),
                singleton.getValue());
        }
        else
        {
            Map<String,String> fastMap = new LinkedHashMap<String,String>(
                CollectionUtil.getHashInitialCapacity(publicToPrivateAliasMap.size()));

            for (Iterator it =
                publicToPrivateAliasMap.iterator(); it.hasNext(); /* */)
            {
                Map.Entry<? extends String,? extends String> entry =
                    (Map.Entry<? extends String,? extends String>) it.next();

                fastMap.put(entry.getKey(), entry.getValue());
            }

            m_publicToPrivateAliasMap = fastMap;
        }
    }

    protected ReadWriteLock getLock()
    {
        return (m_lock);
    }

    protected KeyLibrary getLibrary()
    {
        return (m_library);
    }

    protected Map<? extends String,? extends String> getPublicToPrivateAliasMap()
    {
        return (m_publicToPrivateAliasMap);
    }

    /**
     * Returns the private key whose certificate has exactly the given DER encoding, or null when
     * no mapped certificate matches or the matched private alias has no key in the library.
     */
    protected PrivateKey getPrivateKeyFromCert(String x509Cert)
        throws KeyResolverException
    {
        // Validate the cert by Base64 decoding it to binary

        byte[] der;

        try
        {
            // Malformed Base64 is reported as a KeyResolverException instead of being treated as
            // no match.
            der = Base64Util.decodeMIME(x509Cert);
        }
        catch (IllegalArgumentException e)
        {
            throw new KeyResolverException(e, "Invalid Base64-encoded X.509 certificate data");
        }

        // Check read cache first

        try (ReadWriteLock.LockState lockState = getLock().lockForRead())
        {
            // Once the index exists, the answer comes entirely from the read-locked pass and the
            // write lock is never taken.
            if (m_derToPrivateKeyAliasMap != null)
            {
                String privateAlias = m_derToPrivateKeyAliasMap.get(der);

                return (privateAlias != null
                    ? (PrivateKey) getLibrary().getKey(privateAlias)
                    : null);
            }
        }

        // The read lock is released before the write lock is taken, so another thread may build
        // the index in between; the null check below keeps it from being built twice.
        try (ReadWriteLock.LockState lockState = getLock().lockForWrite())
        {
            if (m_derToPrivateKeyAliasMap == null)
            {
                // Build up cache

                m_derToPrivateKeyAliasMap = new TreeMap<byte[],String>(ByteUtil.COMPARATOR);

                // Every public alias that has a certificate adds its DER encoding, and aliases
                // without one are skipped; two aliases with byte-identical certificates leave the
                // later private alias in the index.
                for (Iterator it =
                    getPublicToPrivateAliasMap().entrySet().iterator(); it.hasNext(); /* */)
                {
                    Map.Entry<? extends String,? extends String> entry =
                        (Map.Entry<? extends String,? extends String>) it.next();

                    X509Certificate cert =
                        (X509Certificate) getLibrary().getCertificate(entry.getKey());

                    if (cert != null)
                    {
                        byte[] certDer;

                        try
                        {
                            certDer = cert.getEncoded();
                        }
                        catch (CertificateEncodingException e)
                        {
                            throw new KeyResolverException(e,
                                "Error calculating DER encoding of X.509 certificate");
                        }

                        m_derToPrivateKeyAliasMap.put(certDer, entry.getValue());
                    }
                }
            }

            // Now read from the cache

            String privateAlias = m_derToPrivateKeyAliasMap.get(der);

            return (privateAlias != null
                ? (PrivateKey) getLibrary().getKey(privateAlias)
                : null);
        }
    }

    /**
     * Looks up a private key by a Base64 certificate digest made with the named XML digest
     * algorithm; each algorithm's index is built by hashing every mapped certificate's DER
     * encoding once.
     */
    protected PrivateKey getPrivateKeyFromDigest(String digAlg, String x509Digest)
        throws KeyResolverException
    {
        // Validate the digest by Base64 decoding it to binary

        byte[] digest;

        try
        {
            digest = Base64Util.decodeMIME(x509Digest);
        }
        catch (IllegalArgumentException e)
        {
            throw new KeyResolverException(e, "Invalid Base64-encoded certificate digest");
        }

        // Check read cache first

        try (ReadWriteLock.LockState lockState = getLock().lockForRead())
        {
            // When the outer map exists but has no index for this algorithm, an identifier that is
            // not a digest, or has no Java name, returns null here without taking the write lock;
            // a supported identifier falls through to build its index.
            if (m_algToDigestMap != null)
            {
                Map<byte[],String> digestToAliasMap = m_algToDigestMap.get(digAlg);

                if (digestToAliasMap != null)
                {
                    String privateAlias = digestToAliasMap.get(digest);

                    return (privateAlias != null
                        ? (PrivateKey) getLibrary().getKey(privateAlias)
                        : null);
                }
                else if (!XmlDSig.isDigest(digAlg) ||
                    XmlDSig.toJava(digAlg) == null)
                {
                    return (null);
                }
            }
        }

        try (ReadWriteLock.LockState lockState = getLock().lockForWrite())
        {
            // The outer map is created on first use; otherwise an inner index that another thread
            // built between the two locks is reused as is.
            Map<byte[],String> digestToAliasMap = null;

            if (m_algToDigestMap == null)
            {
                // Build up cache
    
                m_algToDigestMap = new HashMap<String,Map<byte[],String>>();
            }
            else
            {
                digestToAliasMap = m_algToDigestMap.get(digAlg);
            }

            if (digestToAliasMap == null)
            {
                // Build up cache

                digestToAliasMap = new TreeMap<byte[],String>(ByteUtil.COMPARATOR);

                m_algToDigestMap.put(digAlg, digestToAliasMap);

                // The XML identifier is turned into a JCA algorithm name for
                // MessageDigest.getInstance.
                String digJavaAlg = XmlDSig.toJava(digAlg);

                MessageDigest md;

                try
                {
                    md = MessageDigest.getInstance(digJavaAlg);
                }
                catch (NoSuchAlgorithmException e)
                {
                    throw new KeyResolverException(e, "Unable to get MessageDigest for " + digAlg);
                }

                for (Iterator it =
                    getPublicToPrivateAliasMap().entrySet().iterator(); it.hasNext(); /* */)
                {
                    Map.Entry<? extends String,? extends String> entry =
                        (Map.Entry<? extends String,? extends String>) it.next();

                    X509Certificate cert =
                        (X509Certificate) getLibrary().getCertificate(entry.getKey());

                    if (cert != null)
                    {
                        byte[] certDer;

                        try
                        {
                            certDer = cert.getEncoded();
                        }
                        catch (CertificateEncodingException e)
                        {
                            throw new KeyResolverException(e,
                                "Error calculating DER encoding of X.509 certificate");
                        }

                        // Each certificate is hashed from a clean state, so one MessageDigest
                        // instance serves the whole loop.
                        md.reset();

                        digestToAliasMap.put(md.digest(certDer), entry.getValue());
                    }
                }
            }

            // Now read from the cache

            String privateAlias = digestToAliasMap.get(digest);

            return (privateAlias != null
                ? (PrivateKey) getLibrary().getKey(privateAlias)
                : null);
        }
    }

    /**
     * Looks up a private key by issuer distinguished name and decimal serial number, both parsed
     * into an X509IssuerSerialKey so the lookup compares a parsed name and a number rather than
     * raw text.
     */
    protected PrivateKey getPrivateKeyFromIssuerSerial(String issuer, String serial)
        throws KeyResolverException
    {
        // Convert into an object that can be used as a map key

        X509IssuerSerialKey key;

        try
        {
            // Blank text, an unparsable name or serial, and a serial whose bitLength is 0 (such as
            // "0") all raise IllegalArgumentException here, which is rethrown as
            // KeyResolverException.
            key = new X509IssuerSerialKey(issuer, serial);
        }
        catch (IllegalArgumentException e)
        {
            throw new KeyResolverException(e,
                "Invalid issuer name or certificate serial number");
        }

        // Check read cache first

        try (ReadWriteLock.LockState lockState = getLock().lockForRead())
        {
            if (m_issuerSerialToPrivateKeyAliasMap != null)
            {
                String privateAlias = m_issuerSerialToPrivateKeyAliasMap.get(key);

                return (privateAlias != null
                    ? (PrivateKey) getLibrary().getKey(privateAlias)
                    : null);
            }
        }

        try (ReadWriteLock.LockState lockState = getLock().lockForWrite())
        {
            if (m_issuerSerialToPrivateKeyAliasMap == null)
            {
                // Build up cache

                m_issuerSerialToPrivateKeyAliasMap = new HashMap<X509IssuerSerialKey,
                    String>();

                for (Iterator it =
                    getPublicToPrivateAliasMap().entrySet().iterator(); it.hasNext(); /* */)
                {
                    Map.Entry<? extends String,? extends String> entry =
                        (Map.Entry<? extends String,? extends String>) it.next();

                    X509Certificate cert =
                        (X509Certificate) getLibrary().getCertificate(entry.getKey());

                    if (cert != null)
                    {
                        // Each index key takes the certificate issuer in X500Principal's RFC 2253
                        // string form and parses it the same way as the XML issuer text. Reusing
                        // the issuer parameter here does not affect the lookup, whose key was
                        // already built from the caller's value above.
                        issuer = cert.getIssuerX500Principal().getName();

                        BigInteger serialNumber = cert.getSerialNumber();

                        m_issuerSerialToPrivateKeyAliasMap.put(
                            new X509IssuerSerialKey(issuer, serialNumber), entry.getValue());
                    }
                }
            }

            // Now read from the cache

            String privateAlias = m_issuerSerialToPrivateKeyAliasMap.get(key);

            return (privateAlias != null
                ? (PrivateKey) getLibrary().getKey(privateAlias)
                : null);
        }
    }

    /**
     * Looks up a private key by a Base64 subject key identifier, compared with each certificate's
     * identifier as extracted by XmlSecUtil.getX509SKI.
     */
    protected PrivateKey getPrivateKeyFromSKI(String ski)
        throws KeyResolverException
    {
        // Validate the SKI by Base64 decoding it to binary

        byte[] skiArray;

        try
        {
            skiArray = Base64Util.decode(ski);

            // Text that decodes to no bytes goes through the same catch as malformed Base64, so
            // both surface as KeyResolverException.
            if (ArrayUtil.isEmpty(skiArray))
            {
                throw new IllegalArgumentException("Base64-encoded SKI is null or empty");
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new KeyResolverException(e,
                "Invalid Base64-encoded Subject Key Identifier");
        }

        // Check read cache first

        try (ReadWriteLock.LockState lockState = getLock().lockForRead())
        {
            if (m_skiToPrivateKeyAliasMap != null)
            {
                String privateAlias = m_skiToPrivateKeyAliasMap.get(skiArray);

                return (privateAlias != null
                    ? (PrivateKey) getLibrary().getKey(privateAlias)
                    : null);
            }
        }

        try (ReadWriteLock.LockState lockState = getLock().lockForWrite())
        {
            if (m_skiToPrivateKeyAliasMap == null)
            {
                // Build up cache

                m_skiToPrivateKeyAliasMap = new TreeMap<byte[],String>(ByteUtil.COMPARATOR);

                for (Iterator it =
                    getPublicToPrivateAliasMap().entrySet().iterator(); it.hasNext(); /* */)
                {
                    Map.Entry<? extends String,? extends String> entry =
                        (Map.Entry<? extends String,? extends String>) it.next();

                    X509Certificate cert =
                        (X509Certificate) getLibrary().getCertificate(entry.getKey());

                    if (cert != null)
                    {
                        // If the certificate includes a Subject Key Identifier (SKI) extension

                        if (cert.getExtensionValue("2.5.29.14") !=
                            null)
                        {
                            // Get the key identifier contained in the X509v3
                            // Subject Key Identifier extension

                            byte[] x509SKI = XmlSecUtil.getX509SKI(cert);

                            // A null result means the extension did not decode to an octet string,
                            // and that certificate is left out of the index.
                            if (x509SKI != null)
                            {
                                // Add a map entry to match this value to the associated key alias

                                m_skiToPrivateKeyAliasMap.put(x509SKI, entry.getValue());
                            }
                        }
                    }
                }
            }

            // Now read from the cache

            String privateAlias = m_skiToPrivateKeyAliasMap.get(skiArray);

            return (privateAlias != null
                ? (PrivateKey) getLibrary().getKey(privateAlias)
                : null);
        }
    }

    /**
     * Tries the X509Data children in a fixed order: certificate, digest, issuer and serial, then
     * SKI. A child that is missing or has empty text falls through to the next one. A child with
     * content returns its lookup's result, even null, without trying the rest.
     */
    protected PrivateKey engineResolvePrivateKey(Element e, String baseURI,
        StorageResolver storage, boolean secureValidation)
        throws KeyResolverException
    {
        if (XmlDSig.X509_DATA.equals(XMLUtil.getQName(e))) // X509Data
        {
            Element x509Cert = XMLUtil.getChildElementNS(e, XmlDSig.X509_CERTIFICATE); // X509Certificate

            if (x509Cert != null)
            {
                String x509Data = XMLUtil.getFullChildText(x509Cert);

                if (StringUtil.isDefined(x509Data))
                {
                    return (getPrivateKeyFromCert(x509Data));
                }
            }

            Element x509Digest = XMLUtil.getChildElementNS(e, XmlDSig.X509_DIGEST); // X509Digest

            if (x509Digest != null)
            {
                String x509Data = XMLUtil.getFullChildText(x509Digest);
                // The digest lookup needs both the Base64 text and the Algorithm attribute, which
                // is read with no namespace.
                String digAlg = XMLUtil.getAttributeNS(x509Digest, Namespace.NULL, "Algorithm");

                if (StringUtil.isDefined(x509Data) && StringUtil.isDefined(digAlg))
                {
                    return (getPrivateKeyFromDigest(digAlg, x509Data));
                }
            }

            Element x509IssuerSerial = XMLUtil.getChildElementNS(e, XmlDSig.X509_ISSUER_SERIAL); // X509IssuerSerial

            if (x509IssuerSerial != null)
            {
                Element x509IssuerName = XMLUtil.getChildElementNS(x509IssuerSerial,
                    XmlDSig.X509_ISSUER_NAME); // X509IssuerName

                Element x509SerialNumber = XMLUtil.getChildElementNS(x509IssuerSerial,
                    XmlDSig.X509_SERIAL_NUMBER); // X509SerialNumber

                String x509IssuerNameData = XMLUtil.getFullChildText(x509IssuerName);
                String x509SerialNumberData = XMLUtil.getFullChildText(x509SerialNumber);

                if (StringUtil.isDefined(x509IssuerNameData) &&
                    StringUtil.isDefined(x509SerialNumberData))
                {
                    return (getPrivateKeyFromIssuerSerial(x509IssuerNameData,
                        x509SerialNumberData));
                }
            }

            Element x509SKI = XMLUtil.getChildElementNS(e, XmlDSig.X509_SKI); // X509SKI

            if (x509SKI != null)
            {
                String x509SKIData = XMLUtil.getFullChildText(x509SKI);

                if (StringUtil.isDefined(x509SKIData))
                {
                    // The SKI text is trimmed before decoding, unlike the certificate and digest
                    // text.
                    return (getPrivateKeyFromSKI(x509SKIData.trim()));
                }
            }
        }

        // Key resolver not applicable to the supplied element

        return (null);
    }

    /**
     * Only private keys are resolved; this method and the next two always return null.
     */
    protected SecretKey engineResolveSecretKey(Element e, String baseURI, StorageResolver storage,
        boolean secureValidation)
        throws KeyResolverException
    {
        return (null);
    }

    protected PublicKey engineResolvePublicKey(Element e, String baseURI, StorageResolver storage,
        boolean secureValidation)
        throws KeyResolverException
    {
        return (null);
    }

    protected X509Certificate engineResolveX509Certificate(Element e, String baseURI,
        StorageResolver storage, boolean secureValidation)
        throws KeyResolverException
    {
        return (null);
    }

    /**
     * An X509Data element qualifies when it has a certificate, digest or SKI child, or an
     * issuer-serial child holding both issuer-name and serial-number children. Only presence is
     * checked, so resolution can still return null for empty or unmatched content.
     */
    public boolean engineCanResolve(Element e, String baseURI, StorageResolver storage)
    {
        if (XmlDSig.X509_DATA.equals(XMLUtil.getQName(e)))
        {
            if (XMLUtil.getChildElementNS(e, XmlDSig.X509_CERTIFICATE) != null)
            {
                return (true);
            }

            if (XMLUtil.getChildElementNS(e, XmlDSig.X509_DIGEST) != null)
            {
                return (true);
            }

            if (XMLUtil.getChildElementNS(e, XmlDSig.X509_SKI) != null)
            {
                return (true);
            }

            Element x509IssuerSerial = XMLUtil.getChildElementNS(e, XmlDSig.X509_ISSUER_SERIAL);

            if (x509IssuerSerial != null)
            {
                if (XMLUtil.getChildElementNS(x509IssuerSerial, XmlDSig.X509_ISSUER_NAME) != null)
                {
                    if (XMLUtil.getChildElementNS(x509IssuerSerial,
                        XmlDSig.X509_SERIAL_NUMBER) != null)
                    {
                        return (true);
                    }
                }
            }

            return (false);
        }
        else
        {
            // Elements other than X509Data are reported as resolvable; resolution then yields null

            return (true);
        }
    }

    /**
     * Lists the private keys reachable from the alias mapping lazily, in the mapping's order; each
     * call to iterator() starts a fresh pass.
     */
    public Iterable<? extends PrivateKey> getPrivateKeys()
    {
        return new Iterable<PrivateKey>()
        {
            @Override
            public Iterator<PrivateKey> iterator()
            {
                return (new Iterator<PrivateKey>()
                {
                    // Iterates the map's values, so a private alias shared by several public
                    // aliases is produced once per public alias.
                    private final Iterator<? extends String> m_aliases =
                        getPublicToPrivateAliasMap().values().iterator();
                    private String m_alias = null;

                    public boolean hasNext()
                    {
                        // Skips aliases for which the library returns no key and parks the next
                        // usable alias in m_alias, so repeated hasNext calls do not consume
                        // entries.
                        while (m_alias == null && m_aliases.hasNext())
                        {
                            m_alias = m_aliases.next();

                            if (getLibrary().getKey(m_alias) == null)
                            {
                                m_alias = null;
                            }
                        }

                        return (m_alias != null);
                    }

                    // Consumes the parked alias and clears it so the following hasNext moves on;
                    // the key is fetched from the library again rather than reused from hasNext.
                    public PrivateKey next()
                    {
                        if (!hasNext())
                        {
                            throw new NoSuchElementException();
                        }

                        String alias = m_alias;
                        
                        m_alias = null;

                        return ((PrivateKey) getLibrary().getKey(alias));
                    }
                });
            }
        };
    }
}
