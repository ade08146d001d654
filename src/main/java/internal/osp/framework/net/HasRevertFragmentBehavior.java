package internal.osp.framework.net;

/**
 * This interface is implemented by instances that want to create a cleaner view for end-users
 * by hiding parameters on the URL fragment.
 */
public interface HasRevertFragmentBehavior {

    /**
     * Is this client enabled to have the URI fragment minimized by the end-user pages?
     * <p>
     * @return boolean
     */
    public boolean isRevertFragmentBehavior();

}
