package internal.atlaslite.jcce.logging;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;

/**
 * A buffered multi-line log message, used in try-with-resources: text is collected and logged as one message
 * when the builder is closed. Summary text is appended when the terse level is loggable, detail text when the
 * verbose level is. pushLevel() raises the terse level for a while; the message is logged at the most severe
 * level under which text was appended. While open, the builder is registered with the thread's
 * {@link ThreadLoggerRegistrar}.
 */
public class LogMessageBuilder implements AutoCloseable
{
    /**
     * Restores the terse level in force before pushLevel().
     */
    public interface LevelState extends AutoCloseable
    {
        @Override
        void close();
    }

    /**
     * Ends the registration of a builder with the registrar.
     */
    public interface LoggerState extends AutoCloseable
    {
        @Override
        void close();
    }

    /**
     * Keeps track of the builders open on the current thread (or request).
     */
    public interface ThreadLoggerRegistrar
    {
        LoggerState pushLogger(LogMessageBuilder logger, int indent);

        void popLogger();

        /**
         * @return the innermost open builder, or null
         */
        LogMessageBuilder getCurrentLogger();

        int getCurrentIndent();
    }

    private static final class ThreadLocalRegistrar implements ThreadLoggerRegistrar
    {
        /**
         * Each frame is {builder, indent} for one thread. The deque is dropped once emptied.
         */
        private final ThreadLocal<Deque<Object[]>> m_stack = ThreadLocal.withInitial(ArrayDeque::new);

        @Override
        public LoggerState pushLogger(final LogMessageBuilder logger, final int indent)
        {
            m_stack.get().push(new Object[] {logger, indent});
            return SINGLETON_STATE;
        }

        @Override
        public void popLogger()
        {
            final Deque<Object[]> stack = m_stack.get();
            // poll() returns null on an empty stack, so an extra pop does not throw.
            stack.poll();
            if (stack.isEmpty())
            {
                m_stack.remove();
            }
        }

        @Override
        public LogMessageBuilder getCurrentLogger()
        {
            // get() creates an empty deque when none exists, so with no open builder this returns
            // null (0 for the indent).
            final Object[] top = m_stack.get().peek();
            return (null != top) ? (LogMessageBuilder) top[0] : null;
        }

        @Override
        public int getCurrentIndent()
        {
            final Object[] top = m_stack.get().peek();
            return (null != top) ? (Integer) top[1] : 0;
        }
    }

    private static final ThreadLoggerRegistrar DEFAULT_REGISTRAR = new ThreadLocalRegistrar();
    /**
     * Read at every push and pop. Changing it while builders are open makes their close() pop from
     * the new registrar.
     */
    private static volatile ThreadLoggerRegistrar s_registrar = DEFAULT_REGISTRAR;

    /**
     * A stateless LoggerState whose close() pops the current registrar.
     */
    public static final LoggerState SINGLETON_STATE = () -> s_registrar.popLogger();

    /**
     * Discards everything; nothing is loggable and close() does nothing.
     */
    public static final LogMessageBuilder NULL_INSTANCE = new LogMessageBuilder();

    private final CommonLogger m_logger;
    private final Level m_verbose;
    private final StringBuilder m_sb;
    private final LoggerState m_state;
    private Level m_terse;
    private Level m_emitLevel;
    private boolean m_closed;

    /**
     * Starts closed, so append, pushLevel and close do nothing and every isLoggable check is
     * false.
     */
    private LogMessageBuilder()
    {
        m_logger = null;
        m_terse = Level.OFF;
        m_verbose = Level.OFF;
        m_emitLevel = Level.OFF;
        m_sb = null;
        m_state = null;
        m_closed = true;
    }

    public LogMessageBuilder(final Level level, final CommonLogger logger)
    {
        this(level, level, logger);
    }

    /**
     * @param terse the level of summary text (and of the logged message)
     * @param verbose the level of detail text
     * @param logger where the message goes; null discards it
     */
    public LogMessageBuilder(final Level terse, final Level verbose, final CommonLogger logger)
    {
        m_logger = logger;
        // A null terse level defaults to INFO; a null verbose level defaults to the terse level.
        m_terse = (null != terse) ? terse : Level.INFO;
        m_verbose = (null != verbose) ? verbose : m_terse;
        m_emitLevel = m_terse;
        m_sb = new StringBuilder(256);
        // Registered here, so builders must be closed on the creating thread, innermost first, or
        // the registrar's stack gets out of step.
        m_state = s_registrar.pushLogger(this, 0);
    }

    /**
     * @param registrar the registrar of open builders; null restores the thread-local default
     */
    public static void setRegistrar(final ThreadLoggerRegistrar registrar)
    {
        s_registrar = (null != registrar) ? registrar : DEFAULT_REGISTRAR;
    }

    /**
     * @return true if anything appended will be logged
     */
    public boolean isLoggable()
    {
        return isLoggableTerse();
    }

    public boolean isLoggableTerse()
    {
        return !m_closed && null != m_logger && m_logger.isLoggable(m_terse);
    }

    public boolean isLoggableVerbose()
    {
        return !m_closed && null != m_logger && m_logger.isLoggable(m_verbose);
    }

    /**
     * @return true if detail text is loggable and the logger is in debug mode
     */
    public boolean isLoggableDebug()
    {
        return isLoggableVerbose() && m_logger.isDebugMode();
    }

    public boolean isDebugMode()
    {
        return null != m_logger && m_logger.isDebugMode();
    }

    /**
     * Makes level the terse level until the returned state is closed.
     */
    public LevelState pushLevel(final Level level)
    {
        if (m_closed || null == level)
        {
            return () -> { };
        }
        final Level previous = m_terse;
        // A pushed level counts for the emit level only if text was appended while it was in
        // force.
        final int iLength = m_sb.length();
        m_terse = level;
        return new LevelState()
        {
            private boolean m_done;

            @Override
            public void close()
            {
                if (!m_done)
                {
                    m_done = true;
                    // The emit level only rises. Example: a builder opened at INFO (800) logs at
                    // WARNING (900) if text was appended under pushLevel(WARNING).
                    if (m_sb.length() > iLength && level.intValue() > m_emitLevel.intValue())
                    {
                        m_emitLevel = level;
                    }
                    // Restores the level saved at push time; a second close() of the state does
                    // nothing.
                    m_terse = previous;
                }
            }
        };
    }

    public LogMessageBuilder append(final String s)
    {
        if (!m_closed)
        {
            m_sb.append(s);
        }
        return this;
    }

    public LogMessageBuilder append(final char c)
    {
        if (!m_closed)
        {
            m_sb.append(c);
        }
        return this;
    }

    public LogMessageBuilder append(final long l)
    {
        if (!m_closed)
        {
            m_sb.append(l);
        }
        return this;
    }

    public LogMessageBuilder append(final Object o)
    {
        if (!m_closed)
        {
            m_sb.append(o);
        }
        return this;
    }

    /**
     * @return the live buffer (a throw-away buffer for NULL_INSTANCE or once closed)
     */
    public StringBuilder getStringBuilder()
    {
        return m_closed ? new StringBuilder() : m_sb;
    }

    /**
     * Logs the collected text as one message and ends the registration. Calling it again does nothing.
     */
    @Override
    public void close()
    {
        if (m_closed)
        {
            return;
        }
        // Set before logging, so a throwing logger cannot cause a second emit, and appends made
        // while logging are dropped.
        m_closed = true;
        try
        {
            int iEnd = m_sb.length();
            // Trailing line breaks are trimmed; a buffer holding only line breaks logs nothing.
            while (iEnd > 0 && ('\n' == m_sb.charAt(iEnd - 1) || '\r' == m_sb.charAt(iEnd - 1)))
            {
                iEnd--;
            }
            if (iEnd > 0 && null != m_logger)
            {
                // The more severe of the current terse level and the highest pushed level under
                // which text was appended.
                final Level level = (m_terse.intValue() > m_emitLevel.intValue()) ? m_terse : m_emitLevel;
                if (m_logger.isLoggable(level))
                {
                    m_logger.log(level, m_sb.substring(0, iEnd));
                }
            }
        }
        finally
        {
            // Runs even if logging throws, so the buffer is cleared and the registration always
            // ends.
            m_sb.setLength(0);
            if (null != m_state)
            {
                m_state.close();
            }
        }
    }
}
