/*
 * Turns failed OSP configuration checks into a ValidationException whose text is a fixed prefix
 * plus messages.toString(); messages must be non-null, because toString is called on it.
 */
package internal.osp.framework.exception;

import internal.atlaslite.jcce.validation.ValidationException;
import internal.atlaslite.jcce.validation.ValidationMessages;

public class OSPConfigurationValidationException extends ValidationException
{
    public OSPConfigurationValidationException(ValidationMessages messages)
    {
        super("OSP configuration validation resulted in fatal errors: " + messages.toString(), messages);
    }
}
