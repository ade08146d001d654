/*
 * Presents jakarta.servlet.ServletRegistration objects through the project's ServletRegistration
 * interface. The outer class wraps a plain registration for reading its name, class, init
 * parameters, mappings and run-as role. The nested DynamicJakarta wraps a jakarta Dynamic
 * registration and adds setters for async support, load-on-startup and run-as role. Both forward
 * each call to their delegate with arguments and results unchanged, since every type here is a
 * string, collection or primitive shared by the two APIs. Both wrap methods map null to null.
 */
package internal.osp.servlet.jakarta;

import internal.osp.servlet.ServletRegistration;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ServletRegistrationJakarta implements ServletRegistration {

	public static ServletRegistration wrap(jakarta.servlet.ServletRegistration delegate) {
		if (delegate != null) {
			return new ServletRegistrationJakarta(delegate);
		} else {
			return null;
		}
	}

	private ServletRegistrationJakarta(jakarta.servlet.ServletRegistration delegate) {
		super();
		m_delegate = delegate;
	}

	/**
	 * The container registration that every call is forwarded to; set once by the constructor.
	 */
	private final jakarta.servlet.ServletRegistration m_delegate;

	protected jakarta.servlet.ServletRegistration getDelegate() {
		return m_delegate;
	}

	@Override
	public String getName() {
		return getDelegate().getName();
	}

	@Override
	public String getClassName() {
		return getDelegate().getClassName();
	}

	@Override
	public boolean setInitParameter(String name, String value) {
		return getDelegate().setInitParameter(name, value);
	}

	@Override
	public String getInitParameter(String name) {
		return getDelegate().getInitParameter(name);
	}

	@Override
	public Set<String> setInitParameters(Map<String, String> initParameters) {
		// The container applies the map and returns the names it rejected because they already had
		// values; that set is passed back as is.
		return getDelegate().setInitParameters(initParameters);
	}

	@Override
	public Map<String, String> getInitParameters() {
		return getDelegate().getInitParameters();
	}

	@Override
	public Set<String> addMapping(String... urlPatterns) {
		// The returned set holds the URL patterns the container refused because another servlet
		// already maps them; an empty set means every pattern was added.
		return getDelegate().addMapping(urlPatterns);
	}

	@Override
	public Collection<String> getMappings() {
		return getDelegate().getMappings();
	}

	@Override
	public String getRunAsRole() {
		return getDelegate().getRunAsRole();
	}

	/**
	 * Implements Dynamic directly rather than extending the outer class, so the shared getters are
	 * repeated here and forward to the Dynamic delegate.
	 */
	public static class DynamicJakarta implements internal.osp.servlet.ServletRegistration.Dynamic {

		public static Dynamic wrap(jakarta.servlet.ServletRegistration.Dynamic delegate) {
			if (delegate == null) {
				return null;
			}
			return new DynamicJakarta(delegate);
		}

		/**
		 * Hands back the container's Dynamic only for instances made by wrap; any other
		 * implementation, or null, raises IllegalStateException.
		 */
		public static jakarta.servlet.ServletRegistration.Dynamic unwrap(Dynamic dynamic) {
			if (dynamic instanceof DynamicJakarta) {
				DynamicJakarta wrapper = (DynamicJakarta) dynamic;
				return wrapper.getDelegate();
			} else {
				throw new IllegalStateException(
						"Passed Dynamic does not wrap an instance of jakarta.servlet.ServletRegistration.Dynamic");
			}
		}

		private DynamicJakarta(jakarta.servlet.ServletRegistration.Dynamic delegate) {
			super();
			m_delegate = delegate;
		}

		private final jakarta.servlet.ServletRegistration.Dynamic m_delegate;

		protected jakarta.servlet.ServletRegistration.Dynamic getDelegate() {
			return m_delegate;
		}

		@Override
		public void setAsyncSupported(boolean isAsyncSupported) {
			getDelegate().setAsyncSupported(isAsyncSupported);
		}

		@Override
		public String getName() {
			return getDelegate().getName();
		}

		@Override
		public String getClassName() {
			return getDelegate().getClassName();
		}

		@Override
		public boolean setInitParameter(String name, String value) {
			return getDelegate().setInitParameter(name, value);
		}

		@Override
		public String getInitParameter(String name) {
			return getDelegate().getInitParameter(name);
		}

		@Override
		public Set<String> setInitParameters(Map<String, String> initParameters) {
			return getDelegate().setInitParameters(initParameters);
		}

		@Override
		public Map<String, String> getInitParameters() {
			return getDelegate().getInitParameters();
		}

		@Override
		public Set<String> addMapping(String... urlPatterns) {
			return getDelegate().addMapping(urlPatterns);
		}

		@Override
		public Collection<String> getMappings() {
			return getDelegate().getMappings();
		}

		@Override
		public String getRunAsRole() {
			return getDelegate().getRunAsRole();
		}

		@Override
		public void setLoadOnStartup(int loadOnStartup) {
			// Forwarded unchanged, so the container's own rules for this ordering value apply.
			getDelegate().setLoadOnStartup(loadOnStartup);

		}

		@Override
		public void setRunAsRole(String roleName) {
			getDelegate().setRunAsRole(roleName);

		}

	}

}
