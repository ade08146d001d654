package internal.atlaslite.jcce.logging;

import java.util.logging.Level;

/**
 * Creates empty log entries (e.g. the templates of LoggingBase.LogEntryBuilder).
 */
public final class LogEntryFactory
{
    private LogEntryFactory()
    {
    }

    /**
     * A null level yields an INFO entry, as in the LogEntry constructor.
     */
    public static LogEntry newLogEntry(final Level level)
    {
        return new LogEntry(level);
    }
}
