package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.ConfigIdAggregator;

/**
 * Static helpers that skip null inputs instead of throwing.
 */
public final class ReferenceUtil
{
	/**
	 * Validates the given element if it is not null
	 * 
	 * @param r The ReferenceResolver to validate names and IDs
	 * @param m The ValidationMessages to add any messages to
	 * @param ele The element to validate
	 */
	public static void validate(ReferenceResolver r, ValidationMessages m,
	    HasReferenceValidation ele)
	{
		if (ele != null)
			ele.validate(r, m);
	}
	
	public static void validate(ReferenceResolver r, ValidationMessages m,
	    Iterable<? extends HasReferenceValidation> it)
	{
		// A null iterable is a no-op, but a null element inside it would throw
		// NullPointerException.
		if (it != null)
			for (HasReferenceValidation hrv : it)
				hrv.validate(r, m);
	}
	
	public static void validateAny(ReferenceResolver r, ValidationMessages m,
	    ConfigIdAggregator<?> agg)
	{
		// Values that do not implement HasReferenceValidation are skipped without notice.
		for (Object o : agg.getValues())
			if (o instanceof HasReferenceValidation)
				((HasReferenceValidation) o).validate(r, m);
	}
	
	/**
	 * An object already in hand takes priority, and the resolver is used only when r is null. A
	 * non-null r of the wrong type returns null and never falls back to the resolver.
	 */
	public static <T> T returnOrDelegate(String sName, ReferenceType iType,
	    Class<? extends T> cType, Object r, ReferenceResolver rr)
	{
		if (r != null)
		{
			if (cType.isAssignableFrom(r.getClass()))
			{
				return cType.cast(r);
			}
			
			return null;
		}
		else if (rr != null)
		{
			return rr.resolve(sName, iType, cType);
		}
		
		return null;
	}
	
	public static <T> T returnOrDelegate(int nID, ReferenceType iType,
	    Class<? extends T> cType, Object r, ReferenceResolver rr)
	{
		if (r != null)
		{
			if (cType.isAssignableFrom(r.getClass()))
			{
				return cType.cast(r);
			}
			
			return null;
		}
		else if (rr != null)
		{
			return rr.resolve(nID, iType, cType);
		}
		
		return null;
	}

	/**
	 * Blocks instantiation
	 */
	private ReferenceUtil() {}
}
