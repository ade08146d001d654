package internal.atlaslite.jcce.i18n.resources.localization;

import java.util.logging.Level;

/**
 * A message meant for the log (not localized), with the level it should be logged at.
 */
public class LoggableMessage
{
    private final String m_text;
    private final Level m_level;
    private final boolean m_public;

    /**
     * Not public by default, so the text is for the log only.
     */
    public LoggableMessage(final String text, final Level level)
    {
        this(text, level, false);
    }

    /**
     * @param text the message text
     * @param level the level; null means SEVERE
     * @param publicMessage true if the text may also be shown to the end user
     */
    public LoggableMessage(final String text, final Level level, final boolean publicMessage)
    {
        m_text = text;
        // A null level, including one passed through LoggableMessageBuilder.level, ends up as
        // SEVERE.
        m_level = (null != level) ? level : Level.SEVERE;
        m_public = publicMessage;
    }

    public String getText()
    {
        return m_text;
    }

    public Level getLevel()
    {
        return m_level;
    }

    /**
     * @return true if the text is safe to show to the end user
     */
    public boolean isPublic()
    {
        return m_public;
    }

    @Override
    public String toString()
    {
        return m_text;
    }
}
