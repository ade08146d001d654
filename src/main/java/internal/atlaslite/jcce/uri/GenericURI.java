/*
 * Parses URI text with the RFC 3986 appendix B pattern into separate fields, decoding the path
 * segments, query names and values, user information, host and fragment as it goes. build then
 * rebuilds the text, re-encoding each part with a codec whose table keeps that part's delimiters
 * encoded; both toString and toLogString go through it, and the log form masks user information
 * and query values. Authority parses a host[:port] text on its own, and parseAuthority reuses it.
 * The mutators append segments and query items to the same fields the parser fills, so a parsed
 * URI can be extended and printed again. The static helpers compare and classify host texts.
 */
package internal.atlaslite.jcce.uri;

import internal.atlaslite.jcce.util.NetAddressUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An RFC 3986 URI held as its parts: scheme, user information, host, port, decoded path segments, decoded query
 * items and fragment. It parses a URI text (absolute, or a relative reference such as a path), and builds one:
 * {@link #toString()} percent-encodes the parts. Invalid input raises IllegalArgumentException.
 */
public class GenericURI implements UriConstructor, UriDeconstructor
{
    /** RFC 3986, appendix B. */
    private static final Pattern URI_PATTERN = Pattern.compile("^(?:([^:/?#]+):)?(?://([^/?#]*))?([^?#]*)(?:\\?([^#]*))?(?:#(.*))?$",
                                                               Pattern.DOTALL);
    /**
     * setScheme uses this pattern: a scheme starts with a letter, then has letters, digits, '+',
     * '.' or '-', so "svn+ssh" passes and "1http" fails.
     */
    public static final Pattern SCHEME_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9+.\\-]*");
    private static final String UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";
    private static final String SUB_DELIMS = "!$&'()*+,;=";
    /**
     * Unlike the other codecs, this one leaves '&', '=' and '+' out of the safe set, so they are
     * always encoded in query names and values; otherwise a value "a&b=c" or "1+1" would split, or
     * turn into a space, when the constructor reads the text back.
     */
    private static final PercentCodex QUERY_CODEX =
        new PercentCodex(PercentCodex.fromUnreservedChars(UNRESERVED + "!$'()*,;:@/?"));
    /**
     * Fragments keep sub-delims, ':', '@', '/' and '?' literal; '#' and every other character is
     * encoded.
     */
    private static final PercentCodex FRAGMENT_CODEX =
        new PercentCodex(PercentCodex.fromUnreservedChars(UNRESERVED + SUB_DELIMS + ":@/?"));
    /**
     * User information may keep ':' literal, as in "user:pw", but '@' is encoded, so the last '@'
     * of a written authority still ends it.
     */
    private static final PercentCodex USERINFO_CODEX =
        new PercentCodex(PercentCodex.fromUnreservedChars(UNRESERVED + SUB_DELIMS + ":"));

    /**
     * The path codec.
     */
    public static final class Path
    {
        /** Encodes path segments: everything but pchar (unreserved, sub-delims, ':' and '@') is encoded. */
        public static final PercentCodex PATH_CODEX =
            new PercentCodex(PercentCodex.fromUnreservedChars(UNRESERVED + SUB_DELIMS + ":@"));

        private Path()
        {
        }
    }

    /**
     * A parsed authority "host[:port]", e.g. a Host header value; an IPv6 host is written in brackets.
     */
    public static class Authority
    {
        private final String m_host;
        /**
         * -1 when the text has no port or an empty one, as in "host:".
         */
        private final int m_port;

        /**
         * @param authority "host", "host:port", "[v6]" or "[v6]:port".
         * @throws IllegalArgumentException If the authority is empty or its port is invalid.
         */
        public Authority(final String authority)
        {
            // Both the raw and the trimmed text are checked, so text made only of spaces is
            // refused along with undefined text.
            if (!StringUtil.isDefined(authority) || !StringUtil.isDefined(authority.trim()))
            {
                throw new IllegalArgumentException("Empty authority");
            }
            String a = authority.trim();
            String portPart = null;
            if (a.startsWith("["))
            {
                // The first ']' closes the literal, and anything after it must be ':' and a port,
                // so "[::1]x" is refused.
                int close = a.indexOf(']');
                if (close < 0)
                {
                    throw new IllegalArgumentException("Unterminated IPv6 literal: " + authority);
                }
                // The host is kept without brackets; NetAddressUtil decides what counts as an IPv6
                // literal.
                m_host = a.substring(1, close);
                if (!NetAddressUtil.isIPv6(m_host))
                {
                    throw new IllegalArgumentException("Invalid IPv6 literal: " + authority);
                }
                if (close + 1 < a.length())
                {
                    if (a.charAt(close + 1) != ':')
                    {
                        throw new IllegalArgumentException("Invalid authority: " + authority);
                    }
                    // With "[::1]:" the port text is empty, and parsePort yields -1.
                    portPart = a.substring(close + 2);
                }
            }
            else
            {
                // Without brackets at most one ':' is allowed: for "::1" the first colon is at 0
                // and the last at 2, so it is refused rather than read as host ":" with port 1.
                int colon = a.lastIndexOf(':');
                if ((colon >= 0) && (a.indexOf(':') != colon))
                {
                    throw new IllegalArgumentException("An IPv6 host must be in brackets: " + authority);
                }
                m_host = (colon >= 0) ? a.substring(0, colon) : a;
                portPart = (colon >= 0) ? a.substring(colon + 1) : null;
                // A '@' or '/' here means user information or a path was passed, which this
                // constructor refuses.
                if (m_host.isEmpty() || (m_host.indexOf('@') >= 0) || (m_host.indexOf('/') >= 0))
                {
                    throw new IllegalArgumentException("Invalid host: " + authority);
                }
            }
            // Both forms share the port rules in parsePort.
            m_port = parsePort(portPart);
        }

        public String getHost()
        {
            return m_host;
        }

        /**
         * @return The port, or -1 if there is none.
         */
        public int getPort()
        {
            return m_port;
        }
    }

    private String m_scheme;
    private String m_userInfo;
    private String m_host;
    /**
     * -1 means no port; build writes the port only when it is above 0.
     */
    private int m_port = -1;
    /**
     * Decides whether the rebuilt path begins with '/' when there is no host; it is kept apart
     * from the segment list because empty segments are not stored.
     */
    private boolean m_pathAbsolute;
    /**
     * Set only when the parsed path ends in '/' and has segments; any appended segment clears it.
     */
    private boolean m_trailingSlash;
    private final List<String> m_path = new ArrayList<>();
    /**
     * Names keep the order of their first appearance, and a repeated name collects its values in
     * one list; a null value stands for a name written without '='.
     */
    private final Map<String, Collection<String>> m_query = new LinkedHashMap<>();
    private String m_fragment;

    /**
     * An empty URI.
     */
    public GenericURI()
    {
    }

    /**
     * Parses a URI or relative reference.
     *
     * @throws IllegalArgumentException If the text is not a valid URI.
     */
    public GenericURI(final String uri)
    {
        // A null text leaves every part unset, the same as the empty constructor.
        if (uri == null)
        {
            return;
        }
        Matcher m = URI_PATTERN.matcher(uri);
        if (!m.matches())
        {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        // The groups are 1 scheme, 2 authority, 3 path, 4 query and 5 fragment; a group is null
        // when its delimiter is absent, so "a?" gives an empty query rather than none.
        if (m.group(1) != null)
        {
            setScheme(m.group(1));
        }
        if (m.group(2) != null)
        {
            parseAuthority(m.group(2));
        }
        String path = m.group(3);
        if (!path.isEmpty())
        {
            m_pathAbsolute = path.startsWith("/");
            // Empty segments are dropped, so "/a//b/" becomes [a, b] with an absolute path and a
            // trailing slash; doubled slashes are not kept.
            for (String seg : path.split("/"))
            {
                if (!seg.isEmpty())
                {
                    // Path segments are percent-decoded only; unlike in query text, '+' stays a
                    // plus here.
                    m_path.add(PercentCodex.decode(seg));
                }
            }
            // A path of only "/" has no segments, so it is rebuilt from m_pathAbsolute alone and
            // gets no extra trailing slash.
            m_trailingSlash = path.endsWith("/") && !m_path.isEmpty();
        }
        if (m.group(4) != null)
        {
            // For "a=1&b&a=2" the map becomes a -> [1, 2] and b -> [null]; empty items from "&&"
            // are skipped, and only the first '=' splits name from value, so "x=a=b" gives x ->
            // [a=b].
            for (String item : m.group(4).split("&"))
            {
                if (!item.isEmpty())
                {
                    int eq = item.indexOf('=');
                    String name = decodeQuery((eq >= 0) ? item.substring(0, eq) : item);
                    addQueryItem(name, (eq >= 0) ? decodeQuery(item.substring(eq + 1)) : null);
                }
            }
        }
        if (m.group(5) != null)
        {
            m_fragment = PercentCodex.decode(m.group(5));
        }
    }

    /**
     * A copy of the parts of another URI (scheme, host, port and path).
     */
    public GenericURI(final UriDeconstructor src)
    {
        // Only a GenericURI carries user information, path flags, query and fragment; any other
        // source supplies just the four interface parts below.
        if (src instanceof GenericURI)
        {
            GenericURI g = (GenericURI) src;
            m_userInfo = g.m_userInfo;
            m_pathAbsolute = g.m_pathAbsolute;
            m_trailingSlash = g.m_trailingSlash;
            for (Map.Entry<String, Collection<String>> e : g.m_query.entrySet())
            {
                // Each value list is copied, so adding values to one URI does not change the
                // other.
                m_query.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            m_fragment = g.m_fragment;
        }
        m_scheme = src.getScheme();
        m_host = src.getHost();
        m_port = src.getPort();
        m_path.addAll(src.getPathComponents());
    }

    private void parseAuthority(final String authority)
    {
        String hostPort = authority;
        // The last '@' ends the user information, so user information may itself contain '@' and
        // the host part never does.
        int at = authority.lastIndexOf('@');
        if (at >= 0)
        {
            m_userInfo = PercentCodex.decode(authority.substring(0, at));
            hostPort = authority.substring(at + 1);
        }
        if (hostPort.isEmpty())
        {
            m_host = "";
            return;
        }
        Authority a = new Authority(hostPort);
        // The host is checked in its encoded form, then decoded.
        m_host = PercentCodex.decode(a.getHost());
        m_port = a.getPort();
    }

    private static int parsePort(final String portPart)
    {
        // Null or empty means no port and yields -1.
        if ((portPart == null) || portPart.isEmpty())
        {
            return -1;
        }
        try
        {
            int port = Integer.parseInt(portPart);
            // The digit check refuses a sign that parseInt accepts, such as "+80", and "65536"
            // fails the range check; either way the NumberFormatException is wrapped in an
            // IllegalArgumentException.
            if ((port < 0) || (port > 65535) || !portPart.chars().allMatch(Character::isDigit))
            {
                throw new NumberFormatException(portPart);
            }
            return port;
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("Invalid port: " + portPart, e);
        }
    }

    private static String decodeQuery(final String s)
    {
        // '+' becomes a space before decoding, so "a+b" reads as "a b" while "a%2Bb" reads as
        // "a+b".
        return PercentCodex.decode(s.replace('+', ' '));
    }

    @Override
    public String getScheme()
    {
        return m_scheme;
    }

    /**
     * @throws IllegalArgumentException If the scheme is not valid.
     */
    public void setScheme(final String scheme)
    {
        // Only a defined scheme is checked against SCHEME_PATTERN.
        if (StringUtil.isDefined(scheme) && !SCHEME_PATTERN.matcher(scheme).matches())
        {
            throw new IllegalArgumentException("Invalid scheme: " + scheme);
        }
        m_scheme = StringUtil.notEmpty(scheme);
    }

    @Override
    public String getHost()
    {
        return m_host;
    }

    /**
     * @param host A host name or IP literal (an IPv6 literal with or without brackets).
     */
    public void setHost(final String host)
    {
        String h = host;
        // Brackets are removed only as a pair, so the stored host has the same form the parser
        // stores for an IPv6 literal, and build adds the brackets back.
        if ((h != null) && h.startsWith("[") && h.endsWith("]"))
        {
            h = h.substring(1, h.length() - 1);
        }
        m_host = h;
    }

    @Override
    public int getPort()
    {
        return m_port;
    }

    /**
     * @param port The port; 0 or less for none.
     */
    public void setPort(final int port)
    {
        if (port > 65535)
        {
            throw new IllegalArgumentException("Invalid port: " + port);
        }
        // 0 and negative ports are stored as -1, and 65536 and above throw.
        m_port = (port > 0) ? port : -1;
    }

    /**
     * @return The fragment, or null.
     */
    public String getFragment()
    {
        return m_fragment;
    }

    @Override
    public List<String> getPathComponents()
    {
        // A read-only view that still shows segments appended later.
        return Collections.unmodifiableList(m_path);
    }

    /**
     * Makes the path start with '/'.
     */
    public void setPathAbsolute()
    {
        m_pathAbsolute = true;
    }

    /**
     * @return The decoded query items, in order; a name without '=' has a null value.
     */
    public Map<String, Collection<String>> getQueryItems()
    {
        // The map itself is returned, not a copy, so changes to it change the URI.
        return m_query;
    }

    public void addQueryItem(final String name, final String value)
    {
        m_query.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    public void addQueryItem(final String name, final Collection<String> values)
    {
        Collection<String> items = m_query.computeIfAbsent(name, k -> new ArrayList<>());
        // With null values the name is still registered, with an empty list, which build writes as
        // a bare name without '='.
        if (values != null)
        {
            items.addAll(values);
        }
    }

    @Override
    public GenericURI appendPath(final String path)
    {
        if (path != null)
        {
            // Pieces are stored as given and encoded on output, so "a%20b" is written as
            // "a%2520b".
            for (String seg : path.split("/"))
            {
                if (!seg.isEmpty())
                {
                    appendPathComponent(seg);
                }
            }
        }
        return this;
    }

    @Override
    public GenericURI appendPath(final Collection<? extends String> segments)
    {
        if (segments != null)
        {
            for (String seg : segments)
            {
                // Each element goes through appendPathComponent, so null elements are skipped but
                // empty strings are kept as empty segments.
                appendPathComponent(seg);
            }
        }
        return this;
    }

    @Override
    public GenericURI appendPathComponent(final String segment)
    {
        if (segment != null)
        {
            m_path.add(segment);
            // The path now ends with the new segment, so a trailing slash from parsing no longer
            // applies.
            m_trailingSlash = false;
        }
        return this;
    }

    /**
     * Appends one or more path segments.
     */
    public GenericURI appendPathComponents(final String... segments)
    {
        return appendPath(Arrays.asList(segments));
    }

    @Override
    public String toString()
    {
        return build(false);
    }

    @Override
    public String toLogString()
    {
        return build(true);
    }

    private String build(final boolean maskQueryValues)
    {
        // Parts are written in RFC 3986 order, each through its own codec; with the mask on, user
        // information and every query value become "****" while query names stay readable.
        StringBuilder sb = new StringBuilder(64);
        if (m_scheme != null)
        {
            sb.append(m_scheme).append(':');
        }
        // The authority is written whenever a host is set, even an empty one.
        if (m_host != null)
        {
            sb.append("//");
            if (m_userInfo != null)
            {
                USERINFO_CODEX.encode(sb, maskQueryValues ? "****" : m_userInfo).append('@');
            }
            if (NetAddressUtil.isIPv6(m_host))
            {
                sb.append('[').append(m_host).append(']');
            }
            else
            {
                sb.append(m_host);
            }
            if (m_port > 0)
            {
                sb.append(':').append(m_port);
            }
        }
        // A '/' goes before the first segment only when there is an authority or the path is
        // absolute: host h, port 8080 and segments [a b, c] with a trailing slash give
        // "//h:8080/a%20b/c/", while the segments [a, b] alone give "a/b".
        boolean slash = (m_host != null) || m_pathAbsolute;
        if (m_path.isEmpty())
        {
            // An absolute path without segments is written as a single '/'.
            if (m_pathAbsolute)
            {
                sb.append('/');
            }
        }
        else
        {
            for (String seg : m_path)
            {
                if (slash)
                {
                    sb.append('/');
                }
                Path.PATH_CODEX.encode(sb, seg);
                slash = true;
            }
            if (m_trailingSlash)
            {
                sb.append('/');
            }
        }
        if (!m_query.isEmpty())
        {
            char sep = '?';
            for (Map.Entry<String, Collection<String>> item : m_query.entrySet())
            {
                // A name whose list is empty is still written once, as a bare name.
                Collection<String> values = item.getValue().isEmpty() ? Collections.singletonList(null)
                                                                       : item.getValue();
                for (String value : values)
                {
                    sb.append(sep);
                    QUERY_CODEX.encode(sb, item.getKey());
                    if (value != null)
                    {
                        sb.append('=');
                        QUERY_CODEX.encode(sb, maskQueryValues ? "****" : value);
                    }
                    // The first item gets '?' and each later one '&'.
                    sep = '&';
                }
            }
        }
        if (m_fragment != null)
        {
            FRAGMENT_CODEX.encode(sb.append('#'), m_fragment);
        }
        return sb.toString();
    }

    /**
     * @return True if the hosts are equal ignoring case and a trailing dot; IPv6 literals (with or without
     *         brackets) are compared as addresses.
     */
    public static boolean areHostsEqual(final String a, final String b)
    {
        if ((a == null) || (b == null))
        {
            // Two nulls are equal; one null is not.
            return a == b;
        }
        String x = stripBrackets(a);
        String y = stripBrackets(b);
        if (NetAddressUtil.isIPv6(x) && NetAddressUtil.isIPv6(y))
        {
            try
            {
                // Address comparison makes "[::1]" equal "0:0:0:0:0:0:0:1"; InetAddress.getByName
                // only parses a literal and does no lookup.
                return InetAddress.getByName(x).equals(InetAddress.getByName(y));
            }
            catch (UnknownHostException e)
            {
                // If parsing fails, the texts are compared ignoring case.
                return x.equalsIgnoreCase(y);
            }
        }
        // Host names compare case-insensitively in the root locale after one trailing dot is
        // dropped, so "Host." equals "host".
        return stripDot(x).toLowerCase(Locale.ROOT).equals(stripDot(y).toLowerCase(Locale.ROOT));
    }

    /**
     * @return True if {@code host} is an IPv4 or IPv6 literal (with or without brackets).
     */
    public static boolean isHostIP(final String host)
    {
        return NetAddressUtil.isIPv4(host) || NetAddressUtil.isIPv6(host);
    }

    /**
     * @return True if {@code host} is an IPv6 literal (with or without brackets).
     */
    public static boolean isIPv6(final String host)
    {
        return NetAddressUtil.isIPv6(host);
    }

    private static String stripBrackets(final String host)
    {
        // Brackets are removed only when both are present.
        return (host.startsWith("[") && host.endsWith("]")) ? host.substring(1, host.length() - 1) : host;
    }

    private static String stripDot(final String host)
    {
        return host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
    }
}
