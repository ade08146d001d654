package internal.atlaslite.jcce.logging;

import java.io.PrintStream;
import java.time.Instant;
import java.util.logging.Level;

/**
 * A CommonLogger that prints to the console: one line with time, level and message (plus the stack trace of a
 * throwable); SEVERE and WARNING go to standard error, the rest to standard output.
 */
public class ConsoleCommonLogger implements CommonLogger
{
    private final Level m_level;
    private final boolean m_debugMode;

    public ConsoleCommonLogger(final Level level)
    {
        this(level, false);
    }

    public ConsoleCommonLogger(final Level level, final boolean debugMode)
    {
        // A null threshold falls back to INFO.
        m_level = (null != level) ? level : Level.INFO;
        m_debugMode = debugMode;
    }

    /**
     * @param verbose true to print everything (FINEST, debug mode), false for INFO and above
     */
    public ConsoleCommonLogger(final boolean verbose)
    {
        this(verbose ? Level.FINEST : Level.INFO, verbose);
    }

    public Level getLevel()
    {
        return m_level;
    }

    @Override
    public boolean isLoggable(final Level level)
    {
        // OFF is tested on its own because a message at Level.OFF would otherwise pass an OFF
        // threshold. A null level is never logged.
        return null != level && Level.OFF != m_level && level.intValue() >= m_level.intValue();
    }

    @Override
    public boolean isDebugMode()
    {
        return m_debugMode;
    }

    @Override
    public void log(final Level level, final String message)
    {
        if (isLoggable(level))
        {
            print(level, message, null);
        }
    }

    @Override
    public void log(final Level level, final String message, final long start, final long duration)
    {
        if (isLoggable(level))
        {
            // The start is shown as an ISO instant made from epoch milliseconds.
            print(level, message + " (started " + Instant.ofEpochMilli(start) + ", took " + duration + " ms)", null);
        }
    }

    @Override
    public void log(final Level level, final String message, final Throwable t)
    {
        if (isLoggable(level))
        {
            print(level, message, t);
        }
    }

    private void print(final Level level, final String message, final Throwable t)
    {
        // WARNING (900) and SEVERE go to standard error, and everything below to standard output.
        final PrintStream out = (level.intValue() >= Level.WARNING.intValue()) ? System.err : System.out;
        // Holding the stream lock keeps a line and its stack trace together when several threads
        // log at once.
        synchronized (out)
        {
            out.println(Instant.now() + " " + level.getName() + ": " + message);
            if (null != t)
            {
                t.printStackTrace(out);
            }
        }
    }
}
