/*
 * Exception type for authentication failures while handling a request. Each constructor passes its
 * arguments unchanged to the matching CoreRequestException constructor, so that base class holds
 * and interprets the message, audit outcome, numeric response code and cause. Subclasses in this
 * package, such as the forbidden and unauthorized exceptions, build on it by fixing the response
 * code and choosing a default outcome.
 */
package internal.osp.framework.exception;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.xdas.XdasOutcome;

public class OSPAuthenticationException extends CoreRequestException
{
    /**
     * Fixed serial version, so serialized instances stay readable only while this value is
     * unchanged; changing it makes earlier serialized forms fail to deserialize.
     */
    public static final long serialVersionUID = 11122008001L;

    public OSPAuthenticationException(String message)
    {
        super(message);
    }

    public OSPAuthenticationException(String message, XdasOutcome outcome)
    {
        super(message, outcome);
    }

    /**
     * The responseCode is a plain int status; subclasses here pass HttpServletResponse constants
     * such as SC_FORBIDDEN.
     */
    public OSPAuthenticationException(String message, XdasOutcome outcome, int responseCode)
    {
        super(message, outcome, responseCode);
    }

    public OSPAuthenticationException(Throwable cause)
    {
        super(cause);
    }

    public OSPAuthenticationException(XdasOutcome outcome, Throwable cause)
    {
        super(outcome, cause);
    }

    public OSPAuthenticationException(XdasOutcome outcome, int responseCode, Throwable cause)
    {
        super(outcome, responseCode, cause);
    }

    public OSPAuthenticationException(LoggableMessage loggableMessage, XdasOutcome outcome, int responseCode, Throwable cause)
    {
        super(loggableMessage, outcome, responseCode, cause);
    }

    /**
     * Pairs a LocalizableMessage, named the public message, with a LoggableMessage; the base class
     * decides how each is shown or logged.
     */
    public OSPAuthenticationException(LocalizableMessage publicMessage, LoggableMessage loggableMessage)
    {
        super(publicMessage, loggableMessage);
    }

    public OSPAuthenticationException(LocalizableMessage publicMessage, LoggableMessage loggableMessage, XdasOutcome outcome)
    {
        super(publicMessage, loggableMessage, outcome);
    }

    public OSPAuthenticationException(LocalizableMessage publicMessage, LoggableMessage loggableMessage, XdasOutcome outcome,
                                      Throwable cause)
    {
        super(publicMessage, loggableMessage, outcome, cause);
    }

    public OSPAuthenticationException(LocalizableMessage publicMessage, LoggableMessage loggableMessage, XdasOutcome outcome,
                                      int responseCode)
    {
        super(publicMessage, loggableMessage, outcome, responseCode);
    }

    public OSPAuthenticationException(LocalizableMessage publicMessage, LoggableMessage loggableMessage,
                                      XdasOutcome outcome, int responseCode, Throwable cause)
    {
        super(publicMessage, loggableMessage, outcome, responseCode, cause);
    }
}
