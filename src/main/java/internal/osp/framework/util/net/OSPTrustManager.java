/*
 * Builds and hands out X.509 trust managers that decide whether peer certificate chains are
 * trusted, either from a caller's key stores or from whatever the thread's request context, the
 * application context or the JVM provides. The constructor turns the key stores' trust anchors
 * into a PKIX-backed delegate. Each check method forwards to that delegate and then, when expiry
 * checking was requested, also checks each certificate's validity dates. An instance holds no
 * mutable state after construction. If the stores yield no anchors, the delegate rejects every
 * certificate.
 */
package internal.osp.framework.util.net;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.net.MultiStorePKIXBuilderParameters;
import internal.atlaslite.jcce.net.TrustStoreSSLSocketFactory;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * OSP Trust Manager.  The NIDP Service provides an initial SSL/TLS context.
 * The intent of this thread specific instance is to support being able to
 * perform SSL/TLS initial contexts which only trust a specific collection trust anchors.
 */
public class OSPTrustManager
implements X509TrustManager
{

	/**
	 * Chosen once in the constructor and never replaced; every check and issuer query forwards to
	 * it.
	 */
	private final X509TrustManager m_delegate;
	/**
	 * When true, the check methods also call checkValidity on every certificate in the chain after
	 * the delegate accepts it, so an expired or not-yet-valid certificate throws even when its
	 * path was trusted.
	 */
	private final boolean m_checkCertExpiry;
	
	protected X509TrustManager getDelegate()
	{
		return m_delegate;
	}
	
	protected boolean isCheckCertExpiry()
	{
		return m_checkCertExpiry;
	}
	
	/**
	 * Single-store form with expiry checking turned off.
	 */
	protected OSPTrustManager( java.security.KeyStore ks )
	throws CoreInitializationException
	{
		this( Collections.singleton(ks), false );
	}
	
	protected OSPTrustManager( final Collection<? extends KeyStore> colKeyStores, final boolean fCheckCertExpiry )
	throws CoreInitializationException
	{
		Collection<? extends KeyStore> colKeyStores2 = colKeyStores;
		// With no stores given, an empty key store of the platform default type is used so that
		// anchor lookup has something to read; loading with a null stream creates an empty store
		// instead of reading one.
		if ( CollectionUtil.isEmpty(colKeyStores2) )
		{
			try
			{
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				ks.load(null, "NIDPTrustStore".toCharArray());
				colKeyStores2 = Collections.singleton(ks);
			}
			catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e)
			{
				throw new CoreInitializationException("Error initializing OSPTrustManager.", e);
			}
		}
		
		X509TrustManager x509TrustManager = null;
		try 
		{
			// The trust anchors gathered across all stores choose the path: none gives the
			// TrustNoOne delegate, otherwise a PKIX trust manager limited to those anchors.
			Set setAnchors = MultiStorePKIXBuilderParameters.getTrustAnchors(colKeyStores2);
			if ( ! setAnchors.isEmpty() )
			{
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				MultiStorePKIXBuilderParameters pkixBuilderParameters = new MultiStorePKIXBuilderParameters(setAnchors);
				// Revocation checking follows the com.sun.net.ssl.checkRevocation system property
				// and stays off when the property is absent.
				pkixBuilderParameters.setRevocationEnabled(PropertiesUtil.getBooleanProperty(System.getProperties(), "com.sun.net.ssl.checkRevocation", false));
				tmf.init(new CertPathTrustManagerParameters( pkixBuilderParameters ));
				
				TrustManager tms[] = null;
				// When expiry checking is wanted, each X509 trust manager from the factory is
				// wrapped in CheckExpTrustManager; other kinds pass through unchanged at the same
				// array position.
				if ( fCheckCertExpiry )
				{
					tms = new TrustManager[tmf.getTrustManagers().length];
					int iTM = 0;
					for ( TrustManager tm : tmf.getTrustManagers() )
						tms[iTM++] = (tm instanceof X509TrustManager) ? new TrustStoreSSLSocketFactory.CheckExpTrustManager((X509TrustManager)tm) : tm;
				}
				else
					tms = tmf.getTrustManagers();
				
				// Only the first X509TrustManager in the array becomes the delegate; any later
				// ones are ignored.
				for (TrustManager trustManager : tms)
				{
					if (trustManager instanceof X509TrustManager)
					{
						x509TrustManager = (X509TrustManager) trustManager;
						break;
					}
				}
			}
			else
				x509TrustManager = new TrustNoOne();
		}
		catch ( InvalidAlgorithmParameterException | NoSuchAlgorithmException e ) 
		{
			throw new CoreInitializationException("Error obtaining default x509TrustManager implementation", e);
		}
		catch (KeyStoreException e)
		{
			throw new CoreInitializationException("Unexpected error enumerating truststore aliases", e);
		}
		
		// Reached only when the factory returned no X509 trust manager, since the TrustNoOne
		// branch always sets one.
		if ( null == x509TrustManager )
			throw new CoreInitializationException("No default X509TrustManager implementation.");

		m_delegate = x509TrustManager;
		m_checkCertExpiry = fCheckCertExpiry;
	}

	
	/**
	 * Lookup order is the thread's request context, then the application context's trust
	 * configuration, then the JVM's default trust manager; the first one available wins and no new
	 * OSPTrustManager is built here.
	 */
	public static X509TrustManager getInstance()
	throws CoreInitializationException
	{
		// Check for an OSPRequestContext.  These are created during request service dispatch.
		OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
		if ( null != requestContext )
			return requestContext.getTrustManager();
		
		// Fallback to the application context.  
		OSPContext appContext = OSPContext.getOSPContext();

		if (appContext != null) {
			if (appContext.getTrust() != null) {
				return appContext.getTrust().getTrustManager();
			}
		}
		
		// Barring a application context or a request context, pull the
		// trust manager out of the JVM.
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Initializing with a null KeyStore makes the factory fall back to the JVM's default
			// trust store.
			tmf.init((KeyStore)null);
			for (TrustManager trustManager : tmf.getTrustManagers())
			{
				if (trustManager instanceof X509TrustManager)
				{
					return (X509TrustManager) trustManager;
				}
			}
		}
		catch (NoSuchAlgorithmException | KeyStoreException e)
		{
			throw new CoreInitializationException("Unexpected error getting default x509TrustManager implementation.", e);
		}
		
		// Reached when the default factory produced no X509 trust manager.
		throw new CoreInitializationException("No default x509TrustManager implementation.");
	}

	public static X509TrustManager newInstance( KeyStore ks )
	throws CoreInitializationException 
	{
		return newInstance(ks, false);
	}
	
	public static X509TrustManager newInstance( KeyStore ks, boolean fCheckCertExpiry )
	throws CoreInitializationException 
	{
		return new OSPTrustManager(Collections.singleton(ks), fCheckCertExpiry);
	}

	/**
	 * A null or empty collection makes the constructor fall back to an empty store of the default
	 * type.
	 */
	public static X509TrustManager newInstance( Collection<? extends KeyStore> colKeyStores, boolean fCheckCertExpiry )
	throws CoreInitializationException 
	{
		return new OSPTrustManager(colKeyStores, fCheckCertExpiry);
	}

	
	/**
	 * All three methods are synchronized on this instance, so concurrent handshakes sharing one
	 * manager run their checks one at a time.
	 */
	public synchronized X509Certificate[] getAcceptedIssuers()
	{
		return getDelegate().getAcceptedIssuers();
	}

	public synchronized void checkClientTrusted( X509Certificate[] chain, String authType )
	throws IllegalArgumentException, CertificateException
	{
		getDelegate().checkClientTrusted( chain, authType );
		
		// Runs only after the delegate accepted the chain; checkValidity throws a
		// CertificateException subtype for the first certificate outside its validity period.
		if ( isCheckCertExpiry() )
			for ( X509Certificate cert : chain )
				cert.checkValidity();
	}

	public synchronized void checkServerTrusted( X509Certificate[] chain, String authType )
	throws IllegalArgumentException, CertificateException
	{
		getDelegate().checkServerTrusted( chain, authType );

		if ( isCheckCertExpiry() )
			for ( X509Certificate cert : chain )
				cert.checkValidity();
	}
	
	
	/**
	 * Inner class which doesn't trust any certificates..
	 */
	private static class TrustNoOne
	implements X509TrustManager
	{
		/**
		 * Both check methods throw unconditionally, so any handshake relying on this delegate
		 * fails.
		 */
		public void checkClientTrusted(X509Certificate[] chain, String authType) 
		throws CertificateException 
		{
			throw new CertificateException("All certificates are untrusted by this trust manager");
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) 
		throws CertificateException 
		{
			throw new CertificateException("All certificates are untrusted by this trust manager");
		}

		public X509Certificate[] getAcceptedIssuers() 
		{
			return null;
		}
		
	}
}
