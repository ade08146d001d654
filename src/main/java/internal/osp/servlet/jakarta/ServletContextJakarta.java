/*
 * Adapts a jakarta.servlet.ServletContext to the internal ServletContext interface, so code
 * written against the internal API can run on a Jakarta container. Each instance holds one
 * delegate, fixed at construction, and most methods forward to it. Values that cross the boundary,
 * such as dispatchers, registrations, servlets, filters, session tracking modes and the JSP
 * descriptor, are converted through the wrap, wrapForJakarta, toJakarta and fromJakarta helpers of
 * the internal types. Callers obtain instances through wrap and recover the underlying container
 * object through unwrap.
 */
package internal.osp.servlet.jakarta;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.servlet.Filter;
import internal.osp.servlet.FilterRegistration;
import internal.osp.servlet.RequestDispatcher;
import internal.osp.servlet.Servlet;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletException;
import internal.osp.servlet.ServletRegistration;
import internal.osp.servlet.SessionCookieConfig;
import internal.osp.servlet.SessionTrackingMode;
import internal.osp.servlet.descriptor.JspConfigDescriptor;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ServletContextJakarta implements ServletContext {

	/**
	 * Creates a new wrapper on every call, so wrapping the same delegate twice gives two distinct
	 * objects. A null delegate is not rejected here; with a null delegate, every forwarding method
	 * would then fail with a NullPointerException.
	 */
	public static ServletContext wrap(jakarta.servlet.ServletContext delegate) {
		return new ServletContextJakarta(delegate);
	}

	/**
	 * Only instances of this class carry a Jakarta delegate. Any other implementation, and also
	 * null (since instanceof is false for null), leads to IllegalStateException rather than a null
	 * return.
	 */
	public static jakarta.servlet.ServletContext unwrap(ServletContext servletContext) {
		if (servletContext instanceof ServletContextJakarta) {
			ServletContextJakarta servletContextJakarta = (ServletContextJakarta) servletContext;
			return servletContextJakarta.getDelegate();
		} else {
			throw new IllegalStateException(
					"Passed ServletContext does not wrap a jakarta.servlet.ServletContext instance.");
		}
	}

	/**
	 * Private so that instances come only from wrap, or from getContext for foreign contexts.
	 */
	private ServletContextJakarta(jakarta.servlet.ServletContext delegate) {
		super();
		m_delegate = delegate;
	}

	/**
	 * Final and set once, so a wrapper stays bound to the same container context for its whole
	 * life.
	 */
	private final jakarta.servlet.ServletContext m_delegate;

	/**
	 * Single access point for the delegate, used by every forwarding method and by unwrap.
	 */
	public jakarta.servlet.ServletContext getDelegate() {
		return m_delegate;
	}

	@Override
	public String getContextPath() {
		return getDelegate().getContextPath();
	}

	@Override
	public ServletContext getContext(String path) {
		// Each call wraps the foreign context in a fresh wrapper, and a null result from the
		// container stays null instead of being wrapped.
		jakarta.servlet.ServletContext context = getDelegate().getContext(path);
		return (context != null) ? new ServletContextJakarta(context) : null;
	}

	@Override
	public int getMajorVersion() {
		return getDelegate().getMajorVersion();
	}

	@Override
	public int getMinorVersion() {
		return getDelegate().getMinorVersion();
	}

	@Override
	public int getEffectiveMajorVersion() {
		return getDelegate().getEffectiveMajorVersion();
	}

	@Override
	public int getEffectiveMinorVersion() {
		return getDelegate().getEffectiveMinorVersion();
	}

	@Override
	public String getMimeType(String file) {
		return getDelegate().getMimeType(file);
	}

	@Override
	public Set<String> getResourcePaths(String path) {
		return getDelegate().getResourcePaths(path);
	}

	@Override
	public URL getResource(String path) throws MalformedURLException {
		return getDelegate().getResource(path);
	}

	@Override
	public InputStream getResourceAsStream(String path) {
		return getDelegate().getResourceAsStream(path);
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		// The container's dispatcher is adapted to the internal RequestDispatcher type rather than
		// returned directly.
		return RequestDispatcher.wrap(getDelegate().getRequestDispatcher(path));
	}

	@Override
	public RequestDispatcher getNamedDispatcher(String name) {
		return RequestDispatcher.wrap(getDelegate().getNamedDispatcher(name));
	}

	@Deprecated
	@Override
	public Servlet getServlet(String name) throws ServletException {
		return null;
	}

	@Deprecated
	@Override
	public Enumeration<Servlet> getServlets() {
		return Collections.emptyEnumeration();
	}

	@Deprecated
	@Override
	public Enumeration<String> getServletNames() {
		return getDelegate().getServletNames();
	}

	@Override
	public void log(String msg) {
		getDelegate().log(msg);
	}

	@Deprecated
	@Override
	public void log(Exception exception, String msg) {
		getDelegate().log(exception, msg);
	}

	@Override
	public void log(String msg, Throwable throwable) {
		getDelegate().log(msg, throwable);
	}

	@Override
	public String getRealPath(String path) {
		return getDelegate().getRealPath(path);
	}

	@Override
	public String getServerInfo() {
		return getDelegate().getServerInfo();
	}

	@Override
	public String getInitParameter(String name) {
		return getDelegate().getInitParameter(name);
	}

	@Override
	public Enumeration<String> getInitParameterNames() {
		return getDelegate().getInitParameterNames();
	}

	@Override
	public boolean setInitParameter(String name, String value) {
		return getDelegate().setInitParameter(name, value);
	}

	@Override
	public Object getAttribute(String name) {

		// Attribute names with the "javax." prefix are looked up under "jakarta."
		// first, then under the name as given.
		Object value = null;
		if ((name != null) && name.startsWith("javax.")) {
			// For example, "javax.servlet.context.tempdir" is first looked up as
			// "jakarta.servlet.context.tempdir".
			value = getDelegate().getAttribute("jakarta." + name.substring(6)); // 6 is the length of "javax."
		}

		// The fallback also runs when the translated name is stored with a null value.
		// setAttribute, removeAttribute and getAttributeNames do no translation, so a value stored
		// under a "javax." name is still found here through this second lookup.
		return (value != null) ? value : getDelegate().getAttribute(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return getDelegate().getAttributeNames();
	}

	@Override
	public void setAttribute(String name, Object object) {
		getDelegate().setAttribute(name, object);
	}

	@Override
	public void removeAttribute(String name) {
		getDelegate().removeAttribute(name);
	}

	@Override
	public String getServletContextName() {
		return getDelegate().getServletContextName();
	}

	@Override
	public ServletRegistration.Dynamic addServlet(String servletName, String className) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
		// The internal servlet is adapted so the container can call it, and the registration the
		// container returns is adapted back to the internal type.
		return ServletRegistration.Dynamic.wrap(getDelegate().addServlet(servletName, Servlet.wrapForJakarta(servlet)));
	}

	@Override
	public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public <T extends Servlet> T createServlet(Class<T> servletClass) throws ServletException {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public ServletRegistration getServletRegistration(String name) {
		return ServletRegistration.wrap(getDelegate().getServletRegistration(name));
	}

	@Override
	public Map<String, ? extends ServletRegistration> getServletRegistrations() {
		Map<String, ? extends jakarta.servlet.ServletRegistration> delegateMap = getDelegate()
				.getServletRegistrations();
		// An empty delegate map yields the shared immutable empty map, so callers must not add to
		// the result in that case.
		if (CollectionUtil.isEmpty(delegateMap)) {
			return Collections.emptyMap();
		}
		// Otherwise a new HashMap is built, with its size computed from the entry count. Each call
		// therefore creates new registration wrappers, and changes to the returned map never reach
		// the container.
		Map<String, ServletRegistration> map = new HashMap<>(
				CollectionUtil.getHashInitialCapacity(delegateMap.size()));
		for (Map.Entry<String, ? extends jakarta.servlet.ServletRegistration> entry : delegateMap.entrySet()) {
			map.put(entry.getKey(), ServletRegistration.wrap(entry.getValue()));
		}
		return map;
	}

	@Override
	public FilterRegistration.Dynamic addFilter(String filterName, String className) {
		// The class name is forwarded unchanged, so the container loads and instantiates the
		// filter class itself.
		return FilterRegistration.Dynamic.wrap(getDelegate().addFilter(filterName, className));
	}

	@Override
	public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
		// Works like the servlet variant above: the filter goes in adapted for Jakarta and the
		// registration comes back adapted.
		return FilterRegistration.Dynamic.wrap(getDelegate().addFilter(filterName, Filter.wrapForJakarta(filter)));
	}

	@Override
	public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) {
		throw new UnsupportedOperationException("not yet implemented");
	}

	@Override
	public <T extends Filter> T createFilter(Class<T> filterClass) throws ServletException {
		throw new UnsupportedOperationException("not yet implemented");
	}

	@Override
	public FilterRegistration getFilterRegistration(String name) {
		return FilterRegistration.wrap(getDelegate().getFilterRegistration(name));
	}

	@Override
	public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
		// Converted in the same way as getServletRegistrations: an immutable empty map when there
		// are no entries, otherwise a fresh map of wrapped registrations.
		Map<String, ? extends jakarta.servlet.FilterRegistration> delegateMap = getDelegate().getFilterRegistrations();
		if (CollectionUtil.isEmpty(delegateMap)) {
			return Collections.emptyMap();
		}
		Map<String, FilterRegistration> map = new HashMap<>(CollectionUtil.getHashInitialCapacity(delegateMap.size()));
		for (Map.Entry<String, ? extends jakarta.servlet.FilterRegistration> entry : delegateMap.entrySet()) {
			map.put(entry.getKey(), FilterRegistration.wrap(entry.getValue()));
		}
		return map;
	}

	@Override
	public SessionCookieConfig getSessionCookieConfig() {
		return SessionCookieConfig.wrap(getDelegate().getSessionCookieConfig());
	}

	@Override
	public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
		Set<jakarta.servlet.SessionTrackingMode> delegateSet;
		// Each internal mode is mapped to its Jakarta constant, and modes mapping to the same
		// constant collapse in the set. An empty input is passed on as an immutable empty set, not
		// skipped, so the container still receives the call.
		if (!CollectionUtil.isEmpty(sessionTrackingModes)) {
			delegateSet = new HashSet<>(CollectionUtil.getHashInitialCapacity(sessionTrackingModes.size()));
			for (SessionTrackingMode mode : sessionTrackingModes) {
				delegateSet.add(mode.toJakarta());
			}
		} else {
			delegateSet = Collections.emptySet();
		}
		getDelegate().setSessionTrackingModes(delegateSet);

	}

	@Override
	public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
		// The reverse conversion uses fromJakarta. The result is an immutable empty set when the
		// container reports no modes, and otherwise a new mutable set owned by the caller.
		Set<jakarta.servlet.SessionTrackingMode> delegateSet = getDelegate().getDefaultSessionTrackingModes();
		if (CollectionUtil.isEmpty(delegateSet)) {
			return Collections.emptySet();
		}
		Set<SessionTrackingMode> set = new HashSet<>(CollectionUtil.getHashInitialCapacity(delegateSet.size()));
		for (jakarta.servlet.SessionTrackingMode mode : delegateSet) {
			set.add(SessionTrackingMode.fromJakarta(mode));
		}
		return set;
	}

	@Override
	public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
		// Same conversion as the default modes, applied to the modes the container actually uses.
		Set<jakarta.servlet.SessionTrackingMode> delegateSet = getDelegate().getEffectiveSessionTrackingModes();
		if (CollectionUtil.isEmpty(delegateSet)) {
			return Collections.emptySet();
		}
		Set<SessionTrackingMode> set = new HashSet<>(CollectionUtil.getHashInitialCapacity(delegateSet.size()));
		for (jakarta.servlet.SessionTrackingMode mode : delegateSet) {
			set.add(SessionTrackingMode.fromJakarta(mode));
		}
		return set;
	}

	@Override
	public void addListener(String className) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * The listener object is handed over unchanged, so the container sees only the listener
	 * interfaces the object itself implements.
	 */
	@Override
	public <T extends EventListener> void addListener(T t) {
		boolean doIt = t != null; // null listeners are silently skipped
		if (doIt) {
			getDelegate().addListener(t);
		}
	}

	@Override
	public void addListener(Class<? extends EventListener> listenerClass) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public <T extends EventListener> T createListener(Class<T> listenerClass) throws ServletException {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public JspConfigDescriptor getJspConfigDescriptor() {
		// The container's JSP configuration is returned behind the internal descriptor type.
		return JspConfigDescriptor.wrap(getDelegate().getJspConfigDescriptor());
	}

	@Override
	public ClassLoader getClassLoader() {
		return getDelegate().getClassLoader();
	}

	@Override
	public void declareRoles(String... roleNames) {
		// The varargs array is passed to the container as it is.
		getDelegate().declareRoles(roleNames);
	}

}
