/*
 * Pairs a decoded message with the sender interface bytes and send time that produce read from the
 * encrypted payload; the byte array is returned as stored.
 */
package internal.osp.framework.cluster;

class ClusterMessageHolder<T extends ClusterMessage>
{
    private final T m_message;
    private final byte[] m_senderIp;
    private final long m_sentTime;
    
    ClusterMessageHolder(final T message, final byte[] senderIp, final long sentTime)
    {
        m_message = message;
        m_senderIp = senderIp;
        m_sentTime = sentTime;
    }
    
    public T getMessage()
    {
        return m_message;
    }
    
    public byte[] getSenderIp()
    {
        return m_senderIp;
    }
    
    public long getSentTime()
    {
        return m_sentTime;
    }
}
