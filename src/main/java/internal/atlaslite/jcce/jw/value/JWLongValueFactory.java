/*
 * Singleton factory that creates Long values; newValue(Long) unboxes, so its argument must not be
 * null.
 */
package internal.atlaslite.jcce.jw.value;

/**
 * Creates {@link JWLongValue}s.
 */
public final class JWLongValueFactory implements JWValueFactory<Long>
{
    public static final JWLongValueFactory INSTANCE = new JWLongValueFactory();

    private JWLongValueFactory()
    {
    }

    @Override
    public JWLongValue newValue()
    {
        return new JWLongValue();
    }

    @Override
    public JWLongValue newValue(final Long value)
    {
        return new JWLongValue(value.longValue());
    }
}
