package internal.osp.framework.cluster;

import internal.atlaslite.jcce.util.StringUtil;

/**
 * Facility used by {@link HasClusterMessageProducer} implementors to convey parameters for outbound
 * cluster messages to {@link ClusterMessage}-implementing factories.
 * 
 * 
 */
public class ProducerMessageParams
{
    /* Members ---------------------------------------------- */

    /**
     * The version code desired for the outgoing message.
     */
    private final int m_version;

    /**
     * Flags to be used in message construction.
     */
    private final int m_flags;

    /**
     * The tenant ID for the outgoing message.
     */
    private final String m_tenantId;

    /**
     * The expiration time for any messages produced.
     */
    private final long m_expiration;

    /**
     * The value of an in-response-to field that will be assigned any messages produced.
     */
    private final String m_inResponseTo;

    /**
     * Constructs a new set of producer-specified message-production parameters.
     * 
     * @param version The version code desired for the outgoing message.
     * @param flags Flags to use in message creation.
     * @param tenantId The tenant ID for the outgoing message.
     * @param expiration The expiration time of any messages produced.
     * @param inResponseTo Optional, this may be assigned to any producer messages.
     */
    ProducerMessageParams(int version, int flags, String tenantId, long expiration, String inResponseTo)
    {
        // All fields are final and set only here, so an instance never changes once a producer has
        // built it.
        m_version = version;
        m_flags = flags;
        // The tenant ID and in-response-to value are normalized through StringUtil.notEmpty.
        // Factories therefore read the normalized form, never the raw argument.
        m_tenantId = StringUtil.notEmpty(tenantId);
        m_expiration = expiration;
        m_inResponseTo = StringUtil.notEmpty(inResponseTo);
    }

    public int getVersion()
    {
        return m_version;
    }

    public int getFlags()
    {
        return m_flags;
    }

    public String getTenantId()
    {
        return m_tenantId;
    }

    public long getExpiration()
    {
        return m_expiration;
    }

    public String getInResponseTo()
    {
        return m_inResponseTo;
    }
}
