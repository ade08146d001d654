package internal.osp.common.logging;

import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * This class logs information about an HTTP response. The following information is logged at the FINER level, or at the
 * WARNING level when the request took more than one minute:
 * - Request duration, with a slow request note when the duration was excessive.
 * At the FINEST level, the following information is logged as well:
 * - HttpServletResponse status, content type, locale and buffer size; the headers in debug mode.
 * - The overview messages, if given.
 */
public class HttpResponseLogger
{
    private final HttpServletResponse m_response;
    private final CommonLogger m_logger;
    private final long m_sequence;
    private final long m_requestReceivedTime;
    private HasUriLogString m_uriLogger;
    
    /**
     * These strings close the bracket opened by the "[Slow request" label at the toStringTerse
     * call below.
     */
    private static final String OVER_ONE_HOUR_SLOW_REQUEST = "more than one hour]";
    private static final String OVER_TEN_MINUTES_SLOW_REQUEST = "more than ten minutes]";
    private static final String OVER_ONE_MINUTE_SLOW_REQUEST = "more than one minute]";
    /**
     * Only headers in this set go through the URI logger, matched case-insensitively.
     */
    private static final Collection<? extends String> URI_HEADERS =
        CollectionUtil.finalSortedSet(StringUtil.CASE_IGNORE_COMPARATOR, "Location");

	/**
	 * Creates a new response logger instance.
	 * 
	 * @param pLogger
	 *            Required logger.
	 * @param pResponse
	 *            Required response that has been completed.
	 * @param pSequence
	 *            Sequence number of the response from server startup.
	 * @param pRequestReceived
	 *            Time the request was received.
	 */
	public HttpResponseLogger( final CommonLogger pLogger, final HttpServletResponse pResponse, final long pSequence,
	    final long pRequestReceived )
	{
		m_response = pResponse;
		m_logger = pLogger;
		m_sequence = pSequence;
		m_requestReceivedTime = pRequestReceived;
	}

	/**
	 * Gets the response that has been completed.
	 * 
	 * @return Returns the response.
	 */
	protected HttpServletResponse getResponse()
	{
		return m_response;
	}

	/**
	 * Gets the logger to use for output.
	 * 
	 * @return Returns the logger.
	 */
	protected CommonLogger getLogger()
	{
		return m_logger;
	}

	/**
	 * Gets the time the request was received.
	 * 
	 * @return Returns the time the request was received.
	 */
	protected long getRequestReceivedTime()
	{
		return m_requestReceivedTime;
	}

	/**
	 * Gets the sequence number of the request relative to server start up.
	 * 
	 * @return Returns the sequence number of the request.
	 */
	protected long getSequence()
	{
		return m_sequence;
	}
	
	/** Returns the URI logger to use when detailing URI headers. */
	public HasUriLogString getUriLogger()
	{
	    return m_uriLogger;
	}
	
	/**
	 * Sets the URI log string transformer to use.
	 * 
	 * @param pLogger URI logger. May be null to log URI headers unchanged.
	 * @return Returns this response logger.
	 */
	public HttpResponseLogger setUriLogger( final HasUriLogString pLogger )
	{
	    m_uriLogger = pLogger;
	    return this;
	}

	/**
	 * Logs information about the response. If the logger is not enabled, this method has no effect.
	 * 
	 * @param pOverview Overview of queries and statements for the request, may be null.
	 */
	public void log( final CharSequence pOverview )
	{
		Level lvl = Level.FINER;

		// Milliseconds since the request was received. Above 60000 ms (one minute) the level rises
		// to WARNING, so slow responses are logged even when FINER is off.
		final long duration = System.currentTimeMillis() - getRequestReceivedTime();
		if ( duration > 60000L ) lvl = Level.WARNING;

		// test for logging level to avoid gathering information
		if ( getLogger().isLoggable(lvl) ) {
			
			// auto-close message buffer builder and commit to logger (log on close)
			try ( LogMessageBuilder lmb = new LogMessageBuilder(lvl, Level.FINEST, getLogger()) ) {

				int pIndent = 0;
				lmb.append(StringUtil.getIndent(pIndent)).append("HTTP response (number ").append(getSequence())
						.append(")\n");
				pIndent++;

				StringUtil.toStringPeriodTerse(lmb, "Duration", duration, pIndent);
				
				String slowState = null;
				// Checked from the largest threshold down, so only one bracket applies: 3600000 ms
				// is one hour, 600000 ms ten minutes. For example, 700000 ms gives "more than ten
				// minutes]".
				if ( duration > 3600000L ) {
					slowState = OVER_ONE_HOUR_SLOW_REQUEST;
				}
				else if ( duration > 600000L ) {
					slowState = OVER_TEN_MINUTES_SLOW_REQUEST;
				}
				else if ( duration > 60000L ) {
					slowState = OVER_ONE_MINUTE_SLOW_REQUEST;
				}
				
				if ( slowState != null ) {
					StringUtil.toStringTerse(lmb, "[Slow request", slowState, pIndent + 1);
				}
				else if ( duration > 10000L ) {
					// any period from ten seconds to one minute
					StringUtil.messageTerse(lmb, "[Slow request]", pIndent + 1);
				}

				if ( getLogger().isLoggableFinest() ) {
					StringUtil.toStringVerbose(lmb, "Status", Integer.valueOf(getResponse().getStatus()),
							Integer.valueOf(0), pIndent);
					StringUtil.toStringVerbose(lmb, "Content-Type", getResponse().getContentType(), pIndent);
					StringUtil.toString(lmb, "Locale", getResponse().getLocale(), pIndent);
					StringUtil.toString(lmb, "Buffer size", Integer.valueOf(getResponse().getBufferSize()), pIndent);

					if ( getLogger().isDebugMode() ) {
						Collection<String> headers = getResponse().getHeaderNames();

						if ( !CollectionUtil.isEmpty(headers) ) {
							StringUtil.labelVerbose(lmb, "Headers", pIndent);

							// The headers are re-sorted case-insensitively only when there is more
							// than one.
							if ( headers.size() > 1 ) {
								// ensure deterministic (stable) ordering for log output
								Set<String> sortedHeaders = new TreeSet<String>(StringUtil.CASE_IGNORE_COMPARATOR);
								sortedHeaders.addAll(headers);

								headers = sortedHeaders;
							}
							for ( String header : headers ) {
								// skip content-type, it is already in the verbose output
								if ( !"Content-Type".equalsIgnoreCase(header) ) {
								    // URI headers are passed through the URI logger when one is set.
								    if ( getUriLogger() == null || !URI_HEADERS.contains(header) ) {
                                        // Each value of a repeated header becomes its own line.
                                        for ( String value : getResponse().getHeaders(header) ) {
                                            StringUtil.toStringVerbose(lmb, header, value, pIndent + 1);
                                        }
								    } else {
		                                for ( String value : getResponse().getHeaders(header) ) {
		                                    StringUtil.toStringVerbose(
		                                        lmb, header, getUriLogger().uriToLogString(value), pIndent + 1);
		                                }
								    }
								}
							}
						}
					}
					
					// Add the overview, if defined
					if ( StringUtil.isDefined(pOverview) ) {
                        // Written only at FINEST and only when an overview is defined.
                        StringUtil.messageVerbose(lmb, "****** Overview Messages ******", pIndent);
					    StringUtil.appendWithIndent(lmb, pOverview, pIndent + 1);
					}
				}

			} // end, gather information (auto-flush log ... all close/throw after)
		} // end, is loggable
	}
}
