package internal.osp.framework.cluster;

import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.NullCommonLogger;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MembershipKey;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.logging.Level;

/**
 * Package-private utility class that sends and receives cluster messages via multicast.
 * 
 * 
 */
class MessageChannel implements HasLoggableName
{
    /* Constants -------------------------------------------- */

    /**
     * The default size in bytes for a message channel's multicast receive buffer.
     * <p>
     * This constant is used when a negative receive buffer size is specified.
     */
    private static final int DEFAULT_RECEIVE_BUFFER_SIZE = 65536;

    /**
     * The minimum size in bytes for a message channel's multicast receive buffer.
     * <p>
     * This constant is used to validate explicitly defined receive buffer sizes.
     */
    private static final int MIN_RECEIVE_BUFFER_SIZE = 1024;

    /**
     * The initial size in bytes for a message channel's multicast send buffer.
     * <p>
     * This constant is used to initialize the channel's send buffer.
     */
    private static final int INITIAL_SEND_BUFFER_SIZE = 2048;

    /* Members ---------------------------------------------- */

    /**
     * The multicast group address of the channel's multicast group.
     */
    private final InetAddress m_groupAddr;

    /**
     * The port of the channel's multicast group.
     */
    private final int m_port;

    /**
     * The appropriate logger for diagnostic messages triggered by this channel.
     */
    private final CommonLogger m_logger;

    /**
     * The client-defined local network address for the channel.
     */
    private final InetAddress m_localAddr;

    /**
     * The numeric IP address of the channel's sender.
     */
    private final byte[] m_senderIp;

    /**
     * The channel implementation.
     */
    private final DatagramChannel m_channel;

    /**
     * The address used for all write attempts on the channel.
     */
    private final SocketAddress m_writeAddr;

    /**
     * The membership key for the channel/multicast combination.
     */
    private final MembershipKey m_membershipKey;

    /**
     * The lock used to ensure that only one thread accesses the channel's send queue at a time.
     */
    private final ReadWriteLock m_sendLock = new ReadWriteLock();

    /**
     * The condition used by non-closing threads to wait for the send queue to acquire one or more
     * elements.
     */
    private final Condition m_sendAvailableWait = m_sendLock.newWriteCondition();

    /**
     * The condition used by the sender thread to signal that the send queue has become empty.
     * <p>
     * Waiters include closing threads, which wait for this signal prior to dropping the channel's
     * membership key.
     */
    private final Condition m_sendEmptyWait = m_sendLock.newWriteCondition();

    /**
     * The queue used to communicate messages from the channel enqueue method to the thread which
     * actually sends them via the channel.
     */
    private final Queue<ClusterMessage> m_sendQueue = new LinkedList<>();

    /**
     * The worker thread assigned to sending messages queued for the channel.
     */
    private final Thread m_sendWorker;

    /**
     * The worker thread assigned to receiving messages sent to the channel.
     */
    private final Thread m_receiveWorker;

    /**
     * Flag determining whether the channel is in the process of being closed.
     */
    private boolean m_closing;

    /**
     * Flag set when the worker threads for the channel should exit.
     */
    private boolean m_exiting;

    /**
     * A use counter that can be used to maintain parallel channels to the same multicast group.
     */
    private int m_useCount;

    /**
     * The friendly name used for log messages related to the channel.
     * <p>
     * Format is [multicast group address]:[multicast port]
     */
    private String m_loggableName;

    /**
     * Opens, binds and joins the group, then starts the two daemon workers. Any IOException from
     * getLocalHost or channel setup propagates, so a caller never receives a half-built channel. A
     * null localAddress falls back to the local host address.
     */
    MessageChannel(InetAddress groupAddr, int port, InetAddress localAddress, int receiveBuffsize, CommonLogger logger) throws IOException
    {
        /*
         * Save basic parameters
         */
        m_groupAddr = groupAddr;
        m_port = port;

        /*
         * Establish logger
         */
        if (logger == null) {
            // A null logger is replaced here, so later code calls getLogger() without null checks.
            logger = NullCommonLogger.INSTANCE;
        }
        m_logger = logger;

        /*
         * Set up sender IP
         */
        m_localAddr = localAddress != null ? localAddress : InetAddress.getLocalHost();
        // The raw address bytes of the local address are handed to every serialized message as the
        // sender IP. The array is shared, not copied.
        m_senderIp = m_localAddr.getAddress();

        /*
         * Get our network interface
         */
        NetworkInterface mcastIf = NetworkInterface.getByInetAddress(m_localAddr);

        /*
         * Set up multicast channel
         */
        m_channel = DatagramChannel.open(StandardProtocolFamily.INET);
        // SO_REUSEADDR must be set before bind so that several sockets can bind the same group
        // port. The socket binds the wildcard address on m_port. IP_MULTICAST_IF routes outgoing
        // datagrams through the interface of the local address. Loopback is disabled so this
        // host's own sends are not delivered back to it.
        m_channel.setOption(StandardSocketOptions.SO_REUSEADDR, true).bind(new InetSocketAddress(m_port)).setOption(StandardSocketOptions.IP_MULTICAST_IF, mcastIf)
                .setOption(StandardSocketOptions.IP_MULTICAST_LOOP, false);
        // Blocking mode makes receive() wait for a datagram instead of returning null, so the
        // reader loop does not spin.
        m_channel.configureBlocking(true);
        m_membershipKey = m_channel.join(m_groupAddr, mcastIf);
        m_writeAddr = new InetSocketAddress(m_groupAddr, m_port);

        /*
         * Create threads
         */
        m_sendWorker = new Thread(new SenderTask(), ("Send worker for multicast channel " + getLoggableName()));
        m_sendWorker.setDaemon(true);
        m_receiveWorker = new Thread(new ReaderTask(receiveBuffsize), ("Receive worker for multicast channel " + getLoggableName()));
        m_receiveWorker.setDaemon(true);

        /*
         * Start threads
         */
        m_sendWorker.start();
        m_receiveWorker.start();
    }

    /**
     * Enqueue a message to be sent by the channel.
     * <p>
     * This method does not block based on outstanding messages in the send queue.
     * <p>
     * Retries are not supported on this method, so if the channel is in the process of closing, an
     * exception requiring explicit handling will be thrown.
     * 
     * @param message The message instance to be enqueued.
     * 
     * @throws IllegalStateException Thrown when the method is called after the channel has entered
     *         the {@link #isClosing()} state, rendering retries pointless.
     */
    void enqueue(ClusterMessage message) throws IllegalStateException
    {
        /*
         * Lock queue
         */
        try (ReadWriteLock.LockState state = getSendLock().lockForWrite()) {
            /*
             * A closing channel accepts no more messages; throw an exception for explicit
             * handling.
             */
            if (isClosing()) {
                // The closing check and the add happen under the same write lock that the sender
                // takes to poll. Once this throws, no new work reaches the queue.
                throw new IllegalStateException("Channel is closing");
            }

            /*
             * Queue message
             */
            getSendQueue().add(message);

            /*
             * Signal available
             */
            getSendAvailableWait().signal();
        }
    }

    /**
     * Returns the internal array itself, so callers must not modify it.
     */
    byte[] getSenderIp()
    {
        return m_senderIp;
    }

    protected InetAddress getGroupAddr()
    {
        return m_groupAddr;
    }

    protected int getPort()
    {
        return m_port;
    }

    protected CommonLogger getLogger()
    {
        return m_logger;
    }

    protected InetAddress getLocalAddr()
    {
        return m_localAddr;
    }

    protected DatagramChannel getChannel()
    {
        return m_channel;
    }

    protected MembershipKey getMembershipKey()
    {
        return m_membershipKey;
    }

    protected SocketAddress getWriteAddr()
    {
        return m_writeAddr;
    }

    protected boolean isClosing()
    {
        return m_closing;
    }

    protected void setClosing()
    {
        m_closing = true;
    }

    protected boolean isExiting()
    {
        return m_exiting;
    }

    protected void setExiting()
    {
        m_exiting = true;
    }

    protected ReadWriteLock getSendLock()
    {
        return m_sendLock;
    }

    protected Condition getSendAvailableWait()
    {
        return m_sendAvailableWait;
    }

    protected Condition getSendEmptyWait()
    {
        return m_sendEmptyWait;
    }

    protected Queue<ClusterMessage> getSendQueue()
    {
        return m_sendQueue;
    }

    /**
     * Returns the count after the change; for example, the first call on a new channel returns 1.
     * The counter is not guarded by the send lock.
     */
    public int incUseCount()
    {
        return ++m_useCount;
    }

    public int decUseCount()
    {
        return --m_useCount;
    }

    /**
     * Closes the current message channel.
     * 
     * @param terminateOutstanding Pass <code>true</code> to abandon all outstanding messages to be
     *        sent using this channel or <code>false</code> to delay termination until all messages
     *        have been sent.
     */
    public void close(boolean terminateOutstanding)
    {
        // The order below matters. Setting closing first stops enqueue(), so the queue can only
        // shrink during the drain wait. The membership is dropped only after the drain, so pending
        // sends still go out. Exiting is set before the signal, so the woken sender leaves its
        // wait loop. Closing the channel last unblocks the reader's receive() with a
        // ClosedChannelException, which the reader does not log because exiting is already set.
        try {
            /*
             * Mark as closing
             */
            setClosing();

            /*
             * Wait for send queue to reach empty state (if caller does not want to terminate
             * outstanding messages)
             */
            if (!terminateOutstanding) {
                /*
                 * Lock queue
                 */
                try (ReadWriteLock.LockState state = getSendLock().lockForWrite()) {
                    /*
                     * Wait for queue to become empty
                     */
                    while (!getSendQueue().isEmpty()) {
                        // Only the sender signals this, and only when it returns for a new message
                        // and finds the queue empty. So close(false) resumes after the last
                        // message has left send(). Interrupts do not abort the wait: if the sender
                        // never comes back, close blocks indefinitely.
                        getSendEmptyWait().awaitUninterruptibly();
                    }
                }
            }

            /*
             * Drop membership key
             */
            getMembershipKey().drop();

            /*
             * Set exit flag
             */
            setExiting();

            /*
             * Wake the sender thread, so it has an opportunity to terminate if it's waiting
             */
            try (ReadWriteLock.LockState state = getSendLock().lockForWrite()) {
                // Signalled under the lock so the sender is either already waiting or will see the
                // exiting flag before it waits. With terminateOutstanding true, messages still
                // queued are never sent.
                getSendAvailableWait().signal();
            }

            /*
             * Give the sender thread a little extra time to terminate, if needed.
             */
            if (!terminateOutstanding) {
                try {
                    // Gives the sender up to 100 ms to leave its loop before the channel closes
                    // under it. The sleep is skipped when outstanding messages are abandoned.
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                    // An interrupt only shortens the grace period; close still proceeds to close
                    // the channel.
                    Thread.interrupted();
                }
            }

            /*
             * Close channel, allowing threads to terminate from the resulting ClosedChannelException
             */
            getChannel().close();
        }
        catch (IOException e) {
            // Close failures are logged, never thrown, so callers of close() see no IOException.
            StackUtil.logThrowable("Unexpected error while closing channel", e, getLogger());
        }
    }

    /**
     * Wait for all threads associated with the channel to terminate.
     * 
     * @param timeoutMillis The timeout to be applied.
     */
    public void join(long timeoutMillis)
    {
        // A negative timeout joins nothing. Zero is passed to Thread.join as is, where it means
        // wait without limit for the receiver; elapsed < 0 then fails, so the sender is skipped.
        if (timeoutMillis >= 0) {
            long start = System.currentTimeMillis();

            /*
             * Join to receive worker
             */
            if (m_receiveWorker.isAlive()) {
                try {
                    // The receiver is joined first because it can only finish once the channel is
                    // closed.
                    m_receiveWorker.join(timeoutMillis);
                }
                catch (InterruptedException ie) {
                    // Interruption ends the receiver wait early but still allows the sender join
                    // below.
                    Thread.interrupted();
                }
            }

            /*
             * Join to sender as well, if time permits.
             */
            long elapsed = System.currentTimeMillis() - start;
            // The sender gets whatever time is left of the single budget. For example, with a 500
            // ms timeout and a receiver join taking 300 ms, the sender join gets 200 ms.
            if (elapsed < timeoutMillis && m_sendWorker.isAlive()) {
                try {
                    m_sendWorker.join(timeoutMillis - elapsed);
                }
                catch (InterruptedException ie) {
                    Thread.interrupted();
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see internal.atlaslite.jcce.interfaces.base.HasLoggableName#getLoggableName()
     */
    @Override
    public String getLoggableName()
    {
        // Built lazily and without a lock. Concurrent first calls build equal strings, and the
        // last assignment wins.
        if (m_loggableName == null) {
            StringBuilder bld = new StringBuilder();
            bld.append(getGroupAddr()).append(':').append(getPort());
            m_loggableName = bld.toString();
        }

        return m_loggableName;
    }

    /*
     * Inner Class: SenderTask
     */

    /**
     * The send worker which dequeues messages from the send queue and sends them via the channel.
     * <p>
     * The internal nonce source is passed to message serialization.
     * 
     * 
     */
    private class SenderTask implements Runnable
    {
        /**
         * Source of nonce content passed to message serialization.
         */
        private final InputStream m_nonceSource = RandomUtil.getRandomInputStream(128);

        /**
         * @return RandomUtil-derived stream for nonce content.
         */
        protected InputStream getNonceSource()
        {
            // One stream is shared by every message this worker serializes; only the sender thread
            // reads it.
            return m_nonceSource;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run()
        {
            /*
             * Log worker start
             */
            if (getLogger().isLoggableFiner()) {
                StringBuilder bld = new StringBuilder(64);
                bld.append("Sender task for channel ").append(getLoggableName()).append(" starting...");
                getLogger().logFiner(bld.toString());
            }

            /*
             * Initialize buffer
             */
            ByteBuffer buffer = ByteBuffer.allocate(INITIAL_SEND_BUFFER_SIZE);

            // Counts the bytes of the current buffer not yet sent. Zero or less means the next
            // pass dequeues a new message; a positive value means the same buffer is sent again
            // without dequeueing.
            int remaining = 0;
            do {
                try {
                    /*
                     * If the buffer has been written entirely, retrieve the next message from the
                     * queue,
                     */
                    if (remaining <= 0) {
                        /*
                         * Dequeue message
                         */
                        ClusterMessage dequeued = null;
                        // poll runs inside the wait condition under the lock, so a message is
                        // removed atomically. The loop leaves with dequeued still null only when
                        // exiting is set.
                        try (ReadWriteLock.LockState state = getSendLock().lockForWrite()) {
                            /*
                             * Signal empty if we just removed the last thing from the queue.
                             */
                            if (getSendQueue().isEmpty()) {
                                // This is the only place the empty condition is signalled. It runs
                                // each time the sender comes back for work, which is what lets
                                // close(false) finish draining.
                                getSendEmptyWait().signal();
                            }

                            /*
                             * Wait for queue to acquire some elements
                             */
                            while (!isExiting() && (dequeued = getSendQueue().poll()) == null) {
                                getSendAvailableWait().awaitUninterruptibly();
                            }
                        }

                        /*
                         * Serialize message
                         */
                        if (dequeued != null) {
                            // If serialization throws, the outer catch logs it and remaining stays
                            // 0. That message is therefore dropped, and the loop moves on to the
                            // next one.
                            byte[] message = dequeued.serialize(getSenderIp(), getNonceSource());

                            /*
                             * Re-allocate buffer if current capacity is insufficient.
                             */
                            if (buffer.capacity() < message.length) {
                                // The buffer only grows, and to the exact message length. For
                                // example, a 3000-byte message replaces the 2048-byte buffer with
                                // a 3000-byte one that is reused afterwards.
                                buffer = ByteBuffer.allocate(message.length);
                            }

                            /*
                             * Write message content to buffer
                             */
                            buffer.clear();
                            // clear() resets the position and limit before the put. flip() then
                            // sets the limit to the message length, which becomes remaining.
                            buffer.put(message);
                            buffer.flip();
                            remaining = buffer.limit();

                            /*
                             * Log message
                             */
                            if (getLogger().isLoggableFinest() && getLogger().isDebugMode()) {
                                // Per-message detail is built only at FINEST in debug mode.
                                try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINEST, getLogger())) {
                                    StringUtil.labelVerbose(builder, "Sending multicast message", 0);
                                    StringUtil.toStringAbbreviatedVerbose(builder, "Channel", MessageChannel.this, 1);
                                    StringUtil.toStringVerbose(builder, "Type", dequeued.getType(), 1);
                                    StringUtil.toStringVerbose(builder, "Sub-type", dequeued.getSubtype(), 1);
                                    StringUtil.toStringVerbose(builder, "Tenant", dequeued.getTenantId(), 1);
                                    StringUtil.toStringVerbose(builder, "Serialized size", message.length, 1);
                                }
                            }
                        }
                    }

                    /*
                     * Write message to channel
                     */
                    if (remaining > 0) {
                        /*
                         * Save message size for use when logging partial sends.
                         */
                        int messageSize = buffer.limit();

                        /*
                         * Send message
                         */
                        int written = getChannel().send(buffer, getWriteAddr());

                        /*
                         * Adjust octets written.
                         */
                        remaining -= written;

                        /*
                         * Log partial messages, as they're probably an anomaly
                         */
                        if (remaining > 0 && getLogger().isLoggableFiner()) {
                            // The unsent remainder is kept. Because remaining stays positive, the
                            // next pass calls send() again with the buffer's current position and
                            // limit.
                            try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINER, getLogger())) {
                                StringUtil.labelVerbose(builder, "Failed to send entire multicast message", 0);
                                StringUtil.toStringAbbreviatedVerbose(builder, "Channel", MessageChannel.this, 1);
                                StringUtil.toStringVerbose(builder, "Message size", messageSize, 1);
                                StringUtil.toStringVerbose(builder, "Octets written", written, 1);
                            }
                        }
                    }
                }
                catch (ClosedChannelException cce) {
                    /*
                     * We'll probably get this when the channel is closed out from under the
                     * thread. Log it only if we're not exiting.
                     */
                    if (!isExiting()) {
                        // A closed channel also fails isOpen() in the loop condition, so the
                        // sender ends after this whether or not it was exiting.
                        StackUtil.logThrowable("Unexpected error in multicast sender task for channel " + getLoggableName(), cce, getLogger());
                    }
                }
                catch (Throwable t) {
                    /*
                     * Our main loop should just never exit. Log any throwable and continue.
                     */
                    StackUtil.logThrowable("Unexpected error in multicast sender task for channel " + getLoggableName(), t, getLogger());
                }
            }
            while (!isExiting() && getChannel().isOpen());
            /*
             * Log
             */
            if (getLogger().isLoggableFiner()) {
                StringBuilder bld = new StringBuilder(64);
                bld.append("Sender task for channel ").append(getLoggableName()).append(" exiting...");
                getLogger().logFiner(bld.toString());
            }
        }
    }

    /*
     * Inner Class: ReaderTask
     */

    /**
     * The receiver task which reads messages from the cluster and queues them up to the appropriate
     * handlers.
     * 
     * 
     */
    private class ReaderTask implements Runnable
    {
        /**
         * The requested or default size in bytes for the receive buffer for the task's associated
         * channel.
         */
        private final int m_receiveBufferSize;

        /**
         * Constructor with specified receive buffer size.
         * 
         * @param receiveBufferSize The requested receive buffer size. Specify negative to use the
         *        default size or a very small value to use the minimum size.
         */
        ReaderTask(int receiveBufferSize)
        {
            // A negative size selects 65536 bytes, and 0 to 1023 is raised to 1024; for example,
            // 500 becomes 1024 while 4096 stays 4096. This sizes the ByteBuffer, not the socket.
            // Per DatagramChannel.receive, bytes of a datagram beyond the buffer's room are
            // discarded silently.
            if (receiveBufferSize < 0) {
                receiveBufferSize = DEFAULT_RECEIVE_BUFFER_SIZE;
            }
            else if (receiveBufferSize < MIN_RECEIVE_BUFFER_SIZE) {
                receiveBufferSize = MIN_RECEIVE_BUFFER_SIZE;
            }

            m_receiveBufferSize = receiveBufferSize;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run()
        {
            /*
             * Log worker start
             */
            if (getLogger().isLoggableFiner()) {
                StringBuilder bld = new StringBuilder(64);
                bld.append("Receiver task for channel ").append(getLoggableName()).append(" starting...");
                getLogger().logFiner(bld.toString());
            }

            /*
             * Initialize receive buffer
             */
            ByteBuffer buffer = ByteBuffer.allocate(m_receiveBufferSize);

            do {
                // Any failure in one pass is caught below, so a single bad datagram never ends the
                // loop.
                try {
                    /*
                     * Read message
                     */
                    SocketAddress source = getChannel().receive(buffer);

                    /*
                     * Discard messages whose source is the local address.
                     */
                    if ((source instanceof InetSocketAddress) && ((InetSocketAddress) source).getAddress().equals(getLocalAddr())) {
                        /*
                         * Log
                         */
                        if (getLogger().isLoggableFinest() && getLogger().isDebugMode()) {
                            // Any datagram whose source IP equals the local address is dropped,
                            // including datagrams from other sockets on this host using the same
                            // address.
                            getLogger().logFinest("Discarding message sent from our address");
                        }
                        // Every path must clear the buffer before the next receive. Otherwise the
                        // next datagram would be written after the bytes left in it and have less
                        // room.
                        buffer.clear();
                    }
                    else {
                        /*
                         * Prepare buffer for read
                         */
                        buffer.flip();

                        /*
                         * De-serialize message
                         */
                        ClusterMessageHolder holder = null;
                        try {
                            // After flip() the limit equals the received datagram length, so
                            // exactly that many bytes are copied. The buffer is cleared before
                            // produce() runs, so a decode failure still leaves it ready for reuse.
                            byte[] messageContent = new byte[buffer.limit()];
                            buffer.get(messageContent);
                            buffer.clear();

                            // A decode failure is logged and the datagram dropped. holder stays
                            // null, so nothing is enqueued.
                            holder = ClusterMessage.produce(messageContent);
                        }
                        catch (Throwable t) {
                            /*
                             * Log
                             */
                            StackUtil.logThrowable("Unexpected error de-serializing message", t, getLogger());
                        }

                        /*
                         * Queue message
                         */
                        if (holder != null) {
                            /*
                             * Enqueue
                             */
                            ClusterMessagingManager.getInstance().enqueue(holder);

                            /*
                             * Log message
                             */
                            if (getLogger().isLoggableFinest() && getLogger().isDebugMode()) {
                                // This logging runs after the enqueue. An exception here, for
                                // example from getByAddress on a malformed sender IP, is logged by
                                // the outer catch but does not undo delivery.
                                try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINEST, getLogger())) {
                                    StringUtil.labelVerbose(builder, "Received multicast message", 0);
                                    StringUtil.toStringAbbreviatedVerbose(builder, "Channel", MessageChannel.this, 1);
                                    StringUtil.toStringVerbose(builder, "Type", holder.getMessage().getType(), 1);
                                    StringUtil.toStringVerbose(builder, "Sub-type", holder.getMessage().getSubtype(), 1);
                                    StringUtil.toStringVerbose(builder, "Tenant", holder.getMessage().getTenantId(), 1);
                                    StringUtil.toStringVerbose(builder, "Sender", InetAddress.getByAddress(holder.getSenderIp()), 1);
                                    StringUtil.toStringLogDateVerbose(builder, "Sent time", holder.getSentTime(), 1);
                                }
                            }
                        }
                    }
                }
                catch (ClosedChannelException cce) {
                    /*
                     * We'll probably get this when the channel is closed out from under the thread.
                     * Log it only if we're not exiting.
                     */
                    if (!isExiting()) {
                        // After an unexpected close the loop still ends, because the channel is no
                        // longer open.
                        StackUtil.logThrowable("Unexpected error in multicast receiver task for channel " + getLoggableName(), cce, getLogger());
                    }
                }
                catch (Throwable t) {
                    /*
                     * This is the main loop. It should just never exit. Log any throwable and
                     * continue.
                     */
                    StackUtil.logThrowable("Unexpected error in multicast receiver task for channel " + getLoggableName(), t, getLogger());
                }
            }
            while (!isExiting() && getChannel().isOpen());
            /*
             * Log
             */
            if (getLogger().isLoggableFiner()) {
                StringBuilder bld = new StringBuilder(64);
                bld.append("Receiver task for channel ").append(getLoggableName()).append(" exiting...");
                getLogger().logFiner(bld.toString());
            }
        }
    }

}
