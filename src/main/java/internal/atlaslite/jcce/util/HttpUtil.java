package internal.atlaslite.jcce.util;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * HTTP helpers: methods, Accept and Content-Type parsing, Authorization headers.
 */
public final class HttpUtil
{
    /**
     * The HTTP request methods.
     */
    public enum HttpMethod implements XMLEnum<HttpMethod>
    {
        GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE;

        /**
         * @param method The method of a request, e.g. "GET" (case-sensitive, as RFC 7231 says).
         * @return The method.
         * @throws IllegalArgumentException If the method is unknown.
         */
        public static HttpMethod fromRequest(final String method)
        {
            if (method != null)
            {
                for (HttpMethod m : values())
                {
                    // The match is exact, so "get" is rejected.
                    if (m.name().equals(method))
                    {
                        return m;
                    }
                }
            }
            // A null method also ends here, with "null" in the message.
            throw new IllegalArgumentException("Unknown HTTP method: " + method);
        }

        @Override
        public String toXml()
        {
            return name();
        }

        @Override
        public HttpMethod fromXml(final String xml)
        {
            return XMLEnumImpl.fromXml(xml, this);
        }

        @Override
        public HttpMethod[] enumValues()
        {
            return values();
        }
    }

    /**
     * An Authorization header value: "scheme [credentials]".
     */
    public static class HttpAuthorization
    {
        private final String m_scheme;
        private final String m_credentials;

        HttpAuthorization(final String scheme, final String credentials)
        {
            m_scheme = scheme;
            m_credentials = credentials;
        }

        public String getScheme()
        {
            return m_scheme;
        }

        /**
         * @return True if the header holds credentials after the scheme.
         */
        public boolean hasCredentials()
        {
            return StringUtil.isDefined(m_credentials);
        }

        /**
         * @return (scheme, credentials), e.g. ("Bearer", token); null if there are no credentials.
         */
        public Map.Entry<String, String> parseCredentials()
        {
            return hasCredentials() ? CollectionUtil.newEntry(m_scheme, m_credentials) : null;
        }

        @Override
        public String toString()
        {
            // The credentials are replaced by a fixed mask, so a logged value shows neither them
            // nor their length.
            return m_scheme + (hasCredentials() ? " ********" : "");
        }
    }

    private HttpUtil()
    {
    }

    /**
     * Parses Accept header values.
     *
     * @return The supported media types, most preferred (highest q) first, without those with q=0; "*&#47;*" and
     *         "type/*" ranges are left out.
     */
    public static Collection<? extends MediaType> getAcceptTypes(final Iterable<String> acceptHeaders)
    {
        List<String> ranges = new ArrayList<>();
        List<Double> qs = new ArrayList<>();
        if (acceptHeaders != null)
        {
            for (String header : acceptHeaders)
            {
                for (String range : StringUtil.fromSingleString(header, ","))
                {
                    // parts[0] is the range itself; only the q parameter among the rest is read,
                    // in either case.
                    String[] parts = range.split(";");
                    double q = 1.0;
                    for (int i = 1; i < parts.length; i++)
                    {
                        String p = parts[i].trim();
                        if (p.startsWith("q=") || p.startsWith("Q="))
                        {
                            try
                            {
                                q = Double.parseDouble(p.substring(2).trim());
                            }
                            catch (NumberFormatException e)
                            {
                                // A q that is not a number counts as 0, so the range is dropped
                                // rather than taken at q=1.
                                q = 0;
                            }
                        }
                    }
                    // q=0 means not acceptable; negative values are dropped too.
                    if (q > 0)
                    {
                        int at = 0;
                        // Inserting after every entry with q >= this one keeps the list in
                        // descending q, and equal q in header order: "a;q=0.5, b, c;q=0.5" gives
                        // b, a, c.
                        while ((at < qs.size()) && (qs.get(at) >= q))
                        {
                            at++;
                        }
                        ranges.add(at, parts[0].trim());
                        qs.add(at, q);
                    }
                }
            }
        }
        // The LinkedHashSet keeps that order and keeps a type only at its first, highest-q place.
        // Ranges that parse to UNSUPPORTED are skipped.
        Collection<MediaType> result = new LinkedHashSet<>();
        for (String range : ranges)
        {
            MediaType type = MediaType.fromString(range);
            if (type != MediaType.UNSUPPORTED)
            {
                result.add(type);
            }
        }
        return result;
    }

    /**
     * @see #getAcceptTypes(Iterable)
     */
    public static Collection<? extends MediaType> getAcceptTypes(final Enumeration<String> acceptHeaders)
    {
        // Collections.list drains the enumeration, so the caller cannot read it again.
        return getAcceptTypes((acceptHeaders == null) ? null : Collections.list(acceptHeaders));
    }

    /**
     * @param contentType A Content-Type value, e.g. "text/html; charset=UTF-8"; may be null.
     * @return The charset it names, or null if it names none or an unknown one.
     */
    public static Charset getContentCharset(final String contentType)
    {
        if (contentType == null)
        {
            return null;
        }
        String[] parts = contentType.split(";");
        for (int i = 1; i < parts.length; i++)
        {
            String p = parts[i].trim();
            int eq = p.indexOf('=');
            // eq > 0 skips a parameter that starts with '='; the name is matched in any case, so
            // "Charset=" counts.
            if ((eq > 0) && "charset".equalsIgnoreCase(p.substring(0, eq).trim()))
            {
                String name = p.substring(eq + 1).trim();
                // Strips quotes: "\"utf-8\"" gives utf-8. The length check keeps a lone '"' from
                // reaching substring(1, 0), which would throw.
                if ((name.length() >= 2) && name.startsWith("\"") && name.endsWith("\""))
                {
                    name = name.substring(1, name.length() - 1);
                }
                try
                {
                    // Only the first charset parameter is used. An empty or unknown name throws
                    // one of the caught exceptions and gives null.
                    return Charset.forName(name);
                }
                catch (IllegalCharsetNameException | UnsupportedCharsetException e)
                {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * @return The names of an address: its canonical host name, its host name and its IP literal, without
     *         duplicates.
     */
    public static Collection<String> getHostIdentifiers(final InetAddress a)
    {
        Collection<String> ids = new LinkedHashSet<>();
        if (a != null)
        {
            // getCanonicalHostName may do a reverse lookup and falls back to the IP text; the set
            // then drops the repeats.
            ids.add(a.getCanonicalHostName());
            ids.add(a.getHostName());
            ids.add(a.getHostAddress());
        }
        return ids;
    }

    /**
     * @param headerValue An Authorization header value, e.g. "Bearer abc".
     * @return The parsed value.
     * @throws IllegalArgumentException If the value is empty or has no scheme token.
     */
    public static HttpAuthorization newAuthorization(final String headerValue)
    {
        // Null and blank values are both rejected below.
        String v = (headerValue == null) ? "" : headerValue.trim();
        if (v.isEmpty())
        {
            throw new IllegalArgumentException("Empty Authorization header");
        }
        // Only the first space separates: "Basic  abc" gives ("Basic", "abc"). A tab does not
        // separate, so "Bearer\tabc" is all scheme.
        int sp = v.indexOf(' ');
        String scheme = (sp < 0) ? v : v.substring(0, sp);
        String credentials = (sp < 0) ? null : v.substring(sp + 1).trim();
        return new HttpAuthorization(scheme, StringUtil.notEmpty(credentials));
    }

    /**
     * @return A Cache-Control value that forbids keeping the response.
     */
    public static String buildCacheControlNoKeep()
    {
        return "no-cache, no-store, must-revalidate";
    }
}
