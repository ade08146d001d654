/*
 * Not-found exception for a named service; it keeps the 404 status and outcome handling of
 * OSPNotFoundException and adds the service name for getName.
 */
package internal.osp.framework.exception;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;

public class OSPServiceNotFoundException extends OSPNotFoundException
{
    private final String m_name;

    public OSPServiceNotFoundException(String message, String name)
    {
        super(message);
        // When StringUtil.isDefined rejects the name, "(not supplied)" is stored instead, so
        // getName returns that placeholder.
        m_name = StringUtil.isDefined(name) ? name : "(not supplied)";
    }

    public OSPServiceNotFoundException(String message, String name, XdasOutcome outcome)
    {
        super(message, outcome);
        m_name = StringUtil.isDefined(name) ? name : "(not supplied)";
    }

    public String getName()
    {
        return m_name;
    }
}
