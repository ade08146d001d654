package internal.osp.framework.handler;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.framework.OSPConstants;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.roles.OSPRole;

import java.util.Collection;
import java.util.Collections;

/**
 * Identifies an OSP handler that includes functionality for specifying its XDAS-specific data.
 */
public interface HasRequiredAuthorization extends HasBuildString, HasLoggableName {

    /**
     * Used when the handler is restricted to an IDP or tenant administrator.
     */
    Collection<? extends OSPRole> ADMINISTRATORS =
            CollectionUtil.finalCollection(new OSPRole[]{OSPConstants.ROLE_IDP_ADMINISTRATOR, OSPTenant.ROLE_TENANT_ADMINISTRATOR});
    /**
     * Used when the handler is restricted to an IDP administrator.
     */
    Collection<? extends OSPRole> SYSTEM_ADMINISTRATOR = Collections.singleton(OSPConstants.ROLE_IDP_ADMINISTRATOR);

    /**
     * Used when the handler is allowed if the caller is authenticated, meaning that it has at least one role.
     */
    Collection<? extends OSPRole> AUTHENTICATION = Collections.singleton(OSPConstants.ANY_ROLE);

    /**
     * Used when the handler is allowed whether the caller is authenticated or unauthenticated.
     */
    Collection<? extends OSPRole> NO_AUTHENTICATION = Collections.emptyList();

    /**
     * Gets the Endpoint data for XDAS and security information
     *
     * @return The EndpointData for the request handler
     *
     * @throws CoreRequestException If the input record has data that cannot be loaded (e.g., a referenced role does not exist).
     */
    EndpointData getEndpointData() throws CoreRequestException;

}
