package internal.osp.framework.monitoring;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.servlet.http.Cookie;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Monitors the last n web requests.
 *
 */
public class MonitorLastNRequests
{
// data:
	/**
	 * How many last requests to keep Value: {@value}.
	 */
	public final static int LAST_N_REQUESTS_COUNT_DEFAULT = 0;

	/**
	 * Monitoring URL exclusion list Value: {@value}.
	 */
	public final static String LAST_N_REQUESTS_EXCLUDE_PATH_LIST = "/list";

	/**
	 * Monitoring URL exclusion list Value: {@value}.
	 */
	public final static String LAST_N_REQUESTS_EXCLUDE_PATH_HEALTH = "/health";

	/**
	 * Monitoring URL exclusion list Value: {@value}.
	 */
	public final static String LAST_N_REQUESTS_EXCLUDE_PATH_HEARTBEAT = "/heartbeat";

	/**
	 * Monitoring URL exclusion list Value: {@value}.
	 */
	public final static String LAST_N_REQUESTS_EXCLUDE_PATH_MONITOR = "/monitor";

	private LinkedList<RequestDescriptor> m_llRequests; // collection of last N requests

	private List<String> m_alExcludeURLPaths; // list of request URL paths to exclude

	private int m_iCount; // how big the list should be

// constructors:
	/**
	 * Default constructor.
	 */
	public MonitorLastNRequests()
	{
		// The default count is 0, so add() records nothing until setCount() is given a positive
		// value.
		this.reset();
	}

// methods:
	/**
	 * Call to reset all the monitoring data.
	 */
	public synchronized void reset()
	{
		// Reset also sets the count back to 0 and the exclusion list back to the four defaults.
		// Any paths added through addExcludedURLPath are dropped.
		m_iCount = LAST_N_REQUESTS_COUNT_DEFAULT;
		m_llRequests = new LinkedList<RequestDescriptor>();
		m_alExcludeURLPaths = new ArrayList<String>();
		m_alExcludeURLPaths.add(LAST_N_REQUESTS_EXCLUDE_PATH_LIST);
		m_alExcludeURLPaths.add(LAST_N_REQUESTS_EXCLUDE_PATH_HEALTH);
		m_alExcludeURLPaths.add(LAST_N_REQUESTS_EXCLUDE_PATH_HEARTBEAT);
		m_alExcludeURLPaths.add(LAST_N_REQUESTS_EXCLUDE_PATH_MONITOR);
	}

	/**
	 * @param iCount
	 *            How many last web requests to monitor. 0 indicates don't monitor.
	 */
	public synchronized void setCount(int iCount)
	{
		this.m_iCount = iCount;

		// Negative counts are clamped to 0, which disables recording.
		if (this.m_iCount < 0)
			this.m_iCount = 0;

		// Shrinking drops entries from the head of the list, which holds the oldest requests.
		while (m_llRequests.size() > this.m_iCount)
		{
			m_llRequests.remove();
		}
	}

	/**
	 * @return How many last web requests to monitor. 0 incdicates don't monitor.
	 */
	public synchronized int getCount()
	{
		return m_iCount;
	}

	/**
	 * @return Should this URL be excluded from last N processing?
	 * @param strURLPath
	 *            URL path being checked for an exclude
	 */
	public synchronized boolean isExcludedURLPath(String strURLPath)
	{
		for (int i = 0; i < m_alExcludeURLPaths.size(); i++)
		{
			// This is a substring match anywhere in the full URL, not a path prefix. For example,
			// "/list" also excludes ".../listing". strURLPath must not be null.
			if (-1 != strURLPath.indexOf(m_alExcludeURLPaths.get(i)))
				return true;
		}
		return false;
	}

	/**
	 * @return List of excluded URL paths.
	 */
	public synchronized String[] getExcludedURLPaths()
	{
		String[] returnOPs = new String[m_alExcludeURLPaths.size()];
		for (int i = 0; i < m_alExcludeURLPaths.size(); i++)
		{
			returnOPs[i] = m_alExcludeURLPaths.get(i);
		}
		return returnOPs;
	}

	/**
	 * Add an excluded URL path.
	 * 
	 * @param strURLPath
	 *            URL path being excluded.
	 */
	public synchronized void addExcludedURLPath(String strURLPath)
	{
		m_alExcludeURLPaths.add(strURLPath);
	}

	/**
	 * Remove a URL path being excluded.
	 * 
	 * @param strURLPath
	 *            URL path that is to be removed from exclusion.
	 * @return true if the specified element was in our list and removed, false otherwise.
	 */
	public synchronized boolean removeExcludedURLPath(String strURLPath)
	{
		return m_alExcludeURLPaths.remove(strURLPath);
	}

	/**
	 * Add a new web request descriptor. If there are too many items, it will kick the oldest one
	 * out.
	 * 
	 * @param request
	 *            Request to monitor.
	 */
	public synchronized void add(HttpServletRequest request)
	{
		// Returns before the descriptor is built, so no headers or cookies are copied while
		// monitoring is off.
		if (0 == m_iCount)
			return;

		RequestDescriptor rd = new RequestDescriptor(request);

		String strURL = rd.getUrl();
		// Requests without a URL are dropped silently.
		if (null != strURL)
		{
			if (isExcludedURLPath(strURL))
				return;

			// After this append, size never exceeds m_iCount. For example, with a count of 3 and 3
			// entries held, the oldest is removed and the new one appended, leaving 3.
			while (m_llRequests.size() >= m_iCount)
				m_llRequests.remove();
			m_llRequests.add(rd);
		}
	}

	/**
	 * @return List of monitored requests.
	 */
	public synchronized RequestDescriptor[] getRequests()
	{
		// The snapshot is in insertion order, oldest first. Later changes to the list do not
		// affect the returned array.
		RequestDescriptor[] req = new RequestDescriptor[m_llRequests.size()];
		for (int i = 0; i < m_llRequests.size(); i++)
			req[i] = m_llRequests.get(i);
		return req;
	}

	/**
	 * XML output of the monitored requests is not produced.
	 * 
	 * @return Empty string
	 */
	public String toXML()
	{
		String strXML = "";
		return strXML;
	}

// inner classes:
	/**
	 * Class containing details relavant to monitoring web requests.
	 *
	 */
	public class RequestDescriptor
	{
		/**
		 * Set when the descriptor is built inside add(), not taken from the request itself.
		 */
		private long m_lTime = System.currentTimeMillis(); // (long) Request start time

		private String m_strMethod; // (String) GET, POST, PUT, etc.

		private String m_strUrl; // (String) Complete request URL

		private String m_strScheme; // (String) Protocol (eg, https://)

		private String m_strContextPath; // (String) /urlPrefix

		private String m_strServletPath; // (String) /serviceVersion/module

		private String m_strPathInfo; // (String) Remainder of URL after servletPath

		private String m_strQueryString; // (String) Query string (eg, after "?")

		private int m_iContentLength; // (int) Length of content body

		private String m_strContentType; // (String) Media type of content body

		private String m_strAuthType; // (String) null or authentication method (eg, CLIENT_CERT,
										// BASIC_AUTH, etc.)

		private String m_strRemoteAddress; // (String) IP address of caller

		private String m_strServerName; // (String) Name of server handling the request when
										// provided with a DNS name vs. IP address.

		private int m_iServerPort; // (int) port

		private String m_strSessionId; // (String) unique session identifier (if sticky session)

		private Map<String, String> m_hmCookies; // (Map) name-value pairs representing cookie
													// values (not cookie attributes)

		private Map<String, List<String>> m_hmHeaders; // (Map) name-value pairs representing
														// headers (alternative values not concatenated)

		/**
		 * Constructor.
		 * 
		 * @param request
		 *            Incoming HTTP servlet request.
		 */
		public RequestDescriptor(HttpServletRequest request)
		{
			m_strMethod = request.getMethod();
			m_strUrl = request.getRequestURL().toString();
			m_strScheme = request.getScheme();
			m_strContextPath = request.getContextPath();
			m_strServletPath = request.getServletPath();
			m_strPathInfo = request.getPathInfo();
			m_strQueryString = request.getQueryString();
			m_iContentLength = request.getContentLength();
			m_strContentType = request.getContentType();
			m_strAuthType = request.getAuthType();
			m_strRemoteAddress = request.getRemoteAddr();
			m_strServerName = request.getServerName();
			m_iServerPort = request.getServerPort();
			// Passing false means no session is created. The id stays "none" when none exists.
			HttpSession session = request.getSession(false);

			m_strSessionId = "none";
			if (null != session)
				m_strSessionId = session.getId();

			m_hmCookies = new HashMap<String, String>();
			Cookie[] cookies = request.getCookies(); // monitorRequestIn runs before the request context exists
			// A null cookie array is treated as no cookies.
			for (Cookie cookie : (null != cookies) ? cookies : new Cookie[0])
			{
				String strValue = cookie.getValue();
				// Cookies with undefined values are skipped. For duplicate cookie names, the later
				// one wins.
				if (StringUtil.isDefined(strValue))
					m_hmCookies.put(cookie.getName(), cookie.getValue());
			}

			m_hmHeaders = new HashMap<String, List<String>>();
			Enumeration eHeaderNames = request.getHeaderNames();
			while (eHeaderNames.hasMoreElements())
			{
				String strName = (String) eHeaderNames.nextElement();
				if (null != strName)
				{
					List<String> alValues = new ArrayList<String>();
					Enumeration eHeaderValues = request.getHeaders(strName);
					while (eHeaderValues.hasMoreElements())
					{
						String strValue = (String) eHeaderValues.nextElement();
						// Null header values are skipped. A header whose values are all null is
						// still stored, with an empty list.
						if (null != strValue)
							alValues.add(strValue);
					}
					m_hmHeaders.put(strName, alValues);
				}
			}

		}

		/**
		 * @return (String) GET, POST, PUT, etc
		 */
		public String getMethod()
		{
			return m_strMethod;
		}

		/**
		 * @return (String) Complete request URL
		 */
		public String getUrl()
		{
			return m_strUrl;
		}

		/**
		 * @return (String) Protocol (eg, https://)
		 */
		public String getScheme()
		{
			return m_strScheme;
		}

		/**
		 * @return (String) /urlPrefix
		 */
		public String getContextPath()
		{
			return m_strContextPath;
		}

		/**
		 * @return (String) /serviceVersion/module
		 */
		public String getServletPath()
		{
			return m_strServletPath;
		}

		/**
		 * @return (String) Remainder of URL after servletPath (if any)
		 */
		public String getPathInfo()
		{
			return m_strPathInfo;
		}

		/**
		 * @return (String) Query string (eg, after "?")
		 */
		public String getQueryString()
		{
			return m_strQueryString;
		}

		/**
		 * @return (int) Length of content body
		 */
		public int getContentLength()
		{
			return m_iContentLength;
		}

		/**
		 * @return (String) Media type of content body
		 */
		public String getContentType()
		{
			return m_strContentType;
		}

		/**
		 * @return (String) null of authentication method (eg, CLIENT_CERT, BASIC_AUTH, etc.)
		 */
		public String getAuthType()
		{
			return m_strAuthType;
		}

		/**
		 * @return (String) IP address of caller
		 */
		public String getRemoteAddress()
		{
			return m_strRemoteAddress;
		}

		/**
		 * @return (String) Name of server handling request when provided with a DNS name vs. IP
		 *         address.
		 */
		public String getServerName()
		{
			return m_strServerName;
		}

		/**
		 * @return (int) port
		 */
		public int getServerPort()
		{
			return m_iServerPort;
		}

		/**
		 * @return (long) Request start time
		 */
		public long getTime()
		{
			return m_lTime;
		}

		/**
		 * @return (String) unique session identifier (if sticky session).
		 */
		public String getSessionId()
		{
			return m_strSessionId;
		}

		/**
		 * @return (Map) name-value pairs representing cookie values (not cookie attributes).
		 */
		public Map<String, String> getCookies()
		{
			return m_hmCookies;
		}

		/**
		 * @return (Map) name-value pairs representing headers (alternative values not concatenated).
		 */
		public Map<String, List<String>> getHeaders()
		{
			return m_hmHeaders;
		}

	}

}
