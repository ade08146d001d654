package internal.atlaslite.jcce.net.headers;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;

/**
 * The base of typed HTTP header values. {@link #buildString(StringBuilder, int)} writes the header value, and
 * {@link #toString()} returns it.
 */
public abstract class HttpHeader implements HasBuildString
{
    /**
     * These are the tchar symbols that are neither letters nor digits.
     */
    private static final String TCHAR_SYMBOLS = "!#$%&'*+-.^_`|~";

    protected HttpHeader()
    {
    }

    /**
     * @param s A string.
     * @return True if {@code s} is an RFC 7230 token: one or more tchar (ALPHA, DIGIT or one of !#$%&amp;'*+-.^_`|~).
     */
    public static boolean isToken(final String s)
    {
        if ((s == null) || s.isEmpty())
        {
            return false;
        }
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Only ASCII letters and digits count, not other Unicode letters. For example "gzip"
            // passes and "text/html" fails on '/'.
            boolean tchar = ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')) || ((c >= '0') && (c <= '9'))
                            || (TCHAR_SYMBOLS.indexOf(c) >= 0);
            if (!tchar)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public abstract StringBuilder buildString(StringBuilder sb, int indent);

    /**
     * @return The header value.
     */
    @Override
    public String toString()
    {
        // 128 is only the initial capacity and does not limit the length.
        return buildString(new StringBuilder(128), 0).toString();
    }
}
