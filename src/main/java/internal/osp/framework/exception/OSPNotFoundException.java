/*
 * Not-found request exception whose status is always HTTP 404; it wraps the message with
 * LoggableMessageBuilder, and its audit outcome defaults to XDAS_OUT_ENTITY_NON_EXISTANT.
 */
package internal.osp.framework.exception;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.servlet.http.HttpServletResponse;

public class OSPNotFoundException extends CoreRequestException
{
    public OSPNotFoundException(String message)
    {
        this (message, XdasOutcome.XDAS_OUT_ENTITY_NON_EXISTANT);
    }

    public OSPNotFoundException(String message, XdasOutcome outcome)
    {
        // A null outcome falls back to XDAS_OUT_ENTITY_NON_EXISTANT, so both constructors end with
        // a non-null outcome.
        super(new LoggableMessageBuilder(message, true).build(),
              (outcome != null) ? outcome : XdasOutcome.XDAS_OUT_ENTITY_NON_EXISTANT,
              HttpServletResponse.SC_NOT_FOUND);
    }
}
