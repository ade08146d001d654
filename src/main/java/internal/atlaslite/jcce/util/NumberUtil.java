package internal.atlaslite.jcce.util;

/**
 * Number parsing helpers.
 */
public final class NumberUtil
{
    private NumberUtil()
    {
    }

    /**
     * @return The trimmed decimal value of {@code s}, or {@code dflt} if it is null or not an int.
     */
    public static int parseInt(final String s, final int dflt)
    {
        if (s == null)
        {
            return dflt;
        }
        try
        {
            // Trimming lets " 42 " parse; "+5" parses too, and a value beyond the int range gives
            // dflt.
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return dflt;
        }
    }
}
