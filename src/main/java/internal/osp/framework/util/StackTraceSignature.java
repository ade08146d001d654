package internal.osp.framework.util;

import internal.atlaslite.jcce.util.CollectionUtil;

import java.util.Collection;
import java.util.List;

/**
 * An object used for checking if a given stack trace matches a series of 
 * signature entries
 */
public class StackTraceSignature
{
	/**
	 * <p>
	 * An optional list of Signature Entries, which is used to check
	 * if stackTraceElement[] looks like a given series of Stack Trace Entries.
	 * </p>
	 */
	private List<StackTraceSignatureEntry> m_entries;
	
	/**
	 * Zero argument constructor 
	 */
	public StackTraceSignature()
	{
		this(((Collection<? extends StackTraceSignatureEntry>)null));
	}
	
	/**
	 * Constructor for building an existing Stack Trace Signature
	 */
	public StackTraceSignature( Collection<? extends StackTraceSignatureEntry> alSignatureEntries )
	{
		m_entries = CollectionUtil.assignArrayListNoNull(alSignatureEntries);
	}
	
	/**
	 * Constructor for building an existing Stack Trace Signature
	 */
	public StackTraceSignature( StackTraceSignatureEntry[] stackTraceSignatureEntry )
	{
		this();
		
		// A null array and null elements are skipped, so only real entries are kept.
		if ( null != stackTraceSignatureEntry )
			for ( int iEntry = 0; iEntry < stackTraceSignatureEntry.length; iEntry++ )
				if ( null != stackTraceSignatureEntry[iEntry] )
					m_entries.add(stackTraceSignatureEntry[iEntry]);
	}
	
	/**
	 * Adds a new Signature Entry 
	 * 
	 * @param signatureEntry
	 */
	public void add( StackTraceSignatureEntry signatureEntry )
	{
		// The entry is appended as given. match() calls match on every entry, so a null entry here
		// fails there.
		m_entries.add(signatureEntry);
	}
	
	/**
	 * Matches a given Stack Trace to Signature 
	 * 
	 * @param arSTE Full Exception Stack Trace 
	 * 
	 * @return true if signature matches, false if otherwise.
	 */
	public boolean match( StackTraceElement [] arSTE )
	{
		// If the stack trace doesn't have enough entries, then it isn't a match
		if ( arSTE.length < m_entries.size() )
			return false;
		
		// Each start position slides the signature along the trace. For example, 10 frames and 3
		// entries give start positions 0 through 7, which is 8 windows.
		int iSTEConstraint = arSTE.length-m_entries.size();
		for ( int iSTE = 0; iSTE <= iSTEConstraint; iSTE++ )
		{
			boolean fMatch = true;
			// The entries must match consecutive frames in order, beginning at frame iSTE.
			for ( int iEntry = 0; (fMatch) && (iEntry < m_entries.size()); iEntry++ )
				if ( ! m_entries.get(iEntry).match(arSTE[iSTE+iEntry]) )
					fMatch = false;
			
			if ( fMatch )
				return true;
		}
		
		// With no entries, the first window matches at once, so an empty signature matches every
		// trace, even an empty one.
		return false;
	}
}
