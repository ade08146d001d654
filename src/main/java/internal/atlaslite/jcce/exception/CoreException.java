package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * Root of the checked Core exceptions: a message (optionally a LoggableMessage with its level), a cause and
 * peer exceptions collected while handling the failure.
 */
public class CoreException extends Exception implements HasBuildString
{
    private static final long serialVersionUID = 1L;

    private final LoggableMessage m_loggableMessage;
    /**
     * Every read and write of the peer list synchronizes on the list itself.
     */
    private final List<CoreException> m_peers = new ArrayList<>();

    public CoreException(final String message)
    {
        super(message);
        m_loggableMessage = null;
    }

    public CoreException(final Throwable cause)
    {
        super(cause);
        m_loggableMessage = null;
    }

    public CoreException(final String message, final Throwable cause)
    {
        super(message, cause);
        m_loggableMessage = null;
    }

    public CoreException(final LoggableMessage message)
    {
        this(message, null);
    }

    public CoreException(final LoggableMessage message, final Throwable cause)
    {
        // The text of the LoggableMessage becomes getMessage(), so both kinds of constructor feed
        // the same message. A null LoggableMessage gives a null message.
        super(null != message ? message.getText() : null, cause);
        m_loggableMessage = message;
    }

    /**
     * @return the message for the log: the LoggableMessage given at construction, else the plain message at
     *         SEVERE, or null when there is no text
     */
    public LoggableMessage getLoggableMessage()
    {
        if (null != m_loggableMessage)
        {
            return m_loggableMessage;
        }
        // A plain message is logged at SEVERE. With no text at all the result is null, so callers
        // must check it.
        return (null != getMessage()) ? new LoggableMessage(getMessage(), Level.SEVERE) : null;
    }

    /**
     * @return the level of the LoggableMessage given at construction, or null when there is none
     */
    public Level getLevel()
    {
        return (null != m_loggableMessage) ? m_loggableMessage.getLevel() : null;
    }

    /**
     * Adds a secondary failure met while handling this one.
     *
     * @param peer the other exception; ignored when null
     */
    public void addPeer(final CoreException peer)
    {
        // Adding this exception as its own peer is ignored, so getPeers and anyLoggableData do not
        // revisit it directly.
        if (null != peer && peer != this)
        {
            synchronized (m_peers)
            {
                m_peers.add(peer);
            }
        }
    }

    public Collection<CoreException> getPeers()
    {
        synchronized (m_peers)
        {
            // Returns a snapshot copy, so callers can iterate while other threads add peers.
            return Collections.unmodifiableList(new ArrayList<>(m_peers));
        }
    }

    /**
     * @param level the least level of interest (null means any)
     * @return true if this exception, one of its causes or one of its peers has text to log at level or above
     */
    public boolean anyLoggableData(final Level level)
    {
        // A null level uses Level.ALL, so any level qualifies.
        final int iLeast = (null != level) ? level.intValue() : Level.ALL.intValue();
        for (Throwable t : StackUtil.causes(this))
        {
            if (t instanceof CoreException)
            {
                final CoreException ce = (CoreException) t;
                final LoggableMessage lm = ce.getLoggableMessage();
                if (null != lm && null != lm.getText() && !lm.getText().isEmpty() && lm.getLevel().intValue() >= iLeast)
                {
                    return true;
                }
                // Each peer is checked with the same level, including its own causes and peers.
                for (CoreException peer : ce.getPeers())
                {
                    if (peer.anyLoggableData(level))
                    {
                        return true;
                    }
                }
            }
            else if (Level.SEVERE.intValue() >= iLeast)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent)
    {
        StringUtil.toString(sb, "Exception", getClass().getName(), indent);
        StringUtil.toString(sb, "Message", getMessage(), indent + 1);
        if (null != m_loggableMessage)
        {
            StringUtil.toString(sb, "Level", m_loggableMessage.getLevel(), indent + 1);
        }
        if (null != getCause())
        {
            StringUtil.toString(sb, "Cause", getCause(), indent + 1);
        }
        for (CoreException peer : getPeers())
        {
            StringUtil.toString(sb, "Peer", peer, indent + 1);
        }
        return sb;
    }
}
