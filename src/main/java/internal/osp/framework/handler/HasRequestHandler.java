package internal.osp.framework.handler;

import internal.atlaslite.jcce.exception.CoreRequestException;

/**
 * An OSP request handler that returns a {@link EndpointData}.
 */
public interface HasRequestHandler extends HasRequiredAuthorization {

    /**
     * Handles the request.
     *
     * @throws CoreRequestException If a problem occurs
     */
    void handleRequest() throws CoreRequestException;

    /**
     * Called when this handler is done processing the request and will no longer be used.
     *
     * <p>For most handler types, implementation of this method is optional and the method can be safely ignored.  For some handler
     * types, however, a delegate handler is created to handle the request, at which time that handler must be closed.  This is done by
     * overriding this method to close said handler as needed.</p>
     *
     * <p>After calling this method, client code should no longer use this object for any purpose.</p>
     */
    void close();
}
