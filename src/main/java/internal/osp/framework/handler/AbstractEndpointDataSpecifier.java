package internal.osp.framework.handler;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.common.audit.EventDescription;
import internal.osp.framework.roles.OSPRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * Abstract base class for {@link EndpointData} builders, for configuring the data that determines access to, and other concerns with, an
 * API endpoint.
 *
 * <p>The particular data configured here serves a variety of purposes, including:</p>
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
 *
 * @param <T>   The type of this object.
 */
public abstract class AbstractEndpointDataSpecifier<T  extends AbstractEndpointDataSpecifier<T>> {

    private XdasTaxonomy m_taxonomy;
    private String m_eventName;
    private String m_eventDescription;
    private String m_name;
    private Collection<OSPRole> m_requiredAuthorization;
    private boolean m_otherAuthorization;
    private boolean m_userRequest;
    private Collection<HttpUtil.HttpMethod> m_allowedMethods;
    private EndpointData.CorsHandling m_corsHandling;

    /**
     * Create a new, empty instance of this class.
     */
    protected AbstractEndpointDataSpecifier() {
        // Start at DEFAULT rather than null, so getCorsHandling never returns null, even for an
        // instance that was never configured.
        setCorsHandling(null);
    }

    /**
     * Create a new instance of this class by copying the data from an existing instance.
     *
     * @param orig  The object to copy.
     *
     * @throws NullPointerException If the parameter is {@code null}.
     */
    protected AbstractEndpointDataSpecifier(AbstractEndpointDataSpecifier<?> orig) {
        // The setters give this instance its own LinkedHashSet instances and never keep orig's
        // views. Because orig's getters return an empty collection when unset, the copy's role and
        // method sets are always non-null afterwards.
        setTaxonomy(orig.getTaxonomy());
        setEventName(orig.getEventName());
        setEventDescription(orig.getEventDescription());
        setName(orig.getName());
        setRequiredAuthorization(orig.getRequiredAuthorization());
        setUserRequest(orig.isUserRequest());
        setAllowedMethods(orig.getAllowedMethods());
        setCorsHandling(orig.getCorsHandling());
        setOtherAuthorization(orig.hasOtherAuthorization());
    }

    /**
     * Create a new instance by copying the data from an existing {@link EndpointData} object.
     * @param data  The data object to copy.
     *
     * @throws CoreRequestException If the input record has data that cannot be loaded (e.g., a referenced role does not exist).
     * @throws NullPointerException If the parameter is {@code null}.
     */
    protected AbstractEndpointDataSpecifier(EndpointData data) throws CoreRequestException {
        // This declares CoreRequestException only because EndpointData.getRequiredAuthorization
        // declares it.
        setTaxonomy(data.getTaxonomy());
        setEventName(data.getEventName());
        setEventDescription(data.getEventDescription());
        setName(data.getName());
        setRequiredAuthorization(data.getRequiredAuthorization());
        setUserRequest(data.isUserRequest());
        setAllowedMethods(data.getAllowedMethods());
        setCorsHandling(data.getCorsHandling());
        setOtherAuthorization(data.hasOtherAuthorization());
    }

    /**
     * Create a new instance in which only the XDAS data is specified.
     * @param desc  The XDAS data to use.
     *
     * @throws NullPointerException If the parameter is {@code null}.
     */
    protected AbstractEndpointDataSpecifier(EventDescription desc) {
        // Only the XDAS fields are set here. Roles and methods stay null, so the getters return
        // NO_AUTHENTICATION and an empty list (all methods allowed). Both booleans stay false.
        this.setTaxonomy(desc.getTaxonomy());
        this.setEventName(desc.getEventName());
        this.setEventDescription(desc.getEventDescription());
        this.setCorsHandling(null);
    }

    /**
     * Internal method to return the current instance, with the proper type parameter, for returning a reference to the current instance to a
     * caller.
     *
     * @return The current instance.
     */
    @SuppressWarnings("unchecked")
    protected T castThis() {
        // This unchecked cast is sound only when T is the concrete subclass itself, as in
        // EndpointDataSpecifier. A subclass that names another type for T would get a
        // ClassCastException at the caller.
        return (T)this;
    }

    /**
     * Get the XDAS taxonomy used to set XDAS taxonomy attributes associated with the using methods.  If {@code null}, no XDAS taxonomy
     * attributes will be defined.
     *
     * @return  The XDAS taxonomy used to set XDAS taxonomy attributes associated with the using methods.
     */
    public XdasTaxonomy getTaxonomy() {
        return m_taxonomy;
    }

    /**
     * Set the XDAS taxonomy used to set XDAS taxonomy attributes associated with the using methods.  If {@code null}, no XDAS taxonomy
     * attributes will be defined.  This should normally be set when an event name is defined.
     *
     * @param taxonomy  The XDAS taxonomy used to set XDAS taxonomy attributes associated with the using methods.  May be {@code null}.
     */
    public T setTaxonomy(XdasTaxonomy taxonomy) {
        m_taxonomy = taxonomy;
        return castThis();
    }

    /**
     * Get the name used to set the XDAS event key attributes associated with the using methods. If {@code null} or empty, no XDAS event key
     * attributes will be defined.
     *
     * @return  the name used to set the XDAS event key attributes associated with the using methods.
     */
    public String getEventName() {
        return m_eventName;
    }

    /**
     * Set the XDAS event name.  If {@code null} or empty, no XDAS event key attributes will be defined.
     *
     * @param eventName  The name used to set the XDAS event key attributes associated with the using methods; may be {@code null} or empty,
     *                          which will result in no event being emitted when using the resulting {@link EndpointData} instance.
     */
    public T setEventName(String eventName) {
        m_eventName = StringUtil.notEmpty(eventName);
        return castThis();
    }

    /**
     * Get the XDAS event description to use for an XDAS event emitted when using the resulting {@link EndpointData} instance.  If
     * {@code null} or empty, no XDAS event description attribute will be defined.  The default value is {@code null}.
     *
     * @return  The XDAS event description to use.
     */
    public String getEventDescription() {
        return m_eventDescription;
    }

    /**
     * Set the XDAS event description to use for the XDAS event emitted when using the resulting {@link EndpointData} instance.  If
     * {@code null} or empty, no XDAS event description attribute will be defined.
     *
     * @param eventDescription  The XDAS event description to use; may be {@code null} or empty, which will result in no XDAS event
     *                          description attribute being defined.
     *
     * @see #setEventName(String)
     */
    public T setEventDescription(String eventDescription) {
        m_eventDescription = StringUtil.notEmpty(eventDescription);
        return castThis();
    }

    /**
     * Gets the name of the API endpoint (for endpoint principal handlers).
     *
     * @return  The name of the API endpoint (for endpoint principal handlers).
     *
     * @see #setName(String)
     */
    public String getName() {
        return m_name;
    }

    /**
     * Sets the name of the API endpoint (for endpoint principal handlers).
     *
     * @param name  The name of the API endpoint (for endpoint principal handlers).
     *
     * @see #getName()
     */
    public T setName(String name) {
        m_name = StringUtil.notEmpty(name);
        return castThis();
    }

    /**
     * Gets the roles that must be granted to the requester to authorize it for the API endpoint; if empty, no roles are necessary to authorize.
     *
     * @return The roles that must be granted to the requester to authorize it for the API endpoint.
     *
     * @see #setRequiredAuthorization(Collection)
     */
    public Collection<? extends OSPRole> getRequiredAuthorization() {
        // This returns a read-only view of the live set, not a snapshot. EndpointData stores this
        // view, so later role changes made through this builder also show in an EndpointData
        // already built from it. NO_AUTHENTICATION is returned only when no role setter has ever
        // run.
        return (m_requiredAuthorization != null) ? Collections.unmodifiableCollection(m_requiredAuthorization)
                : HasRequiredAuthorization.NO_AUTHENTICATION;
    }

    /**
     * Sets the roles that must be granted to the requester to authorize it for the API endpoint, or {@code null} or an empty collection to
     * indicate that no roles are necessary to authorize the request.
     *
     * @param roles The roles that must be granted to the requester to authorize it for the API endpoint.
     *
     * @see #getRequiredAuthorization()
     */
    public T setRequiredAuthorization(Collection<? extends OSPRole> roles) {
        // The set is created once and then reused. LinkedHashSet keeps insertion order and drops
        // duplicate roles. After any call, even with null, the getter returns this (possibly
        // empty) set rather than NO_AUTHENTICATION; both mean no roles are required.
        if (m_requiredAuthorization == null) {
            m_requiredAuthorization = new LinkedHashSet<>();
        }
        CollectionUtil.copy(m_requiredAuthorization, roles);
        return castThis();
    }

    /**
     * Sets the roles that must be granted to the requester to authorize it for the API endpoint.
     *
     * @param role  The role, which must not be {@code null}.
     * @param roles Other roles.  May be {@code null} to set just the single role.
     *
     * @return  This instance (for chaining method calls).
     *
     * @see #getRequiredAuthorization()
     */
    public T setRequiredAuthorization(OSPRole role, OSPRole ... roles) {
        // A null or empty varargs array means just the single role.
        if (ArrayUtil.isEmpty(roles)) {
            return (setRequiredAuthorization(Collections.singleton(role)));
        } else {
            // The capacity is the extra roles plus the first one; for example, two extra roles
            // give 3.
            Collection<OSPRole> newRoles = new ArrayList<>(roles.length + 1); // Make space for the role
            newRoles.add(role);
            newRoles.addAll(Arrays.asList(roles));
            return setRequiredAuthorization(newRoles);
        }
    }

    /**
     * Add a required role for authorization.
     *
     * @param role {@link OSPRole} the role to add
     *
     * @return  This instance (for chaining method calls).
     */
    public T addRequiredAuthorization(OSPRole role){
        // Creating the set here makes a role added before any set call start a fresh set, rather
        // than hitting NO_AUTHENTICATION, which is never written to.
        if (m_requiredAuthorization == null) {
            m_requiredAuthorization = new LinkedHashSet<>();
        }
        m_requiredAuthorization.add(role);
        return this.castThis();
    }

    /**
     * This defaults to false. EndpointData documents it as privileges required from outside IDP.
     */
    public boolean hasOtherAuthorization(){
        return m_otherAuthorization;
    }

    public T setOtherAuthorization(boolean otherAuthorization){
        m_otherAuthorization = otherAuthorization;
        return this.castThis();
    }

    public boolean isUserRequest(){
        return m_userRequest;
    }

    public T setUserRequest(boolean userRequest){
        m_userRequest = userRequest;
        return this.castThis();
    }

    /**
     * Gets the HTTP methods that the API endpoint allows, or an empty collection if all methods are allowed.
     *
     * @return The HTTP methods that the API endpoint allows, or an empty collection if all methods are allowed.
     *
     * @see #setAllowedMethods(Collection)
     */
    public Collection<? extends HttpUtil.HttpMethod> getAllowedMethods() {
        // This is a live read-only view, like getRequiredAuthorization; an empty result means
        // every HTTP method is allowed.
        return (m_allowedMethods != null) ? Collections.unmodifiableCollection(m_allowedMethods) : Collections.emptyList();
    }

    /**
     * Sets the HTTP methods that the API endpoint allows, or {@code null} or an empty collection to allow all methods.
     *
     * @param allowedMethods    The HTTP methods that the API endpoint allows, or {@code null} or an empty collection to allow all methods.
     *
     * @see #getAllowedMethods()
     */
    public T setAllowedMethods(Collection<? extends HttpUtil.HttpMethod> allowedMethods) {
        // The set is created once and reused. LinkedHashSet keeps order and ignores duplicate
        // methods.
        if (m_allowedMethods == null) {
            m_allowedMethods = new LinkedHashSet<>();
        }
        CollectionUtil.copy(m_allowedMethods, allowedMethods);
        return castThis();
    }

    /**
     * Sets the supported method.
     * @param method  The first supported method.
     * @param methods Any additional supported methods.
     *
     * @return This instance (for chaining method calls).
     * @see #setAllowedMethods(Collection)
     */
    public T setAllowedMethods(HttpUtil.HttpMethod method, HttpUtil.HttpMethod... methods) {
        if (ArrayUtil.isEmpty(methods)) {
            return setAllowedMethods(Collections.singleton(method));
        } else {
            // The capacity is the extra methods plus the first; for example, GET plus POST and PUT
            // gives 3.
            final Collection<HttpUtil.HttpMethod> allowed = new ArrayList<>(methods.length + 1);
            allowed.add(method);
            allowed.addAll(Arrays.asList(methods));
            return setAllowedMethods(allowed);
        }
    }

    /**
     * Adds a single allowed method, as within {@link #setAllowedMethods(Collection)} or
     * {@link #setAllowedMethods(HttpUtil.HttpMethod, HttpUtil.HttpMethod...)}.
     *
     * @param method    The method to add.  If {@code null}, no action occurs.
     */
    public T addAllowedMethod(HttpUtil.HttpMethod method) {
        // A null method is ignored, so it cannot end up in the allowed set.
        if (method != null) {
            if (m_allowedMethods == null) {
                m_allowedMethods = new LinkedHashSet<>();
            }
            m_allowedMethods.add(method);
        }
        return castThis();
    }

    /**
     * Gets the CORS handling to apply to the endpoint.
     *
     * @return  The CORS handling to apply to the endpoint.
     *
     * @see #setCorsHandling(EndpointData.CorsHandling)
     */
    public EndpointData.CorsHandling getCorsHandling() {
        return m_corsHandling;
    }

    /**
     * Sets the CORS handling to apply to the endpoint.
     *
     * @param corsHandling  The CORS handling to apply to the endpoint; if {@code null}, {@link EndpointData.CorsHandling#DEFAULT} is used.
     *
     * @see #getCorsHandling()
     */
    public T setCorsHandling(EndpointData.CorsHandling corsHandling) {
        // A null argument maps to DEFAULT, which keeps the field non-null for EndpointData and for
        // buildString's DEFAULT comparison.
        m_corsHandling = (corsHandling != null) ? corsHandling : EndpointData.CorsHandling.DEFAULT;
        return castThis();
    }
}
