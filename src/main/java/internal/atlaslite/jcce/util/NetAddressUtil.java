package internal.atlaslite.jcce.util;

import java.util.regex.Pattern;

/**
 * Recognises IP address literals and splits DNS names, without any lookup.
 */
public final class NetAddressUtil
{
    /**
     * Each octet is 0..255 without a leading zero, so "01" and "256" fail.
     */
    private static final Pattern IPV4 =
        Pattern.compile("(?:(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern HEX16 = Pattern.compile("[0-9A-Fa-f]{1,4}");

    /**
     * A host name split at its first dot.
     */
    public static class ParsedDnsName
    {
        private final String m_name;
        private final String m_domain;

        ParsedDnsName(final String name, final String domain)
        {
            m_name = name;
            m_domain = domain;
        }

        /**
         * @return The first label, or the whole input for an IP literal or a name without a dot.
         */
        public String getName()
        {
            return m_name;
        }

        /**
         * @return The rest after the first dot, or null.
         */
        public String getDomain()
        {
            return m_domain;
        }
    }

    private NetAddressUtil()
    {
    }

    /**
     * @return True if {@code s} is a dotted-quad IPv4 literal.
     */
    public static boolean isIPv4(final String s)
    {
        return (s != null) && IPV4.matcher(s).matches();
    }

    /**
     * @return True if {@code s} is an IPv6 literal (RFC 4291 text form, optionally in brackets, with an optional
     *         zone id and an optional trailing IPv4 part).
     */
    public static boolean isIPv6(final String s)
    {
        if ((s == null) || s.isEmpty())
        {
            return false;
        }
        String t = s;
        // Brackets are stripped only as a pair; "[::1" fails later because '[' is no hex digit.
        if (t.startsWith("[") && t.endsWith("]"))
        {
            t = t.substring(1, t.length() - 1);
        }
        int zone = t.indexOf('%');
        if (zone >= 0)
        {
            // A '%' with nothing after it is rejected; the zone id itself is not checked.
            if (zone == t.length() - 1)
            {
                return false;
            }
            t = t.substring(0, zone);
        }
        int groupsNeeded = 8;
        int lastColon = t.lastIndexOf(':');
        if ((lastColon >= 0) && (t.indexOf('.', lastColon) >= 0))
        {
            if (!isIPv4(t.substring(lastColon + 1)))
            {
                return false;
            }
            t = t.substring(0, lastColon + 1) + "0";
            groupsNeeded = 7;
        }
        int dbl = t.indexOf("::");
        // A second "::" is rejected; ":::" also fails here, because a second "::" starts one char
        // later.
        if ((dbl >= 0) && (t.indexOf("::", dbl + 1) >= 0))
        {
            return false;
        }
        if (dbl >= 0)
        {
            int count = countGroups(t.substring(0, dbl)) + countGroups(t.substring(dbl + 2));
            // "::" stands for at least one group, so fewer than groupsNeeded must be written:
            // "1::" counts 1.
            return (count >= 0) && (count < groupsNeeded);
        }
        return countGroups(t) == groupsNeeded;
    }

    private static int countGroups(final String s)
    {
        if (s.isEmpty())
        {
            return 0;
        }
        // The -1 limit keeps empty trailing groups, so "1:2:" yields a "" that fails the group
        // check.
        String[] groups = s.split(":", -1);
        for (String g : groups)
        {
            if (!HEX16.matcher(g).matches())
            {
                // A negative count marks a bad group, such as the empty one from a single leading
                // or trailing colon.
                return -100;
            }
        }
        return groups.length;
    }

    /**
     * @param host A host name or IP literal.
     * @return The name split at its first dot (IP literals are not split).
     */
    public static ParsedDnsName parseDnsName(final String host)
    {
        // IPv6 literals, with brackets or a zone id too, are returned whole.
        if ((host == null) || isIPv4(host) || isIPv6(host))
        {
            return new ParsedDnsName(host, null);
        }
        int dot = host.indexOf('.');
        // "host." keeps its trailing dot and has no domain; ".example" gives the name "" and the
        // domain "example".
        if ((dot < 0) || (dot == host.length() - 1))
        {
            return new ParsedDnsName(host, null);
        }
        return new ParsedDnsName(host.substring(0, dot), host.substring(dot + 1));
    }
}
