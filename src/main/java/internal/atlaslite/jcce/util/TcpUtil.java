package internal.atlaslite.jcce.util;

/**
 * TCP port helpers.
 */
public final class TcpUtil
{
    private TcpUtil()
    {
    }

    /**
     * @return The default port of a scheme: 80 for http and ws, 443 for https and wss, otherwise 0.
     */
    private static int getDefaultPort(final String scheme)
    {
        if ("http".equalsIgnoreCase(scheme) || "ws".equalsIgnoreCase(scheme))
        {
            return 80;
        }
        if ("https".equalsIgnoreCase(scheme) || "wss".equalsIgnoreCase(scheme))
        {
            return 443;
        }
        return 0;
    }

    /**
     * @return {@code port} if it is positive, otherwise the default port of the scheme (0 if it has none).
     */
    public static int getPort(final String scheme, final int port)
    {
        // A zero or negative port means unset. For example, ("https", -1) gives 443 and ("ftp", 0)
        // gives 0.
        return (port > 0) ? port : getDefaultPort(scheme);
    }

    /**
     * @return True if {@code port} is the default port of the scheme.
     */
    public static boolean isDefaultPort(final String scheme, final int port)
    {
        int dflt = getDefaultPort(scheme);
        // A scheme without a default never matches, not even port 0.
        return (dflt > 0) && (port == dflt);
    }
}
