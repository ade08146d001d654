package internal.osp.common.logging;

import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.net.Cookie;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpSession;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

/**
 * This class logs information about HTTP requests.
 */
public class HttpRequestLogger {

	/** Header formatter interface for log output. */
	public static interface HasHeaderValueFormatter {
		/**
		 * Format a header value for log file viewing.
		 * 
		 * @param pHeaderValue The header value.
		 * @return Returns a formatted version for pretty printing.
		 */
		public String formatHeaderValue( String pHeaderValue );
	}

	/** Query item formatter for request logging. */
	public static interface HasQueryItemFormatter {
		/**
		 * Format a query parameter value suitable for log file review.
		 * 
		 * @param pQueryItem The query parameter value from the incoming request.
		 * @return Returns the value formatted for pretty printing.
		 */
		public String formatQueryItem( String pQueryItem );
	}

	/**
	 * Formatter for sensitive query items in a request. Values are replaced with an 'xxxxxxxx' string for log file
	 * output.
	 */
	private static class SensitiveQueryItemFormatter implements HasQueryItemFormatter {

		/**
		 * A fixed mask, so the logged text does not vary with the value's length.
		 */
		private static final String REPLACEMENT = "xxxxxxxx";

		@Override
		public String formatQueryItem( String pQueryItem )
		{
			// An undefined value is returned as null rather than masked.
			return StringUtil.isDefined(pQueryItem) ? REPLACEMENT : null;
		}
	}

	/** Formatter for the Authorization header. */
	private static class AuthHeaderFormatter implements HasHeaderValueFormatter {

		private static final String REPLACEMENT = "********";

		@Override
		public String formatHeaderValue( String pHeaderValue )
		{
			String formatted = null;
			try {
				// Any failure while parsing lands in the catch block and falls back to the plain
				// mask below.
				HttpUtil.HttpAuthorization auth = HttpUtil.newAuthorization(pHeaderValue);
				if ( auth.hasCredentials() ) {
					Map.Entry<String, String> authPair = auth.parseCredentials();
					if ( authPair != null && StringUtil.isDefined(authPair.getValue()) ) {
						// Keeps the entry's key and masks its value, giving the key, a space, then
						// the mask.
						formatted = new StringBuilder().append(authPair.getKey()).append(' ')
								.append(REPLACEMENT).toString();
					}
				}
			}
			catch ( Throwable t ) {
				// Fine, let's just pretend we never heard from it...
				formatted = null;
			}
			// always be sure to obfuscate what was sent if defined
			if ( formatted == null && StringUtil.isDefined(pHeaderValue) ) {
				// A defined value that could not be formatted is masked whole. Only an undefined
				// value comes back as null.
				formatted = REPLACEMENT;
			}

			return formatted;
		}
	}

	/**
	 * Format helper for the Authorization header value.
	 */
	public static final HasHeaderValueFormatter AUTH_HEADER_FORMATTER = new AuthHeaderFormatter();
	/** Sensitive parameter replacer. */
	public static final HasQueryItemFormatter SENSITIVE_QUERY_ITEM_FORMATTER = new SensitiveQueryItemFormatter();

	/**
	 * Default header formatters, which obscure the contents of the Authorization header. We always want to hide this
	 * on log output.
	 */
	static final Map<? extends String,? extends HasHeaderValueFormatter> DEFAULT_HEADER_FORMATTERS = CollectionUtil
			.finalTreeMap(StringUtil.CASE_IGNORE_COMPARATOR, CollectionUtil.newEntry("Authorization", AUTH_HEADER_FORMATTER));
	
	private final HttpServletRequest m_request;
	private final long m_sequence;
	private final CommonLogger m_logger;
	private final Map<? extends String,? extends HasHeaderValueFormatter> m_headerValueFormatters;
	private final Map<? extends String,? extends HasQueryItemFormatter> m_queryItemFormatters;

	/**
	 * Create a new request logger instance.
	 * 
	 * @param pLogger Logger, required.
	 * @param pRequest HTTP servlet request, required.
	 */
	public HttpRequestLogger( final CommonLogger pLogger, final HttpServletRequest pRequest )
	{
		// The sequence -1 leaves out the "(Number n)" part in log().
		this(pLogger, pRequest, -1L);
	}

	/**
	 * Create a new request logger instance.
	 * 
	 * @param pLogger Logger, required.
	 * @param pRequest HTTP servlet request, required.
	 * @param pSequence Request sequence number/identifier.
	 */
	public HttpRequestLogger( final CommonLogger pLogger, final HttpServletRequest pRequest,
			final long pSequence )
	{
		// Null maps select the defaults: the Authorization masker for headers and no query item
		// formatters.
		this(pLogger, pRequest, pSequence, null, null);
	}

	/**
	 * 
	 * @param pLogger Required logger.
	 * @param pRequest Required request.
	 * @param pSequence Request sequence. May be negative to skip display.
	 * @param pHeaderValueFormatters Header value formatters. May be null to use defaults.
	 * @param pQueryItemFormatters Query item formatters, may be null to use an empty list.
	 */
	HttpRequestLogger( final CommonLogger pLogger, final HttpServletRequest pRequest,
			final long pSequence,
			final Map<? extends String,? extends HasHeaderValueFormatter> pHeaderValueFormatters,
			final Map<? extends String,? extends HasQueryItemFormatter> pQueryItemFormatters )
	{
		m_logger = pLogger;
		m_sequence = pSequence;
		m_request = pRequest;
		// The defaults use a case-insensitive tree map, so "authorization" is masked as well.
		m_headerValueFormatters = pHeaderValueFormatters != null ? pHeaderValueFormatters
			: DEFAULT_HEADER_FORMATTERS;
		m_queryItemFormatters = pQueryItemFormatters != null ? pQueryItemFormatters
			: Collections.<String,HasQueryItemFormatter> emptyMap();
	}

	/**
	 * Gets the request to log.
	 * 
	 * @return Returns the request to log.
	 */
	protected HttpServletRequest getRequest()
	{
		return m_request;
	}

	/**
	 * Gets the logger to use.
	 * 
	 * @return Gets the logger used for log output.
	 */
	public CommonLogger getLogger()
	{
		return m_logger;
	}

	/**
	 * Gets the sequence for the request.
	 * 
	 * @return Returns request's sequence or number, May be negative if we are to skip displaying it.
	 */
	protected long getSequence()
	{
		return m_sequence;
	}

	/**
	 * Gets the map to use when formatting header values.
	 * 
	 * @return Returns the header value formatters. Never null.
	 */
	protected Map<? extends String,? extends HasHeaderValueFormatter> getHeaderValueFormatters()
	{
		return m_headerValueFormatters;
	}

	/**
	 * Gets the map to use when formatting query item values.
	 * 
	 * @return Returns the query item formatter map. Never null.
	 */
	protected Map<? extends String,? extends HasQueryItemFormatter> getQueryItemFormatters()
	{
		return m_queryItemFormatters;
	}

	/**
	 * Logs information about the request. Information is logged at the DEBUG level. When in TRACE mode, this method
	 * gives a verbose output. The verbose mode is nice for trouble shooting issue with web applications.
	 */
	public void log()
	{
		// Nothing is collected unless debug logging is on, so when it is off the request is never
		// inspected.
		if ( getLogger().isLoggableDebug() ) {

			final HttpServletRequest request = getRequest();
			final StringBuilder sb = new StringBuilder(2048);

			int pIndent = 0;
			sb.append(StringUtil.getIndent(pIndent)).append("HttpServletRequest");
			// A negative sequence is not shown.
			if ( getSequence() >= 0L ) {
				sb.append(" (Number ").append(getSequence()).append(')');
			}
			sb.append('\n');

			pIndent++;

			StringUtil.toString(sb, "Method", request.getMethod(), pIndent);
			StringUtil.toString(sb, "Request URL", request.getRequestURI(), pIndent);

			// filtered version of the query string
			String qs = request.getQueryString();
			// The query string is parsed and rebuilt only when query formatters exist; otherwise
			// it is logged exactly as received.
			if ( !CollectionUtil.isEmpty(getQueryItemFormatters()) && StringUtil.isDefined(qs) ) {
				sb.append(StringUtil.getSpaces(pIndent)).append("Query String: ");
				// The placeholder path lets GenericURI parse the text as a query. The output at
				// the end keeps only the part from '?' on.
				GenericURI genericQs = new GenericURI("/bogus/?".concat(qs));
				GenericURI targetQs = new GenericURI();
				// append a bogus path which we'll ignore such that the QS is parsed correctly
				targetQs.appendPathComponent("bogus");

				for ( Map.Entry<String,Collection<String>> item : genericQs.getQueryItems().entrySet() ) {

					// Uses the formatter map's own key comparison, which decides whether parameter
					// names match case-insensitively.
					HasQueryItemFormatter formatter = getQueryItemFormatters().get(item.getKey());
					if ( formatter != null && !CollectionUtil.isEmpty(item.getValue()) ) {
						// A single value is formatted once. Several values are each formatted and
						// kept in the same order under one key.
						if ( item.getValue().size() == 1 ) {
							targetQs.addQueryItem(item.getKey(),
								formatter.formatQueryItem(CollectionUtil.getFirst(item.getValue())));
						}
						else {
							Collection<String> newValues = new ArrayList<String>(item.getValue().size());
							for ( String value : item.getValue() ) {
								newValues.add(formatter.formatQueryItem(value));
							}
							targetQs.addQueryItem(item.getKey(), newValues);
						}
					}
					else {
						// Items with no formatter or no values are copied unchanged.
						targetQs.addQueryItem(item.getKey(), item.getValue());
					}
				}

				// Drops the placeholder path and keeps the '?', for example
				// "?user=bob&pin=xxxxxxxx".
				sb.append(targetQs.toString().substring(targetQs.toString().indexOf('?'))).append('\n');
			}
			else {
				StringUtil.toString(sb, "Query String", request.getQueryString(), pIndent);
			}

			//
			// If we are in TRACE mode, log a LOT more detailed info
			//
			if ( getLogger().isLoggableTrace() ) {
				StringUtil.toString(sb, "Scheme", request.getScheme(), pIndent);
				StringUtil.toString(sb, "Context Path", request.getContextPath(), pIndent);
				StringUtil.toString(sb, "Servlet Path", request.getServletPath(), pIndent);
				StringUtil.toString(sb, "Path Info", request.getPathInfo(), pIndent);
				StringUtil.toString(sb, "Server Name", request.getServerName(), pIndent);
				StringUtil.toString(sb, "Server Port", Integer.valueOf(request.getServerPort()), pIndent);
				StringUtil.toString(sb, "Content Length", Integer.valueOf(request.getContentLength()),
						Integer.valueOf(-1), pIndent);
				StringUtil.toString(sb, "Content Type", request.getContentType(), pIndent);
				StringUtil.toString(sb, "Auth Type", request.getAuthType(), pIndent);
				StringUtil.toString(sb, "Locale", request.getLocale(), pIndent);

				try {
					// This lookup resolves the server name and runs only in trace mode. An unknown
					// host is written as an entry instead of stopping the log.
					String hostAddr = InetAddress.getByName(request.getServerName()).getHostAddress();
					StringUtil.toString(sb, "Host IP Address", hostAddr, pIndent);
				}
				catch ( UnknownHostException unknownHost ) {
					StringUtil.toString(sb, "Host IP Address Error", unknownHost.toString(), pIndent);
				}

				StringUtil.toString(sb, "Remote Client IP Address", request.getRemoteAddr(), pIndent);

				StringUtil.toString(sb, "Local Address", request.getLocalAddr(), pIndent);
				StringUtil.toString(sb, "Local Port", Integer.valueOf(request.getLocalPort()), pIndent);

				Enumeration<String> strEnum = request.getHeaders("Cookie");
				// always display Cookie if valid header
				if ( strEnum.hasMoreElements() ) {
					Collection<Cookie> cookies = new ArrayList<Cookie>();

					StringUtil.label(sb, "Cookies", pIndent);

					while ( strEnum.hasMoreElements() ) {
						// all cookies are listed on a single line ....
						String cook = strEnum.nextElement();

						// Splits on semicolons and trims the whitespace around them, so "a=1; b=2"
						// yields "a=1" and "b=2".
						String[] cookies2 = cook.split("\\s*;\\s*");

						for ( String cookNew : cookies2 ) {
							try {
								// A piece that cannot be parsed is reported and skipped; the other
								// cookies are still listed.
								cookies.add(new Cookie(cookNew));
							}
							catch ( IllegalArgumentException e ) {
								StringUtil.toString(sb, "Error parsing cookie", e.toString(), pIndent + 1);
							}
						}
					}
					int count = 1;
					for ( Cookie cook : cookies ) {
						// Numbered as "(n of total)" over all Cookie headers; an undefined value
						// prints as "<no value>".
						sb.append(StringUtil.getIndent(pIndent + 1)).append('(').append(count).append(" of ")
								.append(cookies.size()).append("): ").append(cook.getName()).append('=')
								.append(StringUtil.isDefined(cook.getValue()) ? cook.getValue() : "<no value>")
								.append('\n');
						count++;
					}
				}

				// Headers
				Enumeration<String> headers = request.getHeaderNames();
				if ( headers.hasMoreElements() ) {
					StringUtil.label(sb, "Headers", pIndent);

					while ( headers.hasMoreElements() ) {
						String headerName = headers.nextElement();

						sb.append(StringUtil.getIndent(pIndent + 1)).append(headerName).append('=');
						// The Cookie header was already listed under Cookies, so only a pointer is
						// written here.
						if ( "Cookie".equalsIgnoreCase(headerName) ) {
							// did this above
							sb.append(" (see above)");
						}
						else {

							// lookup a formatter for pretty printing. Note that it could be none specified
							HasHeaderValueFormatter formatter = getHeaderValueFormatters().get(headerName);

							// may have duplicate header values
							boolean first = true;
							Enumeration<String> headerValues = request.getHeaders(headerName);
							while ( headerValues.hasMoreElements() ) {
								// Repeated values of one header are joined by commas on a single
								// line.
								if ( !first ) sb.append(',');
								String headerVal = headerValues.nextElement();
								// do not pretty print if no formatter
								if ( formatter != null && StringUtil.isDefined(headerVal) ) {
									headerVal = formatter.formatHeaderValue(headerVal);
								}
								sb.append(headerVal);

								first = false;
							}
						}
						sb.append('\n');
					}
				}

				// Session information
				HttpSession session = request.getSession(false);
				if ( session != null ) {
					StringUtil.label(sb, "Session", pIndent);
					StringUtil.toString(sb, "Id", session.getId(), pIndent + 1);
					StringUtil.toStringLogDate(sb, "Last accessed time", session.getLastAccessedTime(), pIndent + 1);
				}

				// Parameters
				Enumeration<String> parms = request.getParameterNames();
				if ( parms.hasMoreElements() ) {
					StringUtil.label(sb, "Parameters", pIndent);

					while ( parms.hasMoreElements() ) {
						String name = parms.nextElement();
						// Only parameter names are logged, never their values.
						sb.append(StringUtil.getIndent(pIndent + 1)).append(name);
						// NOTE: only the names are shown, no values
						sb.append('\n');
					}
				}

				// Attributes
				Enumeration<String> attributes = request.getAttributeNames();
				if ( attributes.hasMoreElements() ) {
					StringUtil.label(sb, "Attributes", pIndent);

					while ( attributes.hasMoreElements() ) {
						String name = attributes.nextElement();
						// Only attribute names are logged, never their values.
						sb.append(StringUtil.getIndent(pIndent + 1)).append(name);
						// NOTE: only the names are shown, no values
						sb.append('\n');
					}
				}
			}

			// output
			getLogger().logDebug(sb.toString());
		} // end, isLoggableDebug
	}
}
