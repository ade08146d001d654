/*
 * Singleton factory that creates media-type values, either empty for parsing or holding a
 * MediaType that is already known.
 */
package internal.atlaslite.jcce.jw.value;

import internal.atlaslite.jcce.net.MediaType;

/**
 * Creates {@link JWMediaTypeValue}s.
 */
public final class JWMediaTypeValueFactory implements JWValueFactory<MediaType>
{
    public static final JWMediaTypeValueFactory INSTANCE = new JWMediaTypeValueFactory();

    private JWMediaTypeValueFactory()
    {
    }

    @Override
    public JWMediaTypeValue newValue()
    {
        return new JWMediaTypeValue();
    }

    @Override
    public JWMediaTypeValue newValue(final MediaType value)
    {
        return new JWMediaTypeValue(value);
    }
}
