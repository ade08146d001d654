package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.TcpUtil;

import java.util.Locale;
import java.util.Objects;

/**
 * A serialised origin (RFC 6454), "scheme://host[:port]", as sent in the Origin header. Scheme and host compare
 * ignoring case, and a default port equals no port.
 */
public class Origin
{
    private final String m_scheme;
    private final String m_host;
    private final int m_port;

    /**
     * @param headerValue An Origin header value, e.g. "https://example.com:8443".
     * @throws IllegalArgumentException If it is not a serialised origin (e.g. "null", or a URI with a path).
     */
    public Origin(final String headerValue)
    {
        if (headerValue == null)
        {
            throw new IllegalArgumentException("No origin");
        }
        String v = headerValue.trim();
        int sep = v.indexOf("://");
        // A result of 0 or less rejects both a value without "://" and one with an empty scheme,
        // such as "://host".
        if (sep <= 0)
        {
            throw new IllegalArgumentException("Not a serialised origin: " + headerValue);
        }
        String authority = v.substring(sep + 3);
        if (authority.isEmpty() || (authority.indexOf('/') >= 0) || (authority.indexOf('?') >= 0)
            || (authority.indexOf('#') >= 0) || (authority.indexOf('@') >= 0))
        {
            throw new IllegalArgumentException("Not a serialised origin: " + headerValue);
        }
        GenericURI.Authority a = new GenericURI.Authority(authority);
        // Locale.ROOT keeps the case mapping the same under any default locale.
        m_scheme = v.substring(0, sep).toLowerCase(Locale.ROOT);
        if (!GenericURI.SCHEME_PATTERN.matcher(m_scheme).matches())
        {
            throw new IllegalArgumentException("Invalid scheme in origin: " + headerValue);
        }
        m_host = a.getHost().toLowerCase(Locale.ROOT);
        m_port = a.getPort();
    }

    public String getScheme()
    {
        return m_scheme;
    }

    public String getHost()
    {
        return m_host;
    }

    /**
     * @return The explicit port, or -1 if there is none.
     */
    public int getPort()
    {
        return m_port;
    }

    /**
     * @return The explicit port, or else the default port of the scheme.
     */
    public int getEffectivePort()
    {
        return TcpUtil.getPort(m_scheme, m_port);
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof Origin))
        {
            return false;
        }
        Origin other = (Origin) o;
        return m_scheme.equals(other.m_scheme) && GenericURI.areHostsEqual(m_host, other.m_host)
               && (getEffectivePort() == other.getEffectivePort());
    }

    @Override
    public int hashCode()
    {
        // hosts are equal by GenericURI.areHostsEqual (trailing dot, IPv6 forms), so the host stays out of the hash
        return Objects.hash(m_scheme, getEffectivePort());
    }

    /**
     * @return "scheme://host[:port]", as written into Access-Control-Allow-Origin.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(m_scheme).append("://");
        // An IPv6 host is written in brackets, as URI authority syntax requires.
        sb.append(GenericURI.isIPv6(m_host) ? '[' + m_host + ']' : m_host);
        // Only an explicit positive port is written. So the string keeps the form it was given,
        // even where two origins are equal.
        if (m_port > 0)
        {
            sb.append(':').append(m_port);
        }
        return sb.toString();
    }
}
