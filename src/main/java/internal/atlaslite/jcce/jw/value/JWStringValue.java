/*
 * Wraps a String that is written as a JSON string and parsed from a non-null string event. A JSON
 * null or any other event type is rejected by ScalarHandler.
 */
package internal.atlaslite.jcce.jw.value;

import internal.atlaslite.jcce.json.JSONHandler;

import java.io.IOException;

/**
 * A JSON string value.
 */
public class JWStringValue extends JWValue<String>
{
    JWStringValue()
    {
    }

    public JWStringValue(final String value)
    {
        super(value);
    }

    @Override
    public Class<? extends String> getValueClass()
    {
        return String.class;
    }

    @Override
    public void toJson(final JSONHandler handler) throws IOException
    {
        handler.stringValue(getValue());
    }

    @Override
    public JSONHandler getHandler()
    {
        return new ScalarHandler("a string")
        {
            @Override
            public JSONHandler stringValue(final String value) throws IOException
            {
                if (value == null)
                {
                    // A null string event goes to nullValue, which ScalarHandler rejects with
                    // "found null".
                    return nullValue();
                }
                setValue(value);
                return this;
            }
        };
    }

    @Override
    protected void append(final StringBuilder builder)
    {
        // For the value abc, toString gives abc inside double quotes; an empty value gives the
        // text null inside quotes.
        builder.append('"').append(getValue()).append('"');
    }
}
