package internal.osp.framework.net;

import internal.atlaslite.jcce.net.Origin;

/**
 * This interface is implemented by classes that contain an Origin whitelist.
 */
public interface HasOriginWhitelist {

    /**
     * Test whether the specified origin is white-listed for this client.
     * <p>
     * @param origin The origin; non-null.
     * @return true if allowed, false otherwise.
     */
    public boolean isOriginAllowed(final Origin origin);

}
