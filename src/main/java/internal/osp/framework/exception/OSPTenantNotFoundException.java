/*
 * Not-found exception for a named tenant; it keeps the 404 status and outcome handling of
 * OSPNotFoundException and records the tenant name for getName.
 */
package internal.osp.framework.exception;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;

public class OSPTenantNotFoundException extends OSPNotFoundException
{
	private final String m_name;

	public OSPTenantNotFoundException(String message, String name)
    {
        super(message);
        // A name that StringUtil.isDefined rejects is replaced by "(not supplied)"; the outcome
        // constructor below follows the same rule.
        m_name = StringUtil.isDefined(name) ? name : "(not supplied)";
    }
    public OSPTenantNotFoundException(String message, String name, XdasOutcome outcome)
    {
		super(message, outcome);
		m_name = StringUtil.isDefined(name) ? name : "(not supplied)";
    }
	public String getName()
    {
        return m_name;
    }
}
