/*
 * Wraps a Boolean that is written as JSON true or false and parsed from exactly one boolean event.
 * Any other event, including null, is rejected by ScalarHandler with an "expected a boolean"
 * error.
 */
package internal.atlaslite.jcce.jw.value;

import internal.atlaslite.jcce.json.JSONHandler;

import java.io.IOException;

/**
 * A JSON boolean value.
 */
public class JWBooleanValue extends JWValue<Boolean>
{
    JWBooleanValue()
    {
    }

    public JWBooleanValue(final boolean value)
    {
        // The primitive is boxed, so a value built this way is never null.
        super(Boolean.valueOf(value));
    }

    @Override
    public Class<? extends Boolean> getValueClass()
    {
        return Boolean.class;
    }

    @Override
    public void toJson(final JSONHandler handler) throws IOException
    {
        // The Boolean is unboxed, so a value must be present when this is written.
        handler.booleanValue(getValue().booleanValue());
    }

    @Override
    public JSONHandler getHandler()
    {
        return new ScalarHandler("a boolean")
        {
            @Override
            public JSONHandler booleanValue(final boolean value)
            {
                // A later boolean event on the same handler overwrites this one.
                setValue(Boolean.valueOf(value));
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
