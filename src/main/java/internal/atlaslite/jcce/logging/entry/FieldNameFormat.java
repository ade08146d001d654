package internal.atlaslite.jcce.logging.entry;

/**
 * The naming styles of a field or group, matching the six names of FieldIdentifiers.
 */
public enum FieldNameFormat
{
    /** the identifier, e.g. "deviceId" */
    ID,
    /** e.g. "Device Id" */
    READABLE,
    /** e.g. "DevId" */
    READABLE_ABBREVIATED,
    /** e.g. "DeviceId" */
    PARSEABLE,
    /** the XML element name */
    XML,
    /** the JSON member name */
    JSON;

    /**
     * @return the constant whose name matches s (ignoring case, '-' read as '_'), or null
     */
    public static FieldNameFormat fromString(final String s)
    {
        if (null != s)
        {
            final String name = s.trim().replace('-', '_');
            for (FieldNameFormat f : values())
            {
                if (f.name().equalsIgnoreCase(name))
                {
                    return f;
                }
            }
        }
        return null;
    }
}
