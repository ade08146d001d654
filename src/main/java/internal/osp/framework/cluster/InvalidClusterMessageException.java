/*
 * Thrown for cluster messages that cannot be read, have an unsupported type, or decode to an
 * unexpected class.
 */
package internal.osp.framework.cluster;

public class InvalidClusterMessageException extends ClusterMessageException
{
    public InvalidClusterMessageException(String msg)
    {
        super(msg);
    }
    
    public InvalidClusterMessageException(String msg, Throwable cause)
    {
        super(msg,cause);
    }
}
