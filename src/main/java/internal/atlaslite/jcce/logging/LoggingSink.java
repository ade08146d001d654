package internal.atlaslite.jcce.logging;

import java.util.logging.Level;

/**
 * Where finished log entries go.
 */
public interface LoggingSink
{
    /**
     * Lets callers skip building an entry that would be discarded.
     */
    boolean isLoggable(Level level);

    boolean isDebugMode();

    void log(LogEntry entry);
}
