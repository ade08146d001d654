/*
 * Thrown when writing a cluster message's payload, header or envelope fails with an IOException
 * during serialize.
 */
package internal.osp.framework.cluster;

public class ClusterMessageSerializationException extends ClusterMessageException
{
    public ClusterMessageSerializationException(final String msg)
    {
        super(msg);
    }
    
    public ClusterMessageSerializationException(final String msg, final Throwable cause)
    {
        super(msg,cause);
    }
}
