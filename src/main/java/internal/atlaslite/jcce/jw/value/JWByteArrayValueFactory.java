/*
 * Singleton factory that creates byte-array values, either empty for parsing or wrapping a given
 * array.
 */
package internal.atlaslite.jcce.jw.value;

/**
 * Creates {@link JWByteArrayValue}s.
 */
public final class JWByteArrayValueFactory implements JWValueFactory<byte[]>
{
    public static final JWByteArrayValueFactory INSTANCE = new JWByteArrayValueFactory();

    private JWByteArrayValueFactory()
    {
    }

    @Override
    public JWByteArrayValue newValue()
    {
        return new JWByteArrayValue();
    }

    @Override
    public JWByteArrayValue newValue(final byte[] value)
    {
        return new JWByteArrayValue(value);
    }
}
