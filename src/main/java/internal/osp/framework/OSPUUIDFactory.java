package internal.osp.framework;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreLimitExceededException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.ThrottledCommonLogger;
import internal.atlaslite.jcce.pool.thread.CommonThreadPool;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.uuid.UUIDFactory;
import internal.atlaslite.jcce.util.uuid.UUIDVersion;
import internal.osp.framework.configuration.persistence.PersistentStorage;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.configuration.schema.base.CFGOUUIDFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * <p>
 * The <code>OSPUUIDFactory</code> class wraps a {@link UUIDFactory} instance, using the tenant's configuration and
 * facilities. This means:
 * </p>
 * 
 * <ol>
 * <li>For Version 1 UUIDs, using a configured hardware address, or the hardware address of the network interface of a
 * configured HTTP interface.
 * 
 * <li>Using the tenant configuration to get the HTTP interface and storage provider assigned to the factory.
 * 
 * <li>Using the tenant's assigned storage provider to persist UUID generator state.
 * </ol>
 * 
 */

class OSPUUIDFactory
    {
    /** The name of the {@link PersistentStorage} property to which UUID Factory state is saved */

    private static final String PROP_UUID_FACTORY_STATE = "uuid.factory.state"; //$NON-NLS-1$

    /** The name of the {@link PersistentStorage} property to which UUID version is saved */

    private static final String PROP_UUID_VERSION = "uuid.version"; //$NON-NLS-1$

    /** The name of the {@link PersistentStorage} property to which a Version 1 hardware address is saved */

    private static final String PROP_UUID_V1_ADDRESS = "uuid.v1.addr"; //$NON-NLS-1$

    /** The frequency (in ms) at which repeated "Saving UUID factory state to persistent storage" messages are emitted */

    private static final long LOGGER_MSG_FREQUENCY = 600000L;

    /** The interval (in ms) at which the state task is initially invoked */

    private static final long INITIAL_WRITE_STATE_DELAY = 1000;

    /** The message emitted when the UUID state is written */

    private static final String MSG_WRITE_STATE = "Saving UUID factory state to persistent storage"; //$NON-NLS-1$

    //******************************************************************************************************************
    // Private Member Variables
    //******************************************************************************************************************

    /** The tenant with which this <code>OSPUUIDFactory</code> is associated */

    private final OSPTenant m_tenant;

    /** The UUID factory that backs this class */

    private final UUIDFactory m_factory;

    /** The persistent storage provider used by this <code>OSPUUIDFactory</code> instance */

    private final PersistentStorage m_storage;

    /**
     * The task that invokes {@link UUIDFactory#getState()} at the configured interval and saves the value to the
     * storage provider if it has changed since the last invocation.
     */

    private final ScheduledFuture<?> m_stateTask;

    /** Set when this <code>OSPUUIDFactory</code> has been shut down */

    private boolean m_shutdown;

    //******************************************************************************************************************
    // Constructor
    //******************************************************************************************************************

    /**
     * <p>
     * Construct a new <code>OSPUUIDFactory</code> object instance.
     * </p>
     * 
     * @param tenant
     *        The tenant with which to associate the new factory
     * 
     * @throws CoreInitializationException
     *         if the factory cannot be initialized
     */

    OSPUUIDFactory(final OSPTenant tenant) throws CoreInitializationException
        {
        CFGOUUIDFactory config;
        PersistentStorage storage;
        UUIDFactory factory;

        // Save tenant reference and any necessary lookups.

        m_shutdown = false;
        m_tenant = tenant;

        // Get the configuration data for the factory. If it's disabled, ignore it and use defaults.

        config = tenant.getTenantConfiguration().getUUIDFactoryConfig();

        // A disabled configuration is replaced by a default CFGOUUIDFactory rather than failing,
        // so the rest of the constructor always has a version, storage ref and write interval to
        // read. The substitution is logged at CONFIG level with the defaults used.
        if (!config.isEnabled())
            {
            config = new CFGOUUIDFactory();

            try (LogMessageBuilder lmb = new LogMessageBuilder(Level.CONFIG, tenant.getLogging()))
                {
                StringUtil.labelTerse(lmb, "Configured UUID factory is disabled; using default", 0); //$NON-NLS-1$
                StringUtil.toStringAbbreviatedTerse(lmb, "Tenant", tenant, 1); //$NON-NLS-1$
                StringUtil.toStringTerse(lmb, config, 1);
                }
            }

        // If the version we're using requires state persistence, get access to the persistent state provider.

        storage = null;

        String previousState = null;
        byte[] hwAddr = null;

        // Storage is only obtained for versions that need persisted state. For every other version
        // m_storage stays null and no state task is scheduled.
        if (UUIDFactory.doesVersionRequireState(config.getVersion()))
            {
            // Get the storage used to persist factory state, and cache this as the current state. If the previous state
            // was saved using a different version, we'll just ignore it.

            storage = tenant.getStorageProvider(config.getStorageProviderRefId());

            // A state-requiring version with an unknown storage ref fails construction; it never
            // falls back to running without persistence.
            if (storage == null)
                throw new CoreInitializationException("Configured storage provider not found: " + config.getStorageProviderRefId()); //$NON-NLS-1$

            try
                {
                previousState = storage.getStringValue(PROP_UUID_FACTORY_STATE);

                // The saved version decides whether the saved state may be resumed. The check
                // below discards state that was written under another version.
                final UUIDVersion version = UUIDVersion.V5.fromXml(storage.getStringValue(PROP_UUID_VERSION));

                // The previous state is kept only if it was saved under Version 5 or under the configured version.

                if ((version != UUIDVersion.V5) && (version != config.getVersion()))
                    previousState = null;

                }
            catch (IOException ex)
                {
                throw new CoreInitializationException("Error reading saved UUID factory state", ex); //$NON-NLS-1$
                }

            // Save the new (or sole) UUID version.

            try
                {
                // The configured version is written on every start, even when the previous state
                // was discarded. The next start then compares against this run's version.
                storage.setValue(PROP_UUID_VERSION, config.getVersion().toXml());
                }
            catch (IOException ex)
                {
                throw new CoreInitializationException("Error writing UUID version", ex); //$NON-NLS-1$
                }

            }

        // If we're using version 1, we need the hardware address, which we get from the configuration, from the
        // configured HTTP interface, or leave to the UUID factory to decide.

        if (config.getVersion() == UUIDVersion.V1)
            {
            // If no hardware address was configured, try getting one from the indicated HTTP interface.

            hwAddr = config.getHardwareAddress();

            // A configured hardware address takes precedence. The HTTP interface is consulted only
            // when no address is configured and an interface ref id is defined.
            if (ArrayUtil.isEmpty(hwAddr) && StringUtil.isDefined(config.getHttpInterfaceRefId()))
                {
                final CFGOHTTPInterface iface = tenant.getTenantConfiguration().getHTTPInterface(config.getHttpInterfaceRefId());

                if (iface == null)
                    throw new CoreInitializationException("Configured HTTP interface not found: " + config.getHttpInterfaceRefId()); //$NON-NLS-1$

                // getHardwareAddr never returns null, so from here hwAddr is null only when
                // nothing was configured and no interface was named.
                hwAddr = getHardwareAddr(iface);

                }

            // If we cached a previous state, make sure that it's for the same hardware address we have now. If not,
            // we can't use it.

            if (StringUtil.isDefined(previousState))
                {
                // Only reached when previousState is defined, which requires the storage lookup
                // above to have succeeded, so storage is non-null here.
                byte[] oldHwAddr = null;

                try
                    {
                    final String oldValue = storage.getStringValue(PROP_UUID_V1_ADDRESS);

                    if (StringUtil.isDefined(oldValue))
                        {
                        try
                            {
                            // A stored value that is not valid Base64 is treated as absent,
                            // leaving oldHwAddr null.
                            oldHwAddr = Base64Util.decode(oldValue);
                            }
                        catch (final IllegalArgumentException e)
                            {
                            // Ignore invalid values
                            }
                        }
                    }
                catch (IOException ex)
                    {
                    throw new CoreInitializationException("Error reading previous hardware address", ex); //$NON-NLS-1$
                    }

                // Arrays.equals compares contents and treats two nulls as equal. If no address was
                // used on either run, the state is kept; an address on only one side discards it.
                if (!Arrays.equals(hwAddr, oldHwAddr))
                    previousState = null;
                }

            // If we have state, create a factory to resume.

            if (StringUtil.isDefined(previousState))
                {
                factory = UUIDFactory.getInstance(previousState);
                }
            else
                {
                // Initialize our storage for this entry.

                try
                    {
                    String hwAddrBase64 = null;

                    if (!ArrayUtil.isEmpty(hwAddr))
                        hwAddrBase64 = Base64Util.encode(hwAddr);

                    // Written even when hwAddrBase64 is null, so a later start without an address
                    // matches this run and can resume.
                    storage.setValue(PROP_UUID_V1_ADDRESS, hwAddrBase64);
                    }
                catch (IOException ex)
                    {
                    throw new CoreInitializationException("Error writing explicitly-specified hardware address"); //$NON-NLS-1$
                    }

                if (hwAddr != null)
                    factory = UUIDFactory.getInstance(config.getVersion(), hwAddr);
                else
                    factory = UUIDFactory.getInstance(config.getVersion());

                }

            }
        else
            {
            // Create a new instance of the configured type. We don't need interface information.

            if (StringUtil.isDefined(previousState))
                factory = UUIDFactory.getInstance(previousState);
            else
                factory = UUIDFactory.getInstance(config.getVersion());

            }

        // Cache instance data

        m_factory = factory;
        m_storage = storage;

        // If we have storage, schedule the task that writes UUID Factory state at the configured interval. If the current
        // state is the same as the old state, then the write operation will be skipped.

        ScheduledFuture<?> stateTask;

        stateTask = null;

        // Scheduled only when storage exists. The first run is after 1000 ms and later runs use
        // the configured interval. Each delay counts from the end of the previous run, so writes
        // never overlap.
        if (getStorage() != null)
            stateTask = CommonThreadPool.getExecutor().scheduleWithFixedDelay(new StateTask(previousState), INITIAL_WRITE_STATE_DELAY, config.getWriteStateInterval(), TimeUnit.MILLISECONDS);

        m_stateTask = stateTask;

        }

    /**
     * <p>
     * Get the hardware address bytes from the specified {@link CFGOHTTPInterface} instance's IP address.
     * </p>
     * 
     * @param iface
     *        The interface whose hardware address should be returned; this method assumes without checking that it isn't
     *        <code>null</code>.
     * 
     * @return The specified interface's hardware address bytes; this method guarantees a non-<code>null</code> return
     *         value.
     * 
     * @exception CoreInitializationException
     *            if the hardware address bytes cannot be retrieved.
     */

    private static byte[] getHardwareAddr(final CFGOHTTPInterface iface) throws CoreInitializationException
        {
        InetAddress ipAddr;

        // Get the address from the configured IP address, or otherwise from the domain name.

        try
            {
            // A configured IP address wins over the domain name. The name is resolved only when no
            // IP address is set.
            if (StringUtil.isDefined(iface.getIpAddress()))
                {
                ipAddr = InetAddress.getByName(iface.getIpAddress());
                }
            else if (StringUtil.isDefined(iface.getDomainName()))
                {
                ipAddr = InetAddress.getByName(iface.getDomainName());

                }
            else
                {
                // Thrown inside the try, but it is not an UnknownHostException, so it propagates
                // unchanged instead of being rewrapped below.
                throw new CoreInitializationException("Unexpected error: neither IP address nor domain name is configured for HTTP interface: " + iface.getId()); //$NON-NLS-1$
                }

            }
        catch (final UnknownHostException ex)
            {
            throw new CoreInitializationException("Unable to resolve HTTPInterface: " + iface.getId(), ex); //$NON-NLS-1$
            }

        // Use the IP address to get a network interface and then retrieve its hardware address.

        try
            {
            final NetworkInterface netIface = NetworkInterface.getByInetAddress(ipAddr);
            final byte[] hwAddr;

            // getByInetAddress returns null when no local interface owns the address.
            // getHardwareAddress returns null when the interface has no hardware address or it
            // cannot be read. Both cases fail construction.
            if ((netIface == null) || ((hwAddr = netIface.getHardwareAddress()) == null))
                throw new CoreInitializationException("Unable to obtain network interface for address " + ipAddr); //$NON-NLS-1$

            return hwAddr;
            }
        catch (final SocketException ex)
            {
            throw new CoreInitializationException("Unable to obtain network interface for address " + ipAddr, ex); //$NON-NLS-1$
            }

        }

    //******************************************************************************************************************
    // Internal Accessors
    //******************************************************************************************************************

    /**
     * <p>
     * Get the tenant with which this <code>OSPUUIDFactory</code> is associated.
     * </p>
     * 
     * @return The tenant with which this <code>OSPUUIDFactory</code> is associated.
     */

    protected OSPTenant getTenant()
        {
        return m_tenant;
        }

    /**
     * <p>
     * Get the factory operating underneath this class's public methods.
     * </p>
     * 
     * @return The factory operating underneath this class's public methods.
     */

    protected UUIDFactory getFactory()
        {
        return m_factory;
        }

    /**
     * <p>
     * Get the persistent storage provider by which UUID state is saved.
     * </p>
     * 
     * @return The persistent storage provider by which UUID state is saved. This method returns <code>null</code> if the
     *         configured UUID version does not require state.
     */

    protected PersistentStorage getStorage()
        {
        return m_storage;
        }

    //******************************************************************************************************************
    // API
    //******************************************************************************************************************

    /**
     * <p>
     * Get a new UUID value. Note that this method may block indefinitely.
     * </p>
     * 
     * @return A new UUID value.
     * 
     * @exception IllegalStateException
     *            if the method is interrupted while it waits for a UUID value to be available, or if the factory is
     *            shut down while waiting. On interruption the {@link InterruptedException} is wrapped as the "cause".
     */

    public byte[] newUUID()
        {
        // Retry until a UUID value is available or the factory is shut down.

        while (!isShutdown())
            {
            try
                {
                return getFactory().newUUID();
                }
            catch (final CoreLimitExceededException ex)
                {
                try
                    {
                    Thread.sleep(1);
                    }
                catch (final InterruptedException ex2)
                    {
                    Thread.interrupted();

                    throw new IllegalStateException("Thread interrupted while waiting for UUID availability", ex2); //$NON-NLS-1$
                    }

                }

            }

        // Reached only when the factory is shut down.

        throw new IllegalStateException("UUID factory shutdown while waiting for UUID availability"); //$NON-NLS-1$
        }

    /**
     * <p>
     * Shut down this UUID factory. Once this completes, this UUID factory is no longer usable.
     * </p>
     */

    public void shutdown()
        {
        // Ensure that the state task does not re-run. If it is running, we don't want to interfere with it, but we want
        // to make sure that its state value gets saved, so afterwards we'll imitate its operation.

        if (m_stateTask != null)
            {
            // cancel(false) never interrupts a running save. The wait below only applies when the
            // task can neither be cancelled nor is already done.
            if (!m_stateTask.cancel(false) && !m_stateTask.isDone())
                {
                // The task could not be cancelled and is not done; wait briefly for it.

                synchronized (m_stateTask)
                    {
                    try
                        {
                        // The wait is bounded by INITIAL_WRITE_STATE_DELAY, i.e. at most 1000 ms,
                        // so shutdown cannot hang on the state task.
                        m_stateTask.wait(INITIAL_WRITE_STATE_DELAY);
                        }
                    catch (final InterruptedException ex)
                        {
                        Thread.interrupted();

                        throw new IllegalStateException("Thread interrupted while waiting for state task completion"); //$NON-NLS-1$
                        }

                    }

                }

            // Run one last time to save the latest state.
            //
            // Note the last state is null, so the write is not skipped because of a matching previous state.

            new StateTask(null).run();
            }

        // Note we are shut down

        m_shutdown = true;
        }

    /**
     * <p>
     * Determine whether this factory has been shut down.
     * </p>
     * 
     * @return <code>true</code> if this factory has been shut down, <code>false</code> if not.
     */

    public boolean isShutdown()
        {
        return m_shutdown;
        }

    //******************************************************************************************************************
    // Internal Classes
    //******************************************************************************************************************

    /**
     * <p>
     * The <code>StateTask</code> class checks the UUID factory's state and writes it to persistent storage if it
     * changed.
     * </p>
     * 
     */

    private class StateTask implements Runnable
        {
        //**************************************************************************************************************
        // Private Member Variables
        //**************************************************************************************************************

        /** The logger we use to emit messages while reporting on our progress */

        private final ThrottledCommonLogger m_logger;

        /** The previous saved state, or <code>null</code> if none */

        private String m_lastState;

        //**************************************************************************************************************
        // Constructor
        //**************************************************************************************************************

        /**
         * <p>
         * Construct a new <code>StateTask</code> object instance.
         * </p>
         * 
         * @param lastState
         *        The last state written to storage, or <code>null</code> if none.
         */

        private StateTask(final String lastState)
            {
            // Each StateTask has its own throttled logger. The save message is emitted at most
            // once per 600000 ms (10 minutes) per task, however short the write interval is.
            m_logger = new ThrottledCommonLogger(getTenant().getLogging());

            m_logger.registerFrequency(MSG_WRITE_STATE, LOGGER_MSG_FREQUENCY);

            m_lastState = lastState;
            }

        //**************************************************************************************************************
        // Runnable Implementation
        //**************************************************************************************************************

        /**
         * @see Runnable#run()
         */

        @Override
        public void run()
            {
            // Re-fetch the state and see if it's changed. If it has, we save it. If it hasn't, we don't.

            try
                {
                final String state = getFactory().getState();

                // m_lastState is updated only after a successful write. A failed write is
                // therefore retried on the next run.
                if (!StringUtil.areReferencesEqual(state, m_lastState))
                    {
                    m_logger.log(Level.FINEST, MSG_WRITE_STATE);

                    getStorage().setValue(PROP_UUID_FACTORY_STATE, getFactory().getState());

                    m_lastState = state;
                    }

                }
            catch (final Throwable t)
                {
                StackUtil.logThrowable("Unexpected error while saving UUID factory state", t, getTenant().getLogging()); //$NON-NLS-1$
                }

            }

        }

    }
