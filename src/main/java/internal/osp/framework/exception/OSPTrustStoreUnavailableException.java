/*
 * Reports a trust store that cannot be read; the message is "Unable to read trust store: "
 * followed by the detail, with an optional cause.
 */
package internal.osp.framework.exception;

import internal.atlaslite.jcce.exception.CoreException;

public class OSPTrustStoreUnavailableException extends CoreException
{
    public OSPTrustStoreUnavailableException(String detail)
    {
        this(detail, null);
    }

    public OSPTrustStoreUnavailableException(String detail, Throwable cause)
    {
        super("Unable to read trust store: " + detail, cause);
    }
}
