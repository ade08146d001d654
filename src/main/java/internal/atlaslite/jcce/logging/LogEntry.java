/*
 * Holds one structured log record as an insertion-ordered map from field to value, seeded with the
 * level and the current time when constructed. The generic put removes a field when given a null
 * value. The typed fluent setters go through set, which ignores a null value, so passing null to
 * them never clears a field. copyFrom and the list form of put both go through put, so a null
 * value there does remove a field. exceptionInfo turns a cause chain into one text field, and
 * defaultTargetHost fills the target host fields from a local host lookup that is cached
 * statically for all entries.
 */
package internal.atlaslite.jcce.logging;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.entry.IField;
import internal.atlaslite.jcce.logging.entry.schema.CorrelationFields;
import internal.atlaslite.jcce.logging.entry.schema.EventFields;
import internal.atlaslite.jcce.logging.entry.schema.InitiatorFields;
import internal.atlaslite.jcce.logging.entry.schema.LevelFields;
import internal.atlaslite.jcce.logging.entry.schema.ObserverFields;
import internal.atlaslite.jcce.logging.entry.schema.TargetFields;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;

import java.net.InetAddress;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

/**
 * One structured log record: field values in insertion order, starting with the level and the time stamp.
 * The fluent setters ignore null values; put(field, null) removes a field.
 */
public class LogEntry implements LogDataStorage
{
    /**
     * Cached local host name at index 0 and address at index 1, filled on first use. It is
     * volatile so another thread never sees a partly built array; two threads may both do the
     * lookup, and the later store wins.
     */
    private static volatile String[] s_localHost;

    /**
     * Insertion order puts level and timestamp first when iterating and in toString; putting an
     * existing key again keeps its original position.
     */
    private final Map<IField, Object> m_values = new LinkedHashMap<>();

    public LogEntry(final Level level)
    {
        // A null level falls back to INFO, so getLevel returns null only if the level field is
        // later removed with put(FIELD_LEVEL, null).
        m_values.put(LevelFields.FIELD_LEVEL, (null != level) ? level : Level.INFO);
        m_values.put(LevelFields.FIELD_TIMESTAMP, Instant.now());
    }

    public Object get(final IField field)
    {
        return m_values.get(field);
    }

    public Level getLevel()
    {
        // Throws ClassCastException if put stored a non-Level value under the level field.
        return (Level) m_values.get(LevelFields.FIELD_LEVEL);
    }

    public LogEntry put(final IField field, final Object value)
    {
        if (null != field)
        {
            // This is how callers clear a field; the typed setters cannot do it.
            if (null == value)
            {
                m_values.remove(field);
            }
            else
            {
                m_values.put(field, value);
            }
        }
        return this;
    }

    /**
     * Puts every entry of list; a null list or null elements are skipped.
     */
    public LogEntry put(final LogEntryFieldEntryList list)
    {
        if (null != list)
        {
            for (LogEntryFieldEntry e : list)
            {
                if (null != e)
                {
                    put(e.getField(), e.getValue());
                }
            }
        }
        return this;
    }

    @Override
    public Map<IField, Object> getValues()
    {
        return m_values;
    }

    @Override
    public void copyFrom(final LogDataStorage other)
    {
        // Skipping this entry avoids writing into the map being iterated. Keys of other overwrite
        // values here, and a null value in other removes the field.
        if (null != other && other != this)
        {
            for (Map.Entry<IField, Object> e : other.getValues().entrySet())
            {
                put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Unlike put, a null value is ignored rather than removing the field, and the field is not
     * null-checked.
     */
    private LogEntry set(final IField field, final Object value)
    {
        if (null != value)
        {
            m_values.put(field, value);
        }
        return this;
    }

    public LogEntry eventLogData(final String text)
    {
        return set(EventFields.FIELD_LOGDATA, text);
    }

    public void setEventLogData(final String text)
    {
        eventLogData(text);
    }

    public LogEntry eventDescription(final String text)
    {
        return set(EventFields.FIELD_EVENTDESCRIPTION, text);
    }

    public LogEntry elapsedTime(final long millis)
    {
        // The long is boxed, so this value is never null and the field is always set.
        return set(EventFields.FIELD_ELAPSEDTIME, millis);
    }

    public LogEntry xdasOutcome(final XdasOutcome outcome)
    {
        return set(EventFields.FIELD_OUTCOME, outcome);
    }

    public LogEntry observerSvcComp(final String component)
    {
        return set(ObserverFields.FIELD_OBSERVERSVCCOMP, component);
    }

    public LogEntry observerSvcName(final String name)
    {
        return set(ObserverFields.FIELD_OBSERVERSVCNAME, name);
    }

    public LogEntry observerHost(final String host)
    {
        return set(ObserverFields.FIELD_OBSERVERSYSNAME, host);
    }

    public void setObserverTenantName(final String tenantId)
    {
        set(ObserverFields.FIELD_OBSERVERTENANTNAME, tenantId);
    }

    public LogEntry initiatorName(final String name)
    {
        return set(InitiatorFields.FIELD_INITIATORNAME, name);
    }

    public LogEntry targetSvcName(final String name)
    {
        return set(TargetFields.FIELD_TARGETSVCNAME, name);
    }

    public void setTargetSvcName(final String name)
    {
        targetSvcName(name);
    }

    public LogEntry targetSvcComp(final String component)
    {
        return set(TargetFields.FIELD_TARGETSVCCOMP, component);
    }

    public LogEntry targetHost(final String host)
    {
        return set(TargetFields.FIELD_TARGETSYSNAME, host);
    }

    public LogEntry targetSysAddr(final String address)
    {
        return set(TargetFields.FIELD_TARGETSYSADDR, address);
    }

    public LogEntry transactionId(final String id)
    {
        return set(CorrelationFields.FIELD_TRANSACTIONID, id);
    }

    /**
     * Records an exception: its class and message, the public messages of a request exception (resolved
     * through resolver), the loggable text of a Core exception and the causes.
     *
     * @param resolver resolves the public messages; may be null
     * @param t the exception; null records nothing
     */
    public LogEntry exceptionInfo(final IResourceKeyResolver resolver, final Throwable t)
    {
        if (null == t)
        {
            return this;
        }
        // Each throwable yielded by StackUtil.causes adds its class name, plus ": text" when it
        // has text; parts are joined by "; caused by ".
        final StringBuilder sb = new StringBuilder();
        for (Throwable x : StackUtil.causes(t))
        {
            if (0 != sb.length())
            {
                sb.append("; caused by ");
            }
            sb.append(x.getClass().getName());
            String text = x.getMessage();
            // A request exception with a public message uses that message, resolved in the default
            // locale with "; " between parts. Any other Core exception uses only its loggable text
            // and never getMessage, so without a loggable message it contributes just its class
            // name.
            if (x instanceof CoreRequestException && null != ((CoreRequestException) x).getPublicMessage())
            {
                text = ((CoreRequestException) x).resolveLocalizableMessage(resolver, Locale.getDefault(), "; ");
            }
            else if (x instanceof CoreException)
            {
                final LoggableMessage lm = ((CoreException) x).getLoggableMessage();
                text = (null != lm) ? lm.getText() : null;
            }
            if (null != text)
            {
                sb.append(": ").append(text);
            }
        }
        // The built string is never null, so the exception field is always set once t is non-null,
        // even to an empty string.
        return set(EventFields.FIELD_EXCEPTION, sb.toString());
    }

    /**
     * Sets the target host name and address to the local host when they are not set.
     */
    public LogEntry defaultTargetHost()
    {
        // The lookup runs even when both fields are already present.
        final String[] host = getLocalHost();
        // The map never holds null values, so null here means the field is absent.
        if (null == m_values.get(TargetFields.FIELD_TARGETSYSNAME))
        {
            set(TargetFields.FIELD_TARGETSYSNAME, host[0]);
        }
        if (null == m_values.get(TargetFields.FIELD_TARGETSYSADDR))
        {
            set(TargetFields.FIELD_TARGETSYSADDR, host[1]);
        }
        return this;
    }

    public void setDefaultTargetHost()
    {
        defaultTargetHost();
    }

    private static String[] getLocalHost()
    {
        // Reading the volatile once into a local makes the check and the return use the same
        // array.
        String[] host = s_localHost;
        if (null == host)
        {
            try
            {
                final InetAddress local = InetAddress.getLocalHost();
                host = new String[] {local.getHostName(), local.getHostAddress()};
            }
            catch (Exception e)
            {
                // The fallback is cached like a real result, so a failed lookup is not retried.
                host = new String[] {"localhost", InetAddress.getLoopbackAddress().getHostAddress()};
            }
            s_localHost = host;
        }
        return host;
    }

    @Override
    public String toString()
    {
        // Uses the map's toString after the runtime class's simple name, so a subclass shows its
        // own name.
        return getClass().getSimpleName() + m_values;
    }
}
