package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.logging.CommonLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Finds out which TLS protocol versions a server accepts, by connecting once for each version and trying a
 * handshake with only that version enabled. The probe sends no application data, so it accepts any server
 * certificate. Results are cached per address for the life of the JVM.
 */
public class TlsProbe
{
    /** The protocol versions, from the weakest. */
    private static final List<String> PROTOCOLS = Arrays.asList("SSLv2Hello", "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2",
                                                                "TLSv1.3");
    /**
     * SSLv2Hello is a hello format, not a protocol version. It is kept in PROTOCOLS for ordering
     * but is never probed.
     */
    private static final List<String> PROBED_PROTOCOLS = PROTOCOLS.subList(1, PROTOCOLS.size());
    /**
     * The cache is static, so instances with different timeouts or normalizeHost settings share
     * it. Entries are never removed.
     */
    private static final Map<String, TlsProbeResult> s_cache = new ConcurrentHashMap<>();
    /**
     * These are the outcomes of tryHandshake. NOT_PROBED means this JVM would not try the version;
     * NOT_TLS means the server answered with something other than TLS.
     */
    private static final int ACCEPTED = 0;
    private static final int REFUSED = 1;
    private static final int NOT_PROBED = 2;
    private static final int NOT_TLS = 3;

    /**
     * The outcome of probing one protocol version.
     */
    public static class TlsProtocolResult
    {
        private final String m_protocol;
        private final boolean m_probed;
        private final boolean m_successful;

        TlsProtocolResult(final String protocol, final boolean probed, final boolean successful)
        {
            m_protocol = protocol;
            m_probed = probed;
            m_successful = successful;
        }

        public String getProtocol()
        {
            return m_protocol;
        }

        /**
         * @return False if this JVM cannot try the protocol (not supported or disabled here).
         */
        public boolean wasProbed()
        {
            return m_probed;
        }

        /**
         * @return True if the server completed a handshake with the protocol.
         */
        public boolean wasSuccessful()
        {
            return m_successful;
        }

        @Override
        public String toString()
        {
            return m_protocol + (!m_probed ? " (not probed)" : m_successful ? " accepted" : " refused");
        }
    }

    /**
     * The outcome of probing an address.
     */
    public static class TlsProbeResult
    {
        private final List<TlsProtocolResult> m_results;
        private final boolean m_likelyNotTls;
        private final boolean m_fromCached;

        TlsProbeResult(final List<TlsProtocolResult> results, final boolean likelyNotTls, final boolean fromCached)
        {
            m_results = Collections.unmodifiableList(results);
            m_likelyNotTls = likelyNotTls;
            m_fromCached = fromCached;
        }

        /**
         * @return True if the result was probed earlier and taken from the cache.
         */
        public boolean isFromCached()
        {
            return m_fromCached;
        }

        /**
         * @return True if the server does not seem to speak TLS at all (e.g. plain HTTP).
         */
        public boolean isLikelyNotTls()
        {
            return m_likelyNotTls;
        }

        public Collection<? extends TlsProtocolResult> getResults()
        {
            return m_results;
        }
    }

    private final CommonLogger m_logger;
    private int m_connectTimeout = 5000;
    private boolean m_normalizeHost;

    /**
     * @param logger The logger of the probe's progress (at FINE); may be null.
     */
    public TlsProbe(final CommonLogger logger)
    {
        m_logger = logger;
    }

    /**
     * @param ms The connect and handshake timeout in milliseconds.
     */
    public void setConnectTimeout(final int ms)
    {
        m_connectTimeout = ms;
    }

    /**
     * @param normalizeHost True to probe (and cache) an address by its IP address rather than its host name.
     */
    public void setNormalizeHost(final boolean normalizeHost)
    {
        m_normalizeHost = normalizeHost;
    }

    /**
     * Probes an address, or returns its cached result.
     *
     * @param addr The address of the server.
     * @return The result.
     */
    public TlsProbeResult probe(final InetSocketAddress addr)
    {
        InetSocketAddress target = addr;
        // getAddress() is null for an unresolved address. Such an address stays keyed by its name
        // even with normalizeHost set.
        if (m_normalizeHost && (addr.getAddress() != null))
        {
            target = new InetSocketAddress(addr.getAddress().getHostAddress(), addr.getPort());
        }
        // The key is the lower-cased host string and the port, e.g. "example.com:443". One server
        // reached by name and by IP address gets two entries.
        String key = target.getHostString().toLowerCase(Locale.ROOT) + ':' + target.getPort();
        TlsProbeResult cached = s_cache.get(key);
        if (cached != null)
        {
            // The copy is marked as cached; the stored object keeps fromCached false. The
            // unmodifiable list is shared between them.
            return new TlsProbeResult(cached.m_results, cached.m_likelyNotTls, true);
        }
        List<TlsProtocolResult> results = new ArrayList<>();
        boolean notTls = false;
        SSLContext ctx = newProbeContext();
        // Without a context every version is reported as not probed, and that result is cached
        // too.
        List<String> supported = (ctx == null) ? Collections.<String>emptyList()
            : Arrays.asList(ctx.getSupportedSSLParameters().getProtocols());
        for (String protocol : PROBED_PROTOCOLS)
        {
            // Once a server seems not to speak TLS, the later versions are not tried. notTls then
            // stays true, so the result reports likelyNotTls.
            if (notTls || !supported.contains(protocol))
            {
                results.add(new TlsProtocolResult(protocol, false, false));
                continue;
            }
            int outcome = tryHandshake(ctx, target, protocol);
            notTls = (outcome == NOT_TLS);
            // NOT_PROBED and NOT_TLS both give probed=false; only ACCEPTED gives successful=true.
            results.add(new TlsProtocolResult(protocol, (outcome != NOT_PROBED) && !notTls, outcome == ACCEPTED));
            log("TLS probe of " + key + ": " + results.get(results.size() - 1));
        }
        TlsProbeResult result = new TlsProbeResult(results, notTls, false);
        s_cache.put(key, result);
        return result;
    }

    /**
     * Orders protocol names from the weakest: SSLv3 &lt; TLSv1 &lt; TLSv1.1 &lt; TLSv1.2 &lt; TLSv1.3. Null sorts first;
     * unknown names sort after known ones, by name.
     */
    public static int compareProtocols(final String a, final String b)
    {
        if ((a == null) || (b == null))
        {
            // Null sorts before any name, and two nulls are equal.
            return (a == null) ? ((b == null) ? 0 : -1) : 1;
        }
        int ia = PROTOCOLS.indexOf(a);
        int ib = PROTOCOLS.indexOf(b);
        if ((ia < 0) || (ib < 0))
        {
            // An unknown name sorts after every known one. Two unknown names compare by
            // String.compareTo.
            return (ia >= 0) ? -1 : (ib >= 0) ? 1 : a.compareTo(b);
        }
        return Integer.compare(ia, ib);
    }

    private int tryHandshake(final SSLContext ctx, final InetSocketAddress target, final String protocol)
    {
        // The plain socket is connected first so that the connect timeout applies. It is then
        // layered with autoClose false, so the outer try closes it.
        try (Socket plain = new Socket())
        {
            plain.connect(target, m_connectTimeout);
            // The read timeout also bounds the handshake, so a server that accepts the connection
            // but never answers counts as refused.
            plain.setSoTimeout(m_connectTimeout);
            try (SSLSocket ssl = (SSLSocket) ctx.getSocketFactory().createSocket(plain, target.getHostString(),
                                                                                 target.getPort(), false))
            {
                // With one version enabled, a completed handshake shows that the server accepts
                // that version.
                ssl.setEnabledProtocols(new String[] { protocol });
                ssl.startHandshake();
                return ACCEPTED;
            }
        }
        catch (SSLException e)
        {
            // The outcome is taken from the provider's message text, and valueOf turns a null
            // message into "null". A message matching neither check below counts as refused.
            String msg = String.valueOf(e.getMessage());
            if (msg.contains("plaintext") || msg.contains("Unrecognized SSL message"))
            {
                return NOT_TLS;
            }
            // These messages mean the local JVM refused the version, so they say nothing about the
            // server.
            if (msg.contains("No appropriate protocol") || msg.contains("not supported")
                || msg.contains("protocol is disabled"))
            {
                return NOT_PROBED;
            }
            return REFUSED;
        }
        catch (IOException | IllegalArgumentException e)
        {
            log("TLS probe of " + target + " with " + protocol + " failed: " + e);
            return REFUSED;
        }
    }

    private SSLContext newProbeContext()
    {
        // Only whether the handshake completes is measured and no data is sent, so any chain is
        // accepted.
        TrustManager acceptAll = new X509TrustManager()
        {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType)
            {
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType)
            {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers()
            {
                return new X509Certificate[0];
            }
        };
        try
        {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // With no key managers no client certificate is offered. A server that requires one
            // may therefore be reported as refusing.
            ctx.init(null, new TrustManager[] { acceptAll }, null);
            return ctx;
        }
        catch (GeneralSecurityException e)
        {
            log("TLS probe unavailable: " + e);
            return null;
        }
    }

    private void log(final String message)
    {
        if ((m_logger != null) && m_logger.isLoggable(Level.FINE))
        {
            m_logger.log(Level.FINE, message);
        }
    }
}
