/*
 * Receives decoded cluster messages of one class, which getMessageClass reports.
 */
package internal.osp.framework.cluster;

public interface HasClusterMessageConsumer<T extends ClusterMessage>
{
    void consumeMessage(T message);
    
    Class<? extends ClusterMessage> getMessageClass();
}
