package internal.osp.common.logging;

import internal.atlaslite.jcce.logging.CommonLogger;
import internal.osp.servlet.http.HttpServletRequest;

/**
 * Creates {@link HttpRequestLogger} instances that log through one logger.
 */
public final class HttpRequestLoggerFactory
{
    /**
     * The single logger shared by every request logger this factory creates.
     */
    private final CommonLogger m_logger;

    private HttpRequestLoggerFactory(final CommonLogger logger)
    {
        m_logger = logger;
    }

    /**
     * @param logger The logger the request loggers write to.
     * @return A new factory.
     */
    public static HttpRequestLoggerFactory newFactory(final CommonLogger logger)
    {
        return new HttpRequestLoggerFactory(logger);
    }

    /**
     * @param request The request to log.
     * @param sequence The request sequence number (negative to leave it out).
     * @return A logger for the request using the default header formatters.
     */
    public HttpRequestLogger newInstance(final HttpServletRequest request, final long sequence)
    {
        // Each call returns a new logger bound to one request, so a request logger is never shared
        // between requests while the factory is reused.
        return new HttpRequestLogger(m_logger, request, sequence);
    }
}
