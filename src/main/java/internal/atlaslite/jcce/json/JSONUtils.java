package internal.atlaslite.jcce.json;

import internal.atlaslite.jcce.xml.XMLEnum;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;

/**
 * Helpers to write name/value pairs into an open JSON object, and to parse JSON text into a handler.
 */
public final class JSONUtils
{
    /**
     * Only static helpers; no instances.
     */
    private JSONUtils()
    {
    }

    /**
     * Writes {@code "name": value}; writes nothing when value is null.
     */
    public static void value(final JSONHandler handler, final String name, final String value) throws IOException
    {
        // A null value leaves the member out entirely rather than writing JSON null.
        if (value != null)
        {
            handler.name(name).stringValue(value);
        }
    }

    /**
     * Writes {@code "name": true|false}.
     */
    public static void value(final JSONHandler handler, final String name, final boolean value) throws IOException
    {
        handler.name(name).booleanValue(value);
    }

    /**
     * Writes {@code "name": value.toXml()}; writes nothing when value is null.
     */
    public static void value(final JSONHandler handler, final String name, final XMLEnum<?> value) throws IOException
    {
        if (value != null)
        {
            handler.name(name).stringValue(value.toXml());
        }
    }

    /**
     * Writes {@code "name": [ ... ]} with one element per value; writes nothing when values is null or
     * empty.
     */
    public static void jsonValues(final JSONHandler handler, final String name,
        final Collection<? extends HasToJson> values) throws IOException
    {
        // An empty collection is also left out, so a reader sees no member rather than [].
        if (values == null || values.isEmpty())
        {
            return;
        }
        // The handler must accept a name here: inside an object or at the top level, with no name
        // pending.
        handler.name(name).startArray();
        for (HasToJson value : values)
        {
            value.toJson(handler);
        }
        handler.endArray();
    }

    /**
     * Parses one JSON text into a handler.
     *
     * @throws JSONParseException if the text is not well formed; exceptions of the handler pass through
     */
    public static void parse(final String text, final JSONHandler handler) throws IOException
    {
        new JSONParser(text, handler).parse();
    }

    /**
     * Reads and parses one JSON text into a handler.
     *
     * @throws JSONParseException if the text is not well formed; exceptions of the handler pass through
     */
    public static void parse(final Reader in, final JSONHandler handler) throws IOException
    {
        // The whole reader is buffered before parsing starts. The reader is not closed here.
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        // read() returns -1 at the end of the stream, which stops the loop.
        while ((n = in.read(buf)) > 0)
        {
            sb.append(buf, 0, n);
        }
        new JSONParser(sb, handler).parse();
    }
}
