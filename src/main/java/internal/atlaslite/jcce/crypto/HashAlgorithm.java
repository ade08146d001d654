/*
 * Digest algorithms whose XML form is the JCA name, so toXml can go straight to
 * MessageDigest.getInstance.
 */
package internal.atlaslite.jcce.crypto;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
 * Message digest algorithms; {@link #toXml()} is the JCA {@code MessageDigest} name.
 */
public enum HashAlgorithm implements XMLEnum<HashAlgorithm>
{
    MD5("MD5"),
    SHA_1("SHA-1"),
    SHA_224("SHA-224"),
    SHA_256("SHA-256"),
    SHA_384("SHA-384"),
    SHA_512("SHA-512");

    private final String m_name;

    HashAlgorithm(final String name)
    {
        m_name = name;
    }

    @Override
    public HashAlgorithm fromXml(final String xml)
    {
        // Any constant can serve as the receiver; XMLEnumImpl does the lookup and is passed this
        // constant.
        return XMLEnumImpl.fromXml(xml, this);
    }

    @Override
    public String toXml()
    {
        return m_name;
    }

    @Override
    public HashAlgorithm[] enumValues()
    {
        // values() builds a new array on each call, so callers cannot change the enum's own order.
        return values();
    }
}
