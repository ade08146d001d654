package internal.osp.framework.handler;

import internal.osp.framework.OSPService;

/**
 * Abstract base class for all handlers for OSP service requests.  This exists mainly to allow the type of the current OSP service
 * associated with the request to be statically known.
 *
 * @param <T> The OSP service type that this handler can handle.  Note that subclasses may narrow this down further to a concrete type.
 */
public abstract class ServiceRequestHandler<T extends OSPService<?>> extends OSPRequest<T> implements HasRequestHandler {

    /**
     * Create a new instance.
     *
     * @param service   The OSP service to be handled.
     */
    public ServiceRequestHandler(T service){
        // The service is passed in by the caller, whereas OSPHandler takes it from the
        // thread-local request context.
        super(service);
    }
}
