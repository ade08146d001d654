/*
 * Singleton factory for string-array values: newValue() gives an empty value that a parse fills,
 * and newValue(collection) copies the given strings into a new value.
 */
package internal.atlaslite.jcce.jw.value;

import java.util.Collection;

/**
 * Creates {@link JWArrayOfStringsValue}s.
 */
public final class JWArrayOfStringsValueFactory implements JWValueFactory<Collection<? extends String>>
{
    public static final JWArrayOfStringsValueFactory INSTANCE = new JWArrayOfStringsValueFactory();

    private JWArrayOfStringsValueFactory()
    {
    }

    @Override
    public JWArrayOfStringsValue newValue()
    {
        return new JWArrayOfStringsValue();
    }

    @Override
    public JWArrayOfStringsValue newValue(final Collection<? extends String> value)
    {
        // The strings are copied into the value's own list, so the caller keeps ownership of its
        // collection.
        return new JWArrayOfStringsValue(value);
    }
}
