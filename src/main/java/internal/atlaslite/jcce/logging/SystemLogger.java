package internal.atlaslite.jcce.logging;

import java.util.logging.Level;

/**
 * The global logger of library code that has no logger of its own. Until one is set (and after it is reset),
 * warnings and errors go to the console.
 */
public final class SystemLogger
{
    private static final CommonLogger s_fallback = new ConsoleCommonLogger(Level.WARNING);
    /**
     * Volatile, so a logger set on one thread is seen by all others without locking.
     */
    private static volatile CommonLogger s_logger;

    private SystemLogger()
    {
    }

    /**
     * @return the logger; never null
     */
    public static CommonLogger getLogger()
    {
        // Read once into a local, so the null check and the return see the same value even if
        // another thread resets it meanwhile.
        final CommonLogger logger = s_logger;
        return (null != logger) ? logger : s_fallback;
    }

    /**
     * @param logger the new global logger; null restores the console fallback
     */
    public static void setLogger(final CommonLogger logger)
    {
        s_logger = logger;
    }
}
