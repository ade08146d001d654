package internal.atlaslite.jcce.util;

import java.util.regex.Pattern;

/**
 * Date and time helpers.
 */
public final class DateTimeUtil
{
    /**
     * Surrounding whitespace, a sign and a fraction are allowed, and case is ignored. For example,
     * " -1.5 H " matches, but a bare number does not.
     */
    private static final Pattern PERIOD_SUFFIXED = Pattern.compile("\\s*[-+]?\\d+(?:\\.\\d+)?\\s*(?:ms|s|m|h|d)\\s*",
                                                                   Pattern.CASE_INSENSITIVE);

    private DateTimeUtil()
    {
    }

    /**
     * @return True if {@code value} is a number followed by a unit suffix (ms, s, m, h or d).
     */
    public static boolean isPeriodSuffixed(final String value)
    {
        return (value != null) && PERIOD_SUFFIXED.matcher(value).matches();
    }
}
