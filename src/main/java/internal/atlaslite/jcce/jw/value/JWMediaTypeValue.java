/*
 * Holds a MediaType that is written as the string from toXml and parsed from a string event.
 * Parsing goes through JWRawMediaTypeValue.getParsedMediaType, so the string is trimmed and, when
 * it has no slash, looked up with an "application/" prefix. A string that matches no known type is
 * rejected.
 */
package internal.atlaslite.jcce.jw.value;

import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.net.MediaType;

import java.io.IOException;

/**
 * A known media type, written as its {@code toXml()} string.
 */
public class JWMediaTypeValue extends JWValue<MediaType>
{
    JWMediaTypeValue()
    {
    }

    public JWMediaTypeValue(final MediaType value)
    {
        super(value);
    }

    @Override
    public Class<? extends MediaType> getValueClass()
    {
        return MediaType.class;
    }

    @Override
    public String getValueAsString()
    {
        // This is null when there is no value; toJson then passes that null on to stringValue.
        return getValue() != null ? getValue().toXml() : null;
    }

    @Override
    public void toJson(final JSONHandler handler) throws IOException
    {
        handler.stringValue(getValueAsString());
    }

    @Override
    public JSONHandler getHandler()
    {
        return new ScalarHandler("a media type string")
        {
            @Override
            public JSONHandler stringValue(final String value) throws IOException
            {
                if (value == null)
                {
                    return nullValue();
                }
                // For example, "jwt" is looked up as "application/jwt". The result is null for
                // empty or unknown input.
                MediaType type = JWRawMediaTypeValue.getParsedMediaType(value);
                if (type == null)
                {
                    // An unknown type fails the parse, quoting the text as it was received.
                    throw invalid("unsupported media type \"" + value + "\"");
                }
                setValue(type);
                return this;
            }
        };
    }

    @Override
    protected void append(final StringBuilder builder)
    {
        builder.append(getValueAsString());
    }
}
