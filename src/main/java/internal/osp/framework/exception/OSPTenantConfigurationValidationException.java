/*
 * Validation failure for one tenant's configuration; the message names the tenant in double
 * quotes, and the ValidationMessages go to ValidationException alongside it.
 */
package internal.osp.framework.exception;

import internal.atlaslite.jcce.validation.ValidationException;
import internal.atlaslite.jcce.validation.ValidationMessages;

public class OSPTenantConfigurationValidationException extends ValidationException
{
    public OSPTenantConfigurationValidationException(String tenant, ValidationMessages messages)
    {
        super("Tenant \"" + tenant + "\" configuration validation resulted in fatal errors:\n", messages);
    }
}
