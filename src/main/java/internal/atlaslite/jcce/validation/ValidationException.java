package internal.atlaslite.jcce.validation;

import internal.atlaslite.jcce.exception.CoreException;

/**
 * Validation found problems that cannot be tolerated; carries the collected messages.
 */
public class ValidationException extends CoreException
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a deserialized exception has null messages.
     */
    private final transient ValidationMessages m_messages;

    public ValidationException(final String message, final ValidationMessages messages)
    {
        super(message);
        // Never null after construction, so getExtendedMessage prints an empty list rather than
        // "null".
        m_messages = messages != null ? messages : new ValidationMessages();
    }

    public ValidationMessages getMessages()
    {
        return m_messages;
    }

    /**
     * @return the message followed by every validation message
     */
    public String getExtendedMessage()
    {
        // Each validation message is on its own line, each ending in a newline.
        return getMessage() + '\n' + m_messages;
    }
}
