/*
 * Holds a Long that is written as a JSON number and parsed from a number event. The handler
 * receives numbers as text, so writing uses Long.toString and parsing uses Long.valueOf.
 */
package internal.atlaslite.jcce.jw.value;

import internal.atlaslite.jcce.json.JSONHandler;

import java.io.IOException;

/**
 * A JSON integer value, such as a NumericDate.
 */
public class JWLongValue extends JWValue<Long>
{
    JWLongValue()
    {
    }

    public JWLongValue(final long value)
    {
        super(Long.valueOf(value));
    }

    @Override
    public Class<? extends Long> getValueClass()
    {
        return Long.class;
    }

    @Override
    public void toJson(final JSONHandler handler) throws IOException
    {
        // The value is unboxed, so it must be present when written.
        handler.numberValue(Long.toString(getValue().longValue()));
    }

    @Override
    public JSONHandler getHandler()
    {
        return new ScalarHandler("an integer")
        {
            @Override
            public JSONHandler numberValue(final String value) throws IOException
            {
                try
                {
                    // Long.valueOf takes only a plain decimal integer within the long range. For
                    // example, "1700000000" parses, while "1.5", "1e3" or a number above
                    // 9223372036854775807 throws NumberFormatException.
                    setValue(Long.valueOf(value));
                }
                catch (NumberFormatException e)
                {
                    // A number that is not a long is reported as an unexpected number, with its
                    // text included in the message.
                    throw unexpected("number " + value);
                }
                return this;
            }
        };
    }

    @Override
    protected void append(final StringBuilder builder)
    {
        builder.append(getValue());
    }
}
