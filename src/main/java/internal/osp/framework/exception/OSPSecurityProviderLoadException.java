/*
 * Reports a failure to load a Java security provider; the detail is appended straight after the
 * fixed text, and an optional cause is kept.
 */
package internal.osp.framework.exception;

import internal.atlaslite.jcce.exception.CoreException;

public class OSPSecurityProviderLoadException extends CoreException
{
    public OSPSecurityProviderLoadException(String detail)
    {
        this(detail, null);
    }

    public OSPSecurityProviderLoadException(String detail, Exception cause)
    {
        super("Error loading Java security provider" + detail, cause);
    }
}
