/*
 * Initialization failure for a configured network interface that resolved to no network address;
 * the message fills MESSAGE_TEMPLATE with the interface's loggable name, and a cause is optional.
 */
package internal.osp.framework.exception;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.osp.framework.configuration.schema.base.CFGOIPInterface;

import java.text.MessageFormat;

public class OSPUnresolvableInterfaceException extends CoreInitializationException
{
	/**
	 * MessageFormat replaces {0} with the loggable name, so an interface named "eth0" gives a
	 * message ending "Interface: eth0".
	 */
	private static final String MESSAGE_TEMPLATE =
	    "The configured interface did not resolve to a network address. "
	    + "Interface: {0}";

	public OSPUnresolvableInterfaceException(
	    CFGOIPInterface iface)
	{
	    this(iface, null);
	}

    public OSPUnresolvableInterfaceException(
        CFGOIPInterface iface, Throwable cause)
    {
        // The iface argument must be non-null, because getLoggableName is called on it while the
        // super arguments are built.
        super(MessageFormat.format(MESSAGE_TEMPLATE,
                iface.getLoggableName()), cause);
    }

}
