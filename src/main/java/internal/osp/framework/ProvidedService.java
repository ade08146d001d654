package internal.osp.framework;

/**
 * <p>
 * The <code>ProvidedService</code> value enumeration lists the kinds of service that can be provided.
 * </p>
 * 
 */

public enum ProvidedService
    {
    /** The authentication service */

    Authentication,

    /** The administration service */

    Administration,

    /** The Logging service */

    Logging,

    /** The failover service */

    Failover,

    /** The cluster management service */

    ClusterManagement,

    /** Any other service */

    Other;
    }
