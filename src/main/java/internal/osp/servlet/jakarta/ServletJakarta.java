/*
 * Adapts one of the project's own Servlet objects to the jakarta.servlet.Servlet interface so a
 * jakarta container can run it, the reverse direction of ServletContextJakarta. Container calls
 * are forwarded after the config, request and response are wrapped in project types. Project
 * ServletExceptions are rethrown as jakarta ServletExceptions carrying the original as cause.
 */
package internal.osp.servlet.jakarta;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class ServletJakarta implements Servlet {

	/**
	 * Null in gives null out, so callers can convert optional servlets without a check.
	 */
	public static Servlet wrap(internal.osp.servlet.Servlet delegate) {
		if (delegate != null) {
			return new ServletJakarta(delegate);
		} else {
			return null;
		}
	}

	private ServletJakarta(internal.osp.servlet.Servlet delegate) {
		super();
		m_delegate = delegate;
	}

	private final internal.osp.servlet.Servlet m_delegate;

	protected internal.osp.servlet.Servlet getDelegate() {
		return m_delegate;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {

		try {
			getDelegate().init(internal.osp.servlet.ServletConfig.wrap(config));
		} catch (internal.osp.servlet.ServletException e) {
			throw new ServletException(e);
		}

	}

	@Override
	public ServletConfig getServletConfig() {
		// The cast expects the delegate's config to be a ServletConfigJakarta so the container's
		// original config can be unwrapped; any other implementation throws ClassCastException and
		// a null config throws NullPointerException.
		return ((ServletConfigJakarta) getDelegate().getServletConfig()).getDelegate();
	}

	@Override
	public void service(ServletRequest request, ServletResponse response)
			throws ServletException, IOException {
		try {
			internal.osp.servlet.ServletRequest converted;
			// HTTP requests get the HTTP wrapper so the delegate receives the project's HTTP
			// request type; other requests get the plain wrapper. The response is chosen the same
			// way, independently of the request.
			if (request instanceof HttpServletRequest) {
				converted = internal.osp.servlet.http.HttpServletRequest.wrap((HttpServletRequest) request);
			} else {
				converted = internal.osp.servlet.ServletRequest.wrap(request);
			}
			internal.osp.servlet.ServletResponse convertedResponse;
			if (response instanceof HttpServletResponse) {
				convertedResponse = internal.osp.servlet.http.HttpServletResponse
						.wrap((HttpServletResponse) response);
			} else {
				convertedResponse = internal.osp.servlet.ServletResponse.wrap(response);
			}
			getDelegate().service(converted, convertedResponse);
		} catch (internal.osp.servlet.ServletException e) {
			throw new ServletException(e);
		}
	}

	@Override
	public String getServletInfo() {
		return getDelegate().getServletInfo();
	}

	@Override
	public void destroy() {
		getDelegate().destroy();
	}

}
