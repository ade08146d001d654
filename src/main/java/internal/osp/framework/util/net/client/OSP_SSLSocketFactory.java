/*
 * Supplies TLS client sockets whose connect and read timeouts come from SocketTimeout, which picks
 * a value from the calling stack each time a socket is made. Construction builds a TLS SSLContext
 * from one given trust manager and, when a key store is supplied, a key manager, and keeps the
 * context's socket factory as the delegate. Each createSocket overload asks the delegate for an
 * unconnected socket, binds and connects it itself with the timeout, and sets the same value as
 * read timeout. When full logging is on it records counts and elapsed time with MonitorSockets,
 * and on any IOException it closes the partial socket before rethrowing. Shared instances come
 * from the request or application context.
 */
package internal.osp.framework.util.net.client;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.monitoring.MonitorSockets;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class OSP_SSLSocketFactory
extends SSLSocketFactory
{
	/**
	 * Socket factory of the SSLContext built in the constructor; every socket and cipher-suite
	 * query goes through it.
	 */
	private final SSLSocketFactory m_delegate;
	
	protected SSLSocketFactory getDelegate()
	{
		return m_delegate;
	}
	

	/**
	 * A null key store leaves the context without key managers, so no client certificate can be
	 * presented; the trust manager is always the single one passed in.
	 */
	private OSP_SSLSocketFactory( TrustManager tm, KeyStore ks, char [] arMajorPassword, LogMessageBuilder logBuilder, int detailLevel )
	throws CoreInitializationException
	{
		try {
			
			StringUtil.messageTerse(logBuilder, "New instance of OSP_SSLSocketFactory", detailLevel);
	
			SSLContext ctx = SSLContext.getInstance("TLS");
			
			KeyManagerFactory kmf = null;
			// The key manager algorithm follows the JVM vendor string: IbmX509 when it contains
			// "IBM ", otherwise SunX509, which both remaining branches pick.
			if (ks != null) {
			
				String stJVMVendor = System.getProperty("java.vendor", "");
				String stJVMVersion = System.getProperty("java.version");
				String managerType;
				
				// TODO Later, these checks may be replaced with a lookup in a configuration file but
				// plan on keeping the value discoverable by retrieval
			
				if (stJVMVendor.indexOf("IBM ") != -1)
				{
					kmf = KeyManagerFactory.getInstance("IbmX509");
					managerType = "IBM";
				} 
				else if (stJVMVendor.indexOf("BEA ") != -1)
				{
					kmf = KeyManagerFactory.getInstance("SunX509");
					managerType = "Sun";
				} 
				else
				{
					kmf = KeyManagerFactory.getInstance("SunX509");
					managerType = "Sun";
				}
				
				StringUtil.toStringTerse(logBuilder, "Key manager", managerType, detailLevel + 1);
				StringUtil.labelTerse(logBuilder, "JVM", detailLevel + 1);
				StringUtil.toStringTerse(logBuilder, "Vendor", stJVMVendor, detailLevel + 2);
				StringUtil.toStringTerse(logBuilder, "Version", stJVMVersion, detailLevel + 2);
			
				// The same password must unlock the key entries in ks; a wrong one surfaces as a
				// GeneralSecurityException, rewrapped below.
				kmf.init(ks, arMajorPassword);
			}
	
			// Passing null for the SecureRandom lets the context use its default source of
			// randomness.
			ctx.init((kmf == null) ? null : kmf.getKeyManagers(), new TrustManager[] {tm}, null);
			m_delegate = ctx.getSocketFactory();
		}
		catch (GeneralSecurityException e)
		{
			throw new CoreInitializationException("Error constructing OSP_SSLSocketFactory instance.", e);
		}
	}

	/**
	 * Uses the thread's request context when there is one, otherwise the application context's
	 * trust configuration; both results are cast, so they must hold an instance of this class.
	 */
	public static OSP_SSLSocketFactory getInstance()
	{
		OSPRequestContext osprc = OSPRequestContext.getThreadLocal();
		if ( null != osprc )
			return (OSP_SSLSocketFactory)osprc.getSocketFactory();
		// Fallback option in case it is called from a thread which isn't associated with a request context.
		return (OSP_SSLSocketFactory)OSPContext.getOSPContext().getTrust().getSocketFactory();
	}

	public static OSP_SSLSocketFactory newInstance( TrustManager tm, LogMessageBuilder logBuilder, int detailLevel )
	throws CoreInitializationException
	{
		return newInstance(tm,null,null,logBuilder,detailLevel);
	}

	public static OSP_SSLSocketFactory newInstance( TrustManager tm, KeyStore ks, char [] arMajorPassword, LogMessageBuilder logBuilder, int detailLevel )
	throws CoreInitializationException
	{
		return new OSP_SSLSocketFactory(tm, ks, arMajorPassword, logBuilder, detailLevel);
	}

	/**
	 * Static, so it hides SSLSocketFactory.getDefault instead of overriding it; calls through this
	 * class get the context-bound instance rather than the JVM default.
	 */
	public static SocketFactory getDefault()
	{   return getInstance();
	}


	/**
	 * Best-effort close; any Throwable from close is swallowed so the original IOException is what
	 * the caller sees.
	 */
	private void socketCleanup( Socket rsock )
	{
		if ( (null != rsock) && (!rsock.isClosed()) )
			try
			{
				rsock.close();
			} catch (Throwable e)
			{
			}
	}

	@Override
	public Socket createSocket()
	throws IOException 
	{
		Socket rsock = null;
		IOException ioException = null;
		long lStartTime = 0;

		// Computed before the socket is created, so SocketTimeout inspects the caller's stack; the
		// same value later serves as both connect and read timeout.
		int iSOTimeout = SocketTimeout.getTimeout();
		
		// Start time is taken only when full logging is on, matching the later check that records
		// the elapsed time.
		if (OSPLogging.isLoggableAll())
			lStartTime = System.currentTimeMillis();
		try
		{
			rsock = getDelegate().createSocket();
			
			rsock.setSoTimeout(iSOTimeout);
		} 
		catch (IOException e)
		{
			// The exception is held instead of thrown so the monitoring below still counts the
			// failed attempt.
			ioException = e;
		}
		
		if (OSPLogging.isLoggableAll())
		{
			// This overload has no target yet, so the monitor records a fixed label and port 0 for
			// host and port.
			final String stHost = "UnspecifiedSSL";
			final int iPort = 0;
			MonitorSockets monitor = MonitorSockets.getInstance();
			monitor.incSocketCreated( stHost,iPort );
			monitor.incTimeout( iSOTimeout );
			monitor.incException( ioException );
			// TODO add instrumentation below
			monitor.addCreateSocket( stHost, iPort, (System.currentTimeMillis() - lStartTime) );
		}
		
		// The socket may be unconnected or half-open here; it is closed before the error
		// propagates so the caller never has to close it.
		if ( null != ioException )
		{
			socketCleanup(rsock);
			throw ioException;
		}
		return rsock;
	}


	@Override
	public Socket createSocket( InetAddress host, int port )
	throws IOException 
	{
		Socket rsock = null;
		IOException ioException = null;
		long lStartTime = 0;
		
		int iSOTimeout = SocketTimeout.getTimeout();
		
		if (OSPLogging.isLoggableAll())
			lStartTime = System.currentTimeMillis();
		try
		{
			rsock = getDelegate().createSocket();
			// Binding with null picks an ephemeral local port on the wildcard address.
			rsock.bind(null);
			// Connecting here instead of in the delegate lets the timeout bound the TCP connect; a
			// timeout of 0 waits indefinitely, and the TLS handshake is left for the first read,
			// write or explicit startHandshake.
			rsock.connect(new InetSocketAddress(host,port), iSOTimeout);
			
			rsock.setSoTimeout(iSOTimeout);
		} 
		catch (IOException e)
		{
			ioException = e;
		}
		
		if (OSPLogging.isLoggableAll())
		{
			MonitorSockets monitor = MonitorSockets.getInstance();
			monitor.incSocketCreated( host,port );
			monitor.incTimeout( iSOTimeout );
			monitor.incException( ioException );
			//TODO add instrumentation below
			monitor.addCreateSocket( host, port, (System.currentTimeMillis() - lStartTime) );
		}

		
		if ( null != ioException )
		{
			socketCleanup(rsock);
			throw ioException;
		}
		return rsock;
	}

	@Override
	public Socket createSocket( InetAddress host, int port, InetAddress localAddress, int localPort )
	throws IOException 
	{
		Socket rsock = null;
		IOException ioException = null;
		long lStartTime = 0;

		int iSOTimeout = SocketTimeout.getTimeout();

		if (OSPLogging.isLoggableAll())
			lStartTime = System.currentTimeMillis();
		try
		{
			rsock = getDelegate().createSocket();
			// Binds to the caller's local address and port before connecting; a port of 0 lets the
			// system choose one.
			rsock.bind( new InetSocketAddress(localAddress,localPort) );
			
			rsock.connect(new InetSocketAddress(host,port), iSOTimeout);
			
			rsock.setSoTimeout(iSOTimeout);
		} 
		catch (IOException e)
		{
			ioException = e;
		}
		
		if (OSPLogging.isLoggableAll())
		{
			MonitorSockets monitor = MonitorSockets.getInstance();
			// The WithLocal counter separates connections made from an explicit local address.
			monitor.incSocketCreatedWithLocal( host,port );
			monitor.incTimeout( iSOTimeout );
			monitor.incException( ioException );
			//TODO add instrumentation below
			monitor.addCreateSocket( host, port, (System.currentTimeMillis() - lStartTime) );
		}

		
		if ( null != ioException )
		{
			socketCleanup(rsock);
			throw ioException;
		}
		return rsock;
	}
 
	@Override
	public Socket createSocket( String host, int port )
	throws IOException, UnknownHostException 
	{
		Socket rsock = null;
		IOException ioException = null;
		long lStartTime = 0;

		int iSOTimeout = SocketTimeout.getTimeout();
		
		if (OSPLogging.isLoggableAll())
			lStartTime = System.currentTimeMillis();
		try
		{
			rsock = getDelegate().createSocket();
			rsock.bind( null );
			
			// The host name is resolved when the InetSocketAddress is built; an unresolved name
			// makes connect throw UnknownHostException, caught like any other IOException.
			rsock.connect(new InetSocketAddress(host,port), iSOTimeout);
			
			rsock.setSoTimeout(iSOTimeout);
		} 
		catch (IOException e)
		{
			ioException = e;
		}
		
		if (OSPLogging.isLoggableAll())
		{
			MonitorSockets monitor = MonitorSockets.getInstance();
			monitor.incSocketCreated( host,port );
			monitor.incTimeout( iSOTimeout );
			monitor.incException( ioException );
			//TODO add instrumentation below
			monitor.addCreateSocket( host, port, (System.currentTimeMillis() - lStartTime) );
		}

		if ( null != ioException )
		{
			socketCleanup(rsock);
			throw ioException;
		}
		return rsock;
	}
 
	@Override
	public Socket createSocket( String host, int port, InetAddress localAddress, int localPort )
	throws IOException, UnknownHostException 
	{
		Socket rsock = null;
		IOException ioException = null;
		long lStartTime = 0;

		int iSOTimeout = SocketTimeout.getTimeout();
		
		
		if (OSPLogging.isLoggableAll())
			lStartTime = System.currentTimeMillis();
		try
		{
			rsock = getDelegate().createSocket();
			rsock.bind( new InetSocketAddress(localAddress,localPort) );
			
			rsock.connect(new InetSocketAddress(host,port), iSOTimeout);
			
			rsock.setSoTimeout(iSOTimeout);
		} 
		catch (IOException e)
		{
			ioException = e;
		}
		
		if (OSPLogging.isLoggableAll())
		{
			MonitorSockets monitor = MonitorSockets.getInstance();
			monitor.incSocketCreatedWithLocal( host,port );
			monitor.incTimeout( iSOTimeout );
			monitor.incException( ioException );
			// TODO add instrumentation below
			monitor.addCreateSocket( host, port, (System.currentTimeMillis() - lStartTime) );
		}

		if ( null != ioException )
		{
			socketCleanup(rsock);
			throw ioException;
		}
		return rsock;
	}
 
	@Override
    public String[] getDefaultCipherSuites() 
    {
		return getDelegate().getDefaultCipherSuites();
    }

	@Override
    public String[] getSupportedCipherSuites() 
    {
		return getDelegate().getSupportedCipherSuites();
    }

    // from javax.net.ssl.SSLSocketFactory
    public Socket createSocket( Socket s,String host,int port,boolean autoClose)
    throws IOException
    {
		// Layered form: the existing socket's read timeout is set before the delegate wraps it in
		// TLS, since the wrapper reads and writes over that socket; no connect or monitoring
		// happens here.
		if ( null != s )
			s.setSoTimeout(SocketTimeout.getTimeout());
        return getDelegate().createSocket(s,host,port,autoClose);
    }
	
}
