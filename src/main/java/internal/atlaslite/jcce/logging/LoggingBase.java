package internal.atlaslite.jcce.logging;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.entry.IField;
import internal.atlaslite.jcce.logging.entry.schema.LevelFields;
import internal.atlaslite.jcce.logging.entry.schema.ObserverFields;
import internal.atlaslite.jcce.logging.entry.schema.PreambleFields;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * The core logger: builds log entries and audit events with the common fields (preamble, observer name, thread,
 * authentication tracking id and the calling class and method), sends entries to its LoggingSink and audit
 * events to its AuditSink. The calling site is the first stack frame outside the logging classes and the
 * given implementing classes (and their nested classes).
 */
public abstract class LoggingBase implements CommonLogger, LoggingSink, AuditSink
{
    private static final StackWalker s_walker = StackWalker.getInstance();

    /**
     * Compared with stack frame class names. Nested classes are matched through their outer name
     * in isImplementingClass.
     */
    private final Set<String> m_implementingClasses = new HashSet<>();
    private final LoggingSink m_sink;
    private final AuditSink m_auditSink;
    private final String m_preamble;
    private final String m_observerName;
    private final HasAuthTrackingId m_trackingId;

    /**
     * @param implementingClasses names of the classes whose frames are skipped to find the caller
     * @param sink receives the log entries
     * @param auditSink receives the audit events
     * @param preamble put first in every entry, e.g. "[OSP]"
     * @param observerName the observer service name, e.g. "OSP"
     * @param trackingId supplies the authentication tracking id; may be null
     */
    protected LoggingBase(final Collection<? extends String> implementingClasses, final LoggingSink sink,
                          final AuditSink auditSink, final String preamble, final String observerName,
                          final HasAuthTrackingId trackingId)
    {
        if (null != implementingClasses)
        {
            m_implementingClasses.addAll(implementingClasses);
        }
        // These are always skipped, so frames inside the logger and the message builder are not
        // taken as the calling site.
        m_implementingClasses.add(LoggingBase.class.getName());
        m_implementingClasses.add(CommonLogger.class.getName());
        m_implementingClasses.add(LogMessageBuilder.class.getName());
        // The runtime subclass is skipped too, along with its nested classes.
        m_implementingClasses.add(getClass().getName());
        m_sink = sink;
        m_auditSink = auditSink;
        m_preamble = preamble;
        m_observerName = observerName;
        m_trackingId = trackingId;
    }

    /**
     * @return message and the description of t (causes, loggable messages and peers of Core exceptions) followed
     *         by the stack trace
     */
    public static String buildMessage(final String message, final Throwable t)
    {
        if (null == t)
        {
            // Without a throwable the message is returned unchanged, even when it is null.
            return message;
        }
        final StringBuilder sb = new StringBuilder();
        if (null != message)
        {
            sb.append(message).append(": ");
        }
        // Example: "Load failed: java.io.IOException: disk full", a line break, then the printed
        // stack trace.
        sb.append(describe(t)).append('\n').append(stackTrace(t));
        return sb.toString();
    }

    /**
     * @return one line per throwable of the cause chain, with the loggable text and peers of Core exceptions
     */
    static String describe(final Throwable t)
    {
        final StringBuilder sb = new StringBuilder();
        for (Throwable x : StackUtil.causes(t))
        {
            // Every throwable except t itself starts a new "Caused by" line.
            if (x != t)
            {
                sb.append("\n  Caused by: ");
            }
            if (x instanceof CoreException)
            {
                final CoreException ce = (CoreException) x;
                final LoggableMessage lm = ce.getLoggableMessage();
                sb.append(x.getClass().getName());
                // Core exceptions show their loggable text, not getMessage().
                if (null != lm && null != lm.getText())
                {
                    sb.append(": ").append(lm.getText());
                }
                if (x instanceof CoreRequestException)
                {
                    final CoreRequestException crx = (CoreRequestException) x;
                    // Example suffix: " [HTTP 404, <reason>, correlation id id1 id2]".
                    sb.append(" [HTTP ").append(crx.getHttpStatus()).append(", ").append(crx.getReason())
                        .append(", correlation id ").append(String.join(" ", crx.getCorrelationIds(null))).append(']');
                }
                for (CoreException peer : ce.getPeers())
                {
                    // Peers are described recursively, each level indented two more spaces.
                    sb.append("\n  Peer: ").append(describe(peer).replace("\n", "\n  "));
                }
            }
            else
            {
                // Other throwables use toString(), which gives the class name and message.
                sb.append(x);
            }
        }
        return sb.toString();
    }

    private static String stackTrace(final Throwable t)
    {
        final StringWriter sw = new StringWriter();
        // Closing the writer flushes it into sw before the text is read.
        try (PrintWriter pw = new PrintWriter(sw))
        {
            t.printStackTrace(pw);
        }
        return sw.toString();
    }

    /**
     * A null on one side yields the other; on a tie, a is returned.
     */
    private static Level mostSevere(final Level a, final Level b)
    {
        if (null == a)
        {
            return b;
        }
        return (null == b || a.intValue() >= b.intValue()) ? a : b;
    }

    @Override
    public boolean isLoggable(final Level level)
    {
        // A null level or a null sink is never loggable, so the log methods then do nothing.
        return null != level && null != m_sink && m_sink.isLoggable(level);
    }

    @Override
    public boolean isDebugMode()
    {
        return null != m_sink && m_sink.isDebugMode();
    }

    @Override
    public void log(final Level level, final String message)
    {
        // Checked first, so the entry and the stack walk are built only when the sink accepts the
        // level.
        if (isLoggable(level))
        {
            log(buildLogEntry(level).eventLogData(message));
        }
    }

    @Override
    public void log(final Level level, final String message, final Throwable t)
    {
        if (isLoggable(level))
        {
            log(buildLogEntry(level).eventLogData(buildMessage(message, t)));
        }
    }

    @Override
    public void log(final Level level, final String message, final long start, final long duration)
    {
        if (isLoggable(level))
        {
            // start becomes the entry's time stamp (ms since the epoch); duration is stored as the
            // elapsed time.
            log(buildLogEntry(level, start).eventLogData(message).elapsedTime(duration));
        }
    }

    @Override
    public void log(final LogEntry entry)
    {
        if (null != m_sink && null != entry)
        {
            m_sink.log(entry);
        }
    }

    @Override
    public boolean isAuditable(final XdasTaxonomy taxonomy, final Level level)
    {
        return null != m_auditSink && m_auditSink.isAuditable(taxonomy, level);
    }

    @Override
    public void audit(final AuditEvent event)
    {
        if (null != m_auditSink && null != event)
        {
            m_auditSink.audit(event);
        }
    }

    public AuditEvent buildAuditEvent(final XdasTaxonomy taxonomy, final Level level)
    {
        final AuditEvent event = new AuditEvent(taxonomy, level);
        addCommonFields(event);
        return event;
    }

    public LogEntry buildLogEntry(final Level level)
    {
        final LogEntry entry = new LogEntry(level);
        addCommonFields(entry);
        return entry;
    }

    /**
     * @param startTime the time stamp of the entry (ms since the epoch)
     */
    public LogEntry buildLogEntry(final Level level, final long startTime)
    {
        final LogEntry entry = buildLogEntry(level);
        // Overwrites the constructor's now(). The time stamp keeps its place second in the field
        // order.
        entry.put(LevelFields.FIELD_TIMESTAMP, Instant.ofEpochMilli(startTime));
        return entry;
    }

    /**
     * @param res the descriptor of the key
     * @param key the resource key
     * @param defaultMessage the text pattern used when the key is not found (the key itself when null)
     * @param args the message arguments
     * @return an entry whose log data is the text of key in the default locale
     */
    public LogEntry buildResourceLog(final Level level, final ResDesc res, final String key,
                                     final String defaultMessage, final Object... args)
    {
        return buildLogEntry(level).eventLogData(resourceText(res, key, defaultMessage, args));
    }

    public void logResourceLog(final IResourceKeyResolver resolver, final String key, final String defaultMessage,
                               final Level level, final Object... args)
    {
        if (isLoggable(level))
        {
            log(buildResourceLog(level, (null != resolver) ? resolver.resolve(key) : null, key, defaultMessage, args));
        }
    }

    public void logResourceLog(final ResDesc resource, final String key, final String defaultMessage,
                               final Level level, final Object... args)
    {
        if (isLoggable(level))
        {
            log(buildResourceLog(level, resource, key, defaultMessage, args));
        }
    }

    private static String resourceText(final ResDesc res, final String key, final String defaultMessage,
                                       final Object... args)
    {
        String pattern = ResourceManager.getInstance().findPattern(res, key, Locale.getDefault());
        // Fallback order: the found pattern, then defaultMessage, then the key.
        if (null == pattern)
        {
            pattern = (null != defaultMessage) ? defaultMessage : key;
        }
        // Without arguments the pattern is returned unformatted, so quotes and braces stay as
        // written. With arguments, MessageFormat replaces "{0}" and turns "''" into "'".
        if (null == pattern || null == args || 0 == args.length)
        {
            return pattern;
        }
        try
        {
            return new MessageFormat(pattern, Locale.getDefault()).format(args);
        }
        catch (IllegalArgumentException e)
        {
            // A malformed pattern is logged as is rather than failing the log call.
            return pattern;
        }
    }

    /**
     * Adds the preamble, observer name, thread, tracking id and calling class and method.
     */
    protected void addCommonFields(final LogEntry entry)
    {
        // put() drops null values, so an unset preamble, observer name or tracking id leaves the
        // field out.
        entry.put(PreambleFields.FIELD_PREAMBLE, m_preamble);
        entry.put(PreambleFields.FIELD_THREAD, Thread.currentThread().getName());
        if (null != m_trackingId)
        {
            // Read at build time, on the thread that builds the entry.
            entry.put(PreambleFields.FIELD_AUTH_TRACKING, m_trackingId.getAuthTrackingId());
        }
        entry.put(ObserverFields.FIELD_OBSERVERSVCNAME, m_observerName);
        // The walk starts in this method. Frames of the implementing classes are skipped, and the
        // first other frame is taken as the calling site.
        final StackWalker.StackFrame caller = s_walker.walk(
            frames -> frames.filter(f -> !isImplementingClass(f.getClassName())).findFirst().orElse(null));
        // If every frame belongs to an implementing class, source class and method stay unset.
        if (null != caller)
        {
            entry.put(PreambleFields.FIELD_SOURCE_CLASS, caller.getClassName());
            entry.put(PreambleFields.FIELD_SOURCE_METHOD, caller.getMethodName());
        }
    }

    private boolean isImplementingClass(final String className)
    {
        if (m_implementingClasses.contains(className))
        {
            return true;
        }
        // Example: "a.B$1" and "a.B$Inner" count as "a.B". A '$' at index 0 does not mark a nested
        // class.
        final int iNested = className.indexOf('$');
        return iNested > 0 && m_implementingClasses.contains(className.substring(0, iNested));
    }

    /**
     * Builds entries from a template (which holds e.g. the observer component) plus the common fields.
     */
    public class LogEntryBuilder
    {
        /**
         * May be null; entries then carry only the level, the time stamp and the common fields.
         */
        private final LogEntry m_template;

        public LogEntryBuilder(final LogEntry template)
        {
            m_template = template;
        }

        /**
         * @return a new entry of level: the template's values, then the common fields
         */
        public LogEntry build(final Level level)
        {
            final LogEntry entry = new LogEntry(level);
            if (null != m_template)
            {
                for (Map.Entry<IField, Object> e : m_template.getValues().entrySet())
                {
                    // The new entry supplies its own level and time stamp. Common fields added
                    // afterwards override template values for the same field.
                    if (LevelFields.FIELD_LEVEL != e.getKey() && LevelFields.FIELD_TIMESTAMP != e.getKey())
                    {
                        entry.put(e.getKey(), e.getValue());
                    }
                }
            }
            addCommonFields(entry);
            return entry;
        }

        public LogEntry build(final Level level, final String message)
        {
            return build(level).eventLogData(message);
        }

        /**
         * The level is raised to the level of a Core exception cause; the stack trace is added at FINE and more
         * verbose levels.
         */
        public LogEntry build(final Level level, final String message, final Throwable cause)
        {
            if (null == cause)
            {
                return build(level, message);
            }
            // Example: INFO with a SEVERE Core exception logs at SEVERE. The level is never
            // lowered, and a null exception level keeps the requested one.
            final Level effective = (cause instanceof CoreException)
                ? mostSevere(level, ((CoreException) cause).getLevel()) : level;
            final StringBuilder sb = new StringBuilder();
            if (null != message)
            {
                sb.append(message).append(": ");
            }
            sb.append(describe(cause));
            // Tested against the requested level, not the raised one. FINE, FINER, FINEST and ALL
            // add the stack trace; a null level does not.
            if (null != level && level.intValue() <= Level.FINE.intValue())
            {
                sb.append('\n').append(stackTrace(cause));
            }
            return build(effective, sb.toString());
        }

        /**
         * @return an entry with the loggable text of e (causes and peers); the level is raised to e's level
         */
        public LogEntry build(final Level level, final CoreException e)
        {
            if (null == e)
            {
                return build(level);
            }
            return build(mostSevere(level, e.getLevel()), describe(e));
        }

        /**
         * @param locale the locale of the public message of a request exception
         * @param separator put between the loggable text and the public message, when there is one
         * @return the entry of build(level, e), with the public message of e in locale
         */
        public LogEntry build(final Level level, final CoreException e, final Locale locale, final String separator)
        {
            final LogEntry entry = build(level, e);
            if (e instanceof CoreRequestException && null != ((CoreRequestException) e).getPublicMessage())
            {
                // Replaces the log data set by build(level, e); a null separator becomes a single
                // space.
                entry.eventLogData(describe(e) + ((null != separator) ? separator : " ")
                                   + ((CoreRequestException) e).getLocalizedMessage(locale));
            }
            return entry;
        }

        public LogEntry build(final LoggableMessage message)
        {
            // A null message gives an INFO entry without log data.
            return (null != message) ? build(message.getLevel(), message.getText()) : build(Level.INFO);
        }

        /**
         * @return an entry whose calling site is the given class and method
         */
        public LogEntry build(final Level level, final String className, final String methodName)
        {
            // Replaces the calling site found by the stack walk.
            final LogEntry entry = build(level);
            entry.put(PreambleFields.FIELD_SOURCE_CLASS, className);
            entry.put(PreambleFields.FIELD_SOURCE_METHOD, methodName);
            return entry;
        }
    }
}
