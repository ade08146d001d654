/*
 * Signals that the OSP framework failed to start, carrying a LoggableMessage at SEVERE level, with
 * or without a cause.
 */
package internal.osp.framework.exception;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

public class OSPFrameworkStartException extends CoreException
{
	/**
	 * Both constructors share this text, so every instance has the same message and any detail
	 * comes only from the cause.
	 */
	private static final String strMessage = "OSP framework start error";

	public OSPFrameworkStartException()
	{
	    super(new LoggableMessage(strMessage, Level.SEVERE));
	}

    public OSPFrameworkStartException(Throwable cause)
    {
        super(new LoggableMessage(strMessage, Level.SEVERE), cause);
    }
}
