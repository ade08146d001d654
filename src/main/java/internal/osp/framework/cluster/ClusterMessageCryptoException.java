/*
 * Signals cryptographic failures on cluster messages; as an InvalidClusterMessageException,
 * handlers of that type catch it too.
 */
package internal.osp.framework.cluster;

public class ClusterMessageCryptoException extends InvalidClusterMessageException
{
    public ClusterMessageCryptoException(final String msg)
    {
        super(msg);
    }
    
    public ClusterMessageCryptoException(final String msg, final Throwable cause)
    {
        super(msg,cause);
    }
}
