package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.net.headers.HttpHeader;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * An RFC 6265 cookie: one "name=value" pair of a Cookie header, or the value of a Set-Cookie header with its
 * attributes.
 */
public class Cookie
{
    /**
     * The SameSite attribute of a cookie; NOT_SET writes none.
     */
    public enum SameSite implements XMLEnum<SameSite>
    {
        /**
         * NOT_SET has an empty XML value. toHeader tests for the constant itself to leave the
         * attribute out.
         */
        NOT_SET(""), NONE("None"), LAX("Lax"), STRICT("Strict");

        private final String m_xml;

        SameSite(final String xml)
        {
            m_xml = xml;
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        @Override
        public SameSite fromXml(final String xml)
        {
            return XMLEnumImpl.fromXml(xml, this);
        }

        @Override
        public SameSite[] enumValues()
        {
            return values();
        }
    }

    private String m_name;
    private String m_value;
    private String m_domain;
    private String m_path;
    /**
     * -1 marks a session cookie, and toHeader then writes neither Max-Age nor Expires.
     */
    private int m_maxAge = -1;
    private boolean m_secure;
    private boolean m_httpOnly;
    private SameSite m_sameSite = SameSite.NOT_SET;

    public Cookie()
    {
    }

    /**
     * Parses one "name=value" pair of a Cookie header. The value is kept as sent (quotes included).
     *
     * @throws IllegalArgumentException If there is no '=' or the name is not a token.
     */
    public Cookie(final String nameValuePair)
    {
        // A null pair is treated like one without '=', so both give IllegalArgumentException.
        int eq = (nameValuePair == null) ? -1 : nameValuePair.indexOf('=');
        if (eq < 0)
        {
            throw new IllegalArgumentException("Not a cookie name=value pair: " + nameValuePair);
        }
        // The split is at the first '=', so "a=b=c" has the value "b=c". Only the name is checked;
        // "a=" gives an empty value.
        String name = nameValuePair.substring(0, eq).trim();
        if (!HttpHeader.isToken(name))
        {
            throw new IllegalArgumentException("Invalid cookie name: " + name);
        }
        m_name = name;
        m_value = nameValuePair.substring(eq + 1).trim();
    }

    public String getName()
    {
        return m_name;
    }

    public Cookie setName(final String name)
    {
        m_name = name;
        return this;
    }

    public String getValue()
    {
        return m_value;
    }

    public Cookie setValue(final String value)
    {
        m_value = value;
        return this;
    }

    public String getDomain()
    {
        return m_domain;
    }

    public Cookie setDomain(final String domain)
    {
        m_domain = domain;
        return this;
    }

    public String getPath()
    {
        return m_path;
    }

    public Cookie setPath(final String path)
    {
        m_path = path;
        return this;
    }

    /**
     * @return The maximum age in seconds; negative for a session cookie.
     */
    public int getMaxAge()
    {
        return m_maxAge;
    }

    /**
     * @param seconds The maximum age in seconds: 0 deletes the cookie, a negative value makes a session cookie.
     */
    public Cookie setMaxAge(final int seconds)
    {
        m_maxAge = seconds;
        return this;
    }

    public boolean isSecure()
    {
        return m_secure;
    }

    public Cookie setSecure(final boolean secure)
    {
        m_secure = secure;
        return this;
    }

    public boolean isHttpOnly()
    {
        return m_httpOnly;
    }

    public Cookie setHttpOnly(final boolean httpOnly)
    {
        m_httpOnly = httpOnly;
        return this;
    }

    public SameSite getSameSite()
    {
        return m_sameSite;
    }

    public Cookie setSameSite(final SameSite sameSite)
    {
        // Null is stored as NOT_SET, so the field is never null.
        m_sameSite = (sameSite == null) ? SameSite.NOT_SET : sameSite;
        return this;
    }

    /**
     * @return The Set-Cookie header value: "name=value" with the Domain, Path, Max-Age and Expires, Secure,
     *         HttpOnly and SameSite attributes that are set.
     */
    public String toHeader()
    {
        StringBuilder sb = new StringBuilder(128);
        // The name is written unchecked, and a null value is written as empty, e.g. "sid=".
        sb.append(m_name).append('=').append((m_value == null) ? "" : m_value);
        if ((m_domain != null) && !m_domain.isEmpty())
        {
            sb.append("; Domain=").append(m_domain);
        }
        if ((m_path != null) && !m_path.isEmpty())
        {
            sb.append("; Path=").append(m_path);
        }
        if (m_maxAge >= 0)
        {
            sb.append("; Max-Age=").append(m_maxAge);
            // Max-Age 0 gets an Expires at the epoch, so the cookie is already expired. Otherwise
            // Expires is the time of this call plus the age, e.g. 3600 gives one hour from now.
            Instant expires = (m_maxAge == 0) ? Instant.EPOCH
                                               : Instant.now().plusSeconds(m_maxAge);
            // Formatted in UTC, which RFC_1123_DATE_TIME prints as GMT, e.g. "Thu, 1 Jan 1970
            // 00:00:00 GMT".
            sb.append("; Expires=").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(expires.atZone(ZoneOffset.UTC)));
        }
        if (m_secure)
        {
            sb.append("; Secure");
        }
        if (m_httpOnly)
        {
            sb.append("; HttpOnly");
        }
        if (m_sameSite != SameSite.NOT_SET)
        {
            sb.append("; SameSite=").append(m_sameSite.toXml());
        }
        return sb.toString();
    }

    @Override
    public String toString()
    {
        // Unlike toHeader, an unset value shows here as "null".
        return m_name + '=' + m_value;
    }
}
