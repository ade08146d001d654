/*
 * Concrete builder for EndpointData that binds the self type to itself, so inherited setters
 * chain; each constructor just delegates to its base counterpart.
 */
package internal.osp.framework.handler;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.osp.common.audit.EventDescription;

/**
 * Builder for {@link EndpointData} instances.
 *
 * @see  AbstractEndpointDataSpecifier
 */
public class EndpointDataSpecifier extends AbstractEndpointDataSpecifier<EndpointDataSpecifier> {

    public EndpointDataSpecifier() {
        super();
    }

    public EndpointDataSpecifier(EndpointDataSpecifier orig){
        super(orig);
    }

    public EndpointDataSpecifier(EndpointData endpointData) throws CoreRequestException{
        super(endpointData);
    }

    /**
     * Only the XDAS fields are copied; roles and methods stay unset and CORS handling becomes
     * DEFAULT.
     */
    public EndpointDataSpecifier(EventDescription desc){
        super(desc);
    }
}
