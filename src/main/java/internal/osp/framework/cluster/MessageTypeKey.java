package internal.osp.framework.cluster;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;

/**
 * Facility used to designate a unique combination of cluster message type and tenant ID.
 * 
 * 
 */
class MessageTypeKey implements HasBuildString
{
    /* Members ---------------------------------------------- */

    /**
     * The message type code.
     */
    private final int m_type;

    /**
     * The message sub-type code.
     */
    private final int m_subtype;

    /**
     * The tenant ID associated with messages of this type. An undefined tenant ID denotes system
     * messages.
     */
    private final String m_tenantId;

    /**
     * The cached hash code for the key.
     */
    private final int m_hash;

    /**
     * Construct a new key for cluster messages with the specified type, sub-type and tenant IDs.
     * 
     * @param type The type code for messages associated with the key.
     * @param subtype The sub-type code for messages associated with the key.
     * @param tenantId The tenant ID for messages associated with the key.
     */
    MessageTypeKey(int type, int subtype, String tenantId)
    {
        m_type = type;
        m_subtype = subtype;
        // The tenant ID is normalized before hashing, so the cached hash and equals() work on the
        // same stored value.
        m_tenantId = StringUtil.notEmpty(tenantId);

        // Compute and cache the hash code on construction.
        m_hash = HashCodeUtil.hash(HashCodeUtil.hash(HashCodeUtil.hash(0, m_type), m_subtype), m_tenantId);
    }

    /**
     * Construct a new key for cluster messages with the specified monolithic type code and tenant
     * ID.
     * 
     * @param monolithicType The monolithic type code for messages associated with the key, split
     *        via {@link HasClusterMessageProducer#getTypeFromMonolithicType(int)} and
     *        {@link HasClusterMessageProducer#getSubtypeFromMonolithicType(int)}.
     * @param tenantId The tenant ID for messages associated with the key.
     */
    MessageTypeKey(int monolithicType, String tenantId)
    {
        // Splits the combined code into its type and sub-type parts, so a key built this way
        // equals one built from the separate codes.
        this(HasClusterMessageProducer.getTypeFromMonolithicType(monolithicType), HasClusterMessageProducer.getSubtypeFromMonolithicType(monolithicType), tenantId);
    }

    /**
     * @return type-code component of the key
     */
    public int getType()
    {
        return m_type;
    }

    /**
     * @return sub-type component of the key.
     */
    public int getSubtype()
    {
        return m_subtype;
    }

    /**
     * @return tenant ID component of the key.
     */
    public String getTenantId()
    {
        return m_tenantId;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // All three inputs are final, so the hash cached at construction never goes stale.
        return m_hash;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }

        // equals() compares exactly the three values that feed the cached hash, keeping equal keys
        // on equal hash codes.
        if (o instanceof MessageTypeKey) {
            /*
             * the incoming object is a MessageTypeKey, so we can just compare components
             */
            return getType() == ((MessageTypeKey) o).getType()
                    && getSubtype() == ((MessageTypeKey) o).getSubtype()
                    && StringUtil.areReferencesEqual(getTenantId(), ((MessageTypeKey) o).getTenantId());
        }

        // default: no equality.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see internal.atlaslite.jcce.interfaces.base.HasBuildString
     * #buildString(java.lang.StringBuilder, int)
     */
    @Override
    public StringBuilder buildString(StringBuilder bld, int offset)
    {
        // An undefined tenant is shown as system. For example, type 3, sub-type 7 renders as
        // "<system>/3:7", or "t1/3:7" for tenant t1. The offset argument is ignored.
        if (StringUtil.isDefined(getTenantId())) {
            bld.append(getTenantId());
        }
        else {
            bld.append("<system>");
        }

        bld.append('/').append(getType()).append(':').append(getSubtype());

        return bld;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString()
    {
        // Declared final so that toString() always matches buildString() output.
        return buildString(new StringBuilder(), 0).toString();
    }
}
