package internal.atlaslite.jcce.crypto;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
 * HMAC algorithms; the name ({@link #toXml()}) is the JCA {@code Mac} algorithm name.
 */
public enum HmacAlgorithm implements XMLEnum<HmacAlgorithm>
{
    /**
     * "none" is not a JCA Mac name; NONE marks the absence of an HMAC.
     */
    NONE("none", false),
    /**
     * MD5 and HMAC_SHA1 are the only constants flagged deprecated.
     */
    MD5("HmacMD5", true),
    HMAC_SHA1("HmacSHA1", true),
    HMAC_SHA_256("HmacSHA256", false),
    HMAC_SHA_384("HmacSHA384", false),
    HMAC_SHA_512("HmacSHA512", false);

    private final String m_name;
    private final boolean m_deprecated;

    HmacAlgorithm(final String name, final boolean deprecated)
    {
        m_name = name;
        m_deprecated = deprecated;
    }

    /**
     * @return the JCA Mac algorithm name
     */
    public String getName()
    {
        // Returns the same value as toXml.
        return m_name;
    }

    /**
     * @return true for algorithms that should no longer be used (MD5, SHA-1)
     */
    public boolean isDeprecated()
    {
        return m_deprecated;
    }

    /**
     * @param name an algorithm name
     * @return true if name (ignoring case) is the name of an HMAC algorithm other than NONE
     */
    public static boolean isHmacName(final String name)
    {
        // The result depends on what XMLEnumImpl.fromXml gives, with NONE as receiver, for the
        // given text.
        return NONE.fromXml(name) != NONE;
    }

    @Override
    public HmacAlgorithm fromXml(final String xml)
    {
        return XMLEnumImpl.fromXml(xml, this);
    }

    @Override
    public String toXml()
    {
        return m_name;
    }

    @Override
    public HmacAlgorithm[] enumValues()
    {
        return values();
    }
}
