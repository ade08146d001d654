package internal.atlaslite.jcce.i18n.resources.localization;

import java.util.logging.Level;

/**
 * Builds a LoggableMessage; the level defaults to INFO.
 */
public class LoggableMessageBuilder
{
    private final String m_text;
    private final boolean m_public;
    /**
     * INFO unless level is called; each build call creates a new message.
     */
    private Level m_level = Level.INFO;

    public LoggableMessageBuilder(final String text)
    {
        this(text, false);
    }

    /**
     * @param text the message text
     * @param publicMessage true if the text may also be shown to the end user
     */
    public LoggableMessageBuilder(final String text, final boolean publicMessage)
    {
        m_text = text;
        m_public = publicMessage;
    }

    /**
     * Null is accepted here and becomes SEVERE when the message is built.
     */
    public LoggableMessageBuilder level(final Level level)
    {
        m_level = level;
        return this;
    }

    public LoggableMessage build()
    {
        return new LoggableMessage(m_text, m_level, m_public);
    }
}
