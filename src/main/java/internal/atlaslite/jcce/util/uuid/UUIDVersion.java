package internal.atlaslite.jcce.util.uuid;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
 * RFC 4122 UUID versions; the XML form is the version number.
 */
public enum UUIDVersion implements XMLEnum<UUIDVersion>
{
    /** Time-based. */
    V1("1"),
    /** Name-based with MD5. */
    V3("3"),
    /** Random. */
    V4("4"),
    /** Name-based with SHA-1. */
    V5("5");

    /**
     * The version digit as text. V1's form also starts every UUIDFactory state string.
     */
    private final String m_xml;

    UUIDVersion(final String xml)
    {
        m_xml = xml;
    }

    @Override
    public UUIDVersion fromXml(final String xml)
    {
        return XMLEnumImpl.fromXml(xml, this);
    }

    @Override
    public String toXml()
    {
        return m_xml;
    }

    @Override
    public UUIDVersion[] enumValues()
    {
        return values();
    }
}
