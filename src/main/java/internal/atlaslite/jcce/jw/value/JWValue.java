package internal.atlaslite.jcce.jw.value;

import internal.atlaslite.jcce.exception.ParsingValidationException;
import internal.atlaslite.jcce.json.HasFromJson;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.jw.JWInvalidFieldValueException;

import java.io.IOException;

/**
 * A typed value of a JOSE body field, which writes itself as JSON and parses itself from JSON events.
 *
 * @param <T> the value type
 */
public abstract class JWValue<T> implements HasToJson, HasFromJson
{
    /**
     * Null until it is set by a constructor or by a handler during parsing.
     */
    private T m_value;

    protected JWValue()
    {
    }

    protected JWValue(final T value)
    {
        m_value = value;
    }

    public T getValue()
    {
        return m_value;
    }

    protected void setValue(final T value)
    {
        m_value = value;
    }

    /**
     * @return the runtime type of the value, used for type-safe access
     */
    public abstract Class<? extends T> getValueClass();

    /**
     * @return the value as text, or null when there is no value
     */
    public String getValueAsString()
    {
        T value = getValue();
        // Subclasses whose value has no useful toString() override this.
        return value != null ? String.valueOf(value) : null;
    }

    /**
     * Appends a short text form of the value.
     */
    protected abstract void append(StringBuilder builder);

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        append(builder);
        return builder.toString();
    }

    /**
     * @return the exception a value handler throws for an invalid value
     */
    protected static ParsingValidationException invalid(final String message)
    {
        // Wraps the field error so it passes through JSONHandler methods, which declare only
        // IOException.
        return new ParsingValidationException(new JWInvalidFieldValueException(message));
    }

    /**
     * A handler that refuses every event; subclasses accept the events of their JSON type.
     */
    protected abstract class ScalarHandler implements JSONHandler
    {
        private final String m_expected;

        /**
         * @param expected what the value must be, e.g. "a string"
         */
        protected ScalarHandler(final String expected)
        {
            m_expected = expected;
        }

        protected ParsingValidationException unexpected(final String found)
        {
            return invalid("expected " + m_expected + ", found " + found);
        }

        @Override
        public JSONHandler startObject() throws IOException
        {
            throw unexpected("an object");
        }

        @Override
        public JSONHandler endObject() throws IOException
        {
            throw unexpected("end of object");
        }

        @Override
        public JSONHandler startArray() throws IOException
        {
            throw unexpected("an array");
        }

        @Override
        public JSONHandler endArray() throws IOException
        {
            throw unexpected("end of array");
        }

        @Override
        public JSONHandler name(final String name) throws IOException
        {
            throw unexpected("member \"" + name + "\"");
        }

        @Override
        public JSONHandler stringValue(final String value) throws IOException
        {
            // A null string is reported like a JSON null.
            throw value != null ? unexpected("a string") : unexpected("null");
        }

        @Override
        public JSONHandler stringValue(final char[] chars) throws IOException
        {
            // Delegates, so a subclass that overrides stringValue(String) also handles char[]
            // events.
            return chars != null ? stringValue(new String(chars)) : nullValue();
        }

        @Override
        public JSONHandler numberValue(final String value) throws IOException
        {
            throw unexpected("a number");
        }

        @Override
        public JSONHandler booleanValue(final boolean value) throws IOException
        {
            throw unexpected("a boolean");
        }

        @Override
        public JSONHandler nullValue() throws IOException
        {
            throw unexpected("null");
        }
    }
}
