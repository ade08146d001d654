/*
 * Holds raw bytes that are written to JSON as a base64url string; writing encodes with Base64Url,
 * and parsing decodes a string event back to bytes. toJson and toString both go through
 * getValueAsString, so they show the same encoded text.
 */
package internal.atlaslite.jcce.jw.value;

import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.jws.Base64Url;

import java.io.IOException;

/**
 * Bytes written as a base64url string.
 */
public class JWByteArrayValue extends JWValue<byte[]>
{
    JWByteArrayValue()
    {
    }

    public JWByteArrayValue(final byte[] value)
    {
        super(value);
    }

    @Override
    public Class<? extends byte[]> getValueClass()
    {
        return byte[].class;
    }

    @Override
    public String getValueAsString()
    {
        // Overrides the base String.valueOf form, which for a byte array would not show the
        // contents.
        return Base64Url.encode(getValue());
    }

    @Override
    public void toJson(final JSONHandler handler) throws IOException
    {
        handler.stringValue(getValueAsString());
    }

    @Override
    public JSONHandler getHandler()
    {
        return new ScalarHandler("a base64url string")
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
                try
                {
                    // The value is replaced only when decoding succeeds, so a bad string leaves
                    // the earlier bytes in place.
                    setValue(Base64Url.decode(value));
                }
                catch (IllegalArgumentException e)
                {
                    // The decoder reports bad input as IllegalArgumentException, which is turned
                    // into the parsing validation error with the decoder's message added.
                    throw invalid("not base64url: " + e.getMessage());
                }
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
