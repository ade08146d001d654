package internal.atlaslite.jcce.jw.value;

import internal.atlaslite.jcce.net.MediaType;

/**
 * A media type (JOSE "typ", "cty") kept as the string written; it reads and writes as a string.
 */
public class JWRawMediaTypeValue extends JWStringValue
{
    JWRawMediaTypeValue()
    {
    }

    public JWRawMediaTypeValue(final String value)
    {
        super(value);
    }

    /**
     * @param value a media type; without a '/', "application/" is assumed (RFC 7515 section 4.1.9)
     * @return the known media type, or null when value is null, empty or not a known type
     */
    public static MediaType getParsedMediaType(final String value)
    {
        // Blank input gives null, the same as an unknown type.
        if (value == null || value.trim().isEmpty())
        {
            return null;
        }
        String s = value.trim();
        if (s.indexOf('/') < 0)
        {
            // Example: "jwt" is looked up as "application/jwt". Case is left unchanged.
            s = "application/" + s;
        }
        MediaType type = MediaType.UNSUPPORTED.fromXml(s);
        // UNSUPPORTED is the lookup's miss result; callers get null instead.
        return type != MediaType.UNSUPPORTED ? type : null;
    }
}
