/*
 * Shared base for cluster update request and acknowledgement messages: it fixes the type to
 * TYPE_REQUEST_UPDATE, gives outbound messages a one-hour lifetime and adds nothing to the
 * encrypted payload.
 */
package internal.osp.framework.cluster;

import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.framework.crypto.HasCryptoParams;

import java.io.IOException;
import java.io.InputStream;

public abstract class ClusterUpdateMessageBase extends ClusterMessage
{
    /**
     * Milliseconds, 60 × 60 × 1000; a message built at time T expires at T + 3,600,000.
     */
    private static final long EXPIRATION = 3600000L;
    
    public static final int SUBTYPE_REQUEST_UPDATE = 1;
    public static final int SUBTYPE_REQUEST_ACKNOWLEDGE = 2;
    
    public static int type()
    {
        return TYPE_REQUEST_UPDATE;
    }
    
    protected ClusterUpdateMessageBase(final int subtype, final ProducerMessageParams params, final HasCryptoParams crypto, final CryptoProvider provider)
    {
        super(type(),subtype,params,crypto,provider);
    }
    
    protected ClusterUpdateMessageBase(final int subtype, final OSPTenant tenant)
    {
        // Tenant id, cluster crypto params and provider all come from the tenant.
        super(type(),subtype,tenant.getId(),System.currentTimeMillis() + EXPIRATION,tenant.getClusterCryptoParams(),tenant.getCryptoProvider());
    }
    
    @Override
    protected void serializeSpecificData(BinaryOutputStream bos, InputStream tag) throws IOException
    {
        //Do Nothing.
    }
}
