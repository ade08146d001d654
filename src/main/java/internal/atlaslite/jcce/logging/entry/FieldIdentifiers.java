package internal.atlaslite.jcce.logging.entry;

/**
 * The six names of a field or field group, one per FieldNameFormat.
 */
public final class FieldIdentifiers
{
    private final String m_id;
    private final String m_readable;
    private final String m_readableAbbreviated;
    private final String m_parseable;
    private final String m_xml;
    private final String m_json;

    public FieldIdentifiers(final String id, final String readable, final String readableAbbreviated,
                            final String parseable, final String xml, final String json)
    {
        m_id = id;
        m_readable = readable;
        m_readableAbbreviated = readableAbbreviated;
        m_parseable = parseable;
        m_xml = xml;
        m_json = json;
    }

    /**
     * @param format the naming style; null gives the identifier
     */
    public String get(final FieldNameFormat format)
    {
        if (null == format)
        {
            return m_id;
        }
        switch (format)
        {
            case READABLE:
                return m_readable;
            case READABLE_ABBREVIATED:
                return m_readableAbbreviated;
            case PARSEABLE:
                return m_parseable;
            case XML:
                return m_xml;
            case JSON:
                return m_json;
            default:
                return m_id;
        }
    }

    @Override
    public String toString()
    {
        return m_id;
    }
}
