/*
 * Singleton factory that creates Boolean values, either empty for parsing or holding a given
 * Boolean.
 */
package internal.atlaslite.jcce.jw.value;

/**
 * Creates {@link JWBooleanValue}s.
 */
public final class JWBooleanValueFactory implements JWValueFactory<Boolean>
{
    public static final JWBooleanValueFactory INSTANCE = new JWBooleanValueFactory();

    private JWBooleanValueFactory()
    {
    }

    @Override
    public JWBooleanValue newValue()
    {
        return new JWBooleanValue();
    }

    @Override
    public JWBooleanValue newValue(final Boolean value)
    {
        // Unboxes the argument, so value must not be null.
        return new JWBooleanValue(value.booleanValue());
    }
}
