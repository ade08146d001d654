/*
 * Singleton factory that creates embedded-key values, either empty for parsing or wrapping a given
 * JWKey.
 */
package internal.atlaslite.jcce.jw.value;

import internal.atlaslite.jcce.jwk.JWKey;

/**
 * Creates {@link JWKeyValue}s.
 */
public final class JWKeyValueFactory implements JWValueFactory<JWKey>
{
    public static final JWKeyValueFactory INSTANCE = new JWKeyValueFactory();

    private JWKeyValueFactory()
    {
    }

    @Override
    public JWKeyValue newValue()
    {
        return new JWKeyValue();
    }

    @Override
    public JWKeyValue newValue(final JWKey value)
    {
        return new JWKeyValue(value);
    }
}
