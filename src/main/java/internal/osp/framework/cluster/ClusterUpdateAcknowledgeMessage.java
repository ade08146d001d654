/*
 * Acknowledges a cluster update request and adds no data of its own beyond the in-response-to
 * value in the header. The public constructor builds an outbound acknowledgement from a tenant,
 * while the nested Producer rebuilds inbound ones and takes their crypto settings and provider
 * from its tenant.
 */
package internal.osp.framework.cluster;

import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.framework.crypto.HasCryptoParams;

public class ClusterUpdateAcknowledgeMessage extends ClusterUpdateMessageBase
{
    public static int subtype()
    {
        return SUBTYPE_REQUEST_ACKNOWLEDGE;
    }
    
    /**
     * Receive-side constructor, reachable only through Producer; the in-response-to value comes
     * from params.
     */
    private ClusterUpdateAcknowledgeMessage(final ProducerMessageParams params, final HasCryptoParams crypto, final CryptoProvider provider)
    {
        super(subtype(),params,crypto,provider);
    }
    
    public ClusterUpdateAcknowledgeMessage(final OSPTenant tenant,final String inResponseTo)
    {
        super(subtype(),tenant);
        // Runs after super, whose constructor chain resets the field to null; a non-null stored
        // value makes serialize set FLAG_IN_RESPONSE_TO.
        setInResponseTo(inResponseTo);
    }
    
    public static class Producer implements HasClusterMessageProducer<ClusterUpdateAcknowledgeMessage>
    {
        private final OSPTenant m_tenant;
        
        public Producer(final OSPTenant tenant)
        {
            m_tenant = tenant;
        }
        
        protected OSPTenant getTenant()
        {
            return m_tenant;
        }
        
        @Override
        public int produces()
        {
            // Type 2 and subtype 2 give (2 << 16) | 2 = 131074.
            return HasClusterMessageProducer.getMonolithicType(ClusterUpdateMessageBase.type(), ClusterUpdateAcknowledgeMessage.subtype());
        }

        @Override
        public ClusterUpdateAcknowledgeMessage produce(final ProducerMessageParams params, final BinaryInputStream bis)
        throws ClusterMessageException
        {
            // The payload stream is not read, which matches the base class writing no specific
            // data.
            return new ClusterUpdateAcknowledgeMessage(params,getTenant().getClusterCryptoParams(),getProvider());
        }

        @Override
        public CryptoProvider getProvider()
        {
            return getTenant().getCryptoProvider();
        }

        @Override
        public Class<? extends ClusterUpdateAcknowledgeMessage> getMessageClass()
        {
            return ClusterUpdateAcknowledgeMessage.class;
        }
        
        @Override
        public String getMessageDescription()
        {
            return "Acknowledge cluster sync request";
        }
    }
}
