package internal.atlaslite.jcce.net;

/**
 * The values of the X-Frame-Options header. NONE, INVALID and ALLOW_FROM (obsolete) write no header.
 */
public enum XFrameOption
{
    DENY("DENY"),
    SAMEORIGIN("SAMEORIGIN"),
    /**
     * ALLOW_FROM has a value, but it writes no header. getValue() alone does not tell whether a
     * header is written.
     */
    ALLOW_FROM("ALLOW-FROM"),
    NONE(null),
    INVALID(null);

    private final String m_value;

    XFrameOption(final String value)
    {
        m_value = value;
    }

    /**
     * @return The header value, e.g. "DENY"; null for NONE and INVALID.
     */
    public String getValue()
    {
        return m_value;
    }
}
