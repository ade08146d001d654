/*
 * Validates an IP address attribute. The trimmed text passes when `NetAddressUtil.isIPv4` accepts
 * it, or when it fits the IPv6 character pattern and `InetAddress.getByName` takes it without an
 * exception.
 */
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.util.NetAddressUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * An attribute holding an IPv4 or IPv6 address literal (no name lookup).
 */
public class AttrDefIPAddress extends AttrDefItem
{
    /**
     * Hex digits, colons and dots with at least one colon, optional brackets and an optional %zone
     * suffix. Text without a colon never reaches `getByName`.
     */
    private static final Pattern IPV6_CHARS = Pattern.compile("\\[?[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*(%[0-9A-Za-z]+)?]?");

    public AttrDefIPAddress(final String name)
    {
        super(name, Required.OPTIONAL);
    }

    public AttrDefIPAddress defaultValue(final String value)
    {
        setDefaultText(value);
        return this;
    }

    @Override
    protected String check(final String value)
    {
        final String v = value.trim();
        if (NetAddressUtil.isIPv4(v))
        {
            return null;
        }
        if (IPV6_CHARS.matcher(v).matches())
        {
            try
            {
                // Any exception here, checked or runtime, counts as not an address.
                InetAddress.getByName(v);
                return null;
            }
            catch (final UnknownHostException | RuntimeException e)
            {
                // not a literal
            }
        }
        return "not an IP address";
    }
}
