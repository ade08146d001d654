package internal.osp.framework.cluster;

import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.NullCommonLogger;
import internal.atlaslite.jcce.pool.thread.CommonThreadPool;
import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.logging.Level;

/**
 * <p>
 * Manages registration of and distribution of messages between consumers and producers in a cluster of machines.
 * </p>
 * <p>
 * Upon creation, a clustering manager is inert. The following basic steps are required to use a manager:
 * </p>
 * <ul>
 * <li>Set the {@link #setLogger(CommonLogger) logger} if needed</li>
 * <li>Optionally {@link #registerProducer(HasClusterMessageProducer, String) register a message producer} and/or
 * {@link #registerConsumer(HasClusterMessageConsumer, int, int, String) one or more message consumers}</li>
 * <li>Receiving messages requires that a {@link #registerChannel(InetAddress, int, InetAddress, int) multi-cast
 * channel} be opened</li>
 * <li>Sending message requires both a {@link #registerProducer(HasClusterMessageProducer, String) producer} and a
 * {@link #registerChannel(InetAddress, int, InetAddress, int) multi-cast channel}</li>
 * </ul>
 *
 * @see MessageChannel
 * @see HasClusterMessageConsumer
 * @see HasClusterMessageProducer
 */
public abstract class ClusterMessagingManager {

	/**
	 * <p>
	 * A registration handle returned from the
	 * {@link ClusterMessagingManager#registerProducer(HasClusterMessageProducer, String) registerProducer},
	 * {@link ClusterMessagingManager#registerConsumer(HasClusterMessageConsumer, int, int, String) registerConsumer},
	 * and {@link ClusterMessagingManager#registerChannel(InetAddress, int, InetAddress, int)
	 * registerChannel} methods.
	 *
	 * @see ClusterMessagingManager
	 */
	public static interface RegistrationHandle {

		/**
		 * <p>
		 * Remove the registration associated with this handle.
		 * </p>
		 */
		public abstract void unregister();

	}

	/**
	 * <p>
	 * The key used for message counts which are aggregated without regard for a specific tenant.
	 * </p>
	 * <p>
	 * {@value}
	 * </p>
	 */
	public static final String KEY_ALL_TENANTS = "<all>";
	/**
	 * <p>
	 * System property which indicates whether cluster debugging is enabled.
	 * </p>
	 * <p>
	 * {@value}
	 * </p>
	 */
	public static final String PROP_CLUSTER_DEBUG = "osp.cluster.debug";
	/**
	 * <p>
	 * Maximum time to wait for any executor thread to exit.
	 * </p>
	 */
	private static final long MAX_WAIT = 500;
	/**
	 * <p>
	 * Singleton instance of the cluster messaging manager.
	 * </p>
	 */
	private static final LazyAllocator<ClusterMessagingManager> SINGLETON = new LazyAllocator<>(new LazyAllocator.HasAllocate<ClusterMessagingManager>() {
		@Override
		public ClusterMessagingManager allocate() {
			// The private outer constructor can only be reached from this nested class, so the
			// singleton is the only instance.
			return new ClusterMessagingManagerImpl();
		}
	});

	// -- Delegate classes --

	private static class ClusterMessagingManagerImpl extends ClusterMessagingManager {

		/**
		 * <p>
		 * Constructor.
		 * </p>
		 */
		private ClusterMessagingManagerImpl() {
			super();
		}

	}

	// -- Fields --
	/**
	 * <p>
	 * Lock for the map of message producers.
	 * </p>
	 */
	private final ReadWriteLock m_producersLock = new ReadWriteLock();
	/**
	 * <p>
	 * Map of message producers. The key is designed to be unique within the given context, and includes the message
	 * type, sub-type, and tenant to which the producer is registered.
	 * </p>
	 * <p>
	 * This may be a many-to-one mapping to {@link MessageChannel}s.
	 * </p>
	 * <p>
	 * Aggregate values stored in this map for a given key may not be examined outside of a lock on
	 * {@link #getProducersLock()}.
	 * </p>
	 */
	private final Map<MessageTypeKey, HasClusterMessageProducer<?>> m_producers = new HashMap<>();
	/**
	 * <p>
	 * Lock for the map of message consumers.
	 * </p>
	 */
	private final ReadWriteLock m_consumersLock = new ReadWriteLock();
	/**
	 * <p>
	 * Map of message consumers. The key is designed to be unique within the given context, and includes the message
	 * type, sub-type, and tenant to which the consumer is registered.
	 * </p>
	 * <p>
	 * This may be a many-to-many mapping to {@link MessageChannel}s.
	 * </p>
	 * <p>
	 * Aggregate values stored in this map for a given key may not be examined outside of a lock on
	 * {@link #getConsumersLock()}.
	 * </p>
	 */
	private final Map<MessageTypeKey, Collection<HasClusterMessageConsumer<?>>> m_consumers = new HashMap<>();
	/**
	 * <p>
	 * Lock for the map of cluster peer channels.
	 * </p>
	 */
	private final ReadWriteLock m_channelLock = new ReadWriteLock();
	/**
	 * <p>
	 * Map of active cluster peer channels. The key is unique per multi-cast group address and port combination.
	 * </p>
	 */
	private final Map<ChannelKey, MessageChannel> m_channels = new HashMap<>();
	/**
	 * <p>
	 * Lock for the distributor task.
	 * </p>
	 */
	private final ReadWriteLock m_distributorLock = new ReadWriteLock();
	/**
	 * <p>
	 * Condition to trigger when the distributor task needs to wake up because a message has been queued or it's time
	 * to exit.
	 * </p>
	 */
	private final Condition m_distributorAvailableWait = m_distributorLock.newWriteCondition();
	/**
	 * <p>
	 * Condition to trigger when the distributor queue has been drained to empty.
	 * </p>
	 */
	private final Condition m_distributorEmptyWait = m_distributorLock.newWriteCondition();
	/**
	 * <p>
	 * Queue of incoming messages which need to be distributed to consumers.
	 * </p>
	 */
	private final Queue<ClusterMessageHolder<?>> m_distributorQueue = new LinkedList<>();
	/**
	 * <p>
	 * Lock for the housekeeping task and all data collections that it manages.
	 * </p>
	 */
	private final ReadWriteLock m_housekeepingLock = new ReadWriteLock();
	/**
	 * <p>
	 * Map of cluster members to the tenants which they have been observed sending messages for.
	 * </p>
	 * <p>
	 * Aggregate values stored in this map for a given key may not be examined outside of a lock on
	 * {@link #getHousekeepingLock()}.
	 * </p>
	 */
	private final Map<byte[], Collection<String>> m_membersToTenants = new TreeMap<>(ByteUtil.COMPARATOR);
	/**
	 * <p>
	 * Map of tenants to the message types and counts which have been sent for them.
	 * </p>
	 * <p>
	 * Aggregate values stored in this map for a given key may not be examined outside of a lock on
	 * {@link #getHousekeepingLock()}.
	 * </p>
	 */
	private final Map<String, Map<Integer, Long>> m_tenantsToMessageCounts = new HashMap<>();
	/**
	 * <p>
	 * Map of interrogatory message identifiers to the count of responses which have been received.
	 * </p>
	 * <p>
	 * Aggregate values stored in this map for a given key may not be examined outside of a lock on
	 * {@link #getHousekeepingLock()}.
	 * </p>
	 */
	private final Map<String, Integer> m_interrogatoriesResponses = new HashMap<>();
	/**
	 * <p>
	 * Sorted map of interrogatory expiry times to the messages which should be kept for that period of time.
	 * </p>
	 * <p>
	 * Aggregate values stored in this map for a given key may not be examined outside of a lock on
	 * {@link #getHousekeepingLock()}.
	 * </p>
	 */
	private final SortedMap<Long, Collection<String>> m_interrogatoriesRetention = new TreeMap<>();
	/**
	 * Handle to the active thread of the distributor task
	 */
	private Thread m_distributorThread;
	/**
	 * <p>
	 * Current logger to use.
	 * </p>
	 */
	private CommonLogger m_logger;
	/**
	 * <p>
	 * Handle to the active house-keeping task. The housekeeping task only runs when there are interrogatories which
	 * are still within their retention window. If all known interrogatories expire and no new ones are sent, then the
	 * task will shut down.
	 * </p>
	 */
	private ScheduledFuture<?> m_housekeepingTaskHandle;
	/**
	 * <p>
	 * Flag to indicate the distributor task should exit.
	 * </p>
	 */
	private boolean m_distributorExit;
	/**
	 * <p>
	 * Closing flag. Once this is set, new registrations will not be accepted.
	 * </p>
	 */
	private boolean m_closing;
	// -- Construction --

	/**
	 * <p>
	 * Get the singleton instance of the cluster messaging manager.
	 * </p>
	 *
	 * @return The singleton cluster messaging manager
	 */
	public static ClusterMessagingManager getInstance() {
		return SINGLETON.get();
	}

	/**
	 * <p>
	 * Constructor.
	 * </p>
	 */
	private ClusterMessagingManager() {
		// Going through setLogger means m_logger is never null, with NullCommonLogger.INSTANCE as
		// the default.
		setLogger(null);
	}

	// -- Accessors --
	/**
	 * <p>
	 * Get the lock for the map of active multi-cast channels.
	 * </p>
	 *
	 * @return The channel lock
	 */
	protected ReadWriteLock getChannelLock() {
		return m_channelLock;
	}

	/**
	 * <p>
	 * Get the map of currently active channels.
	 * </p>
	 *
	 * @return The map of channels
	 */
	protected Map<ChannelKey, MessageChannel> getChannels() {
		return m_channels;
	}

	/**
	 * <p>
	 * Get the lock for the map of active message producers.
	 * </p>
	 *
	 * @return The lock
	 */
	protected ReadWriteLock getProducersLock() {
		return m_producersLock;
	}

	/**
	 * <p>
	 * Get the map of active message producers.
	 * </p>
	 *
	 * @return The map of message producers
	 */
	protected Map<MessageTypeKey, HasClusterMessageProducer<?>> getProducers() {
		return m_producers;
	}

	/**
	 * <p>
	 * Get the lock for the map of active message consumers.
	 * </p>
	 *
	 * @return The consumer lock
	 */
	protected ReadWriteLock getConsumersLock() {
		return m_consumersLock;
	}

	/**
	 * <p>
	 * Get the map of message consumers.
	 * </p>
	 *
	 * @return The map of active message consumers
	 */
	protected Map<MessageTypeKey, Collection<HasClusterMessageConsumer<?>>> getConsumers() {
		return m_consumers;
	}

	/**
	 * <p>
	 * Get the lock for housekeeping data collections.
	 * </p>
	 *
	 * @return The housekeeping lock
	 */
	protected ReadWriteLock getHousekeepingLock() {
		return m_housekeepingLock;
	}

	/**
	 * <p>
	 * Get the map of cluster members to tenants that they have sent messages for.
	 * </p>
	 *
	 * @return The members to tenants map
	 */
	protected Map<byte[], Collection<String>> getMembersToTenants() {
		return m_membersToTenants;
	}

	/**
	 * <p>
	 * Get the map of tenants to message counts.
	 * </p>
	 *
	 * @return The tenants to message counts map
	 */
	protected Map<String, Map<Integer, Long>> getTenantsToMessageCounts() {
		return m_tenantsToMessageCounts;
	}

	/**
	 * <p>
	 * Get the map of interrogatory message identifiers to response message counts.
	 * </p>
	 *
	 * @return The map of interrogatory message responses
	 */
	protected Map<String, Integer> getInterrogatoriesResponses() {
		return m_interrogatoriesResponses;
	}

	/**
	 * <p>
	 * Get the sorted map of interrogatory retention expiry times to the collection of messages which will be expired
	 * at that time.
	 * </p>
	 *
	 * @return The interrogatories retention collection
	 */
	protected SortedMap<Long, Collection<String>> getInterrogatoriesRetention() {
		return m_interrogatoriesRetention;
	}

	/**
	 * <p>
	 * Get the handle to the scheduled housekeeping task.
	 * </p>
	 *
	 * @return The housekeeping handle
	 */
	protected ScheduledFuture<?> getHousekeepingTaskHandle() {
		return m_housekeepingTaskHandle;
	}

	/**
	 * <p>
	 * Get the lock for the distributor task.
	 * </p>
	 *
	 * @return The distributor lock
	 */
	protected ReadWriteLock getDistributorLock() {
		return m_distributorLock;
	}

	/**
	 * <p>
	 * Get the distributor available condition.
	 * </p>
	 *
	 * @return The distributor available condition
	 */
	protected Condition getDistributorAvailableWait() {
		return m_distributorAvailableWait;
	}

	/**
	 * <p>
	 * Get the distributor empty condition.
	 * </p>
	 *
	 * @return The distributor empty condition
	 */
	protected Condition getDistributorEmptyWait() {
		return m_distributorEmptyWait;
	}

	/**
	 * <p>
	 * Get the queue of messages to be distributed to consumers.
	 * </p>
	 *
	 * @return The distributor queue
	 */
	protected Queue<ClusterMessageHolder<?>> getDistributorQueue() {
		return m_distributorQueue;
	}

	/**
	 * <p>
	 * Get the handle to the active thread for the distributor task.
	 * </p>
	 *
	 * @return The distributor thread
	 */
	protected Thread getDistributorThread() {
		return m_distributorThread;
	}

	/**
	 * <p>
	 * Flag to indicate whether the distributor has been instructed to exit.
	 * </p>
	 *
	 * @return <b>True</b> if we are shutting down
	 */
	protected boolean isDistributorExit() {
		return m_distributorExit;
	}

	/**
	 * <p>
	 * Flag the distributor task to exit on its next loop iteration.
	 * </p>
	 */
	protected void setDistributorExit() {
		m_distributorExit = true;
	}

	/**
	 * <p>
	 * Set the logger to use.
	 * </p>
	 *
	 * @param logger The logger to use, or <b>null</b> to revert to the default
	 */
	public void setLogger(final CommonLogger logger) {

		try (final ReadWriteLock.LockState state = getChannelLock().lockForWrite()) {

			// The logger field is guarded by the channel lock rather than by a lock of its own.
			m_logger = logger != null ? logger : NullCommonLogger.INSTANCE;

		}

	}

	/**
	 * <p>
	 * Get the previously set logger.
	 * </p>
	 *
	 * @return The previously set logger
	 */
	public CommonLogger getLogger() {

		try (final ReadWriteLock.LockState state = getChannelLock().lockForRead()) {

			return m_logger;

		}

	}

	// -- Public interface: registration --

	/**
	 * <p>
	 * Register the given message producer for the specified message type and sub-type.
	 * </p>
	 *
	 * @param producer A message producer to add
	 * @param tenantId The tenant identifier to which the producer is associated, if any
	 *
	 * @return An optional registration handle to use for deregistration
	 *
	 * @see ClusterMessagingManager
	 * @see HasClusterMessageProducer
	 * @see #registerConsumer(HasClusterMessageConsumer, int, int, String)
	 */
	public RegistrationHandle registerProducer(final HasClusterMessageProducer<?> producer,
											   final String tenantId) {

		// A null producer registers nothing and returns a null handle.
		if (producer == null) {

			return null;

		}

		final MessageTypeKey key = new MessageTypeKey(producer.produces(),
													  tenantId);

		try (final ReadWriteLock.LockState state = getProducersLock().lockForWrite()) {

			if (isClosing()) {

				throw new IllegalStateException("Manager is closing");

			}
			// A later producer for the same key replaces the earlier one. ProducerHandle removes
			// whatever producer is under the key when it is called.
			getProducers().put(key,
							   producer);

		}

		return new ProducerHandle(key);

	}

	/**
	 * <p>
	 * Get the message producer for the given message type and sub-type (if any) registered to the given tenant.
	 * </p>
	 *
	 * @param messageType    The type of the registering message
	 * @param messageSubtype The sub-type of the registering message
	 * @param tenantId       The tenant to which the producer is registered
	 * @param messageClass   The class expected of the target producer
	 *
	 * @return An registered producer or <b>null</b> if a conforming one was not found
	 *
	 * @see HasClusterMessageProducer
	 * @see #registerProducer(HasClusterMessageProducer, String)
	 */
	@SuppressWarnings("unchecked")
	public <T extends ClusterMessage> HasClusterMessageProducer<? extends T> getProducer(final int messageType,
																						 final int messageSubtype,
																						 final String tenantId,
																						 final Class<? extends T> messageClass) {

		final MessageTypeKey key = new MessageTypeKey(HasClusterMessageProducer.getMonolithicType(messageType,
																								  messageSubtype),
													  tenantId);
		final HasClusterMessageProducer<?> producer;

		try (final ReadWriteLock.LockState state = getProducersLock().lockForRead()) {

			producer = getProducers().get(key);

		}

		// A producer whose message class is not assignable to messageClass is treated as absent,
		// and null is returned.
		if (producer != null && messageClass.isAssignableFrom(producer.getMessageClass())) {

			return (HasClusterMessageProducer<? extends T>)producer;

		}
		else {

			return null;

		}

	}

	/**
	 * <p>
	 * Register the given message consumer for the specified message type and sub-type.
	 * </p>
	 *
	 * @param consumer A message consumer to add
	 * @param type     Type of message the consumer will accept
	 * @param subtype  Sub-type of message the consumer will accept
	 * @param tenantId The tenant identifier to which the consumer is associated, if any
	 *
	 * @return An optional registration handle to use for deregistration
	 *
	 * @see ClusterMessagingManager
	 * @see HasClusterMessageConsumer
	 * @see #registerProducer(HasClusterMessageProducer, String)
	 */
	public RegistrationHandle registerConsumer(final HasClusterMessageConsumer<?> consumer,
											   final int type,
											   final int subtype,
											   final String tenantId) {

		final MessageTypeKey key = new MessageTypeKey(HasClusterMessageProducer.getMonolithicType(type,
																								  subtype),
													  tenantId);

		try (final ReadWriteLock.LockState state = getConsumersLock().lockForWrite()) {

			if (isClosing()) {

				throw new IllegalStateException("Manager is closing");

			}

			Collection<HasClusterMessageConsumer<?>> consumers = getConsumers().get(key);

			if (consumers == null) {

				consumers = new HashSet<>(CollectionUtil.getHashInitialCapacity(2));
				getConsumers().put(key,
								   consumers);

			}
			// The set holds each consumer once. Registering the same consumer twice for a key
			// keeps a single entry, which one unregister removes.
			consumers.add(consumer);

		}

		return new ConsumerHandle(key,
								  consumer);

	}

	/**
	 * <p>
	 * Add a channel for the given multi-cast group IP address and port. In general, this will result in creating the
	 * active channel instance and starting the thread which listens for incoming messages. It may also result in the
	 * starting of the distributor thread which will create a queue of messages to be sent to the configured consumers.
	 * </p>
	 *
	 * @param ipAddress      The multi-cast group IP address
	 * @param port           The multi-cast group port
	 * @param localIpAddress The local IP address
	 * @param localPort      The local port
	 *
	 * @return A registration handle to use for de-registration
	 *
	 * @throws SocketException if there is an error with the socket
	 * @throws IOException      if there is an error on the I/O streams
	 * @throws UnknownHostException if the peer host name cannot be resolved
	 *
	 * @see ClusterMessagingManager
	 * @see MessageChannel
	 */
	public RegistrationHandle registerChannel(final InetAddress ipAddress,
											  final int port,
											  final InetAddress localIpAddress,
											  final int localPort) throws SocketException,
																		  UnknownHostException,
																		  IOException {

		final ChannelKey key = new ChannelKey(ipAddress,
											  port);
		MessageChannel messageChannel;

		try (final ReadWriteLock.LockState state = getChannelLock().lockForWrite()) {

			if (isClosing()) {

				throw new IllegalStateException("Manager is closing");

			}

			messageChannel = getChannels().get(key);

			if (messageChannel == null) {

				messageChannel = new MessageChannel(ipAddress,
													port,
													localIpAddress,
													localPort,
													getLogger());
				getChannels().put(key,
								  messageChannel);

			}
			messageChannel.incUseCount();

			if (getDistributorThread() == null) {

				m_distributorThread = new Thread(new DistributorTask(),
												 "ClusterMessagingManager distributor thread");
				m_distributorThread.setDaemon(true);
				m_distributorThread.start();

			}

		}

		return new ChannelHandle(key);

	}

	/**
	 * <p>
	 * Send the message on the channel identified by the given handle.
	 * </p>
	 *
	 * @param registrationHandle A handle to the registered channel
	 * @param message            The message to send
	 *
	 * @throws IllegalArgumentException if the handle is not a channel handle or does not resolve to an active channel
	 *
	 * @see ClusterMessagingManager
	 * @see MessageChannel
	 */
	public void sendMessage(final RegistrationHandle registrationHandle,
							final ClusterMessage message) throws IllegalArgumentException {

		if (isClosing()) {

			throw new IllegalStateException("Manager is closing");

		}

		// Only handles returned by registerChannel are accepted. Consumer and producer handles are
		// rejected.
		if (!(registrationHandle instanceof ChannelHandle)) {

			throw new IllegalArgumentException("Multicast handle argument must be a handle returned from registerMulticastGroup");

		}

		MessageChannel messageChannel;

		try (final ReadWriteLock.LockState state = getChannelLock().lockForRead()) {

			messageChannel = getChannels().get(((ChannelHandle)registrationHandle).getKey());

		}

		if (messageChannel != null) {

			// The message is enqueued outside the channel lock, so a concurrent unregister may
			// close the channel after the lookup.
			messageChannel.enqueue(message);

		}
		else {

			throw new IllegalArgumentException("Multicast handle does not resolve to an active channel");

		}

	}

	/**
	 * <p>
	 * Register the message as an interrogatory and send it. The interrogatory identifier will be stored. During the
	 * given retention period, the manager will keep track of the response count of messages which respond to it.
	 * </p>
	 *
	 * @param registrationHandle A handle to the registered channel
	 * @param message            The message to send
	 * @param interrogatoryId    The interrogatory identifier
	 * @param retentionPeriod    The period of time to keep responses for
	 *
	 * @throws IllegalArgumentException if the handle is not a channel handle or does not resolve to an active channel
	 *
	 * @see ClusterMessagingManager
	 * @see MessageChannel
	 */
	public void sendInterrogatoryMessage(final RegistrationHandle registrationHandle,
										 final ClusterMessage message,
										 final String interrogatoryId,
										 final long retentionPeriod) {

		// The outgoing message carries the interrogatory identifier in its in-response-to field.
		// recordMessage counts received messages whose in-response-to matches a tracked
		// identifier.
		message.setInResponseTo(interrogatoryId);

		// The expiry is absolute, in epoch milliseconds. For example, a send at 1000 with a
		// retention of 500 expires at 1500.
		final Long expireTime = System.currentTimeMillis() + retentionPeriod;

		try (final ReadWriteLock.LockState state = getHousekeepingLock().lockForWrite()) {

			// Tracking is set up before the message is sent, so an early response is not dropped
			// as unknown. Sending the same identifier again resets its count to zero. If
			// sendMessage throws afterwards, the entry still stays until it expires.
			getInterrogatoriesResponses().put(interrogatoryId,
											  0);

			// Interrogatories that expire in the same millisecond share one list under one key.
			Collection<String> interrogatories = getInterrogatoriesRetention().get(expireTime);

			if (interrogatories == null) {

				interrogatories = new ArrayList<>(1);
				getInterrogatoriesRetention().put(expireTime,
												  interrogatories);

			}
			interrogatories.add(interrogatoryId);

			// A task is scheduled only when none is pending; an existing task finds this entry
			// through its own rescheduling. The first run is the retention period plus 30000 ms
			// away, e.g. 90000 ms for a 60000 ms retention.
			if (getHousekeepingTaskHandle() == null) {

				m_housekeepingTaskHandle = CommonThreadPool.getExecutor().schedule(new HousekeepingTask(),
																				   retentionPeriod + 30000,
																				   TimeUnit.MILLISECONDS);

			}

		}

		sendMessage(registrationHandle,
					message);

	}

	/**
	 * <p>
	 * Get the number of responses which have been received so far for the interrogatory.
	 * </p>
	 *
	 * @param interrogatoryId The interrogatory identifier
	 *
	 * @return The number of response or -1 if the given interrogatory identifier is not currently known
	 *
	 * @see #sendInterrogatoryMessage(RegistrationHandle, ClusterMessage, String, long)
	 */
	public int getInterrogatoryResponseCount(final String interrogatoryId) {

		final Integer responseCount;

		try (final ReadWriteLock.LockState state = getHousekeepingLock().lockForRead()) {

			responseCount = getInterrogatoriesResponses().get(interrogatoryId);

		}

		// A result of -1 means the identifier was never sent through sendInterrogatoryMessage or
		// has already been expired by housekeeping.
		return responseCount != null ? responseCount : -1;

	}

	/**
	 * <p>
	 * Get a collection of all cluster members which have either been configured locally or have responded through some
	 * inter-member communication.
	 * </p>
	 *
	 * @return A collection of all known cluster members
	 *
	 * @see #enqueue(ClusterMessageHolder)
	 */
	public Collection<? extends byte[]> getKnownClusterMembers() {

		// A TreeSet with ByteUtil.COMPARATOR merges addresses with equal bytes from both sources
		// into one entry. The two locks are taken one after the other, never nested. The returned
		// set is newly built on each call.
		final Collection<byte[]> members = new TreeSet<>(ByteUtil.COMPARATOR);

		try (final ReadWriteLock.LockState state = getHousekeepingLock().lockForRead()) {

			members.addAll(getMembersToTenants().keySet());

		}

		try (final ReadWriteLock.LockState state = getChannelLock().lockForRead()) {

			for (final MessageChannel channel : getChannels().values()) {

				members.add(channel.getSenderIp());

			}

		}

		return members;

	}

	/**
	 * <p>
	 * Get a collection of entries of tenant identifiers to a collection of message type counts that have been received
	 * for that tenant, plus an entry under {@link #KEY_ALL_TENANTS} with the counts summed over all tenants.
	 * </p>
	 *
	 * @return The counts of each message type observed from clustered members for each tenant
	 *
	 * @see #enqueue(ClusterMessageHolder)
	 * @see #getMessageCounts(String)
	 */
	public Collection<? extends Entry<? extends String, ? extends Collection<? extends ClusterMessageCount>>> getMessageCounts() {

		// The counts are copied under the housekeeping lock and processed outside it, because
		// getProducer below takes the producers lock. This avoids holding both locks at once.
		Map<String, Map<Integer, Long>> all = new HashMap<>();

		try (final ReadWriteLock.LockState state = getHousekeepingLock().lockForRead()) {

			for (final Entry<String, Map<Integer, Long>> entry : getTenantsToMessageCounts().entrySet()) {

				all.put(entry.getKey(),
						new HashMap<>(entry.getValue()));

			}

		}

		final Collection<Entry<String, Collection<ClusterMessageCount>>> allCounts = new ArrayList<>();
		final Map<Integer, ClusterMessageCount> wildCard = new HashMap<>();

		for (final Entry<String, Map<Integer, Long>> allEntry : all.entrySet()) {

			final Collection<ClusterMessageCount> tenantCounts = new ArrayList<>();

			for (final Entry<Integer, Long> tenantEntry : allEntry.getValue().entrySet()) {

				final int type = HasClusterMessageProducer.getTypeFromMonolithicType(tenantEntry.getKey());
				final int subtype = HasClusterMessageProducer.getSubtypeFromMonolithicType(tenantEntry.getKey());
				final HasClusterMessageProducer<? extends ClusterMessage> producer = getProducer(type,
																								 subtype,
																								 allEntry.getKey(),
																								 ClusterMessage.class);
				String messageDescription = null;

				if (producer != null) {

					messageDescription = producer.getMessageDescription();

				}
				tenantCounts.add(new ClusterMessageCount(type,
														 subtype,
														 messageDescription,
														 tenantEntry.getValue()));

				// The wildcard totals are keyed by monolithic type and sum each type across
				// tenants. For example, 3 from one tenant and 2 from another give 5 under
				// KEY_ALL_TENANTS. The description comes from whichever tenant is met first and
				// may be null.
				ClusterMessageCount cumulativeCount = wildCard.get(tenantEntry.getKey());

				if (cumulativeCount == null) {

					cumulativeCount = new ClusterMessageCount(type,
															  subtype,
															  messageDescription,
															  0L);
					wildCard.put(tenantEntry.getKey(),
								 cumulativeCount);

				}
				cumulativeCount.addToCount(tenantEntry.getValue());

			}
			allCounts.add(CollectionUtil.newEntry(allEntry.getKey(),
												  tenantCounts));

		}
		// The KEY_ALL_TENANTS entry is always appended. When nothing has been counted, it holds an
		// empty collection.
		allCounts.add(CollectionUtil.newEntry(KEY_ALL_TENANTS,
											  wildCard.values()));

		return allCounts;

	}

	/**
	 * <p>
	 * Obtain a collection of the unique message types which have been observed for the given tenant since house-keeping
	 * was started or last reset.
	 * </p>
	 *
	 * @param tenantId The tenant identifier for which to obtain the message types
	 *
	 * @return A collection of message types for which messages have been observed or an empty collection if no observed
	 *         messages for the given tenant exist
	 *
	 * @see #enqueue(ClusterMessageHolder)
	 * @see #getMessageCounts()
	 */
	public Collection<? extends ClusterMessageCount> getMessageCounts(final String tenantId) {

		Collection<ClusterMessageCount> messageCounts = null;

		// A tenant id that StringUtil.isDefined rejects gives an empty list. So does a tenant with
		// no recorded counts.
		if (StringUtil.isDefined(tenantId)) {

			Map<Integer, Long> tenantMessageCounts = null;

			try (final ReadWriteLock.LockState state = getHousekeepingLock().lockForRead()) {

				final Map<Integer, Long> counts = getTenantsToMessageCounts().get(tenantId);

				// Freeze the aggregate map while the coast is clear
				if (counts != null) {

					tenantMessageCounts = new HashMap<>(counts);

				}

			}

			if (tenantMessageCounts != null) {

				messageCounts = new ArrayList<>(tenantMessageCounts.size());

				for (final Entry<Integer, Long> entry : tenantMessageCounts.entrySet()) {

					final int type = HasClusterMessageProducer.getTypeFromMonolithicType(entry.getKey());
					final int subtype = HasClusterMessageProducer.getSubtypeFromMonolithicType(entry.getKey());
					final HasClusterMessageProducer<? extends ClusterMessage> producer = getProducer(type,
																									 subtype,
																									 tenantId,
																									 ClusterMessage.class);
					String messageDescription = null;

					if (producer != null) {

						messageDescription = producer.getMessageDescription();

					}
					messageCounts.add(new ClusterMessageCount(type,
															  subtype,
															  messageDescription,
															  entry.getValue()));

				}

			}

		}

		return messageCounts != null ? messageCounts : Collections.emptyList();

	}

	/**
	 * <p>
	 * Reset the historical housekeeping data which has been accumulated for "known cluster members", or message counts
	 * per tenant.
	 * </p>
	 *
	 * @see #resetHousekeeping(String)
	 */
	public void resetHousekeeping() {

		try (final ReadWriteLock.LockState state = getHousekeepingLock().lockForWrite()) {

			getTenantsToMessageCounts().clear();
			// Interrogatory tracking is not touched by either reset.
			getMembersToTenants().clear();

		}

	}

	/**
	 * <p>
	 * Reset the given tenant from the historical housekeeping data which has been accumulated. This will remove the
	 * tenant's per-message counts and remove the tenant from the "known cluster members" data.
	 * </p>
	 *
	 * @param tenantId The tenant identifier to remove from housekeeping data
	 *
	 * @see #resetHousekeeping()
	 */
	public void resetHousekeeping(final String tenantId) {

		if (StringUtil.isDefined(tenantId)) {

			try (final ReadWriteLock.LockState state = getHousekeepingLock().lockForWrite()) {

				getTenantsToMessageCounts().remove(tenantId);

				// A member keeps its entry even when its last tenant is removed, so it still
				// appears in getKnownClusterMembers.
				for (final Collection<String> tenants : getMembersToTenants().values()) {

					tenants.remove(tenantId);

				}

			}

		}

	}

	// -- Internal --
	/**
	 * <p>
	 * Record the given message from the designated machine.
	 * </p>
	 *
	 * @param senderIp The IP address of the cluster member sending the message
	 * @param message  The message to record
	 *
	 * @see #getMessageCounts(String)
	 * @see #getKnownClusterMembers()
	 */
	private void recordMessage(final byte[] senderIp,
							   final ClusterMessage message) {

		final String interrogatoryId = message.getInResponseTo();
		final String tenantId = message.getTenantId();

		try (final ReadWriteLock.LockState state = getHousekeepingLock().lockForWrite()) {

			// Sender addresses are byte arrays. The map's ByteUtil.COMPARATOR makes arrays with
			// equal contents reach the same entry.
			Collection<String> activeTenants = getMembersToTenants().get(senderIp);

			if (activeTenants == null) {

				activeTenants = new HashSet<>(CollectionUtil.getHashInitialCapacity(2));
				getMembersToTenants().put(senderIp,
										  activeTenants);

			}
			activeTenants.add(tenantId);

			// Only identifiers still being tracked are counted. Responses to unknown or expired
			// interrogatories are ignored.
			if (StringUtil.isDefined(interrogatoryId)) {

				final Integer responseCount = getInterrogatoriesResponses().get(interrogatoryId);

				if (responseCount != null) {

					getInterrogatoriesResponses().put(interrogatoryId,
													  responseCount + 1);

				}

			}

			// Every received message is counted, whether or not a consumer is registered for it.
			Map<Integer, Long> messageCounts = getTenantsToMessageCounts().get(tenantId);

			if (messageCounts == null) {

				messageCounts = new HashMap<>();
				getTenantsToMessageCounts().put(tenantId,
												messageCounts);

			}

			final Integer key = HasClusterMessageProducer.getMonolithicType(message.getType(),
																			message.getSubtype());
			final Long count = messageCounts.get(key);
			Long updatedCount;

			if (count == null) {

				updatedCount = 1L;

			}
			else {

				// Long is immutable, so the increment makes a new value. The put below is what
				// stores it.
				updatedCount = count;
				updatedCount++;

			}
			messageCounts.put(key,
							  updatedCount);

		}

	}

	// -- Protected interface --

	/**
	 * <p>
	 * Flag indicating the cluster messaging manager is closing.
	 * </p>
	 *
	 * @return <b>True</b> if closing
	 */
	protected boolean isClosing() {

		return m_closing;

	}

	/**
	 * <p>
	 * Explicitly close all referenced multi-cast channels. A graceful attempt to close all threads will be made. In
	 * order to enforce an immediate shutdown, pass a value of <b>true</b> to this method.
	 * </p>
	 * <p>
	 * After closing, all producers and consumers will be automatically unregistered.
	 * </p>
	 *
	 * @param force If <b>true</b> then force immediate close of all channels.
	 */
	public void close(final boolean force) {

		// The closing state lasts only for this call. The finally block resets the flag, so the
		// manager accepts registrations again afterwards.
		m_closing = true;

		//noinspection TryFinallyCanBeTryWithResources
		try {

			// The flag is set before the signal, so the distributor sees it once woken and leaves
			// its wait loop. The signal needs the distributor write lock because the condition
			// belongs to that lock.
			setDistributorExit();

			try (final ReadWriteLock.LockState state = getDistributorLock().lockForWrite()) {

				getDistributorAvailableWait().signal();

			}

			if (!force) {

				/*
				 * We don't want to hold locks while attempting to join with another thread. So grab it in a quick read
				 * lock and then attempt to join with it.
				 */
				final Thread localThread;

				try (final ReadWriteLock.LockState state = getDistributorLock().lockForRead()) {

					localThread = getDistributorThread();

				}

				if (localThread != null) {

					try {

						// The join waits at most MAX_WAIT (500 ms). If the distributor is still
						// busy after that, close carries on without it.
						localThread.join(MAX_WAIT);

					}
					catch (final InterruptedException e) {

						Thread.interrupted();

					}

				}

			}

			// Unregister all consumers and producers
			try (final ReadWriteLock.LockState state = getConsumersLock().lockForWrite()) {

				// Consumers and producers are cleared before the channels are closed.
				getConsumers().clear();

			}

			try (final ReadWriteLock.LockState state = getProducersLock().lockForWrite()) {

				getProducers().clear();

			}

			/*
			 * Collect the channels so that they can be joined outside of the channel lock.
			 */
			final Collection<MessageChannel> activeChannels = new ArrayList<>();

			try (final ReadWriteLock.LockState state = getChannelLock().lockForWrite()) {

				final Iterator<MessageChannel> iter = getChannels().values().iterator();

				while (iter.hasNext()) {

					final MessageChannel messageChannel = iter.next();

					activeChannels.add(messageChannel);
					// Each channel is removed whatever its use count. Outstanding channel handles
					// then no longer resolve, and sendMessage throws IllegalArgumentException for
					// them.
					iter.remove();

					try {

						messageChannel.close(force);

					}
					catch (final Throwable e) {

						// A failure closing one channel is logged, and the loop goes on closing
						// the rest.
						StackUtil.logThrowable("Unexpected error closing multicast channel " + messageChannel.getLoggableName(),
											   e,
											   getLogger());

					}

				}

			}

			if (!force) {

				for (final MessageChannel messageChannel : activeChannels) {

					// Each channel is joined outside the channel lock, for at most MAX_WAIT. With
					// force set, no join is attempted.
					messageChannel.join(MAX_WAIT);

				}

			}

			// Cancel the housekeeping task
			try (final ReadWriteLock.LockState state = getHousekeepingLock().lockForWrite()) {

				if (getHousekeepingTaskHandle() != null) {

					// cancel(true) may interrupt the housekeeping task if it is running at this
					// moment.
					getHousekeepingTaskHandle().cancel(true);
					m_housekeepingTaskHandle = null;

				}

			}

		}
		finally {

			m_closing = false;

		}

	}

	/**
	 * <p>
	 * Enqueue a message holder, which contains metadata about messages received via an attached multi-cast channel, to
	 * the distributor task, which will parcel it up for delivery to all pertinent consumers.
	 * </p>
	 *
	 * @param messageHolder The holder to enqueue
	 *
	 * @see ClusterMessagingManager
	 */
	void enqueue(final ClusterMessageHolder<?> messageHolder) {

		// A null holder is dropped and never queued.
		if (messageHolder != null) {

			try (final ReadWriteLock.LockState distributorState = getDistributorLock().lockForWrite()) {

				getDistributorQueue().add(messageHolder);
				// A single signal is enough because only the distributor thread waits on this
				// condition.
				getDistributorAvailableWait().signal();

			}

		}

	}

	// -- Inner classes --

	/**
	 * <p>
	 * Implementation of a registration handle for message consumers.
	 * </p>
	 */
	private class ConsumerHandle implements RegistrationHandle {

		private final MessageTypeKey m_registeredType;
		private final HasClusterMessageConsumer<?> m_consumer;

		/**
		 * <p>
		 * Constructor.
		 * </p>
		 *
		 * @param registeredType The key to the type registration
		 * @param consumer       The consumer to remove
		 */
		private ConsumerHandle(final MessageTypeKey registeredType,
							   final HasClusterMessageConsumer<?> consumer) {

			m_registeredType = registeredType;
			m_consumer = consumer;

		}

		@Override
		public void unregister() {

			try (final ReadWriteLock.LockState state = getConsumersLock().lockForWrite()) {

				final Collection<HasClusterMessageConsumer<?>> registeredConsumers = getConsumers().get(m_registeredType);

				if (registeredConsumers != null) {

					registeredConsumers.remove(m_consumer);

					// An empty set is dropped, so the distributor's lookup finds no entry rather
					// than an empty collection.
					if (registeredConsumers.isEmpty()) {

						getConsumers().remove(m_registeredType);

					}

				}

			}

		}

	}

	/**
	 * <p>
	 * Implementation of a registration handle for message producers.
	 * </p>
	 */
	private class ProducerHandle implements RegistrationHandle {

		private final MessageTypeKey m_key;

		/**
		 * <p>
		 * Constructor.
		 * </p>
		 *
		 * @param key The key to the registration
		 */
		private ProducerHandle(final MessageTypeKey key) {

			m_key = key;

		}

		@Override
		public void unregister() {

			try (final ReadWriteLock.LockState state = getProducersLock().lockForWrite()) {

				getProducers().remove(m_key);

			}

		}

	}

	/**
	 * <p>
	 * Implementation of a registration handle for message channels.
	 * </p>
	 */
	private class ChannelHandle implements RegistrationHandle {

		private final ChannelKey m_key;

		/**
		 * <p>
		 * Constructor.
		 * </p>
		 *
		 * @param key The channel key to remove
		 */
		private ChannelHandle(final ChannelKey key) {

			m_key = key;

		}

		/**
		 * <p>
		 * Get access to the registration key.
		 * </p>
		 *
		 * @return The channel key
		 */
		public ChannelKey getKey() {

			return m_key;

		}

		@Override
		public void unregister() {

			MessageChannel messageChannel;

			try (final ReadWriteLock.LockState state = getChannelLock().lockForWrite()) {

				messageChannel = getChannels().get(m_key);

				if (messageChannel != null) {

					// Only the unregister that takes the use count to zero or below removes the
					// channel. Other holders keep it open.
					if (messageChannel.decUseCount() <= 0) {

						getChannels().remove(m_key);

					}
					else {

						// Nulling the reference here means only a removed channel is closed below.
						messageChannel = null;

					}

				}

				// With no channels left nothing can enqueue, so the distributor is told to exit.
				// Here the distributor lock is taken inside the channel lock. The distributor task
				// never takes them the other way round, because it releases the distributor lock
				// before taking the channel lock.
				if (getChannels().isEmpty() && getDistributorThread() != null) {

					setDistributorExit();

					// Wake the distributor so that it exits gracefully
					try (final ReadWriteLock.LockState distributorState = getDistributorLock().lockForWrite()) {

						getDistributorAvailableWait().signal();

					}

				}

			}

			// Do not hold the lock on the channel list when attempting to close the group channel.
			if (messageChannel != null) {

				messageChannel.close(false);

			}

		}

	}

	/**
	 * <p>
	 * Task which pulls messages off the {@link #getDistributorQueue() distributor queue} and distributes them to the
	 * configured consumers.
	 * </p>
	 */
	private class DistributorTask implements Runnable {

		@Override
		public void run() {

			getLogger().logFiner("Distributor task for cluster messaging manager starting...");

			do {

				try {

					ClusterMessageHolder<?> holder = null;

					try (final ReadWriteLock.LockState state = getDistributorLock().lockForWrite()) {

						// The loop ends either with a message in hand or because the exit flag is
						// set. When the flag is set, any messages still queued are left
						// undelivered. awaitUninterruptibly means an interrupt never ends the
						// wait; only a signal does, either for a new message or with the flag set.
						while (!isDistributorExit() && (holder = getDistributorQueue().poll()) == null) {

							getDistributorAvailableWait().awaitUninterruptibly();

						}

						// This check comes after the poll, so waiters on the empty condition are
						// woken as soon as the last queued message has been taken, before that
						// message has been delivered.
						if (getDistributorQueue().isEmpty()) {

							getDistributorEmptyWait().signal();

						}

					}

					if (holder != null) {

						final ClusterMessage message = holder.getMessage();

						recordMessage(holder.getSenderIp(),
									  message);

						// This key must compare equal to the one registerConsumer builds from the
						// monolithic type and tenant, or the message reaches no consumer.
						final MessageTypeKey key = new MessageTypeKey(message.getType(),
																	  message.getSubtype(),
																	  message.getTenantId());
						Collection<HasClusterMessageConsumer<?>> consumers = null;

						try (final ReadWriteLock.LockState state = getConsumersLock().lockForRead()) {

							final Collection<HasClusterMessageConsumer<?>> registered = getConsumers().get(key);

							if (registered != null) {

								// The consumers are copied so the consumers lock is released
								// before any consumer code runs. A consumer may then register or
								// unregister without blocking on a lock held by this thread.
								consumers = new ArrayList<>(registered);

							}

						}

						if (!CollectionUtil.isEmpty(consumers)) {

							// Detailed per-message logging needs both FINEST logging and debug
							// mode to be enabled.
							if (getLogger().isLoggableFinest() && getLogger().isDebugMode()) {

								try (final LogMessageBuilder message2 = new LogMessageBuilder(Level.FINEST,
																							  getLogger())) {

									StringUtil.labelVerbose(message2,
															"Cluster messaging manager distributing message",
															0);
									StringUtil.toStringVerbose(message2,
															   "Type",
															   message.getType(),
															   1);
									StringUtil.toStringVerbose(message2,
															   "Sub-type",
															   message.getSubtype(),
															   1);
									StringUtil.toStringVerbose(message2,
															   "Tenant",
															   message.getTenantId(),
															   1);
									StringUtil.toStringVerbose(message2,
															   "Sender",
															   InetAddress.getByAddress(holder.getSenderIp()),
															   1);
									StringUtil.toStringLogDateVerbose(message2,
																	  "Sent time",
																	  holder.getSentTime(),
																	  1);
									StringUtil.toStringVerbose(message2,
															   "Number of consumers",
															   consumers.size(),
															   1);

								}

							}

							final Iterator<HasClusterMessageConsumer<?>> iter = consumers.iterator();

							// The exit flag is rechecked before each consumer, so a close or a
							// last-channel unregister can stop delivery partway through the list.
							while (!isDistributorExit() && iter.hasNext()) {

								@SuppressWarnings("unchecked")
								final HasClusterMessageConsumer<ClusterMessage> consumer = (HasClusterMessageConsumer<ClusterMessage>)iter.next();

								// A consumer registered for this type only receives messages whose
								// runtime class it accepts. Other consumers are skipped without
								// notice.
								if (consumer.getMessageClass().isAssignableFrom(message.getClass())) {

									consumer.consumeMessage(message);

								}

							}

						}
						else if (getLogger().isLoggableFinest()) {

							try (final LogMessageBuilder message2 = new LogMessageBuilder(Level.FINEST,
																						  getLogger())) {

								StringUtil.labelVerbose(message2,
														"Cluster messaging manager received message for which no consumer is registered",
														0);
								StringUtil.toStringVerbose(message2,
														   "Type",
														   message.getType(),
														   1);
								StringUtil.toStringVerbose(message2,
														   "Sub-type",
														   message.getSubtype(),
														   1);
								StringUtil.toStringVerbose(message2,
														   "Tenant",
														   message.getTenantId(),
														   1);
								StringUtil.toStringVerbose(message2,
														   "Sender",
														   InetAddress.getByAddress(holder.getSenderIp()),
														   1);
								StringUtil.toStringLogDateVerbose(message2,
																  "Sent time",
																  holder.getSentTime(),
																  1);

							}

						}

					}

				}
				catch (final Throwable e) {

					// A failure on one message, including a consumer throwing, is logged and the
					// loop goes on to the next message instead of ending the thread.
					StackUtil.logThrowable("Unexpected error in distributor task",
										   e,
										   getLogger());

				}

			}
			while (!isDistributorExit());

			/*
			 * We don't want any situation where a new channel is added and the distributor task exits at the same time.
			 */
			try (final ReadWriteLock.LockState state = getChannelLock().lockForWrite()) {

				m_distributorThread = null;
				// Clearing the exit flag lets a later registerChannel start a fresh thread that
				// does not exit on its first check.
				m_distributorExit = false;

			}

			getLogger().logFiner("Distributor task for cluster messaging manager exiting...");

		}

	}

	/**
	 * <p>
	 * Task which removes expired interrogatories from the housekeeping data sets.
	 * </p>
	 */
	private class HousekeepingTask implements Runnable {

		@Override
		public void run() {

			try (final LogMessageBuilder message = new LogMessageBuilder(Level.FINEST,
																		 getLogger())) {

				try {

					StringUtil.labelTerse(message,
										  "Housekeeping task for cluster messaging manager",
										  0);

					final long timeNow = System.currentTimeMillis();
					int count = 0;

					try (final ReadWriteLock.LockState state = getHousekeepingLock().lockForWrite()) {

						// Messages which have expired are stored in regions of the sorted map up to its timestamp.
						final Iterator<Entry<Long, Collection<String>>> iter = getInterrogatoriesRetention().subMap(0L,
																													timeNow + 1).entrySet().iterator();

						while (iter.hasNext()) {

							final Entry<Long, Collection<String>> expired = iter.next();

							for (final String interrogatoryId : expired.getValue()) {

								count++;
								getInterrogatoriesResponses().remove(interrogatoryId);

							}

							iter.remove();

						}

						// The handle is cleared under the housekeeping write lock.
						// sendInterrogatoryMessage holds the same lock while it adds an entry and
						// checks the handle. It therefore either sees a handle, and its entry is
						// picked up by this reschedule, or sees null and schedules a new task.
						if (!getInterrogatoriesRetention().isEmpty()) {

							// All keys up to timeNow were just removed, so the first remaining key
							// is the next expiry and the delay is positive. For example, a next
							// expiry of 1500 at timeNow 1000 gives a delay of 500 ms.
							final long delay = getInterrogatoriesRetention().tailMap(timeNow).firstKey() - timeNow;

							CommonThreadPool.getExecutor().schedule(this,
																	delay,
																	TimeUnit.MILLISECONDS);

						}
						else {

							// Do this in the same breath that we determine there is no more expiry work to do
							m_housekeepingTaskHandle = null;

						}

					}

					//noinspection ConstantConditions
					if (count > 0) {

						StringUtil.toStringVerbose(message,
												   "Number of expired messages removed",
												   count,
												   1);

					}
					else {

						StringUtil.messageVerbose(message,
												  "No expired messages found",
												  1);

					}

				}
				catch (final Throwable e) {

					StackUtil.logThrowable(message,
										   "Unexpected error in housekeeping task",
										   e,
										   1);

				}

			}

		}

	}

}
