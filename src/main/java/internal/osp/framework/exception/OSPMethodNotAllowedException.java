/*
 * Request exception for an HTTP method the resource does not accept, carrying status 405 and the
 * policy-violation audit outcome. It keeps a collection of methods that setMethods passes to
 * ServletHttpUtil.addAllow on a response, and buildString appends the same collection to the
 * diagnostic text.
 */
package internal.osp.framework.exception;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.Collections;

public class OSPMethodNotAllowedException extends CoreRequestException
{
    /**
     * Assigned as given, so changes the caller makes to the collection later still show through
     * getMethods.
     */
    private final Collection<? extends HttpUtil.HttpMethod>  m_methods;

    public OSPMethodNotAllowedException(HttpUtil.HttpMethod method)
    {
        // Collections.singleton yields an immutable one-element set holding the single method.
        this(Collections.singleton(method));
    }

    public OSPMethodNotAllowedException(Collection<? extends HttpUtil.HttpMethod> methods)
    {
        super("Not allowed", XdasOutcome.XDAS_OUT_POLICY_VIOLATION, HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        m_methods = methods;
    }

    /**
     * Reads through getMethods, so a subclass that overrides it changes what is written to the
     * response.
     */
    public void setMethods(HttpServletResponse response)
    {
        ServletHttpUtil.addAllow(response, getMethods());
    }

    protected Collection<? extends HttpUtil.HttpMethod> getMethods()
    {
        return m_methods;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        final StringBuilder result = super.buildString(builder, indent);
        // Adds a "Methods" entry one indent level deeper than the base output.
        StringUtil.toString(result, "Methods", getMethods(), indent + 1);
        return result;
    }
}
