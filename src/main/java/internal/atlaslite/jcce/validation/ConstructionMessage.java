/*
 * Holds one problem found while an object was built from its configuration: a validation level, a
 * text and an optional cause, all fixed at construction and read back unchanged.
 */
package internal.atlaslite.jcce.validation;

import java.io.Serializable;

/**
 * A problem found while building an object from its configuration, reported later by validation.
 */
public class ConstructionMessage implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final ValidationMessage.Level m_level;
    private final String m_message;
    private final Throwable m_cause;

    public ConstructionMessage(final ValidationMessage.Level level, final String message)
    {
        this(level, message, null);
    }

    public ConstructionMessage(final ValidationMessage.Level level, final String message, final Throwable cause)
    {
        m_level = level;
        // A null message falls back to String.valueOf(cause), so getMessage never returns null;
        // with both null the text is the string "null".
        m_message = message != null ? message : String.valueOf(cause);
        m_cause = cause;
    }

    public ValidationMessage.Level getLevel()
    {
        return m_level;
    }

    public String getMessage()
    {
        return m_message;
    }

    public Throwable getCause()
    {
        return m_cause;
    }

    @Override
    public String toString()
    {
        // The cause is left out of the text, so two messages with the same level and text print
        // alike.
        return m_level + ": " + m_message;
    }
}
