/*
 * Reports a class that could not be instantiated, and keeps its name for getClassName.
 */
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

/**
 * Signals that an object of a named class could not be instantiated.
 */
public class CoreObjectInstantiationException extends CoreException
{
    private static final long serialVersionUID = 1L;

    private final String m_className;

    public CoreObjectInstantiationException(final Level level, final String className, final Throwable cause)
    {
        // With a null cause the text is just "Unable to instantiate " plus the class name;
        // otherwise a colon and the cause's toString are appended.
        super(new LoggableMessage("Unable to instantiate " + className
                                  + ((null != cause) ? ": " + cause : ""), level), cause);
        m_className = className;
    }

    public String getClassName()
    {
        return m_className;
    }
}
