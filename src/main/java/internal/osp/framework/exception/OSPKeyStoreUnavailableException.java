/*
 * Reports a key store that cannot be read; the message is "Unable to read key store: " followed by
 * the detail.
 */
package internal.osp.framework.exception;

import internal.atlaslite.jcce.exception.CoreException;

public class OSPKeyStoreUnavailableException extends CoreException
{
    public OSPKeyStoreUnavailableException(String detail)
    {
        // The cast passes a null cause through the (String, Throwable) constructor.
        this(detail, (Exception)null);
    }

    public OSPKeyStoreUnavailableException(String detail, Throwable cause)
    {
        super("Unable to read key store: " + detail, cause);
    }
}
