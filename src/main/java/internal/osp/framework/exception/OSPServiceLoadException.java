/*
 * Reports a failure to load an OSP service class by name, as a LoggableMessage at SEVERE level,
 * with or without a cause.
 */
package internal.osp.framework.exception;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

public class OSPServiceLoadException extends CoreException
{
	/**
	 * Both constructors join this prefix with the name, so the name "a.B" yields "Error loading
	 * OSP Service class:  a.B".
	 */
	private static String strMessage = "Error loading OSP Service class:  ";

	public OSPServiceLoadException(String name)
	{
	    super(new LoggableMessage(strMessage + name, Level.SEVERE));
	}

	public OSPServiceLoadException(String name, Exception cause)
	{
	    super(new LoggableMessage(strMessage + name, Level.SEVERE), cause);
	}
}
