package internal.atlaslite.jcce.validation;

import java.io.Serializable;

/**
 * One validation result: level, text, optional cause, the context path and whether it arose inside an entity
 * (an object that validation may disable).
 */
public class ValidationMessage implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Severity of a message.
     */
    public enum Level
    {
        ERROR,
        WARNING,
        INFORMATION
    }

    private final Level m_level;
    private final String m_message;
    private final Throwable m_cause;
    private final String m_context;
    /**
     * Set when the message was added anywhere under an entity scope, not only directly in one.
     */
    private final boolean m_entity;

    public ValidationMessage(final Level level, final String message, final Throwable cause, final String context, final boolean entity)
    {
        m_level = level;
        // Same fallback as ConstructionMessage: the message is never null.
        m_message = message != null ? message : String.valueOf(cause);
        m_cause = cause;
        m_context = context;
        m_entity = entity;
    }

    public Level getLevel()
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

    /**
     * @return the context path, e.g. {@code Tenant "t1" / HTTPInterface "1"}; empty at the root
     */
    public String getContext()
    {
        return m_context;
    }

    public boolean isError()
    {
        return m_level == Level.ERROR;
    }

    /**
     * @return true when the message was added inside an entity context
     */
    public boolean isEntityError()
    {
        // Warnings and information inside an entity never count; only ERROR level does.
        return m_entity && isError();
    }

    @Override
    public String toString()
    {
        // Root messages have an empty context and print as "LEVEL: text". Others print as "LEVEL:
        // context: text".
        return m_level + ": " + (m_context == null || m_context.isEmpty() ? "" : m_context + ": ") + m_message;
    }
}
