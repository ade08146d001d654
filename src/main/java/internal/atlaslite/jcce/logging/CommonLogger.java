/*
 * Level-based logging interface in which implementers supply isLoggable, isDebugMode and the three
 * log methods. Every default method only maps a named level to a java.util.logging Level and
 * delegates to one of them. Trace and Finest share FINEST, and Debug and Finer share FINER, so a
 * change to isLoggable or log changes every helper.
 */
package internal.atlaslite.jcce.logging;

import java.util.logging.Level;

/**
 * Level-based logging facade. Trace is FINEST, Debug is FINER; the convenience methods are built on the five
 * abstract ones.
 */
public interface CommonLogger
{
    boolean isLoggable(Level level);

    /**
     * @return true if extra detail (headers, dumps) should be logged
     */
    boolean isDebugMode();

    void log(Level level, String message);

    /**
     * Logs a timed message.
     *
     * @param level the level
     * @param message the text
     * @param start the start time (ms since the epoch)
     * @param duration the elapsed time (ms)
     */
    void log(Level level, String message, long start, long duration);

    void log(Level level, String message, Throwable t);

    /**
     * Level.ALL has the lowest intValue, so with ConsoleCommonLogger at FINEST this is false,
     * because ALL (Integer.MIN_VALUE) is below FINEST (300). It is true only when the threshold
     * itself is ALL.
     */
    default boolean isLoggableAll()
    {
        return isLoggable(Level.ALL);
    }

    /**
     * Same level as isLoggableFinest, so the two always agree.
     */
    default boolean isLoggableTrace()
    {
        return isLoggable(Level.FINEST);
    }

    default boolean isLoggableFinest()
    {
        return isLoggable(Level.FINEST);
    }

    /**
     * Debug maps to FINER (400), the same as isLoggableFiner.
     */
    default boolean isLoggableDebug()
    {
        return isLoggable(Level.FINER);
    }

    default boolean isLoggableFiner()
    {
        return isLoggable(Level.FINER);
    }

    default boolean isLoggableFine()
    {
        return isLoggable(Level.FINE);
    }

    default boolean isLoggableConfig()
    {
        return isLoggable(Level.CONFIG);
    }

    default boolean isLoggableInfo()
    {
        return isLoggable(Level.INFO);
    }

    default boolean isLoggableWarning()
    {
        return isLoggable(Level.WARNING);
    }

    default boolean isLoggableSevere()
    {
        return isLoggable(Level.SEVERE);
    }

    default void logAll(final String message)
    {
        // Whether this is printed depends on the implementation; ConsoleCommonLogger prints it
        // only when its threshold is ALL.
        log(Level.ALL, message);
    }

    default void logAll(final String message, final Throwable t)
    {
        log(Level.ALL, message, t);
    }

    /**
     * Trace messages go out at FINEST, just like logFinest.
     */
    default void logTrace(final String message)
    {
        log(Level.FINEST, message);
    }

    default void logTrace(final String message, final Throwable t)
    {
        log(Level.FINEST, message, t);
    }

    default void logFinest(final String message)
    {
        log(Level.FINEST, message);
    }

    default void logFinest(final String message, final Throwable t)
    {
        log(Level.FINEST, message, t);
    }

    /**
     * Debug messages go out at FINER, just like logFiner.
     */
    default void logDebug(final String message)
    {
        log(Level.FINER, message);
    }

    default void logDebug(final String message, final Throwable t)
    {
        log(Level.FINER, message, t);
    }

    default void logFiner(final String message)
    {
        log(Level.FINER, message);
    }

    default void logFiner(final String message, final Throwable t)
    {
        log(Level.FINER, message, t);
    }

    default void logFine(final String message)
    {
        log(Level.FINE, message);
    }

    default void logFine(final String message, final Throwable t)
    {
        log(Level.FINE, message, t);
    }

    default void logConfig(final String message)
    {
        log(Level.CONFIG, message);
    }

    default void logConfig(final String message, final Throwable t)
    {
        log(Level.CONFIG, message, t);
    }

    default void logInfo(final String message)
    {
        log(Level.INFO, message);
    }

    default void logInfo(final String message, final Throwable t)
    {
        log(Level.INFO, message, t);
    }

    /**
     * WARNING (900) and SEVERE (1000) are the levels ConsoleCommonLogger sends to standard error.
     */
    default void logWarning(final String message)
    {
        log(Level.WARNING, message);
    }

    default void logWarning(final String message, final Throwable t)
    {
        log(Level.WARNING, message, t);
    }

    default void logSevere(final String message)
    {
        log(Level.SEVERE, message);
    }

    default void logSevere(final String message, final Throwable t)
    {
        log(Level.SEVERE, message, t);
    }
}
