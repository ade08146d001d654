package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

/**
 * The failure of an HTTP request: the HTTP status, the XDAS outcome (the reason), an optional public message
 * for the end user and a message for the log. Without an explicit status, the status follows the outcome.
 */
public class CoreRequestException extends CoreExceptionWithOutcome
{
    private static final long serialVersionUID = 1L;
    /**
     * The host name is looked up on first use and cached for all instances. Threads that race may
     * each look it up, but they store equivalent values.
     */
    private static volatile String s_systemId;

    private final int m_httpStatus;
    private final LocalizableMessage m_publicMessage;
    private final String m_publicText;
    /**
     * Each instance gets a fresh random id, so a wrapping exception's id differs from its cause's.
     */
    private final String m_correlationId = UUID.randomUUID().toString();

    /**
     * Defaults to a service error, which maps to status 500.
     */
    public CoreRequestException(final String message)
    {
        this(message, XdasOutcome.XDAS_OUT_SERVICE_ERROR);
    }

    public CoreRequestException(final String message, final XdasOutcome outcome)
    {
        // The status follows the outcome. A null outcome gives a service error and 500.
        this(message, outcome, toHttpStatus(outcome));
    }

    public CoreRequestException(final String message, final XdasOutcome outcome, final int httpStatus)
    {
        super(message, defaultOutcome(outcome), null);
        m_httpStatus = httpStatus;
        m_publicMessage = null;
        // The plain message is also the text shown to the end user. The LoggableMessage
        // constructors show their text only when it is marked public.
        m_publicText = message;
    }

    public CoreRequestException(final String message, final XdasOutcome outcome, final Throwable cause)
    {
        super(message, defaultOutcome(outcome), cause);
        // The status comes from the defaulted outcome, so a null outcome gives 500.
        m_httpStatus = toHttpStatus(getOutcome());
        m_publicMessage = null;
        m_publicText = message;
    }

    /**
     * Wraps a throwable. The outcome of a CoreExceptionWithOutcome is kept (with the status and public message of
     * a CoreRequestException); anything else is a service error (500).
     */
    public CoreRequestException(final Throwable cause)
    {
        // A CoreExceptionWithOutcome that is not a request exception keeps its outcome, but the
        // status is recomputed from it. A null cause gives a service error and 500.
        super(cause, (cause instanceof CoreExceptionWithOutcome)
            ? ((CoreExceptionWithOutcome) cause).getOutcome() : XdasOutcome.XDAS_OUT_SERVICE_ERROR);
        if (cause instanceof CoreRequestException)
        {
            final CoreRequestException crx = (CoreRequestException) cause;
            m_httpStatus = crx.getHttpStatus();
            m_publicMessage = crx.m_publicMessage;
            m_publicText = crx.m_publicText;
        }
        else
        {
            m_httpStatus = toHttpStatus(getOutcome());
            m_publicMessage = null;
            m_publicText = null;
        }
    }

    public CoreRequestException(final XdasOutcome outcome, final Throwable cause)
    {
        this(outcome, toHttpStatus(defaultOutcome(outcome)), cause);
    }

    public CoreRequestException(final XdasOutcome outcome, final int httpStatus, final Throwable cause)
    {
        // There is no message of its own; Throwable(cause) takes the cause's toString() as the
        // message.
        super(cause, defaultOutcome(outcome));
        m_httpStatus = httpStatus;
        m_publicMessage = null;
        m_publicText = null;
    }

    public CoreRequestException(final LoggableMessage logMessage, final XdasOutcome outcome)
    {
        this(null, logMessage, outcome, toHttpStatus(defaultOutcome(outcome)), null);
    }

    public CoreRequestException(final LoggableMessage logMessage, final XdasOutcome outcome, final int httpStatus)
    {
        this(null, logMessage, outcome, httpStatus, null);
    }

    public CoreRequestException(final LoggableMessage logMessage, final XdasOutcome outcome, final int httpStatus,
                                final Throwable cause)
    {
        this(null, logMessage, outcome, httpStatus, cause);
    }

    public CoreRequestException(final LocalizableMessage publicMessage, final LoggableMessage logMessage)
    {
        this(publicMessage, logMessage, XdasOutcome.XDAS_OUT_SERVICE_ERROR);
    }

    public CoreRequestException(final LocalizableMessage publicMessage, final LoggableMessage logMessage,
                                final XdasOutcome outcome)
    {
        this(publicMessage, logMessage, outcome, toHttpStatus(defaultOutcome(outcome)), null);
    }

    public CoreRequestException(final LocalizableMessage publicMessage, final LoggableMessage logMessage,
                                final XdasOutcome outcome, final Throwable cause)
    {
        this(publicMessage, logMessage, outcome, toHttpStatus(defaultOutcome(outcome)), cause);
    }

    public CoreRequestException(final LocalizableMessage publicMessage, final LoggableMessage logMessage,
                                final XdasOutcome outcome, final int httpStatus)
    {
        this(publicMessage, logMessage, outcome, httpStatus, null);
    }

    /**
     * @param publicMessage the message for the end user; may be null
     * @param logMessage the message for the log; may be null (its text is public only if it says so)
     */
    public CoreRequestException(final LocalizableMessage publicMessage, final LoggableMessage logMessage,
                                final XdasOutcome outcome, final int httpStatus, final Throwable cause)
    {
        super(logMessage, defaultOutcome(outcome), cause);
        m_httpStatus = httpStatus;
        m_publicMessage = publicMessage;
        // Log text reaches the end user only when the LoggableMessage is marked public. Otherwise
        // getLocalizedMessage falls back to the status reason.
        m_publicText = (null != logMessage && logMessage.isPublic()) ? logMessage.getText() : null;
    }

    /**
     * The HTTP status that matches an outcome: invalid input 400, denial 401, insufficient privilege and policy
     * violation 403, entity non existent 404, service unavailable and threshold exceeded 503, otherwise 500.
     *
     * @param outcome the outcome; null is a service error
     * @return the status
     */
    public static int toHttpStatus(final XdasOutcome outcome)
    {
        // A null outcome maps to 500, the same as a service error.
        if (null == outcome)
        {
            return 500;
        }
        switch (outcome)
        {
            case XDAS_OUT_INVALID_INPUT:
                return 400;
            case XDAS_OUT_DENIAL:
                return 401;
            case XDAS_OUT_INSUFFICIENT_PRIVILEGE:
            case XDAS_OUT_POLICY_VIOLATION:
                return 403;
            case XDAS_OUT_ENTITY_NON_EXISTANT:
                return 404;
            case XDAS_OUT_SERVICE_UNAVAILABLE:
            case XDAS_OUT_THRESHOLD_EXCEEDED:
                return 503;
            default:
                return 500;
        }
    }

    private static XdasOutcome defaultOutcome(final XdasOutcome outcome)
    {
        return (null != outcome) ? outcome : XdasOutcome.XDAS_OUT_SERVICE_ERROR;
    }

    public int getHttpStatus()
    {
        return m_httpStatus;
    }

    /**
     * @return the XDAS outcome; never null
     */
    public XdasOutcome getReason()
    {
        return getOutcome();
    }

    public LocalizableMessage getPublicMessage()
    {
        return m_publicMessage;
    }

    /**
     * @param locale the locale of the end user; null for the default
     * @return the text to show the end user: the public message in locale, else a text meant for the public, else
     *         the HTTP reason of the status
     */
    public String getLocalizedMessage(final Locale locale)
    {
        if (null != m_publicMessage)
        {
            return m_publicMessage.resolve(locale);
        }
        if (null != m_publicText && !m_publicText.isEmpty())
        {
            return m_publicText;
        }
        // For example, 503 gives "Service Unavailable", while an unlisted status such as 409 gives
        // "Internal Server Error".
        return statusText(m_httpStatus);
    }

    /**
     * Resolves the public messages of this exception and of the request exceptions among its causes, and joins
     * them.
     *
     * @param resolver used for messages built without a descriptor
     * @param locale the locale of the end user
     * @param separator put between two messages
     * @return the text; never null
     */
    public String resolveLocalizableMessage(final IResourceKeyResolver resolver, final Locale locale,
                                            final String separator)
    {
        final StringBuilder sb = new StringBuilder();
        // Texts are joined in the order StackUtil.causes yields them. Throwables that are not
        // CoreRequestException are skipped.
        for (Throwable t : StackUtil.causes(this))
        {
            if (t instanceof CoreRequestException)
            {
                final CoreRequestException crx = (CoreRequestException) t;
                // A cause without a public message contributes its public text, which may be null.
                final String text = (null != crx.m_publicMessage) ? crx.m_publicMessage.resolve(resolver, locale)
                                                                  : crx.m_publicText;
                // Duplicates are detected by substring, so a text that already appears inside the
                // joined result is dropped as well.
                if (null != text && !text.isEmpty() && sb.indexOf(text) < 0)
                {
                    if (0 != sb.length())
                    {
                        // A null separator means a single space.
                        sb.append(null != separator ? separator : " ");
                    }
                    sb.append(text);
                }
            }
        }
        // When nothing was resolved, the reason of this exception's status is returned.
        return (0 != sb.length()) ? sb.toString() : statusText(m_httpStatus);
    }

    /**
     * @param dest added to; null for a new collection
     * @return dest with the error id of this exception (written to the log with it)
     */
    public Collection<String> getCorrelationIds(final Collection<String> dest)
    {
        final Collection<String> result = (null != dest) ? dest : new ArrayList<>();
        // Adds one id per call, so ids from several exceptions can be collected into one dest.
        result.add(m_correlationId);
        return result;
    }

    /**
     * @param dest added to; null for a new collection
     * @return dest with the name of the host that handled the request
     */
    public Collection<String> getSystemIds(final Collection<String> dest)
    {
        final Collection<String> result = (null != dest) ? dest : new ArrayList<>();
        String id = s_systemId;
        if (null == id)
        {
            try
            {
                id = InetAddress.getLocalHost().getHostName();
            }
            catch (Exception e)
            {
                // The fallback is cached as well, so a failed lookup is not retried.
                id = "localhost";
            }
            s_systemId = id;
        }
        result.add(id);
        return result;
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent)
    {
        super.buildString(sb, indent);
        StringUtil.toString(sb, "HTTP status", m_httpStatus, indent + 1);
        StringUtil.toString(sb, "Correlation id", m_correlationId, indent + 1);
        if (null != m_publicMessage)
        {
            StringUtil.toString(sb, "Public message", m_publicMessage, indent + 1);
        }
        return sb;
    }

    /**
     * Covers the statuses toHttpStatus can produce plus 405 and 406. Any other status reads as
     * "Internal Server Error".
     */
    private static String statusText(final int status)
    {
        switch (status)
        {
            case 400:
                return "Bad Request";
            case 401:
                return "Unauthorized";
            case 403:
                return "Forbidden";
            case 404:
                return "Not Found";
            case 405:
                return "Method Not Allowed";
            case 406:
                return "Not Acceptable";
            case 503:
                return "Service Unavailable";
            default:
                return "Internal Server Error";
        }
    }
}
