/*
 * Requests an update and carries no data beyond the common header and payload. Senders build it
 * from a tenant; on receipt the nested Producer, matched by type and subtype, rebuilds it with the
 * tenant's cluster crypto params and provider.
 */
package internal.osp.framework.cluster;

import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.framework.crypto.HasCryptoParams;

public class ClusterUpdateRequestMessage extends ClusterUpdateMessageBase
{
    public static int subtype()
    {
        return SUBTYPE_REQUEST_UPDATE;
    }
    
    /**
     * Receive-side constructor, reachable only through Producer.
     */
    private ClusterUpdateRequestMessage(final ProducerMessageParams params, final HasCryptoParams crypto, final CryptoProvider provider)
    {
        super(subtype(),params,crypto,provider);
    }

    public ClusterUpdateRequestMessage(final OSPTenant tenant)
    {
        super(subtype(),tenant);
    }
    
    public static class Producer implements HasClusterMessageProducer<ClusterUpdateRequestMessage>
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
            // Type 2 and subtype 1 give (2 << 16) | 1 = 131073, the value this producer reports.
            return HasClusterMessageProducer.getMonolithicType(ClusterUpdateMessageBase.type(), ClusterUpdateRequestMessage.subtype());
        }

        @Override
        public ClusterUpdateRequestMessage produce(final ProducerMessageParams params, final BinaryInputStream bis)
        throws ClusterMessageException
        {
            // Ignores the payload stream, since ClusterUpdateMessageBase writes no specific data;
            // crypto settings are read from the tenant at decode time.
            return new ClusterUpdateRequestMessage(params,getTenant().getClusterCryptoParams(),getProvider());
        }

        @Override
        public CryptoProvider getProvider()
        {
            // This is the provider that produce uses to verify the MAC and decrypt the payload
            // before the message is built.
            return getTenant().getCryptoProvider();
        }

        @Override
        public Class<? extends ClusterUpdateRequestMessage> getMessageClass()
        {
            return ClusterUpdateRequestMessage.class;
        }
        
        @Override
        public String getMessageDescription()
        {
            return "Request update";
        }
    }
}
