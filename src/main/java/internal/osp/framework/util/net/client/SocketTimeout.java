package internal.osp.framework.util.net.client;

import internal.osp.framework.OSPContext;
import internal.osp.framework.util.StackTraceSignature;

import java.util.Collection;

public class SocketTimeout 
{
	private static int m_socket_timeout_ldap;
	private static int m_socket_timeout_request;
	
	private static Collection<? extends StackTraceSignature> m_alLDAPStackSignatures;
	private static long m_lLastSignatureUpdateTime = 0l;
		
	/** Period after which the LDAP stack signatures are refreshed */
	final private static long STACK_SIGNATURE_UPDATE_PERIOD = 1000l * 60l * 5l;
	

	static
	{
		// Both timeouts are read once at class initialisation and never reloaded.
		m_socket_timeout_ldap = OSPContext.getLdapBindTimeoutMillis();
		m_socket_timeout_request = OSPContext.getTCPTimeoutREQUESTMillis();
		
		// Without a context, the update time stays 0, so the first getTimeout call loads the
		// signatures.
		if ( null != OSPContext.getOSPContext() )
		{
			m_alLDAPStackSignatures = OSPContext.getOSPContext().getLDAPStackTraceSignatures();
			m_lLastSignatureUpdateTime = System.currentTimeMillis();
		}
	}
	
	/** Return the socket timeout for the current call stack: the LDAP timeout if it matches an LDAP signature, otherwise the request timeout */
	static public int getTimeout()
	{
		// The captured stack includes the socket factory frames, and signatures may match any
		// consecutive run of frames.
		StackTraceElement [] arSTE = new Exception("").getStackTrace();
		
		// Signatures no more than 5 minutes out of date
		if ( System.currentTimeMillis() - m_lLastSignatureUpdateTime >= STACK_SIGNATURE_UPDATE_PERIOD )
		{
			// Each refresh is 300000 ms apart. The time advances even when no context exists, so
			// the next attempt waits another full period.
			if ( null != OSPContext.getOSPContext() )
				m_alLDAPStackSignatures = OSPContext.getOSPContext().getLDAPStackTraceSignatures();
			m_lLastSignatureUpdateTime = System.currentTimeMillis();
		}

		// With no signatures, every caller gets the request timeout.
		if ( (null != m_alLDAPStackSignatures) && (0 != m_alLDAPStackSignatures.size() ))
			for ( StackTraceSignature stackTraceSignature : m_alLDAPStackSignatures )
				if ( stackTraceSignature.match(arSTE) )
					return m_socket_timeout_ldap;
		
		return m_socket_timeout_request;
	}
}
