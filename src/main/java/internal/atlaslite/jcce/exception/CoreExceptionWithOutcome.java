/*
 * Adds an XDAS outcome to the Core exception, fixed at construction and reported by getOutcome and
 * buildString. Each constructor hands its message, LoggableMessage or cause to the parent and
 * replaces a null outcome with XDAS_OUT_FAILURE, so the outcome is never null.
 */
package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;

/**
 * A CoreException that carries the XDAS outcome of the failed operation.
 */
public class CoreExceptionWithOutcome extends CoreException
{
    private static final long serialVersionUID = 1L;

    private final XdasOutcome m_outcome;

    public CoreExceptionWithOutcome(final String message)
    {
        this(message, XdasOutcome.XDAS_OUT_FAILURE, null);
    }

    public CoreExceptionWithOutcome(final String message, final XdasOutcome outcome)
    {
        this(message, outcome, null);
    }

    public CoreExceptionWithOutcome(final String message, final XdasOutcome outcome, final Throwable cause)
    {
        super(message, cause);
        m_outcome = (null != outcome) ? outcome : XdasOutcome.XDAS_OUT_FAILURE;
    }

    /**
     * Only for subclasses: the LoggableMessage text becomes getMessage(), and its level is what
     * getLevel reports.
     */
    protected CoreExceptionWithOutcome(final LoggableMessage message, final XdasOutcome outcome, final Throwable cause)
    {
        super(message, cause);
        m_outcome = (null != outcome) ? outcome : XdasOutcome.XDAS_OUT_FAILURE;
    }

    protected CoreExceptionWithOutcome(final Throwable cause, final XdasOutcome outcome)
    {
        super(cause);
        m_outcome = (null != outcome) ? outcome : XdasOutcome.XDAS_OUT_FAILURE;
    }

    public XdasOutcome getOutcome()
    {
        return m_outcome;
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent)
    {
        super.buildString(sb, indent);
        // Indented one level deeper than the class line, alongside the parent's Message, Level,
        // Cause and Peer entries.
        StringUtil.toString(sb, "Outcome", m_outcome, indent + 1);
        return sb;
    }
}
