package internal.atlaslite.jcce.browser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a User-Agent header tells about the client: whether it is an interactive browser, and whether it is one of
 * the clients known to mishandle "SameSite=None" cookies (they drop such cookies or treat them as Strict).
 */
public class Browser
{
    /** The client of a request without a User-Agent, or of no request. */
    public static final Browser NO_BROWSER = new Browser(null);

    /**
     * Matches an iPhone, iPad or iPod string on OS 12.x followed by AppleWebKit. That covers
     * Safari and every other iOS 12 browser, since all of them use WebKit.
     */
    private static final Pattern IOS_12 = Pattern.compile("\\(iP.+; CPU .*OS 12[_\\d]*.*\\) AppleWebKit/");
    private static final Pattern MACOS_10_14 = Pattern.compile("\\(Macintosh;.*Mac OS X 10_14[_\\d]*.*\\) AppleWebKit/");
    private static final Pattern SAFARI = Pattern.compile("Version/.* Safari/");
    /**
     * Anchored at both ends, so it matches only a string that ends right after "(KHTML, like
     * Gecko)", with no browser token after it.
     */
    private static final Pattern MAC_EMBEDDED = Pattern.compile("^Mozilla/[.\\d]+ \\(Macintosh;.*Mac OS X [_\\d]+\\) "
                                                                + "AppleWebKit/[.\\d]+ \\(KHTML, like Gecko\\)$");
    /**
     * At most 6 digits per number, so Integer.parseInt below cannot overflow.
     */
    private static final Pattern CHROMIUM = Pattern.compile("Chrom(?:e|ium)/(\\d{1,6})\\.");
    private static final Pattern UC_BROWSER = Pattern.compile("UCBrowser/(\\d{1,6})\\.(\\d{1,6})\\.(\\d{1,6})");

    private final String m_userAgent;
    private final boolean m_browser;
    private Boolean m_doNotSendSameSiteNone;

    /**
     * @param userAgent The User-Agent header value; may be null.
     */
    public Browser(final String userAgent)
    {
        m_userAgent = userAgent;
        // Only a "Mozilla/" or "Opera/" prefix counts; a null User-Agent is never a browser.
        m_browser = (userAgent != null) && (userAgent.startsWith("Mozilla/") || userAgent.startsWith("Opera/"));
    }

    /**
     * @return True if the client looks like an interactive web browser.
     */
    public boolean isBrowser()
    {
        return m_browser;
    }

    /**
     * @return True if the client mishandles SameSite=None: iOS 12 and macOS 10.14 Safari and web views, Chrome and
     *         Chromium 51 to 66, and UC Browser before 12.13.2.
     */
    public boolean isDoNotSendSameSiteNone()
    {
        // Cached in a Boolean so the regex checks run at most once once a result is stored.
        if (m_doNotSendSameSiteNone == null)
        {
            // worked out when a SameSite=None cookie is about to be sent, not for every request
            m_doNotSendSameSiteNone = (m_userAgent != null) && isSameSiteNoneIncompatible(m_userAgent);
        }
        return m_doNotSendSameSiteNone;
    }

    private static boolean isSameSiteNoneIncompatible(final String ua)
    {
        if (IOS_12.matcher(ua).find())
        {
            return true;
        }
        if (MACOS_10_14.matcher(ua).find() && (SAFARI.matcher(ua).find() || MAC_EMBEDDED.matcher(ua).find()))
        {
            return true;
        }
        // UC Browser is checked before Chromium, so a UC version decides alone even if the string
        // also names Chrome.
        Matcher uc = UC_BROWSER.matcher(ua);
        if (uc.find())
        {
            int major = Integer.parseInt(uc.group(1));
            int minor = Integer.parseInt(uc.group(2));
            int build = Integer.parseInt(uc.group(3));
            // 12.13.1 gives true; 12.13.2 and 12.14.0 give false.
            return (major < 12) || ((major == 12) && ((minor < 13) || ((minor == 13) && (build < 2))));
        }
        Matcher chrome = CHROMIUM.matcher(ua);
        if (chrome.find())
        {
            int major = Integer.parseInt(chrome.group(1));
            // Inclusive range: 51 and 66 give true; 50 and 67 give false.
            return (major >= 51) && (major <= 66);
        }
        return false;
    }
}
