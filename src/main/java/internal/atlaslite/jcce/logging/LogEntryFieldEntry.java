package internal.atlaslite.jcce.logging;

import internal.atlaslite.jcce.logging.entry.IField;

/**
 * One field and its value, to be put into a log entry.
 */
public class LogEntryFieldEntry
{
    private final IField m_field;
    private final Object m_value;

    /**
     * Either may be null: LogEntry.put ignores a null field and removes the field on a null value.
     */
    public LogEntryFieldEntry(final IField field, final Object value)
    {
        m_field = field;
        m_value = value;
    }

    public IField getField()
    {
        return m_field;
    }

    public Object getValue()
    {
        return m_value;
    }
}
