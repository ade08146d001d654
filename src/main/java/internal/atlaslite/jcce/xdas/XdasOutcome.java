package internal.atlaslite.jcce.xdas;

/**
 * XDAS audit outcome codes. The order (success first) is used to sort audit events.
 */
public enum XdasOutcome
{
    /**
     * Declaration order is the sort order of audit events, so reordering the constants changes how
     * events sort.
     */
    XDAS_OUT_SUCCESS("success"),
    XDAS_OUT_FAILURE("failure"),
    XDAS_OUT_DENIAL("denial"),
    XDAS_OUT_INSUFFICIENT_PRIVILEGE("insufficientPrivilege"),
    XDAS_OUT_INVALID_INPUT("invalidInput"),
    XDAS_OUT_ENTITY_NON_EXISTANT("entityNonExistent"),
    XDAS_OUT_POLICY_VIOLATION("policyViolation"),
    XDAS_OUT_THRESHOLD_EXCEEDED("thresholdExceeded"),
    XDAS_OUT_SERVICE_ERROR("serviceError"),
    XDAS_OUT_SERVICE_FAILURE("serviceFailure"),
    XDAS_OUT_SERVICE_UNAVAILABLE("serviceUnavailable");

    private final String m_xml;

    XdasOutcome(final String xml)
    {
        m_xml = xml;
    }

    public boolean isSuccess()
    {
        return XDAS_OUT_SUCCESS == this;
    }

    /**
     * @return the stable token of this outcome (used as a fault subcode)
     */
    public String toXml()
    {
        // Changing a token changes the fault subcode produced.
        return m_xml;
    }
}
