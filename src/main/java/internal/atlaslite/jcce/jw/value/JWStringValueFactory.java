/*
 * Singleton factory that creates string values, either empty for parsing or holding a given
 * string.
 */
package internal.atlaslite.jcce.jw.value;

/**
 * Creates {@link JWStringValue}s.
 */
public final class JWStringValueFactory implements JWValueFactory<String>
{
    public static final JWStringValueFactory INSTANCE = new JWStringValueFactory();

    private JWStringValueFactory()
    {
    }

    @Override
    public JWStringValue newValue()
    {
        return new JWStringValue();
    }

    @Override
    public JWStringValue newValue(final String value)
    {
        return new JWStringValue(value);
    }
}
