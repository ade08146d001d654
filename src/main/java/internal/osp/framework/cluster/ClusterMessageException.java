/*
 * Common base of all cluster message errors; each one wraps its text in a loggable message at
 * SEVERE level, with a cause that is null when none is given.
 */
package internal.osp.framework.cluster;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;

import java.util.logging.Level;

public abstract class ClusterMessageException extends CoreException
{
    protected ClusterMessageException(final String msg)
    {
        this(msg,null);
    }
    
    protected ClusterMessageException(final String msg, final Throwable cause)
    {
        super(new LoggableMessageBuilder(msg).level(Level.SEVERE).build(),cause);
    }
}
