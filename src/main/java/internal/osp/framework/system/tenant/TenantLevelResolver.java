/*
 * Resolves configuration references against a single tenant configuration, with string keys and
 * integer keys taking separate paths depending on whether the reference type is integer-typed.
 * Each isResolvable overload calls the matching resolve with Object.class and reports TRUE for a
 * non-null result and FALSE otherwise, so only those two ternary values are ever returned. The
 * lookup itself goes to ReferenceUtil.returnOrDelegate, with the stored tenant configuration and a
 * null fourth argument.
 */
package internal.osp.framework.system.tenant;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.schema.base.ReferenceUtil;

/**
 * Resolves references against a tenant configuration.
 */
public class TenantLevelResolver implements ReferenceResolver
{
	/**
	 * Set once and passed to every delegated lookup; the constructor does not check it for null.
	 */
	private final CFGOTenant m_cfgTenant;

	/**
	 * @param cfgTenant the tenant configuration to resolve against
	 */
	public TenantLevelResolver(CFGOTenant cfgTenant)
	{
		m_cfgTenant = cfgTenant;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see internal.osp.framework.configuration.schema.base.ReferenceResolver
	 * #isResolvable(java.lang.String, internal.osp.framework.configuration
	 * .schema.base.ReferenceType)
	 */
	@Override
	public TernaryValue isResolvable(String key, ReferenceType refType)
	{
		if (resolve(key, refType, Object.class) != null)
			return TernaryValue.TRUE;
		
		return TernaryValue.FALSE;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see internal.osp.framework.configuration.schema.base.ReferenceResolver
	 * #isResolvable(int, internal.osp.framework.configuration.schema.base.
	 * ReferenceType)
	 */
	@Override
	public TernaryValue isResolvable(int key, ReferenceType refType)
	{
		if (resolve(key, refType, Object.class) != null)
			return TernaryValue.TRUE;
		
		return TernaryValue.FALSE;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see internal.osp.framework.configuration.schema.base.ReferenceResolver
	 * #resolve(java.lang.String, internal.osp.framework.configuration.schema.
	 * base.ReferenceType, java.lang.Class)
	 */
	@Override
	public <T> T resolve(String key, ReferenceType type, Class<? extends T> targetClass)
	{
		// A null type, an integer-typed reference or an undefined key returns null before any
		// lookup, so isResolvable reports FALSE for these inputs.
		if (type == null || type.isInteger() || !StringUtil.isDefined(key))
			return null;
		return ReferenceUtil.returnOrDelegate(key, type, targetClass, null, m_cfgTenant);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see internal.osp.framework.configuration.schema.base.ReferenceResolver
	 * #resolve(int, internal.osp.framework.configuration.schema.base.
	 * ReferenceType, java.lang.Class)
	 */
	@Override
	public <T> T resolve(int key, ReferenceType type, Class<? extends T> targetClass)
	{
		// This mirrors the string overload: only integer-typed references go on to the lookup, and
		// a null or non-integer type returns null.
		if (type == null || !type.isInteger())
			return null;
		return ReferenceUtil.returnOrDelegate(key, type, targetClass, null, m_cfgTenant);
	}
}
