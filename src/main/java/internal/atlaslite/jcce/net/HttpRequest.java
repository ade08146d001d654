package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * A small HTTP(S) client for one request over HttpURLConnection. A status of 400 or more raises an
 * {@link HttpException}. The exchange can be traced into a LogMessageBuilder at its verbose level.
 *
 * @param <T> The type of the request content: a byte[] is sent as it is, anything else as its UTF-8 string value.
 */
public class HttpRequest<T>
{
    /**
     * The whole error body is read, but only this many bytes are decoded. A cut inside a
     * multi-byte UTF-8 character decodes as a replacement character.
     */
    private static final int MAX_ERROR_BODY = 4096;

    private final HttpUtil.HttpMethod m_method;
    private final String m_url;
    private final T m_content;
    private final SSLSocketFactory m_socketFactory;
    private final HostnameVerifier m_hostnameVerifier;
    /**
     * Both timeouts default to 30 s. For HttpURLConnection, 0 means no limit.
     */
    private int m_connectTimeout = 30000;
    private int m_readTimeout = 30000;
    private LogMessageBuilder m_lmb = LogMessageBuilder.NULL_INSTANCE;
    private int m_indent;
    private int m_httpStatus;

    /**
     * @param method           The request method.
     * @param url              The URL.
     * @param content          The request content; null for none.
     * @param socketFactory    The TLS socket factory for https; null for the default.
     * @param hostnameVerifier The host name verifier for https; null for the default.
     */
    public HttpRequest(final HttpUtil.HttpMethod method, final String url, final T content,
                       final SSLSocketFactory socketFactory, final HostnameVerifier hostnameVerifier)
    {
        m_method = method;
        m_url = url;
        m_content = content;
        m_socketFactory = socketFactory;
        m_hostnameVerifier = hostnameVerifier;
    }

    public void setConnectTimeout(final int ms)
    {
        m_connectTimeout = ms;
    }

    public void setReadTimeout(final int ms)
    {
        m_readTimeout = ms;
    }

    /**
     * @param lmb The builder that receives the trace; null for none.
     */
    public void setLogMessageBuilder(final LogMessageBuilder lmb)
    {
        m_lmb = (lmb == null) ? LogMessageBuilder.NULL_INSTANCE : lmb;
    }

    public void setLogIndentLevel(final int indent)
    {
        m_indent = indent;
    }

    /**
     * @return The status of the response, after {@link #issue()}.
     */
    public int getHttpStatus()
    {
        return m_httpStatus;
    }

    /**
     * Sends the request and reads the response.
     *
     * @throws HttpException If the response status is 400 or more; the message is the start of the response body, or
     *                       else the reason phrase.
     * @throws IOException   If the exchange fails.
     */
    public void issue() throws HttpException, IOException
    {
        StringUtil.toStringVerbose(m_lmb, "HTTP request", m_method.toXml() + ' ' + m_url, m_indent);
        // A malformed URL throws before the try block, so there is no connection to disconnect.
        HttpURLConnection conn = (HttpURLConnection) new URL(m_url).openConnection();
        try
        {
            // The socket factory and the host name verifier apply only to https and are ignored
            // for http.
            if (conn instanceof HttpsURLConnection)
            {
                if (m_socketFactory != null)
                {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(m_socketFactory);
                }
                if (m_hostnameVerifier != null)
                {
                    ((HttpsURLConnection) conn).setHostnameVerifier(m_hostnameVerifier);
                }
            }
            // Method and timeouts must be set before the connection is made, which happens at
            // getOutputStream or getResponseCode.
            conn.setRequestMethod(m_method.toXml());
            conn.setConnectTimeout(m_connectTimeout);
            conn.setReadTimeout(m_readTimeout);
            // Redirects are not followed. A 3xx status is below 400, so issue returns normally
            // with that status.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            if (m_content != null)
            {
                // No Content-Type is set here. A non-byte[] content is sent as
                // String.valueOf(content) in UTF-8.
                byte[] body = (m_content instanceof byte[]) ? (byte[]) m_content
                                                            : String.valueOf(m_content).getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                // This sends a Content-Length of body.length without buffering the body. It must
                // be set before getOutputStream.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream())
                {
                    out.write(body);
                }
            }
            m_httpStatus = conn.getResponseCode();
            StringUtil.toStringVerbose(m_lmb, "HTTP status", m_httpStatus, m_indent + 1);
            if (m_httpStatus >= 400)
            {
                // getErrorStream may return null when there is no body. The reason phrase is then
                // used, and it may itself be null.
                String body = readBody(conn.getErrorStream());
                throw new HttpException(m_httpStatus, StringUtil.isDefined(body) ? body : conn.getResponseMessage());
            }
            try (InputStream in = conn.getInputStream())
            {
                // A success body is read to the end and discarded; only the status is kept.
                in.transferTo(OutputStream.nullOutputStream());
            }
        }
        finally
        {
            // Runs on every path, including HttpException and I/O failures.
            conn.disconnect();
        }
    }

    private static String readBody(final InputStream in) throws IOException
    {
        if (in == null)
        {
            return null;
        }
        try (InputStream is = in)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtil.readAll(out, is);
            byte[] b = out.toByteArray();
            return new String(b, 0, Math.min(b.length, MAX_ERROR_BODY), StandardCharsets.UTF_8);
        }
    }
}
