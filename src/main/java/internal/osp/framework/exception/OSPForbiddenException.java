/*
 * Authentication exception whose status is always HTTP 403 (SC_FORBIDDEN); the one-argument
 * constructor defaults the audit outcome to XDAS_OUT_INSUFFICIENT_PRIVILEGE, and the two-argument
 * form lets callers choose it.
 */
package internal.osp.framework.exception;

import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.servlet.http.HttpServletResponse;

public class OSPForbiddenException extends OSPAuthenticationException
{
    public OSPForbiddenException(String message)
    {
        this(message, XdasOutcome.XDAS_OUT_INSUFFICIENT_PRIVILEGE);
    }

    public OSPForbiddenException(String message, XdasOutcome outcome)
    {
        super(message, outcome, HttpServletResponse.SC_FORBIDDEN);
    }
}
