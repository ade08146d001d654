/*
 * Checks how a CoreRequestException becomes the fault returned for a failed request, covering the
 * HTTP status, subcode, reason and code it carries. The status comes from an explicit value when
 * one is given and otherwise from the exception's outcome, and wrapping keeps both. In every case
 * here, the subcode follows the outcome.
 */
package internal.osp.common.ncac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.exception.OSPMethodNotAllowedException;
import internal.osp.framework.exception.OSPNotFoundException;

import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The fault OSPServlet.errorResponse answers a failed request with: its status and subcode come from the
 * CoreRequestException the framework threw.
 */
class NcacFaultTest
{
    private static NcacFault fault(final CoreRequestException e)
    {
        // The English locale keeps the reason text comparable with the messages passed in.
        return new NcacFault(Locale.ENGLISH, e);
    }

    @Test
    void theServletsFailuresGiveTheirStatusAndOutcome()
    {
        NcacFault f = fault(new OSPNotFoundException("oauth2 Not found."));
        assertEquals(404, f.getHttpStatus());
        assertEquals("entityNonExistent", f.getSubcode());
        assertEquals("oauth2 Not found.", f.getReason());
        // Sender marks a fault caused by the request, as with the 4xx statuses here; Receiver
        // below marks a server-side failure.
        assertEquals("Sender", f.getCode());

        f = fault(new OSPMethodNotAllowedException(HttpUtil.HttpMethod.DELETE));
        assertEquals(405, f.getHttpStatus());
        assertEquals("policyViolation", f.getSubcode());

        // A cause without an outcome falls back to a server error, and the cause's own message
        // must not reach the reason sent back.
        f = fault(new CoreRequestException(new IllegalStateException("secret detail")));
        assertEquals(500, f.getHttpStatus());
        assertEquals("serviceError", f.getSubcode());
        assertEquals("Receiver", f.getCode());
        assertFalse(f.getReason().contains("secret detail"), f.getReason());
    }

    @Test
    void outcomeGivesTheStatusUnlessOneIsGiven()
    {
        // The map holds seven distinct outcomes. Map.of iterates in no fixed order, which does not
        // matter because each entry is checked on its own.
        final Map<XdasOutcome, Integer> expected = Map.of(XdasOutcome.XDAS_OUT_INVALID_INPUT, 400,
            XdasOutcome.XDAS_OUT_DENIAL, 401, XdasOutcome.XDAS_OUT_INSUFFICIENT_PRIVILEGE, 403,
            XdasOutcome.XDAS_OUT_ENTITY_NON_EXISTANT, 404, XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, 503,
            XdasOutcome.XDAS_OUT_SERVICE_ERROR, 500, XdasOutcome.XDAS_OUT_FAILURE, 500);
        expected.forEach((outcome, status) ->
        {
            assertEquals(status, fault(new CoreRequestException("failed", outcome)).getHttpStatus(), outcome.name());
            // The constructor that also takes a cause must map the outcome the same way.
            assertEquals(status, new CoreRequestException("failed", outcome, new Exception()).getHttpStatus());
        });
        // A null outcome still yields 500 rather than failing.
        assertEquals(500, new CoreRequestException("failed", (XdasOutcome) null).getHttpStatus());

        // an explicit status wins (OSPHandler: unsupported API version; OSPRequestContext: no acceptable type)
        assertEquals(404, new CoreRequestException("v9", XdasOutcome.XDAS_OUT_INVALID_INPUT, 404).getHttpStatus());
        assertEquals(406, new CoreRequestException("type", XdasOutcome.XDAS_OUT_INVALID_INPUT, 406).getHttpStatus());
        NcacFault f = fault(new OSPNotFoundException("gone", XdasOutcome.XDAS_OUT_DENIAL));
        assertEquals(404, f.getHttpStatus());
        // The status stays 404 from the exception type while the subcode comes from the denial
        // outcome, so the two can disagree.
        assertEquals("denial", f.getSubcode());

        // wrapping keeps the outcome (UIResponder) and the status of a request exception (OSPContext heartbeat)
        f = fault(new CoreRequestException(new CoreExceptionWithOutcome("denied", XdasOutcome.XDAS_OUT_DENIAL)));
        assertEquals(401, f.getHttpStatus());
        assertEquals("denial", f.getSubcode());
        f = fault(new CoreRequestException(new OSPMethodNotAllowedException(HttpUtil.HttpMethod.GET)));
        assertEquals(405, f.getHttpStatus());
        assertEquals("policyViolation", f.getSubcode());
    }
}
