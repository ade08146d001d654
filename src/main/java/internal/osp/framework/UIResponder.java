package internal.osp.framework;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasCachableContent;
import internal.atlaslite.jcce.interfaces.base.HasToText;
import internal.atlaslite.jcce.interfaces.base.HasToXmlStream;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.ContentWriter;
import internal.atlaslite.jcce.net.Cookie;
import internal.atlaslite.jcce.net.HasHttpResponseHeaders;
import internal.atlaslite.jcce.net.HasHttpStatus;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.ReferrerPolicy;
import internal.atlaslite.jcce.net.headers.HttpContentSecurityPolicy;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.HtmlUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.XMLStreamWriterIndent;
import internal.atlaslite.jcce.xml.XMLStreamWriterWrapper;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlSerializationConfig;
import internal.osp.common.net.HasRequestData;
import internal.osp.framework.configuration.schema.base.CFGOContentSecurityPolicy;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.logging.OSPCommonLogger;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.servlet.OSPServlet;
import internal.osp.framework.servlet.OSPServletContext;
import internal.osp.servlet.RequestDispatcher;
import internal.osp.servlet.ServletException;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;

/**
 * Helper class for HTTP request responses.
 */
@SuppressWarnings("unused") // API
public class UIResponder
	implements HasBuildString, HasRequestData, HasHttpResponseHeaders
{
	public  static final String KEY_REFERRER_POLICY = "UIResponder.referrer-policy";
	public static final Map<String, String>	NO_HEADERS	= Collections.emptyMap();

	public static final	String			ATTRIBUTE_URL			= "url";

	/**
	 * The {@link String} ID of the top-level page to show. Attributes included with
	 * {@link UIResponder#topDisplay(String)}.
	 */
	public static final	String			JSP_TOP					= "top";
	/**
	 * The {@link String} ID of the general error page. Attributes can be included with
	 * {@link UIResponder#jspResponse(PageToShow)} and {@link UIResponder#errorResponse(String, int)}.
	 */
	public static final	String			JSP_ERR					= "err";
	/**
	 * The {@link String} ID of the general 500-error page.
	 */
	public static final	String			JSP_ERR_500				= "error_500";
	/**
	 * The {@link String} ID of the 404-error for an invalid OSP unit.
	 */
	public static final	String			JSP_ERR_UNIT_404		= "error_unit_404";

	/**
	 * Placeholder that ContentResponse replaces with the request nonce in HTML bodies sent with
	 * the nonce flag.
	 */
	private static final String NONCE_TOKEN= "{$nonce}";
	private static final String HTML_STYLE_OPEN= "<style nonce=\"" + NONCE_TOKEN + "\" type=\"text/css\">";

	/**
	 * Each response kind with the content type it uses when no override is set. Null entries have
	 * no default here.
	 */
	private enum eResponseTypes
	{
		IMAGE_FILE	(MediaType.IMAGE_GIF),
		TARGET		(null),
		PAGE		(null),
		CONTENT_WRITER(null),
		HTML		(MediaType.TEXT_HTML),
		XML			(MediaType.TEXT_XML),
		JSON		(MediaType.APPLICATION_JSON),
		JSONP		(MediaType.APPLICATION_JAVASCRIPT),
		TEXT		(MediaType.TEXT_PLAIN),
		BYTES		(MediaType.APPLICATION_OCTET_STREAM),
		ERROR		(MediaType.TEXT_PLAIN);

		private final	MediaType	m_defaultContentType;

		private eResponseTypes(MediaType defaultContentType)
		{
			m_defaultContentType = defaultContentType;
		}

		public MediaType getDefaultContentType()
		{
			return m_defaultContentType;
		}
	}


	/**
	 * The candidate types for negotiation in setResponse(T, int, MediaType). A requested type
	 * outside this set is ignored.
	 */
	private static final Collection<? extends MediaType> GENERIC_ACCEPTABLE_TYPES
	 = CollectionUtil.finalCollection(MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_XML,
	 								  MediaType.TEXT_HTML, MediaType.TEXT_PLAIN);

	private final	HasRequestData			m_requestData;
	private final	boolean					m_debug;

	private			Response				m_response;
	private 		MediaType				m_contentTypeOverride;
	private			Map<String, Collection<String>>
											m_hmHeaders;
	private			boolean					m_bCommitted;

	private Map<String, Collection<PageAttrHandler>>	m_pageAttrHandlers;

	private String m_inlineNonce;

	private static final String CLASS_CORP = " class=\"corp\"";
	private static final String SPAN_CLASS_CORP_ON = "<span" + CLASS_CORP + ">";
	private static final String STYLE_CLASS_TABLE_CORP =
		"table.corp { margin: 1em; border-collapse: collapse; }\n" +
		"td.corp, th.corp { padding: .3em; border: 1px #f0f0f0 solid; }\n" +
		"thead.corp { background: #909090; font-family: Arial; font-size: 9pt; text-align: center}\n" +
		"tbody.corp { background: #c0c0c0; font-family: Arial; font-size: 8pt; text-align: center}\n";


	/**
	 * Displays the specified URL in the host page.
	 *
	 * @param strURL	The URL of the content page to show.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder topDisplay(String strURL)
	{
		PageToShow pts = new PageToShow(JSP_TOP);
		pts.addAttribute(ATTRIBUTE_URL, strURL);

		return jspResponse(pts);
	}

	/**
	 * Shows the specified content using the HTTP status 200.
	 *
	 * @param contentWriter	The content to show
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder response(ContentWriter contentWriter)
	{
		return getResponder().setContent(contentWriter, HttpServletResponse.SC_OK);
	}

	/**
	 * Shows the specified content using the specified HTTP status
	 *
	 * @param contentWriter	The content to show
	 * @param nHttpCode		The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder response(ContentWriter contentWriter, int nHttpCode)
	{
		return getResponder().setContent(contentWriter, nHttpCode);
	}

	/**
	 * Returns the supplied content using the specified HTTP status code.
	 *
	 * @param	content		Content that is both JSON and XML convertible.
	 * @param	nHttpCode	The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static <T extends HasToJson&HasToXmlStream>
	UIResponder response(T content, int nHttpCode)
	{
		return response(content, nHttpCode, MediaType.APPLICATION_JSON);
	}

	/**
	 * Returns the supplied content using the specified HTTP status code.
	 *
	 * @param	content		Content that is both JSON and XML convertible.
	 * @param	nHttpCode	The HTTP status code to set.
	 * @param   type		The default media type if the client doesn't specify;
	 * 
	 * @return	A {@link UIResponder} instance.
	 */	
	public static <T extends HasToJson&HasToXmlStream>
	UIResponder response(T content, int nHttpCode, MediaType type)
	{
		return getResponder().setResponse(content, nHttpCode, type);
	}

	/**
	 * Returns the supplied content using the supplied content's HTTP status code.
	 *
	 * @param	content		Content that is both JSON and XML convertible.
	 * @param 	type 		The default media type if the client doesn't specify
	 * 
	 * @return	A {@link UIResponder} instance.
	 */
	public static <T extends HasToJson&HasToXmlStream&HasHttpStatus>
	UIResponder response(T content, MediaType type)
	{
		return response(content, content.getHttpStatus(), type);
	}

	/**
	 * Returns the supplied content using the supplied content's HTTP status code.
	 *
	 * @param	content		Content that is both JSON and XML convertible.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static <T extends HasToJson&HasToXmlStream&HasHttpStatus>
	UIResponder response(T content)
	{
		// Falls back to text/plain when the client states no preference. The status comes from the
		// content.
		return response(content, MediaType.TEXT_PLAIN);
	}

	// @CodeCoverageIgnore
	private static String htmlHack(String content, int nHttp)
	{
		StringBuilder sbHtml = new StringBuilder();
		// Example: 404 gives the title "Error" and 204 gives "Status".
		String strTitle = nHttp >= 400 ? "Error" : "Status";

		sbHtml.append("<html>").append("<head>").append("\n");
		// HTML_STYLE_OPEN carries the {$nonce} placeholder, which is replaced with the request
		// nonce at commit time.
		sbHtml.append(HTML_STYLE_OPEN);
		sbHtml.append(STYLE_CLASS_TABLE_CORP);
		sbHtml.append("</style>");
		sbHtml.append("</head>").append("<body>").append("\n");
		sbHtml.append("<font face=\"Arial\">");
		sbHtml.append("<center>").append("<h1>").append(strTitle).append("</h1>").append("</center>")
			  .append("<br>").append("\n");
			sbHtml.append("<table border=0 cellpadding=8>").append("<tr>").append("\n");
		sbHtml.append("<td width=\"100%\" bgcolor=\"#d0d0d0\">\n");
		sbHtml.append(SPAN_CLASS_CORP_ON).append("\n");
		// The text is HTML-escaped before spaces are converted, so markup in the message shows as
		// text.
		sbHtml.append(HtmlUtil.spacesToHTMLSpaces(HtmlUtil.stringToHTMLString(content)));
		sbHtml.append("</span>").append("\n");
		sbHtml.append("</td>").append("</tr>").append("</table>").append("\n");
		sbHtml.append("</font>");
		sbHtml.append("</body>").append("</html>").append("\n");

		return sbHtml.toString();
	}

	/**
	 * Returns the contents of the requested JSP page.
	 *
	 * @param strPageId	The service-specific ID of the page to show.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder jspResponse(String strPageId)
	{
		return getResponder().setPageToShow(strPageId);
	}

	/**
	 * Returns the contents of the requested JSP page.
	 *
	 * @param strPageId	The service-specific ID of the page to show.
	 * @param nHttp		The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder jspResponse(String strPageId, int nHttp)
	{
		return getResponder().setPageToShow(strPageId, nHttp);
	}

	/**
	 * Returns the contents of the requested JSP page.
	 *
	 * @param pageToShow	The page to show.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder jspResponse(PageToShow pageToShow)
	{
		return getResponder().setPageToShow(pageToShow);
	}

	/**
	 * Returns the contents of the requested JSP page.
	 *
	 * @param pageToShow	The page to show.
	 * @param nHttp	The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder jspResponse(PageToShow pageToShow, int nHttp)
	{
		return getResponder().setPageToShow(pageToShow, nHttp);
	}

	/**
	 * Returns a HTML response.
	 *
	 * @param strHtml	The HTML text.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder htmlResponse(String strHtml)
	{
		return getResponder().setHtml(strHtml);
	}

	/**
	 * Returns a HTML response.
	 *
	 * @param strHtml	The HTML text.
	 * @param nHttp		The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder htmlResponse(String strHtml, int nHttp)
	{
		return getResponder().setHtml(strHtml, nHttp);
	}

	/**
	 * Returns a XML response.
	 *
	 * @param strXml	The XML text.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder xmlResponse(String strXml)
	{
		return getResponder().setXML(strXml);
	}

	/**
	 * Returns a XML response.
	 *
	 * @param	stream	The XML source.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder xmlResponse(HasToXmlStream stream)
	{
		return getResponder().setXML(stream);
	}

	/**
	 * Returns a XML response.
	 *
	 * @param doc	The XML document.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder xmlResponse(Document doc)
	{
		return getResponder().setXML(doc);
	}

	/**
	 * Returns a XML response.
	 *
	 * @param doc	The XML document.
	 * @param cfg	The configuration with which to command the XML Serialization.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder xmlResponse(Document doc, XmlSerializationConfig cfg)
	{
		return getResponder().setXML(doc, HttpServletResponse.SC_OK, cfg);
	}

	/**
	 * Returns a XML response.
	 *
	 * @param doc	The XML document.
	 * @param nHttp		The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder xmlResponse(Document doc, int nHttp)
	{
		return getResponder().setXML(doc, nHttp);
	}

	/**
	 * Returns a XML response.
	 *
	 * @param strXml	The XML text.
	 * @param nHttp		The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder xmlResponse(String strXml, int nHttp)
	{
		return getResponder().setXML(strXml, nHttp);
	}

	/**
	 * Returns a XML response.
	 *
	 * @param	stream	The XML source.
	 * @param	nHttp	The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder xmlResponse(HasToXmlStream stream, int nHttp)
	{
		return getResponder().setXML(stream, nHttp);
	}

	/**
	 * Returns a XML response.
	 *
	 * @param strXml				The XML text.
	 * @param contentTypeOverride	Override the content type specified by the outgoing message type.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder xmlResponse(String strXml, MediaType contentTypeOverride)
	{
		return getResponder().setXML(strXml, contentTypeOverride);
	}

	/**
	 * Returns a XML response.
	 *
	 * @param stream				The XML source.
	 * @param contentTypeOverride	Override the content type specified by the outgoing message type.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder xmlResponse(HasToXmlStream stream, MediaType contentTypeOverride)
	{
		return getResponder().setXML(stream, contentTypeOverride);
	}

	/**
	 * Returns a JSON response.
	 *
	 * @param strJson	The JSON text.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder jsonResponse(String strJson)
	{
		return getResponder().setJSON(strJson);
	}

	/**
	 * Returns a JSON response.
	 *
	 * @param	json	The JSON source.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder jsonResponse(HasToJson json)
	{
		return getResponder().setJSON(json);
	}

	/**
	 * Returns a JSON with Padding response.
	 *
	 * @param	strCallback	The name of the callback function.
	 * @param	json		The JSON source.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder jsonpResponse(String strCallback, HasToJson json)
	{
		return getResponder().setJSONP(strCallback, json);
	}

	/**
	 * Returns a JSON response.
	 *
	 * @param strJson	The JSON text.
	 * @param nHttp		The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder jsonResponse(String strJson, int nHttp)
	{
		return getResponder().setJSON(strJson, nHttp);
	}

	/**
	 * Returns a JSON response.
	 *
	 * @param	json	The JSON source.
	 * @param	nHttp	The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder jsonResponse(HasToJson json, int nHttp)
	{
		return getResponder().setJSON(json, nHttp);
	}

	/**
	 * Returns a JSONP response.
	 *
	 * @param	strCallback	The name of the callback function.
	 * @param	json		The JSON source.
	 * @param	nHttp		The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder jsonpResponse(String strCallback, HasToJson json, int nHttp)
	{
		return getResponder().setJSONP(strCallback, json, nHttp);
	}

	/**
	 * Returns a JSON response.
	 *
	 * @param strJson				The JSON text.
	 * @param contentTypeOverride	Override the content type specified by the outgoing message type.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder jsonResponse(String strJson, MediaType contentTypeOverride)
	{
		return getResponder().setJSON(strJson, contentTypeOverride);
	}

	/**
	 * Returns a text response.
	 *
	 * @param strText	The text.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder textResponse(String strText)
	{
		return getResponder().setText(strText);
	}

	/**
	 * Returns a text response.
	 *
	 * @param strText	The text.
	 * @param nHttp		The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder textResponse(String strText, int nHttp)
	{
		return getResponder().setText(strText, nHttp);
	}

	/**
	 * Returns a byte stream response.
	 *
	 * @param abData	The byte stream.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder byteResponse(byte[] abData)
	{
		return byteResponse(abData, null);
	}

	/**
	 * Returns a byte stream response.
	 *
	 * @param abData				The byte stream.
	 * @param contentTypeOverride	Override the content type specified by the outgoing message type.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder byteResponse(byte[] abData, MediaType contentTypeOverride)
	{
		return getResponder().setBytes(abData, contentTypeOverride);
	}

	/**
	 * Returns an image file response.
	 *
	 * @param strFilename	The image file name or path.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder imageFileResponse(String strFilename)
	{
		return getResponder().setImageFile(strFilename);
	}

	/**
	 * Returns a redirect response to the specified URL.
	 *
	 * @param strTarget	The URL to redirect to.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder redirectResponse(String strTarget)
	{
		return getResponder().setRedirect(strTarget);
	}

	/**
	 * Returns a redirect response to the specified URL.
	 *
	 * @param uri	The URL to redirect to.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder redirectResponse(UriConstructor uri)
	{
		return getResponder().setRedirect(uri);
	}

	/**
	 * Returns a redirect response to the specified URL.
	 *
	 * @param nHttp			The HTTP status code to set.
	 * @param strTarget		The URL to redirect to.
	 *
	 * @return	A {@link UIResponder} instance.
	 * @throws	IllegalArgumentException	Invalid redirect HTTP status code.
	 */
	public static UIResponder redirectResponse(int nHttp, String strTarget)
		throws IllegalArgumentException
	{
		return getResponder().setRedirect(nHttp, strTarget);
	}

	/**
	 * Returns a redirect response to the specified URL.
	 *
	 * @param nHttp	The HTTP status code to set.
	 * @param uri	The URL to redirect to.
	 *
	 * @return	A {@link UIResponder} instance.
	 * @throws	IllegalArgumentException	Invalid redirect HTTP status code.
	 */
	public static UIResponder redirectResponse(int nHttp, UriConstructor uri)
		throws IllegalArgumentException
	{
		return getResponder().setRedirect(nHttp, uri);
	}

	/**
	 * Returns an error response.
	 *
	 * @param strMessage	The error message to show.
	 * @param nHttp			The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder errorResponse(String strMessage, int nHttp)
	{
		return getResponder().setResponse(nHttp, strMessage);
	}

	/**
	 * Returns an OK (200) response.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder okResponse()
	{
		return getResponder().setResponse(HttpServletResponse.SC_OK, null);
	}

	/**
	 * Returns an NO_CONTENT (204) response to the request.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder noContentResponse()
	{
		return getResponder().setResponse(HttpServletResponse.SC_NO_CONTENT, null);
	}

	/**
	 * Sets (or replaces) a response header.
	 *
	 * @param	strName		The name of the header to set.
	 * @param	strValue	The value of the header.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public static UIResponder setResponseHeader(String strName, String strValue)
	{
		return getResponder().setHeader(strName, strValue);
	}

	/**
	 * Every static factory acts on the responder of the request context bound to the current
	 * thread, and that context must exist. They all return and change the same instance, so a
	 * later call replaces the earlier response.
	 */
	private static UIResponder getResponder()
	{
		return OSPRequestContext.getThreadLocal().getUIResponder();
	}

	/**
	 * Commits the {@link UIResponder}, handling any exceptions that may arise.
	 *
	 * @param uiResponder			The {@link UIResponder} to commit.
	 */
	public static void commit(UIResponder uiResponder)
	{
		LogEntry	le;

		if (uiResponder == null)
		{
			// The logger is resolved directly because there is no responder to log through.
			OSPCommonLogger olsContainer = OSPServlet.resolveLogger();
			String strMessage = "UI not handled";

			// At FINER, a fresh exception is attached only to capture the caller's stack.
			// Otherwise a single SEVERE entry without a stack is logged.
			if (olsContainer.isLoggable(Level.FINER))
			{
				// @CodeCoverageIgnore
				le = olsContainer.buildConfigurationLog(strMessage, new IllegalStateException(), Level.FINER);
			}
			else
			{
				le = olsContainer.buildConfigurationLog(strMessage, Level.SEVERE);
			}
			olsContainer.log(le);
		}
		else
		{
			boolean bError = true;
			int nCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

			try
			{
				uiResponder.commit();

				// Made it this far - we're okay.
				bError = false;
			}
			catch(CoreException x)
			{
				if (x.anyLoggableData(Level.SEVERE))
				{
					le = OSPLogging.buildConfigurationLog(x, uiResponder.getLocale(), "\n", Level.SEVERE);
					OSPLogging.log(le);
				}

				if (x instanceof CoreRequestException)
				{
					CoreRequestException crx = (CoreRequestException)x;

					nCode = crx.getHttpStatus();
				}
				else if (x instanceof CoreExceptionWithOutcome)
				{
					// The exception is wrapped only to derive an HTTP status from its outcome.
					CoreRequestException crx = new CoreRequestException((CoreExceptionWithOutcome)x);

					nCode = crx.getHttpStatus();
				}
			}
			catch(Throwable t)
			{
				// @CodeCoverageIgnore
				String strMessage = "Error committing response to request ";

				strMessage += uiResponder.getRequest().getRequestURI();

				OSPLogging.logSevere(strMessage, t);
			}

			if (bError)
			{
				// The flag must be cleared here, or the retry below would return at once, because
				// the failed commit already set it. nCode stays 500 unless the exception carried a
				// request status. A failure of the retry is swallowed, so at most two commits
				// happen.
				uiResponder.m_bCommitted = false;

				uiResponder.setPageToShow(new PageToShow(JSP_ERR_500));
				uiResponder.getResponse().setStatus(nCode);
				try
				{
					uiResponder.commit();
				}
				catch(Throwable t)
				{
					// @CodeCoverageIgnore
				}
			}
		}
	}

	/**
	 * Class constructor with {@link HttpServletRequest} and {@link HttpServletResponse} objects.
	 *
	 * @param	httpRequest		The request.
	 * @param	httpResponse	The response.
	 * @param	bDebug			<code>true</code> if running in debug mode.
	 */
	public UIResponder(HttpServletRequest httpRequest, HttpServletResponse httpResponse, boolean bDebug)
	{
		this(new RequestImpl(httpRequest, httpResponse), bDebug);
	}

	/**
	 * Class constructor with a {@link HasRequestData} instance.
	 *
	 * @param	requestData	The {@link HasRequestData} instance for the HTTP transaction.
	 * @param	bDebug		<code>true</code> if running in debug mode.
	 */
	public UIResponder(HasRequestData requestData, boolean bDebug)
	{
		m_requestData = requestData;
		m_debug = bDebug;

		m_bCommitted = false;
		// Stores the UNSUPPORTED marker so getContentType falls back to the response type's
		// default.
		setContentType(null);	// allows for default content type
	}

	@Override
	public HttpServletRequest getRequest()
	{
		return m_requestData.getRequest();
	}

	@Override
	public HttpServletResponse getResponse()
	{
		return m_requestData.getResponse();
	}

	@Override
	public Locale getLocale()
	{
		return m_requestData.getLocale();
	}

	@Override
	public String getHeader(String name)
	{
		return getRequest() != null ? getRequest().getHeader(name) : null;
	}

	@Override
	public Collection<? extends String> getHeaders(String name)
	{
		if (getRequest() != null)
		{
			Enumeration<String> emHeaders = getRequest().getHeaders(name);

			if (emHeaders != null && emHeaders.hasMoreElements())
			{
				return Collections.list(emHeaders);
			}
		}

		return Collections.emptyList();
	}

	@Override
	public UIResponder setHeader(String name, String value)
	{
		// An undefined name or value is ignored silently; it does not clear the header.
		if (StringUtil.isDefined(name) && StringUtil.isDefined(value))
		{
			setHeader(name, Collections.singleton(value));
		}

		return this;
	}

	@Override
	public UIResponder setHeader(String name, Iterable<? extends String> values)
	{
		if (StringUtil.isDefined(name) && !CollectionUtil.isEmpty(values))
		{
			if (null == getHeaders())
			{
				// The map is created on first use with a case-insensitive comparator, so
				// "content-type" and "Content-Type" share one entry.
				m_hmHeaders =
					new TreeMap<String, Collection<String>>(StringUtil.CASE_IGNORE_COMPARATOR);
			}

			// Values are copied into a LinkedHashSet, which drops duplicates, keeps order, and
			// lets addHeader append later.
			Collection<String> collMultivalue = new LinkedHashSet<String>();

			for (String value : values)
			{
				collMultivalue.add(value);
			}

			getHeaders().put(name, collMultivalue);
		}

		return this;
	}

	@Override
	public boolean containsHeader(String name)
	{
		return getHeaders() != null && getHeaders().containsKey(name);
	}

	/**
	 * Checks the value of <code>m_debug</code>.
	 *
	 * @return	<code>true</code> if the object is running in debug mode.
	 */
	protected boolean isDebug()
	{
		return m_debug;
	}

	/**
	 * Gets the response. Derived types should treat the returned {@link Response} as immutable.
	 *
	 * @return	The response.
	 */
	protected Response getResponseData()
	{
		return m_response;
	}

	/**
	 * Gets the headers to set.
	 *
	 * @return	A {@link Map} of headers to set.
	 */
	protected Map<String, Collection<String>> getHeaders()
	{
		return m_hmHeaders;
	}

	/**
	 * Sets the specified JSP page to show, using the specified HTTP status code.
	 *
	 * @param pageToShow	The page to show.
	 * @param nHttp			The HTTP status code.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setPageToShow(PageToShow pageToShow, int nHttp)
	{
		m_response = new PageResponse(pageToShow, nHttp);

		return this;
	}

	/**
	 * Sets the specified JSP page to show, using the current HTTP status code.
	 *
	 * @param pageToShow 	The page to show.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setPageToShow(PageToShow pageToShow)
	{
		// A status below 100, such as 0 when none has been set, is treated as 200. Otherwise the
		// current status is kept.
		return setPageToShow(pageToShow, getResponse().getStatus() >= HttpServletResponse.SC_CONTINUE ?
											 getResponse().getStatus() : HttpServletResponse.SC_OK);
	}

	/**
	 * Sets the specified JSP page to show, using the current HTTP status code.
	 *
	 * @param strPageId	The ID of the page to show.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setPageToShow(String strPageId)
	{
		return setPageToShow(strPageId, getResponse().getStatus() >= HttpServletResponse.SC_CONTINUE ?
											 getResponse().getStatus() : HttpServletResponse.SC_OK);
	}

	/**
	 * Sets the specified JSP page to show, using the specified HTTP status code.
	 *
	 * @param strPageId	The ID of the page to show.
	 * @param httpCode	The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setPageToShow(String strPageId, int httpCode)
	{
		return setPageToShow(PageToShow.getPageToShow(strPageId), httpCode);
	}

	/**
	 * Redirects to the specified destination (with an HTTP status code of 302).
	 *
	 * @param strTarget	The target URL to redirect to.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setRedirect(String strTarget)
	{
		return setRedirect(HttpServletResponse.SC_FOUND, strTarget);
	}

	/**
	 * Redirects to the specified destination (with an HTTP status code of 302).
	 *
	 * @param uri	The target URL to redirect to.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setRedirect(UriConstructor uri)
	{
		return setRedirect(HttpServletResponse.SC_FOUND, uri);
	}

	/**
	 * Redirects to the specified destination.
	 *
	 * @param nHttp			The HTTP status code to set.
	 * @param strTarget		The target URL to redirect to.
	 *
	 * @return	A {@link UIResponder} instance.
	 * @throws	IllegalArgumentException	Invalid redirect HTTP status code.
	 */
	public UIResponder setRedirect(int nHttp, String strTarget)
		throws IllegalArgumentException
	{
		// Only 301, 302, 303, 304, 305, 307 and 308 are accepted. Any other code throws and leaves
		// the current response unchanged.
		switch(nHttp)
		{
		case HttpServletResponse.SC_MOVED_PERMANENTLY:
		case HttpServletResponse.SC_MOVED_TEMPORARILY:
		case HttpServletResponse.SC_SEE_OTHER:
		case HttpServletResponse.SC_NOT_MODIFIED:
		case HttpServletResponse.SC_USE_PROXY:
		case HttpServletResponse.SC_TEMPORARY_REDIRECT:
		case 308: // permanent redirect
			m_response = new RedirectResponse(nHttp, strTarget);
			break;
		default:
			throw new IllegalArgumentException("Status code must be an HTTP redirect code (got " + nHttp + ").");
		}

		return this;
	}

	/**
	 * Redirects to the specified destination.
	 *
	 * @param nHttp	The HTTP status code to set.
	 * @param uri	The target URL to redirect to.
	 *
	 * @return	A {@link UIResponder} instance.
	 * @throws	IllegalArgumentException	Invalid redirect HTTP status code.
	 */
	public UIResponder setRedirect(int nHttp, UriConstructor uri)
		throws IllegalArgumentException
	{
		// Same accepted codes as the String overload. An invalid code throws before m_response is
		// replaced.
		switch(nHttp)
		{
		case HttpServletResponse.SC_MOVED_PERMANENTLY:
		case HttpServletResponse.SC_MOVED_TEMPORARILY:
		case HttpServletResponse.SC_SEE_OTHER:
		case HttpServletResponse.SC_NOT_MODIFIED:
		case HttpServletResponse.SC_USE_PROXY:
		case HttpServletResponse.SC_TEMPORARY_REDIRECT:
		case 308: // permanent redirect
			break;
		default:
			throw new IllegalArgumentException("Status code must be an HTTP redirect code (got " + nHttp + ").");
		}

		m_response = new RedirectResponse(nHttp, uri);

		return this;
	}

	/**
	 * Gets the redirect target, or <code>null</code> if the response isn't a redirect.
	 *
	 * @return	The redirect target.
	 */
	public String getRedirectTarget()
	{
		String strTarget = null;

		if (getResponseData() instanceof RedirectResponse)
		{
			strTarget = ((RedirectResponse)getResponseData()).getTarget();
		}

		return strTarget;
	}

	/**
	 * Sets an image file to display as the response.
	 *
	 * @param strFilename	The image file name or path.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setImageFile(String strFilename)
	{
		m_response = new ImageFileResponse(strFilename);

		return this;
	}

	/**
	 * Sets the HTML response.
	 *
	 * @param strHtml	The HTML text.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setHtml(String strHtml)
	{
		return setHtml(strHtml, HttpServletResponse.SC_OK);
	}

	/**
	 * Sets the HTML response, with a response code.
	 *
	 * @param strHtml	The HTML text.
	 * @param nHttp		The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setHtml(String strHtml, int nHttp)
	{
		return setHtml(strHtml, nHttp, false);
	}

	/**
	 * Sets the HTML response, with a response code.
	 *
	 * @param strHtml	The HTML text.
	 * @param nHttp		The HTTP status code to set.
	 * @param bUseNonce	<code>true</code> to generate a CSP nonce to allow responses to include inline scripts.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	private UIResponder setHtml(String strHtml, int nHttp, boolean bUseNonce)
	{
		m_response = new HtmlResponse(nHttp, strHtml, bUseNonce);

		return this;
	}

	/**
	 * Sets the XML response.
	 *
	 * @param strXml	The XML text.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setXML(String strXml)
	{
		return setXML(strXml, HttpServletResponse.SC_OK);
	}

	/**
	 * Sets the XML response.
	 *
	 * @param doc	The XML document.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setXML(Document doc)
	{
		return setXML(doc, HttpServletResponse.SC_OK);
	}

	/**
	 * Sets the XML response.
	 *
	 * @param	xml	XML-convertible object.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setXML(HasToXmlStream xml)
	{
		return setXML(xml, HttpServletResponse.SC_OK);
	}

	/**
	 * Sets the XML response, with a response code.
	 *
	 * @param strXml	The XML text.
	 * @param nHttp		The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setXML(String strXml, int nHttp)
	{
		m_response = new XmlResponse(nHttp, strXml);

		return this;
	}

	/**
	 * Sets the XML response, with a response code.
	 *
	 * @param doc	the XML document.
	 * @param nHttp		The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setXML(Document doc, int nHttp)
	{
		return setXML(XMLUtil.toString(doc, false), nHttp);
	}

	/**
	 * Sets the XML response, with a response code.
	 *
	 * @param doc	the XML document.
	 * @param nHttp		The HTTP status code to set.
	 * @param cfg	The configuration with which to command the XML Serialization.  Passing <code>null</code> will
	 * 				result in a call to {@link UIResponder#setXML(Document, int)}.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setXML(Document doc, int nHttp, XmlSerializationConfig cfg)
	{
		if (cfg == null)
		{
			return setXML(doc, nHttp);
		}

		return setXML(XMLUtil.toString(doc, cfg), nHttp);
	}

	/**
	 * Sets the XML response, with a response code.
	 *
	 * @param	stream	The XML source.
	 * @param	nHttp	The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setXML(HasToXmlStream stream, int nHttp)
	{
		m_response = new XmlResponse(nHttp, stream);

		return this;
	}

	/**
	 * Sets the XML response, with a specified content type
	 *
	 * @param strXml  				The XML text.
	 * @param contentTypeOverride	Override the content type specified by the outgoing message type.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setXML(String strXml, MediaType contentTypeOverride)
	{
		return setXML(strXml).setContentType(contentTypeOverride);
	}

	/**
	 * Sets the XML response, with a specified content type
	 *
	 * @param stream  				The XML source.
	 * @param contentTypeOverride	Override the content type specified by the outgoing message type.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setXML(HasToXmlStream stream, MediaType contentTypeOverride)
	{
		return setXML(stream).setContentType(contentTypeOverride);
	}


	/**
	 * Sets a JSON response.
	 *
	 * @param strJson	The JSON text.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setJSON(String strJson)
	{
		return setJSON(strJson, HttpServletResponse.SC_OK);
	}

	/**
	 * Sets a JSON response.
	 *
	 * @param	json	The JSON source.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setJSON(HasToJson json)
	{
		return setJSON(json, HttpServletResponse.SC_OK);
	}

	/**
	 * Sets a JSONP response.
	 *
	 * @param	strCallback	The name of the callback function.
	 * @param	json		The JSON source.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setJSONP(String strCallback, HasToJson json)
	{
		return setJSONP(strCallback, json, HttpServletResponse.SC_OK);
	}

	/**
	 * Sets a JSON response.
	 *
	 * @param strJson	The JSON text.
	 * @param nHttp		The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setJSON(String strJson, int nHttp)
	{
		m_response = new JsonResponse(nHttp, strJson);

		return this;
	}

	/**
	 * Sets a JSON response.
	 *
	 * @param	json	The JSON source.
	 * @param	nHttp	The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setJSON(HasToJson json, int nHttp)
	{
		m_response = new JsonResponse(nHttp, json);

		return this;
	}

	/**
	 * Sets a JSONP response.
	 *
	 * @param	strCallback	The name of the callback function.
	 * @param	json		The JSON source.
	 * @param	nHttp		The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setJSONP(String strCallback, HasToJson json, int nHttp)
	{
		m_response = new JsonpResponse(nHttp, strCallback, json);

		return this;
	}

	/**
	 * Sets the JSON response, with a specified content type
	 *
	 * @param strJson  				The JSON text.
	 * @param contentTypeOverride	Override the content type specified by the outgoing message type.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setJSON(String strJson, MediaType contentTypeOverride)
	{
		return setJSON(strJson).setContentType(contentTypeOverride);
	}

	/**
	 * Sets a text response.
	 *
	 * @param strText	The text.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setText(String strText)
	{
		return setText(strText, HttpServletResponse.SC_OK);
	}

	/**
	 * Sets a text response, with a response code.
	 *
	 * @param strText	The text.
	 * @param nHttp		The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setText(String strText, int nHttp)
	{
		m_response = new TextResponse(nHttp, strText);

		return this;
	}

	/**
	 * Sets a byte stream response.
	 *
	 * @param abData	The byte stream.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setBytes(byte[] abData)
	{
		m_response = new OctetStreamResponse(HttpServletResponse.SC_OK, abData);

		return this;
	}

	/**
	 * Sets a byte stream response, with a specified content type
	 *
	 * @param abData				The byte stream
	 * @param contentTypeOverride	Override the content type specified by the outgoing message type.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setBytes(byte[] abData, MediaType contentTypeOverride)
	{
		return setBytes(abData).setContentType(contentTypeOverride);
	}

	/**
	 * Sets an arbitrary content response, with a response code
	 *
	 * @param contentWriter	The content
	 * @param nHttp			The HTTP status code to set.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setContent(ContentWriter contentWriter, int nHttp)
	{
		m_response = new ContentWriterResponse(contentWriter, nHttp);

		return this;
	}

	/**
	 * Sets a {@link HasToJson} & {@link HasToXmlStream} response to the outgoing message, with a specified error code.
	 *
	 * @param 	content			The response as both JSON and XML.
	 * @param	nHttp			The error code to set in the HTTP header.
	 * @param 	defaultType 	The default type to use if one is not specified
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public <T extends HasToJson&HasToXmlStream>
	UIResponder setResponse(T content, int nHttp, MediaType defaultType)
	{
		// Content negotiation order: an "output" request parameter first, then the Accept header,
		// then defaultType. defaultType must be non-null whenever neither source yields a type,
		// because the switch below dereferences it.
		MediaType try_type = null;
		{
			OSPRequestContext orc = OSPRequestContext.getThreadLocal();

			if (orc != null && StringUtil.isDefined(orc.getParameter("output")))
			{
				try
				{
					Iterable<? extends MediaType> lst = orc.getAcceptTypes(false, defaultType, GENERIC_ACCEPTABLE_TYPES, null);

					try_type = CollectionUtil.getFirst(lst);
				}
				catch(CoreRequestException cre)
				{
					// ignored; falls back to the Accept header
				}
			}
		}
		if (null == try_type)
		{
			Collection<String> mime = CollectionUtil.assignNoNull(getRequest().getHeaders("Accept"));
			if (!mime.isEmpty() && (mime.size()>1 || !"*/*".equals(CollectionUtil.getFirst(mime))))
			{
				Collection<? extends MediaType> accept_types = HttpUtil.getAcceptTypes(mime);

				Iterator<? extends MediaType> i = accept_types.iterator();

				// The first parsed type found in GENERIC_ACCEPTABLE_TYPES wins, in the order
				// HttpUtil.getAcceptTypes returns them. An Accept header naming none of them falls
				// through to defaultType.
				while(null == try_type && i.hasNext())
				{
					MediaType m = i.next();
					if (GENERIC_ACCEPTABLE_TYPES.contains(m))
					{
						try_type = m;
					}
				}
			}
		}

		if (try_type == null)
		{
			try_type = defaultType;
		}

		// In the TEXT and default branches, a status of 400 or more becomes an ErrorResponse sent
		// with sendError. The JSON, XML and HTML branches write the body with the given status.
		switch(try_type.getType())
		{
		case JSON:
			return setJSON(content, nHttp);
		case XML:
			return setXML((HasToXmlStream) content, nHttp);
		case HTML:
			if (content instanceof HasToText)
			{
				// HTML output is wrapped by htmlHack, whose style tag holds the nonce placeholder.
				// It must therefore go through setHtml with the nonce flag set.
				String strHtml = htmlHack(((HasToText)content).toText(), nHttp);

				return setHtml(strHtml, nHttp, true);
			}
			else
			if (content instanceof HasToJson)
			{
				JsonResponse jr = new JsonResponse(nHttp, content);
				String strHtml = htmlHack(jr.getData(), nHttp);

				return setHtml(strHtml, nHttp, true);
			}
			else
			if (content instanceof HasToXmlStream)
			{
				HasToXmlStream htxs = (HasToXmlStream) content;

				XmlResponse xr = new XmlResponse(nHttp, htxs);
				String strHtml = htmlHack(xr.getData(), nHttp);

				return setHtml(strHtml, nHttp, true);
			}
			else
			{
				String strHtml = htmlHack(content.toString(), nHttp);

				return setHtml(strHtml, nHttp, true);
			}
		case TEXT:
			if (content instanceof HasToText)
			{
				return setResponse(nHttp, ((HasToText)content).toText());
			}
			// NOTE: cannot create a simple utility class to convert XML and JSON to Plain Text
		default:
			// Also reached by fall-through from TEXT when the content has no text form.
			return setResponse(nHttp, content.toString());
		}
	}

	/**
	 * Sets a response, with a specified error code.
	 *
	 * @param nHttp		The error code to set in the HTTP header.
	 * @param strMsg	The message to send to the client, which is recommended in many cases
	 * 					for errors indicated by the error code; can be null.
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setResponse(int nHttp, String strMsg)
	{
		// Statuses of 400 and above are sent with sendError, which leaves the error page to the
		// container. Lower statuses send strMsg as a text/plain body. A null message gives an
		// empty body.
		if (nHttp >= HttpServletResponse.SC_BAD_REQUEST)
		{
			m_response = new ErrorResponse(nHttp, strMsg);
		}
		else
		{
			m_response = new TextResponse(nHttp, strMsg);
		}

		return this;
	}

	@Override
	public UIResponder addHeader(String name, String value)
	{
		if (StringUtil.isDefined(name) && StringUtil.isDefined(value))
		{
			// The stored collection is always the LinkedHashSet built by setHeader, so a repeated
			// value is dropped.
			if (!containsHeader(name))
			{
				setHeader(name, value);
			}
			else
			{
				Collection<String> collValues = getHeaders().get(name);

				collValues.add(value);
			}
		}

		return this;
	}

	/**
	 * Adds headers to set on the response.
	 *
	 * @param hmHeaders	A {@link Map} of headers (header names in key).
	 *
	 * @return	A {@link UIResponder} instance.
	 */
	public UIResponder setHeaders(Map<? extends String, ? extends String> hmHeaders)
	{
		// Each entry goes through setHeader. Entries with undefined names or values are skipped,
		// and existing headers of the same name are replaced.
		for(Map.Entry<? extends String, ? extends String> me : hmHeaders.entrySet())
		{
			setHeader(me.getKey(), me.getValue());
		}

		return this;
	}


	/**
	 * Specifies an override for the content type. Notably for errors, the user might have specified the
	 * wrong type and it could be cool to return the actual thing anyway.
	 *
	 * @param contentTypeOverride	The type of content to return.
	 *
	 * @return A {@link UIResponder} instance.
	 */
	public UIResponder setContentType(MediaType contentTypeOverride)
	{
		// UNSUPPORTED means "no override", so passing null restores the per-type default. The
		// override survives a later call that replaces the response, so it applies to whatever
		// response is finally committed.
		m_contentTypeOverride = contentTypeOverride != null ? contentTypeOverride : MediaType.UNSUPPORTED;

		return this;
	}

	/**
	 * Returns a MediaType which specifies the 'Content-Type' of the Message.
	 *
	 * @return The MediaType, or null if unspecified.
	 */
	public MediaType getContentType()
	{
		MediaType contentType = m_contentTypeOverride;

		// Types with a null default (PAGE, TARGET, CONTENT_WRITER) make this return null when
		// there is no override.
		if (contentType == MediaType.UNSUPPORTED && m_response != null)
		{
			contentType = m_response.getType().getDefaultContentType();
		}

		return contentType;
	}

	/**
	 * Returns the character encoding to be used for the response.
	 *
	 * @return The Charset object which contains the character encoding.
	 */
	public Charset getEncoding()
	{
		return StringUtil.UTF_8;
	}

	/**
	 * Returns the per request nonce for use in inline-script.  This must only be called after the markup has been generated and commit is called.
	 * @return the nonce.
	 */
	public String getInlineNonce()
	{
		return m_inlineNonce;
	}

	/**
	 * Interface for handling page attributes when synthesizing the response.
	 */
	public interface PageAttrHandler
	{
		/**
		 * Returns the value to use for an attribute of a page response.
		 * @param hsr		The request for the page content rendering.
		 * @param strAttr	The name of the attribute.
		 * @param oValue	The value of the attribute supplied by the page response definition.
		 * @return The value object to use for the same attribute in the request, or null to not set the attribute.
		 */
		Object handleRequestAttr(HttpServletRequest hsr, String strAttr, Object oValue);
	}


	/**
	 * Several handlers may be registered for one attribute, and they run in registration order.
	 * Undefined names and null handlers are ignored.
	 */
	public void registerPageAttrHandler(String strAttr, PageAttrHandler attrHandler)
	{
		if (StringUtil.isDefined(strAttr) && attrHandler != null)
		{
			if (m_pageAttrHandlers == null)
			{
				m_pageAttrHandlers = new HashMap<String, Collection<PageAttrHandler>>();
			}

			Collection<PageAttrHandler> collHandlers = m_pageAttrHandlers.get(strAttr);

			if (collHandlers == null)
			{
				collHandlers = new ArrayList<PageAttrHandler>();

				m_pageAttrHandlers.put(strAttr, collHandlers);
			}
			collHandlers.add(attrHandler);
		}
	}

	protected Collection<? extends PageAttrHandler> getPageAttrHandlers(String strName)
	{
		return m_pageAttrHandlers != null ? m_pageAttrHandlers.get(strName) : null;
	}
	/**
	 * Processes the UIResponder to the {@link HttpServletResponse} object.
	 *
	 * @throws	CoreException	Error with UI handling.
	 */
	public void commit()
		throws CoreException
	{
		if (m_bCommitted)
		{
			return;
		}

		// The flag is set before the null check, so only the first call reports a missing
		// response. Every later call returns without writing anything. The static commit helper
		// clears this flag so it can retry once with the error page.
		m_bCommitted = true;

		if (m_response == null)
		{
			throw new CoreRequestException(
				new LoggableMessage("No UI response has been set.", Level.WARNING),
				XdasOutcome.XDAS_OUT_SERVICE_ERROR
			);
		}

		m_response.setResponse(getRequest(), getResponse(), getHeaders());
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int nTabLevel)
	{
		StringUtil.toStringSimpleClass(sb, this,       nTabLevel);
		StringUtil.toString           (sb, "Content-Type", getContentType(), nTabLevel + 1);
		StringUtil.toString(sb, getResponseData(), nTabLevel+1);
		headersToString(sb, getHeaders(), nTabLevel + 1);

		return sb;
	}

	/**
	 * Appends a text representation of the headers to the supplied {@link StringBuilder}.
	 *
	 * @param	sb			The {@link StringBuilder} to append to; nothing is appended if <code>null</code>.
	 * @param	hmHeaders	The header {@link Map} to display.
	 * @param	nTabLevel	The number of tabs (≥0) to precede display with.
	 *
	 * @return	The {@link StringBuilder} containing the appended components.
	 */
	private StringBuilder headersToString(StringBuilder sb, Map<? extends String, ?> hmHeaders, int nTabLevel)
	{
		if (hmHeaders != null && sb != null)
		{
			// Only header names are written, not their values.
			StringUtil.toStringLabeled(sb, "Headers", hmHeaders.keySet(), nTabLevel);
		}

		return sb;
	}

	@Override
	public final String toString()
	{
		return buildString(new StringBuilder(), 0).toString();
	}

	/*
	 * Private classes
	 */

	private abstract class Response
		implements HasBuildString
	{
		public abstract eResponseTypes getType();

		public void setResponse(HttpServletRequest hsr, HttpServletResponse hsp, Map<? extends String, ? extends Collection<? extends String>> hmHeaders)
			throws CoreException
		{
			try(LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, OSPServlet.resolveLogger()))
			{
				try
				{
					StringUtil.labelTerse(lmb, "Set response", 0);

					// This runs before the caller's headers are applied. A header of the same name
					// set through setHeader therefore replaces what the response type set here,
					// for example Content-Type. For content responses this step also substitutes
					// the nonce before the body is written.
					setSpecificHeaders(hsr, hsp);		

					if (!CollectionUtil.isEmpty(hmHeaders))
					{
						for (Map.Entry<? extends String, ? extends Collection<? extends String>> me : hmHeaders.entrySet())
						{
							Collection<? extends String> collValues = me.getValue();
							Iterator<? extends String> iItr = collValues.iterator();

							if (iItr.hasNext())
							{
								// The first value replaces any existing header of that name and
								// the rest are appended. Each stored value set goes out in
								// insertion order.
								hsp.setHeader(me.getKey(), iItr.next());

								while(iItr.hasNext())
								{
									hsp.addHeader(me.getKey(), iItr.next());
								}
							}
						}
					}

					// Always add a default cache-control, unless there is already a non-private cache control set.
					Collection<String> header_cache = hsp.getHeaders("Cache-Control");
					// No-store caching is forced unless a Cache-Control other than a lone
					// "private" is already present. Example: no header, or just "private", becomes
					// the no-keep value. "max-age=60", or "private" plus a second value, is left
					// alone.
					boolean addNoCache =
							CollectionUtil.isEmpty(header_cache) ||
							(header_cache.size() == 1 && "private".equalsIgnoreCase(CollectionUtil.getFirst(header_cache)));

					if (addNoCache)
					{
						hsp.setHeader("Cache-Control", HttpUtil.buildCacheControlNoKeep());

						if (!hsp.getHeaders("Pragma").contains("no-cache"))
						{
							hsp.addHeader("Pragma", "no-cache");
						}
					}

					// Cookies, Referrer-Policy and the body all depend on a request context on
					// this thread. Without one, only the headers above are set and no body is
					// written.
					if (OSPRequestContext.getThreadLocal() != null)
					{
						for(Cookie cChie : OSPRequestContext.getThreadLocal().getResponseCookies())
						{
							hsp.addHeader("Set-Cookie", cChie.toHeader());
						}

						if (!hsp.containsHeader("Referrer-Policy"))
						{
							ReferrerPolicy referrer_policy = OSPRequestContext.getThreadLocal().getReferrerPolicy();
							if (referrer_policy != ReferrerPolicy.NO_HEADER)
							{
								hsp.setHeader("Referrer-Policy", referrer_policy.toValue());
							}
						}

						// HEAD requests get headers only. The body step is skipped, including
						// sendError and the JSP forward.
						if (OSPRequestContext.getThreadLocal().getRequestType() != HttpUtil.HttpMethod.HEAD)
						{
							setSpecificResponse(hsr, hsp, lmb, 1);
						}
					}
					if (lmb.isLoggableVerbose())
					{
						headersToString(lmb.getStringBuilder(), hmHeaders, 1);
					}
				}
				catch(IOException | ServletException x)
				{
					String strMessage = "Error committing response for ";

					strMessage += hsr.getRequestURI();

					StackUtil.logThrowable(lmb, strMessage, x, 1);

					// Servlet I/O failures are rethrown as a service-error CoreRequestException.
					// The static commit helper then falls back to the 500 page.
					throw new CoreRequestException(null, new LoggableMessage(strMessage, Level.SEVERE),
												  XdasOutcome.XDAS_OUT_SERVICE_ERROR, x);
				}
			}
		}

		protected abstract void setSpecificHeaders(HttpServletRequest hsr, HttpServletResponse hsp)
			throws IOException;

		protected abstract void setSpecificResponse(HttpServletRequest hsr, HttpServletResponse hsp, LogMessageBuilder lmb, int nTabLevel)
			throws IOException, ServletException;

		/**
		 * The CSP configuration is chosen in this order: the request interface's effective policy,
		 * then the tenant policy only if its enabled flag was set explicitly, then the global
		 * configuration. With useNonce true, this always assigns m_inlineNonce, whether or not the
		 * policy is enabled.
		 */
		protected void setCspHeader(HttpServletResponse hsp, boolean useNonce)
		{
			CFGOContentSecurityPolicy csp_cfg = null;
			OSPRequestContext orc = OSPRequestContext.getThreadLocal();

			if (orc != null)
			{
				CFGOHTTPInterface hif = orc.getRequestInterface();

				if (hif != null)
				{
					csp_cfg = hif.getEffectiveCSP();
				}

				if (csp_cfg == null && orc.tenantExists())
				{
					CFGOContentSecurityPolicy tenant_csp = orc.getTenant().getTenantConfiguration().getContentSecurityPolicy();

					if (tenant_csp.isEnabledSet())
					{
						csp_cfg = tenant_csp;
					}
				}
			}
			if (csp_cfg == null)
			{
				csp_cfg = OSPContext.getOSPContext().getConfig().getContentSecurityPolicy();
			}

			if (csp_cfg.isEnabled())
			{
				HttpContentSecurityPolicy content_policy = new HttpContentSecurityPolicy();

				content_policy.addDefaultSrc(HttpContentSecurityPolicy.KeywordSource.SELF);
				content_policy.addScriptSrc(HttpContentSecurityPolicy.KeywordSource.SELF);
				content_policy.addStyleSrc(HttpContentSecurityPolicy.KeywordSource.SELF);
				content_policy.addBaseUri(HttpContentSecurityPolicy.NONE);

				HttpContentSecurityPolicy request_csp = orc != null ? orc.getAdditionalCsp() : null;

				// The nonce is added to script-src and style-src only when the request's extra
				// policy does not already allow 'unsafe-inline' there. Under CSP, a nonce in a
				// directive makes browsers ignore 'unsafe-inline' in that directive.
				if (useNonce)
				{
					HttpContentSecurityPolicy.NonceSource nonce = new HttpContentSecurityPolicy.NonceSource();

					m_inlineNonce = nonce.getNonce();

					if (request_csp == null || !request_csp.contains(HttpContentSecurityPolicy.DirectiveName.SCRIPT_SRC, HttpContentSecurityPolicy.KeywordSource.UNSAFE_INLINE))
					{
						content_policy.addScriptSrc(nonce);
					}
					if (request_csp == null || !request_csp.contains(HttpContentSecurityPolicy.DirectiveName.STYLE_SRC,  HttpContentSecurityPolicy.KeywordSource.UNSAFE_INLINE))
					{
						content_policy.addStyleSrc(nonce);
					}
				}

				// The extra policy is merged after the defaults and the nonce, so its sources are
				// added on top of them.
				if (orc != null && orc.getAdditionalCsp() != null)
				{
					content_policy.merge(orc.getAdditionalCsp());
				}

				hsp.setHeader("Content-Security-Policy", content_policy.toString());
			}
			else
			if (useNonce)
			{
				// With CSP disabled, a nonce is still produced so the {$nonce} placeholders in the
				// markup get a value. 16 random bytes encode to a 24-character Base64 string.
				int iCspSize = 16; // number of random bytes in the nonce

				byte[] aCspKey = RandomUtil.generateRandomByteArray(iCspSize, false);

				m_inlineNonce = Base64Util.encode(aCspKey);
			}
		}

		@Override
		public StringBuilder buildString(StringBuilder sb, int nTabLevel)
		{
			StringUtil.toString(sb, "Response", getType(), nTabLevel+1);
			return sb;
		}

		@Override
		public final String toString()
		{
			return buildString(new StringBuilder(), 0).toString();
		}
	}

	private abstract class ContentResponse
		extends Response
	{
		private final	int							m_nHttp;
		private final	boolean						m_bUseNonce;

		private			String						m_strData;

		/*
		 * Class constructors
		 */

		protected ContentResponse(int nHttp, String strData)
		{
			this(nHttp, strData, false);
		}

		protected ContentResponse(int nHttp, String strData, boolean bUseNonce)
		{
			super();

			m_nHttp			= nHttp;
			m_bUseNonce		= bUseNonce;
			m_strData		= strData;
		}

		/*
		 * Protected specific methods
		 */

		protected boolean isUseNonce()
		{
			return m_bUseNonce;
		}

		protected MediaType getDefaultContentType()
		{
			return getType().getDefaultContentType();
		}

		protected int getStatus()
		{
			return m_nHttp;
		}

		protected String getData()
		{
			return m_strData;
		}

		protected void setData(String strData)
		{
			m_strData = strData;
		}

		/**
		 * The responder-wide override wins. UNSUPPORTED (no override) or null falls back to this
		 * response's own default.
		 */
		protected MediaType getContentType()
		{
			MediaType contentTypeInstance = UIResponder.this.getContentType();

			if (contentTypeInstance == null || contentTypeInstance == MediaType.UNSUPPORTED)
			{
				contentTypeInstance = getDefaultContentType();
			}

			return contentTypeInstance;
		}

		protected Charset getEncoding()
		{
			Charset encoding = UIResponder.this.getEncoding(); // check for override

			if (encoding == null)
			{
				encoding = StringUtil.UTF_8;
			}

			return encoding;
		}

		/**
		 * Gets an {@link InputStream} to the data to display.
		 *
		 * @return	An {@link InputStream} to the data to display.
		 *
		 * @throws	IOException	Error opening the data stream.
		 */
		protected InputStream getDataStream()
			throws IOException
		{
			String strData = getData();
			// Null data means no body is written at all, as for okResponse and noContentResponse.
			InputStream streamRet = strData != null ? new MemoryInputStream(strData.getBytes(getEncoding())) : null;

			return streamRet;
		}

		@Override
		protected void setSpecificHeaders(HttpServletRequest hsr, HttpServletResponse hsp)
			throws IOException
		{
			MediaType contentType = getContentType();
			String strContent = contentType.toContentType();
			String strEncoding = getEncoding().name();

			hsp.setContentType(strContent);	// this might override a previous content type with charset
			hsp.setCharacterEncoding(strEncoding); // always charset
			hsp.setStatus(getStatus());

			// This is an identity comparison. Only when the effective type is exactly TEXT_HTML
			// does the response get a CSP header and nonce substitution. An HTML body sent under
			// an override type keeps its placeholders.
			if (contentType == MediaType.TEXT_HTML)
			{
				setCspHeader(hsp, isUseNonce());

				if (isUseNonce() && StringUtil.isDefined(getData()))
				{
					// setCspHeader with a true flag always sets m_inlineNonce, so the replacement
					// always has a value. Every {$nonce} occurrence is replaced, including the one
					// in the style tag from htmlHack.
					m_strData = getData().replace(NONCE_TOKEN, m_inlineNonce);
				}
			}
		}

		@Override
		protected void setSpecificResponse(HttpServletRequest hsr, HttpServletResponse hsp, LogMessageBuilder lmb, int nTabLevel)
			throws IOException
		{
			StringUtil.messageTerse(lmb, "Content", nTabLevel);

			InputStream in = getDataStream();

			if( in != null )
			{
				OutputStream out = hsp.getOutputStream();

				FileUtil.readAll(out, in);
				out.flush();
			}
		}

		@Override
		public StringBuilder buildString(StringBuilder sb, int nTabLevel)
		{
			super.buildString(sb, nTabLevel);

			StringUtil.toString(sb, "Status", getStatus(), nTabLevel + 1);

			if (getData() != null && getType() != eResponseTypes.IMAGE_FILE)
			{
				StringUtil.toString(sb, "Data size (characters)", getData().length(), nTabLevel + 1);
			}

			return sb;
		}
	}

	/**
	 * Sets nothing in the header step. Status and body come from sendError in the body step.
	 */
	private class ErrorResponse
		extends Response
	{
		private final	int			m_nHttp;
		private final	String		m_strMsg;

		ErrorResponse(int nHttp, String strMsg)
		{
			super();

			m_nHttp			= nHttp;
			m_strMsg 		= strMsg;
		}

		public int getCode()
		{
			return m_nHttp;
		}

		public String getMessage()
		{
			return m_strMsg;
		}

		@Override
		public eResponseTypes getType()
		{
			return eResponseTypes.ERROR;
		}

		/**
		 * Helper routine to set the headers of the synchronous response.
		 */
		@Override
		protected void setSpecificHeaders(HttpServletRequest hsr, HttpServletResponse hsp)
			throws IOException
		{
			// This method is intentionally left blank
		}

		/**
		 * Helper routine to set the content of the synchronous response.
		 */
		@Override
		protected void setSpecificResponse(HttpServletRequest hsr, HttpServletResponse hsp, LogMessageBuilder lmb, int nTabLevel)
			throws IOException
		{
			StringUtil.labelTerse(lmb, "Error", nTabLevel);

			StringUtil.toStringTerse(lmb, "Code", getCode  (), nTabLevel + 1);

			if (!StringUtil.isDefined(getMessage()))
			{
				hsp.sendError(getCode());
			}
			else
			{
				StringUtil.toStringTerse(lmb, "Message", getMessage(), nTabLevel + 1);

				hsp.sendError(getCode(), getMessage());
			}
		}

		@Override
		public StringBuilder buildString(StringBuilder sb, int nTabLevel)
		{
			super.buildString(sb, nTabLevel);

			StringUtil.toString(sb, "Status", getCode(), nTabLevel + 1);
			StringUtil.toString(sb, "Message", getMessage(), nTabLevel + 1);

			return sb;
		}
	}

	private class JsonResponse
		extends ContentResponse
	{
		private final	HasToJson	m_json;

		/*
		 * Class constructors
		 */

		JsonResponse(int nHttp, HasToJson json)
		{
			super(nHttp, null);

			// Cachable content is serialized once and stored on the object under APPLICATION_JSON,
			// so later responses for it reuse the text. m_json is then null and the string path is
			// used. Other sources are kept and serialized at commit time straight to the output.
			if (json instanceof HasCachableContent)
			{
				HasCachableContent hcc = (HasCachableContent) json;
				String strData = hcc.getCachedContent(MediaType.APPLICATION_JSON);

				if (strData == null)
				{
					try
					{
						strData = toString(json);
						hcc.setCachedContent(strData, MediaType.APPLICATION_JSON);
					}
					catch(IOException iox)
					{
						// @CodeCoverageIgnoreStart
						handleException(iox);
						// @CodeCoverageIgnoreEnd
					}
				}

				setData(strData);

				m_json = null;
			}
			else
			{
				m_json = json;
			}
		}

		JsonResponse(int nHttp, String strJson)
		{
			super(nHttp, strJson);

			m_json = null;
		}

		/*
		 * Public methods
		 */

		@Override
		public eResponseTypes getType()
		{
			return eResponseTypes.JSON;
		}

		/*
		 * Protected specific methods
		 */

		@Override
		protected String getData()
		{
			// With m_json kept, this serializes again on every call. Serialization errors are
			// logged and give null.
			if (m_json != null)
			{
				try
				{
					return toString(m_json);
				}
				catch(IOException iox)
				{
					// @CodeCoverageIgnoreStart
					handleException(iox);

					return null;
					// @CodeCoverageIgnoreEnd
				}
			}

			return super.getData();
		}

		/**
		 * Helper routine to set the content of the synchronous response.
		 */
		@Override
		protected void setSpecificResponse(HttpServletRequest hsr, HttpServletResponse hsp, LogMessageBuilder lmb, int nTabLevel)
			throws IOException
		{
			if (m_json != null)
			{
				StringUtil.messageTerse(lmb, "JSON content", nTabLevel);

				// write flushes this writer but does not close it, so the servlet stream stays
				// open.
				Writer writer = new OutputStreamWriter(hsp.getOutputStream(), getEncoding());

				write(m_json, writer);
			}
			else
			{
				super.setSpecificResponse(hsr, hsp, lmb, nTabLevel);
			}
		}

		/*
		 * Private methods
		 */

		private void write(HasToJson json, Writer writer)
		{
			JSONSerializer js = new JSONSerializer(writer);

			// Debug mode turns on indentation with a two-space whitespace string.
			if (isDebug())
			{
				js.setIndent(isDebug());
				js.setWhitespace("  ");
			}

			try
			{
				json.toJson(js);

				writer.flush();
			}
			catch(IOException iox)
			{
				// @CodeCoverageIgnoreStart
				handleException(iox);
				// @CodeCoverageIgnoreEnd
			}
		}

		/**
		 * write logs and swallows its own I/O errors, so the result can be partial text rather
		 * than an exception.
		 */
		private String toString(HasToJson json)
			throws IOException
		{
			String	strRet = null;

			try(StringWriter w = new StringWriter())
			{
				write(json, w);

	 			strRet = w.toString();
			}

			return strRet;
		}

		private void handleException(Exception x)
		{
			if (OSPLogging.isLoggableSevere())
			{
				// @CodeCoverageIgnoreStart
				StringBuilder sbMsg = new StringBuilder();

				sbMsg.append("Error while creating JSON response:").append('\n');
				StringUtil.toString(sbMsg, "", x, 1);

				OSPLogging.logSevere(sbMsg.toString());
				// @CodeCoverageIgnoreEnd
			}
		}
	}

	private class JsonpResponse
		extends JsonResponse
	{
		private final	String		m_strCallback;

		/*
		 * Class constructors
		 */

		JsonpResponse(int nHttp, String strCallback, HasToJson json)
		{
			super(nHttp, json);

			m_strCallback = strCallback;
		}

		/*
		 * Public methods
		 */

		@Override
		public eResponseTypes getType()
		{
			return eResponseTypes.JSONP;
		}

		/*
		 * Protected specific methods
		 */

		@Override
		protected String getData()
		{
			String strPreamble = getPreamble();
			String strData = super.getData();
			String strSuffix = getSuffix();
			String strRet = strPreamble + strData + strSuffix;

			return strRet;
		}

		/**
		 * Helper routine to set the content of the synchronous response.
		 */
		@Override
		protected void setSpecificResponse(HttpServletRequest hsr, HttpServletResponse hsp, LogMessageBuilder lmb, int nTabLevel)
			throws IOException
		{
			// A cachable source was serialized in the constructor, so m_json is null and getData
			// already wraps the text in the callback. Writing the preamble here too would double
			// it.
			if (super.m_json == null)
			{
				// the string data path already wraps the data with the callback
				super.setSpecificResponse(hsr, hsp, lmb, nTabLevel);
				return;
			}

			OutputStream out = hsp.getOutputStream();

			out.write(getPreamble().getBytes(getEncoding()));

			// JsonResponse.write flushes its writer, so the JSON bytes reach the stream before the
			// suffix is written.
			super.setSpecificResponse(hsr, hsp, lmb, nTabLevel);

			out.write(getSuffix().getBytes(getEncoding()));
		}

		/*
		 * Protected methods
		 */

		protected String getPreamble()
		{
			// Example: callback "cb" and data {"a":1} give cb({"a":1});.
			return m_strCallback + '(';
		}

		protected String getSuffix()
		{
			return ");";
		}
	}

	private class XmlResponse
		extends ContentResponse
	{
		private final	HasToXmlStream	m_xml;

		/*
		 * Class constructors
		 */

		XmlResponse(int nHttp, String strXml)
		{
			super(nHttp, strXml);

			m_xml	= null;
		}

		XmlResponse(int nHttp, HasToXmlStream xml)
		{
			super(nHttp, null);

			// Same caching rule as JsonResponse, keyed by APPLICATION_XML.
			if (xml instanceof HasCachableContent)
			{
				HasCachableContent hcc = (HasCachableContent) xml;
				String strData = hcc.getCachedContent(MediaType.APPLICATION_XML);

				if (strData == null)
				{
					strData = toString(xml);
					hcc.setCachedContent(strData, MediaType.APPLICATION_XML);
				}

				setData(strData);

				m_xml = null;
			}
			else
			{
				m_xml = xml;
			}
		}

		/*
		 * Public methods
		 */

		@Override
		public eResponseTypes getType()
		{
			return eResponseTypes.XML;
		}

		/*
		 * Protected methods
		 */

		@Override
		protected String getData()
		{
			// With m_xml kept, this serializes again on every call. A failure gives null.
			if( m_xml == null )
				return super.getData();

			return toString(m_xml);
		}

		@Override
		protected void setSpecificResponse(HttpServletRequest hsr, HttpServletResponse hsp, LogMessageBuilder lmb, int nTabLevel)
			throws IOException
		{
			if (m_xml != null)
			{
				StringUtil.messageTerse(lmb, "XML content", nTabLevel);

				try
				{
					XMLStreamWriter xsw = getWriter(hsp.getOutputStream());

					// In the streaming path, an XMLStreamException is only logged. Bytes already
					// sent stay in the response.
					write(xsw);
				}
				catch(XMLStreamException xmlsx)
				{
					// @CodeCoverageIgnoreStart
					String strMessage = "Error while creating XML response";

					StackUtil.logThrowable(lmb, strMessage, xmlsx, nTabLevel);
					// @CodeCoverageIgnoreEnd
				}
			}
			else
			{
				super.setSpecificResponse(hsr, hsp, lmb, nTabLevel);
			}
		}

		/*
		 * Protected methods
		 */

		protected void write(XMLStreamWriter xsw)
			throws XMLStreamException
		{
			Charset encoding = getEncoding();

			// The declaration names the same encoding that getWriter created the stream writer
			// with.
			xsw.writeStartDocument(encoding.name(), "1.0");

			m_xml.toXml(xsw);

			xsw.writeEndDocument();
		}

		/*
		 * Private methods
		 */

		private String toString(HasToXmlStream xml)
		{
			String	strRet	= null;

			try(MemoryOutputStream memOut = new MemoryOutputStream())
			{
				XMLStreamWriter xsw = getWriter(memOut);

				write(xsw);

				// The bytes are decoded as UTF-8, which matches the declaration only while
				// getEncoding returns UTF-8.
				strRet = StringUtil.toUTF8String(memOut);
			}
			catch(XMLStreamException xmlsx)
			{
				// On failure null is returned, which leaves the body empty.
				handleException(xmlsx);
			}

			return strRet;
		}

		private void handleException(Exception x)
		{
			if(OSPLogging.isLoggableSevere())
			{
				// @CodeCoverageIgnoreStart
				StringBuilder sbMsg = new StringBuilder();

				sbMsg.append("Error while creating XML response:").append('\n');
				StringUtil.toString(sbMsg, "", x, 1);

				OSPLogging.logSevere(sbMsg.toString());
				// @CodeCoverageIgnoreEnd
			}
		}

		protected XMLStreamWriter getWriter(OutputStream out)
			throws XMLStreamException
		{
			XMLOutputFactory xof = XMLOutputFactory.newFactory();

			// Let the writer repair namespace declarations as necessary.
			xof.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.TRUE);

			XMLStreamWriterWrapper xswwRet = new XMLUtil.XMLStreamWriterNoDecl(xof.createXMLStreamWriter(out, getEncoding().name()), false);

			// In debug mode the writer is wrapped to indent its output.
			if (isDebug())
			{
				xswwRet = new XMLStreamWriterIndent(xswwRet);
			}

			return xswwRet;
		}
	}

	private class TextResponse
		extends ContentResponse
	{
		/*
		 * Class constructors
		 */

		TextResponse(int nHttp, String strText)
		{
			super(nHttp, strText);
		}

		/*
		 * Public methods
		 */

		@Override
		public eResponseTypes getType()
		{
			return eResponseTypes.TEXT;
		}
	}

	private class HtmlResponse
		extends ContentResponse
	{
		/*
		 * Class constructors
		 */

		HtmlResponse(int nHttp, String strHtml, boolean bUseNonce)
		{
			super(nHttp, strHtml, bUseNonce);
		}

		/*
		 * Public methods
		 */

		@Override
		public eResponseTypes getType()
		{
			return eResponseTypes.HTML;
		}
	}

	private class OctetStreamResponse
		extends ContentResponse
	{
		private final	byte[]		m_abData;

		/*
		 * Class constructors
		 */

		OctetStreamResponse(int nHttp, byte[] abData)
		{
			super(nHttp, null);

			m_abData = abData;
		}

		/*
		 * Protected methods
		 */

		protected byte[] getBytes()
		{
			return m_abData;
		}

		/*
		 * Public methods
		 */

		@Override
		public eResponseTypes getType()
		{
			return eResponseTypes.BYTES;
		}

		/*
		 * Protected methods
		 */

		@Override
		protected InputStream getDataStream()
			throws IOException
		{
			return new MemoryInputStream(getBytes());
		}

		@Override
		public StringBuilder buildString(StringBuilder sb, int nTabLevel)
		{
			super.buildString(sb, nTabLevel);

			if (getBytes() != null)
			{
				StringUtil.toString(sb, "Data size (bytes)", getBytes().length, nTabLevel + 1);
			}

			return sb;
		}
	}

	private class ImageFileResponse
		extends ContentResponse
	{
		/*
		 * Class constructors
		 */

		ImageFileResponse(String strFilename)
		{
			// The data string holds the resource path built by getImageHref, not image bytes. The
			// body is read from the servlet context at commit time.
			super(HttpServletResponse.SC_OK, UIResponder.getImageHref(strFilename));
		}

		/*
		 * Public methods
		 */

		@Override
		public eResponseTypes getType()
		{
			return eResponseTypes.IMAGE_FILE;
		}

		/*
		 * Protected methods
		 */

		/**
		 * Gets an {@link InputStream} to the data to display.
		 *
		 * @return	An {@link InputStream} to the data to display.
		 *
		 * @throws	IOException	Error opening the data stream.
		 */
		@Override
		protected InputStream getDataStream()
			throws IOException
		{
			Object				o	= OSPContext.getOSPContext();
			OSPServletContext	osc	= (OSPServletContext)o;

			// getResourceAsStream returns null for a missing resource, which leaves the body
			// empty. The content type stays image/gif whatever the file is.
			return osc.getServletContext().getResourceAsStream(getData());
		}

		@Override
		public StringBuilder buildString(StringBuilder sb, int nTabLevel)
		{
			super.buildString(sb, nTabLevel);

			StringUtil.toString(sb, "Filename", getData(), nTabLevel + 1);

			return sb;
		}
	}

	/**
	 * A bare name (no '/') is placed under "/images/", preceded by the tenant id when a tenant
	 * exists. Example: "logo.gif" becomes "/images/logo.gif", or "/t1/images/logo.gif" for tenant
	 * "t1". Names containing '/' and undefined names are returned unchanged. Bare names need a
	 * request context on the current thread.
	 */
	public static String getImageHref(String strFilename)
	{
		if (StringUtil.isDefined(strFilename))
		{
			StringBuilder sb = new StringBuilder();

			if (strFilename.indexOf('/') < 0)
			{
				OSPRequestContext	orc	= OSPRequestContext.getThreadLocal();

				sb.append('/');

				if (orc.tenantExists())
				{
					sb.append(orc.getTenantId()).append('/');
				}

				sb.append("images/");
			}

			sb.append(strFilename);

			strFilename = sb.toString();
		}

		return strFilename;
	}

	private class RedirectResponse
		extends Response
	{
		private final	int				m_nHttp;
		private final	UriConstructor	m_uri;
		private final	String			m_strTarget;

		/*
		 * Class constructors
		 */

		RedirectResponse(int nHttp, UriConstructor uri)
		{
			super();

			m_nHttp			= nHttp;
			m_uri			= uri;
			m_strTarget		= null;
		}

		RedirectResponse(int nHttp, String strTarget)
		{
			super();

			m_nHttp			= nHttp;
			m_uri			= null;
			m_strTarget		= strTarget;
		}

		/*
		 * Public methods
		 */

		@Override
		public eResponseTypes getType()
		{
			return eResponseTypes.TARGET;
		}

		/*
		 * Protected methods
		 */

		protected int getStatusCode()
		{
			return m_nHttp;
		}

		protected UriConstructor getTargetConstructor()
		{
			return m_uri;
		}

		protected String getTarget()
		{
			if (m_strTarget == null && getTargetConstructor() != null)
			{
				return getTargetConstructor().toString();
			}

			return m_strTarget;
		}

		/**
		 * Helper routine to set the headers of the synchronous response.
		 */
		@Override
		protected void setSpecificHeaders(HttpServletRequest hsr, HttpServletResponse hsp)
			throws IOException
		{
			// This method is intentionally left blank
		}

		/**
		 * Helper routine to set the content of the synchronous response.
		 */
		@Override
		protected void setSpecificResponse(HttpServletRequest hsr, HttpServletResponse hsp, LogMessageBuilder lmb, int nTabLevel)
			throws IOException
		{
			String strTarget = getTarget();

			// Only when both ends are quotes is one surrounding pair stripped. Example: "\"/a\""
			// becomes "/a".
			if (strTarget.startsWith("\"") && strTarget.endsWith("\""))
			{
				strTarget = strTarget.substring(1, strTarget.length() - 1);
			}

			StringUtil.toStringTerse(lmb,
				"Redirect",
				getTargetConstructor() != null ? getTargetConstructor().toLogString() : strTarget,
				nTabLevel
			);

			OSPRequestContext orc = OSPRequestContext.getThreadLocal();
			boolean bRevertFragment;

			if (orc != null && orc.tenantExists())
			{
				bRevertFragment = orc.getTenant().isRevertFragmentBehavior();
			}
			else
			{
				bRevertFragment = OSPContext.getOSPContext().isRevertFragmentBehavior();
			}

			// Revert-fragment behavior comes from the tenant when one exists, else from the global
			// context. Unless it is set, a target without a fragment gets "#_" appended. Example:
			// "/app/home" becomes "/app/home#_", while "/app/home#top" is unchanged.
			if (!bRevertFragment)
			{
				GenericURI uri = new GenericURI(strTarget);

				// Append an empty fragment when the target has none
				if (!StringUtil.isDefined(uri.getFragment()))
				{
					strTarget += "#_";
				}
			}

			// 302 goes through sendRedirect. Other codes discard the buffered body and set the
			// status and Location directly.
			if (getStatusCode() == HttpServletResponse.SC_FOUND)
			{
				hsp.sendRedirect(strTarget);
			}
			else
			{
				hsp.resetBuffer();

				hsp.setStatus(getStatusCode());
				hsp.setHeader("Location", strTarget);
			}
		}

		@Override
		public StringBuilder buildString(StringBuilder sb, int nTabLevel)
		{
			super.buildString(sb, nTabLevel);

			if (getTargetConstructor() != null)
			{
				StringUtil.toString(sb, "Target", getTargetConstructor(), nTabLevel + 1);
			}
			else
			{
				StringUtil.toString(sb, "Target", getTarget(), nTabLevel + 1);
			}

			return sb;
		}
	}

	private class PageResponse
		extends Response
	{
		private final	PageToShow	m_ptsPageToShow;
		private final	int			m_nHttp;

		/*
		 * Class constructors
		 */

		PageResponse(PageToShow ptsPageToShow, int nHttp)
		{
			super();

			m_ptsPageToShow = ptsPageToShow;
			m_nHttp         = nHttp;
		}

		/*
		 * Protected methods
		 */

		protected PageToShow getPage()
		{
			return m_ptsPageToShow;
		}

		protected int getStatus()
		{
			return m_nHttp;
		}

		/*
		 * Public methods
		 */

		@Override
		public eResponseTypes getType()
		{
			return eResponseTypes.PAGE;
		}

		/*
		 * Protected methods
		 */

		/**
		 * Helper routine to set the page attributes on the request.
		 */
		@Override
		protected void setSpecificHeaders(HttpServletRequest hsr, HttpServletResponse hsp)
			throws IOException
		{
			// Attributes with null values are skipped. Handlers for an attribute run in
			// registration order, each receiving the previous handler's result. A null final value
			// leaves the attribute unset.
			for (Map.Entry<? extends String, ? extends Object> meAttr : getPage().getAttributes().entrySet())
			{
				if (meAttr.getValue() != null)
				{
					Collection<? extends PageAttrHandler> colHandlers = getPageAttrHandlers(meAttr.getKey());

					if (CollectionUtil.isEmpty(colHandlers))
					{
						hsr.setAttribute(meAttr.getKey(), meAttr.getValue());
					}
					else
					{
						Object oValue = meAttr.getValue();

						for (PageAttrHandler pah : colHandlers)
						{
							oValue = pah.handleRequestAttr(hsr, meAttr.getKey(), oValue);
						}

						if (oValue != null)
						{
							hsr.setAttribute(meAttr.getKey(), oValue);
						}
					}
				}
			}
		}

		/**
		 * Helper routine to set the content of the synchronous response (actual forward to display the page).
		 */
		@Override
		protected void setSpecificResponse(HttpServletRequest hsr, HttpServletResponse hsp, LogMessageBuilder lmb, int nTabLevel)
			throws IOException, ServletException
		{
			RequestDispatcher rd	= null;

			StringUtil.labelTerse(lmb, "Forwarding", nTabLevel);

			if (lmb.isLoggableVerbose())
			{
				StringUtil.toStringVerbose(lmb, getPage(), nTabLevel + 1);
			}
			else
			{
				StringUtil.toStringAbbreviatedTerse(lmb, "Page", getPage(), nTabLevel + 1);
			}

			Object				o	= OSPContext.getOSPContext();
			OSPServletContext	osc	= (OSPServletContext)o;

			rd = osc.getServletContext().getRequestDispatcher(getPage().getJspPage());

			// The status and CSP header must be set before the forward, because the JSP writes the
			// body. The nonce is always requested for pages, so getInlineNonce has a value while
			// the page renders. Without a dispatcher, nothing is written outside debug mode.
			if (rd != null)
			{
				hsp.setStatus(getStatus());

				setCspHeader(hsp, true);

				rd.forward(hsr, hsp);
			}
			else
			if (isDebug())
			{
				// @CodeCoverageIgnoreStart
				throw new ServletException("Unable to forward request to JSP, the servlet may have been shutdown.");
				// @CodeCoverageIgnoreEnd
			}
		}

		@Override
		public StringBuilder buildString(StringBuilder sb, int nTabLevel)
		{
			super.buildString(sb, nTabLevel);

			StringUtil.toString(sb, getPage(), nTabLevel + 1);

			return sb;
		}
	}

	private class ContentWriterResponse
		extends ContentResponse
	{
		private final	ContentWriter	m_writer;

		/*
		 * Class constructors
		 */

		ContentWriterResponse(ContentWriter contentWriter, int nHttp)
		{
			super(nHttp, null); // null string data
			m_writer = contentWriter;
		}

		/*
		 * Protected methods
		 */
		@Override
		protected MediaType getDefaultContentType()
		{
			// Media type and encoding come from the writer. A responder-wide content-type override
			// still takes precedence through ContentResponse.getContentType.
			return m_writer.getMediaType();
		}

		@Override
		protected Charset getEncoding()
		{
			return m_writer.getEncoding();
		}

		/*
		 * Public methods
		 */

		@Override
		public eResponseTypes getType()
		{
			return eResponseTypes.CONTENT_WRITER;
		}

		@Override
		protected void setSpecificResponse(HttpServletRequest hsr, HttpServletResponse hsp, LogMessageBuilder lmb, int nTabLevel)
			throws IOException
		{
			StringUtil.messageTerse(lmb, "Content", nTabLevel);

			OutputStream out = hsp.getOutputStream();

			m_writer.writeContent(out);

			out.flush();
		}
	}

	private static class RequestImpl
		implements HasRequestData
	{
		private final	HttpServletRequest		m_request;
		private final	HttpServletResponse		m_response;

		/*
		 * Class constructors
		 */

		RequestImpl(HttpServletRequest request, HttpServletResponse response)
		{
			m_request = request;
			m_response = response;
		}

		/*
		 * Public methods
		 */

		@Override
		public HttpServletRequest getRequest()
		{
			return m_request;
		}

		@Override
		public HttpServletResponse getResponse()
		{
			return m_response;
		}

		@Override
		public Locale getLocale()
		{
			return getRequest().getLocale();
		}

		@Override
		public String getHeader(String name)
		{
			return getRequest().getHeader(name);
		}

		@Override
		public Collection<? extends String> getHeaders(String name)
		{
			Enumeration<String> emHeaders = getRequest().getHeaders(name);

			if (emHeaders != null && emHeaders.hasMoreElements())
			{
				return Collections.list(emHeaders);
			}

			return Collections.emptyList();
		}
	}
}
