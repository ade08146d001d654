package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
 * The values of the Referrer-Policy header (W3C Referrer Policy), and NO_HEADER for sending none. In XML a policy
 * is written as its header token; NO_HEADER as "no-header".
 */
public enum ReferrerPolicy implements XMLEnum<ReferrerPolicy>
{
    /**
     * NO_HEADER is not a header token. It stands for sending no Referrer-Policy header, so its
     * toValue() is not a header value.
     */
    NO_HEADER("no-header"),
    NO_REFERRER("no-referrer"),
    NO_REFERRER_WHEN_DOWNGRADE("no-referrer-when-downgrade"),
    ORIGIN("origin"),
    ORIGIN_WHEN_CROSS_ORIGIN("origin-when-cross-origin"),
    SAME_ORIGIN("same-origin"),
    STRICT_ORIGIN("strict-origin"),
    STRICT_ORIGIN_WHEN_CROSS_ORIGIN("strict-origin-when-cross-origin"),
    UNSAFE_URL("unsafe-url");

    private final String m_value;

    ReferrerPolicy(final String value)
    {
        m_value = value;
    }

    /**
     * @return The header value, e.g. "strict-origin-when-cross-origin".
     */
    public String toValue()
    {
        return m_value;
    }

    /**
     * The XML form is the header token itself, so a configured value reads the same as the header
     * it produces.
     */
    @Override
    public String toXml()
    {
        return m_value;
    }

    @Override
    public ReferrerPolicy fromXml(final String xml)
    {
        return XMLEnumImpl.fromXml(xml, this);
    }

    @Override
    public ReferrerPolicy[] enumValues()
    {
        return values();
    }
}
