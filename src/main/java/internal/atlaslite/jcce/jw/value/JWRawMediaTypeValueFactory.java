/*
 * Singleton factory for media-type values kept as plain text. Unlike the MediaType factory, it
 * does not parse or check the string when a value is created.
 */
package internal.atlaslite.jcce.jw.value;

/**
 * Creates {@link JWRawMediaTypeValue}s.
 */
public final class JWRawMediaTypeValueFactory implements JWValueFactory<String>
{
    public static final JWRawMediaTypeValueFactory INSTANCE = new JWRawMediaTypeValueFactory();

    private JWRawMediaTypeValueFactory()
    {
    }

    @Override
    public JWRawMediaTypeValue newValue()
    {
        return new JWRawMediaTypeValue();
    }

    @Override
    public JWRawMediaTypeValue newValue(final String value)
    {
        return new JWRawMediaTypeValue(value);
    }
}
