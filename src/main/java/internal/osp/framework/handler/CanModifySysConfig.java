package internal.osp.framework.handler;

/**
 * Interface for handlers to implement to indicate if they modify the system configuration.
 */
public interface CanModifySysConfig {

    /**
     * This returns true if handling the request changes the system configuration.
     */
    boolean isModifiesSysConfig();

}
