/*
 * A three-state flag whose XML form is a lowercase word, with UNDEFINED for a flag that is not
 * set.
 */
package internal.atlaslite.jcce.enumerations;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
 * A three-state flag: true, false or not specified.
 */
public enum TernaryValue implements XMLEnum<TernaryValue>
{
    TRUE("true"),
    FALSE("false"),
    UNDEFINED("undefined");

    private final String m_xml;

    TernaryValue(final String xml)
    {
        m_xml = xml;
    }

    @Override
    public TernaryValue fromXml(final String xml)
    {
        // Any constant can serve as the receiver; XMLEnumImpl does the lookup and is passed this
        // constant.
        return XMLEnumImpl.fromXml(xml, this);
    }

    @Override
    public String toXml()
    {
        return m_xml;
    }

    @Override
    public TernaryValue[] enumValues()
    {
        return values();
    }
}
