package internal.atlaslite.jcce.net.content;

import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads an application/x-www-form-urlencoded body.
 */
public class FormUrlEncodedResponseReader
{
    /**
     * @param in The body; read to its end, not closed.
     * @param cs The charset of the percent-encoded bytes.
     * @return The decoded names and their values, in order of appearance.
     * @throws IOException              If reading fails.
     * @throws IllegalArgumentException If an escape is malformed.
     */
    public Map<String, Collection<String>> constructResponse(final InputStream in, final Charset cs) throws IOException
    {
        MemoryOutputStream mos = new MemoryOutputStream();
        FileUtil.readAll(mos, in);
        String body = mos.toString(cs);
        Map<String, Collection<String>> result = new LinkedHashMap<>();
        // An empty body and empty pairs, as in "a&&b", are skipped, so an empty body gives an
        // empty map.
        for (String pair : body.split("&"))
        {
            if (!pair.isEmpty())
            {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode((eq >= 0) ? pair.substring(0, eq) : pair, cs);
                // A name without '=' gets an empty value, the same as "a=". URLDecoder also turns
                // '+' into a space.
                String value = (eq >= 0) ? URLDecoder.decode(pair.substring(eq + 1), cs) : "";
                // Repeated names keep all their values in order, e.g. "a=1&a=2" gives a -> [1, 2].
                result.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }
        return result;
    }
}
