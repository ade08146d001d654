/*
 * Reports that the named system property specified no properties-format configuration file; the
 * property name is appended to a fixed message, with an optional cause.
 */
package internal.osp.framework.exception;

import internal.atlaslite.jcce.exception.CoreException;

public class OSPConfigurationFileNotFound extends CoreException
{
    public OSPConfigurationFileNotFound(String property)
    {
        this(property, null);
    }

    public OSPConfigurationFileNotFound(String property, Exception cause)
    {
        super("No standard Java properties formatted configuration specified in system property: " + property, cause);
    }
}
