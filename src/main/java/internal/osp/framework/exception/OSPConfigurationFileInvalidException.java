/*
 * Reports a properties-format configuration file that could not be read; the caller's detail text
 * always follows a fixed prefix, and the cause is optional.
 */
package internal.osp.framework.exception;

import internal.atlaslite.jcce.exception.CoreException;

public class OSPConfigurationFileInvalidException extends CoreException
{
    public OSPConfigurationFileInvalidException(String detail)
    {
        this(detail, null);
    }

    public OSPConfigurationFileInvalidException(String detail, Throwable cause)
    {
        super("Error reading a standard Java properties formatted configuration file: " + detail, cause);
    }
}
