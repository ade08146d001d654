/*
 * Builds one message class from decoded header values and the remaining payload, and supplies the
 * CryptoProvider used to verify and decrypt it.
 */
package internal.osp.framework.cluster;

import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.osp.framework.crypto.CryptoProvider;

public interface HasClusterMessageProducer<T extends ClusterMessage>
{
    int produces();
    
    T produce(final ProducerMessageParams params, BinaryInputStream bis)
    throws ClusterMessageException;
    
    CryptoProvider getProvider();
    
    Class<? extends T> getMessageClass();
    
    String getMessageDescription();

    /**
     * Packs the type into the high bits and the subtype into the low 16 bits; type 2 and subtype 1
     * give 131073, from which >>> 16 returns 2 and & 0xFF returns 1.
     */
    static int getMonolithicType(int type, int subtype)
    {
        return ((type << 16) | subtype);
    }

    static int getTypeFromMonolithicType(int monolithicType)
    {
        return monolithicType >>> 16;
    }

    static int getSubtypeFromMonolithicType(int monolithicType)
    {
        return monolithicType & 0xFF;
    }
}
