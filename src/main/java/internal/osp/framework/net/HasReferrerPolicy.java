package internal.osp.framework.net;

import internal.atlaslite.jcce.net.ReferrerPolicy;

/**
 * This interface is implemented by classes that contain referer policy settings.
 */
public interface HasReferrerPolicy {

    /**
     * Get the referrer policy to apply on any HTTP responses sent to parties that
     * are interacting with this item.
     * <p>
     * @return ReferrerPolicy.
     */
    public ReferrerPolicy getReferrerPolicy();

}
