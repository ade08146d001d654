package internal.atlaslite.jcce.xml;

/**
 * Shared implementation of {@link XMLEnum#fromXml(String)}.
 */
public final class XMLEnumImpl
{
    private XMLEnumImpl()
    {
    }

    /**
     * @param xml the XML spelling (may be null)
     * @param fallback the constant that gives the values and is returned when nothing matches
     * @return the constant whose toXml() matches xml (ignoring case if fallback.isIgnoreCase()), else fallback
     */
    public static <E extends XMLEnum<E>> E fromXml(final String xml, final E fallback)
    {
        if (xml == null)
        {
            return fallback;
        }
        // Only the input is trimmed. A toXml() spelling with surrounding spaces never matches.
        String value = xml.trim();
        boolean ignoreCase = fallback.isIgnoreCase();
        // The first match in enumValues() order wins, which matters when two spellings collide
        // ignoring case.
        for (E e : fallback.enumValues())
        {
            String x = e.toXml();
            if (ignoreCase ? value.equalsIgnoreCase(x) : value.equals(x))
            {
                return e;
            }
        }
        return fallback;
    }
}
