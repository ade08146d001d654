package internal.osp.framework.handler;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.audit.EventDescription;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.roles.OSPRole;

import java.util.Collection;

/**
 * Data for API endpoints, which also includes data concerns around XDAS event logging.
 *
 * <p>The particular data specified here serves a variety of purposes, including:</p>
 * <ul>
 *     <li>Identify a particular method (varies depending on the type of handler; see below).</li>
 *     <li>Emit XDAS (see {@link #getEventName()} and {@link #getEventDescription()}).</li>
 *     <li>Enforce access control, including both roles and HTTP request methods.</li>
 * </ul>
 *
 * <p>Some concerns will apply only to certain types of handlers.  A given implementation class of this test will generally be restricted to
 * being used with a single type of handler.  In particular, <i>endpoint</i> principal handlers will supply {@link #getName()}, while the
 * other types will not (the results of {@link #getName()} are to be ignored in such cases).  Additionally, any data-driven implementations of
 * this class may wish to only consider said data for a specific type of handler, in which case they should block attempting to create
 * instances when the the type is not supported by the input record; this allows for differing data structures (and validation rules) to apply
 * to said data for different handler types, without needing to fork the whole data handling.</p>
 */
public class EndpointData extends EventDescription {

    /**
     * This is a sentinel endpoint name; buildString leaves the Name line out when the name equals
     * it.
     */
    public static final String NO_NAME = "{$no-name}";
    public static final String ANY_NAME = "*";

    /**
     * Cross-Origin Resource Sharing handling options.
     */
    public enum CorsHandling {
        /**
         * Default behavior across an OSP SaaS service (i.e., for the tenant) if unspecified.  This represents CORS enabled with no further
         * restrictions.
         */
        DEFAULT,
        /**
         * If the API is normally configured to allow CORS for all domains, this restricts access to only the OSP SaaS tenant domain URL for the
         * given request.  If set and the API is not normally configured to allow CORS, this becomes equivalent to {@link #DEFAULT}.
         */
        DEFAULT_ORIGIN_RESTRICTED,
        /**
         * CORS is explicitly disabled.
         */
        NOT_ALLOWED,
        /**
         * CORS normally follows the modular OSP SaaS ID / tenant SAAS ID configuration, but the service handler is free to set specific
         * headers.
         */
        HANDLER_EXPLICIT
    }

    /**
     * The fields are final, but the collections are the specifier's live read-only views, so they
     * follow later changes made through that specifier.
     */
    private final String m_name;
    private final Collection<? extends OSPRole> m_requiredAuthorization;
    private final boolean m_otherAuthorization;
    private final boolean m_userRequest;
    private final Collection<? extends HttpUtil.HttpMethod> m_allowedMethods;
    private final CorsHandling m_corsHandling;

    /**
     * Construct an instance from an instance of {@link AbstractEndpointDataSpecifier}.
     *
     * @param specifier The specifier to use.
     *
     * @throws NullPointerException If the parameter is {@code null}.
     */
    public EndpointData(AbstractEndpointDataSpecifier<?> specifier) {
        // When the specifier has no defined event name, one is derived from the taxonomy. This
        // must be done inline because the super call has to be the first statement.
        super(specifier.getTaxonomy(), StringUtil.isDefined(specifier.getEventName()) ? specifier.getEventName() :
                OSPLogging.getEventName(specifier.getTaxonomy()), specifier.getEventDescription());
        m_name = specifier.getName();
        // This keeps the specifier's view and does not copy it; when no roles were ever set, it is
        // NO_AUTHENTICATION.
        m_requiredAuthorization = specifier.getRequiredAuthorization();
        m_userRequest = specifier.isUserRequest();
        m_allowedMethods = specifier.getAllowedMethods();
        m_corsHandling = specifier.getCorsHandling();
        m_otherAuthorization = specifier.hasOtherAuthorization();
    }

    /**
     * Gets the name of the API endpoint; set only for endpoint principal handlers.
     *
     * @return  The name of the API endpoint, or {@code null} if it is not needed.
     */
    public String getName() {
        return m_name;
    }

    /**
     * Gets the roles that must be granted to the requester to authorize it for the API endpoint; if empty, no roles are necessary to authorize.
     *
     * @return The roles that must be granted to the requester to authorize it for the API endpoint.
     *
     * @see AbstractEndpointDataSpecifier#setRequiredAuthorization(Collection)
     */
    public Collection<? extends OSPRole> getRequiredAuthorization() throws CoreRequestException {
        // Callers must handle CoreRequestException even though this implementation only returns
        // the stored field.
        return m_requiredAuthorization;
    }

    /**
     * Identifies whether the endpoint requires privileges for a functional area defined outside of IDP.
     *
     * @return  {@code true} if there are privileges required from outside of IDP (e.g., access control permissions required by some
     *          application based on IDP).  This does not include client role requirements.
     */
    public boolean hasOtherAuthorization() {
        return m_otherAuthorization;
    }

    /**
     * Identifies whether the endpoint is for a user or tool (such as a swagger testing tool).
     *
     * @return True if the endpoint is for a user.
     */
    public boolean isUserRequest(){
        return m_userRequest;
    }

    /**
     * Gets the HTTP methods that the API endpoint allows, or an empty collection if all methods are allowed.
     *
     * @return The HTTP methods that the API endpoint allows, or an empty collection if all methods are allowed.
     *
     * @see AbstractEndpointDataSpecifier#setAllowedMethods(Collection)
     */
    public Collection<? extends HttpUtil.HttpMethod> getAllowedMethods() {
        return m_allowedMethods;
    }

    /**
     * Gets the CORS handling to apply to the endpoint.
     *
     * @return  The CORS handling to apply to the endpoint.
     *
     * @see AbstractEndpointDataSpecifier#setCorsHandling(CorsHandling)
     */
    public CorsHandling getCorsHandling() {
        return m_corsHandling;
    }

    @Override
    public StringBuilder buildString(StringBuilder buffer, int indent) {
        StringBuilder result = super.buildString(buffer, indent);
        // A null name is still printed; only the NO_NAME sentinel is left out.
        if(!NO_NAME.equals(getName())) {
            StringUtil.toString(result, "Name", getName(), indent+1);
        }
        StringUtil.toString(result,"User request", isUserRequest(), indent+1);
        // A failure to read the roles must not break the string output, so the Authorization line
        // is simply left out.
        try {
            if(!getRequiredAuthorization().isEmpty()) {
                StringUtil.toString(result, "Authorization", getRequiredAuthorization(), indent + 1);
            }
        } catch (CoreRequestException e) {
            // The authorization is left out of the output
        }
        StringUtil.toString(result, "Has other authorization", hasOtherAuthorization(), false, indent+1);
        StringUtil.toString(result, "CORS handling", getCorsHandling(), CorsHandling.DEFAULT, indent+1);
        return result;
    }
}
