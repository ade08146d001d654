/*
 * Implements CommonLogger as a sink that drops everything: no level is reported loggable, debug
 * mode is off, and all three log overloads return without doing anything.
 */
package internal.atlaslite.jcce.logging;

import java.util.logging.Level;

/**
 * A logger that discards everything.
 */
public class NullCommonLogger implements CommonLogger
{
    /**
     * One shared stateless instance; ThrottledCommonLogger uses it in place of a null delegate.
     */
    public static final NullCommonLogger INSTANCE = new NullCommonLogger();

    @Override
    public boolean isLoggable(final Level level)
    {
        return false;
    }

    @Override
    public boolean isDebugMode()
    {
        return false;
    }

    @Override
    public void log(final Level level, final String message)
    {
    }

    @Override
    public void log(final Level level, final String message, final long start, final long duration)
    {
    }

    @Override
    public void log(final Level level, final String message, final Throwable t)
    {
    }
}
