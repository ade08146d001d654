/*
 * Adapts a jakarta HTTP request to the OSP HttpServletRequest interface. The plain servlet-request
 * methods are left to ServletRequestJakarta, and the HTTP ones are forwarded to the same wrapped
 * object. wrap and unwrap convert between the two types, with null mapping to null in both
 * directions. Objects the container hands back, such as cookies, sessions and parts, are converted
 * into OSP wrappers on each call. Jakarta ServletExceptions are rethrown as OSP ServletExceptions
 * that carry the original as their cause.
 */
package internal.osp.servlet.http.jakarta;

import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.servlet.ServletException;
import internal.osp.servlet.http.Cookie;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;
import internal.osp.servlet.http.HttpSession;
import internal.osp.servlet.http.Part;
import internal.osp.servlet.jakarta.ServletRequestJakarta;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

public class HttpServletRequestJakarta extends ServletRequestJakarta implements HttpServletRequest {

  /**
   * Wraps a jakarta.servlet.http.HttpServletRequest in an OSP HttpServletRequest facade.
   *
   * @param request The HTTP request to wrap. Can be {@code null}.
   * @return {@code null} when {@code request == null}, otherwise a new {@link HttpServletRequest} that delegates to the passed {@code request}.
   * Guaranteed to not be the same instance as the passed {@code request}
   */
  public static HttpServletRequest wrap(final jakarta.servlet.http.HttpServletRequest request) {
    if (request != null) {
      return new HttpServletRequestJakarta(request);
    } else {
      return null;
    }
  }

  /**
   * Unwraps an OSP HttpServletRequest and returns the underlying jakarta.servlet.http.HttpServletRequest.
   *
   * @param request The request to extract the jakarta.servlet.http.HttpServletRequest from. Can be {@code null}.
   * @return {@code null} when {@code request == null}, otherwise the jakarta.servlet.http.HttpServletRequest wrapped by the OSP request. May or
   * may not be the same instance of the passed in request
   * @throws IllegalArgumentException When the passed in request does not wrap an instance of jakarta.servlet.http.HttpServletRequest
   */
  public static jakarta.servlet.http.HttpServletRequest unwrap(final HttpServletRequest request) {
    // Null maps to null, so a wrap followed by an unwrap round-trips a missing request.
    if (request == null) {
      return null;

    } else if (request instanceof HttpServletRequestJakarta) {
      // Returns the exact jakarta object that was given to wrap.
      return ((HttpServletRequestJakarta)request).getHttpDelegate();

    } else {
      // Any other HttpServletRequest implementation has no jakarta request to hand back and is
      // rejected.
      throw new IllegalArgumentException("Passed request does not wrap an instance of jakarta.servlet.http.HttpServletRequest");
    }
  }

  /**
   * This is the same object that was passed to the superclass, kept here with its HTTP type so the
   * HTTP methods below need no cast.
   */
  private final jakarta.servlet.http.HttpServletRequest m_httpDelegate;

  /**
   * Private so that instances come only from wrap, which rejects null; the delegate is therefore
   * never null.
   */
  private HttpServletRequestJakarta(final jakarta.servlet.http.HttpServletRequest httpDelegate) {
    super(httpDelegate);

    m_httpDelegate = httpDelegate;
  }

  protected jakarta.servlet.http.HttpServletRequest getHttpDelegate() {
    return m_httpDelegate;
  }

  @Override
  public String getAuthType() {
    return getHttpDelegate().getAuthType();
  }

  @Override
  public Cookie[] getCookies() {
    // A fresh OSP array is built on every call, and each element wraps the container's cookie, so
    // setters on an element reach the jakarta cookie.
    final jakarta.servlet.http.Cookie[] javaCookies = getHttpDelegate().getCookies();
    // When ArrayUtil.isEmpty reports no cookies, null is returned instead of a zero-length array;
    // two container cookies give a two-element array in the same order.
    if (!ArrayUtil.isEmpty(javaCookies)) {
      final Cookie[] cookies = new Cookie[javaCookies.length];
      for (int i = 0; i < javaCookies.length; i++) {
        cookies[i] = Cookie.wrap(javaCookies[i]);
      }
      return cookies;
    } else {
      return null;
    }
  }

  @Override
  public long getDateHeader(final String name) {
    return getHttpDelegate().getDateHeader(name);
  }

  @Override
  public String getHeader(final String name) {
    return getHttpDelegate().getHeader(name);
  }

  @Override
  public Enumeration<String> getHeaders(final String name) {
    return getHttpDelegate().getHeaders(name);
  }

  @Override
  public Enumeration<String> getHeaderNames() {
    return getHttpDelegate().getHeaderNames();
  }

  @Override
  public int getIntHeader(final String name) {
    return getHttpDelegate().getIntHeader(name);
  }

  @Override
  public String getMethod() {
    return getHttpDelegate().getMethod();
  }

  @Override
  public String getPathInfo() {
    return getHttpDelegate().getPathInfo();
  }

  @Override
  public String getPathTranslated() {
    return getHttpDelegate().getPathTranslated();
  }

  @Override
  public String getContextPath() {
    return getHttpDelegate().getContextPath();
  }

  @Override
  public String getQueryString() {
    return getHttpDelegate().getQueryString();
  }

  @Override
  public String getRemoteUser() {
    return getHttpDelegate().getRemoteUser();
  }

  @Override
  public boolean isUserInRole(final String role) {
    return getHttpDelegate().isUserInRole(role);
  }

  @Override
  public Principal getUserPrincipal() {
    return getHttpDelegate().getUserPrincipal();
  }

  @Override
  public String getRequestedSessionId() {
    return getHttpDelegate().getRequestedSessionId();
  }

  @Override
  public String getRequestURI() {
    return getHttpDelegate().getRequestURI();
  }

  @Override
  public StringBuffer getRequestURL() {
    return getHttpDelegate().getRequestURL();
  }

  @Override
  public String getServletPath() {
    return getHttpDelegate().getServletPath();
  }

  @Override
  public HttpSession getSession(final boolean create) {
    // The create flag is passed through unchanged, and the returned session is converted with
    // HttpSession.wrap on every call.
    return HttpSession.wrap(getHttpDelegate().getSession(create));
  }

  @Override
  public HttpSession getSession() {
    return HttpSession.wrap(getHttpDelegate().getSession());
  }

  @Override
  public boolean isRequestedSessionIdValid() {
    return getHttpDelegate().isRequestedSessionIdValid();
  }

  @Override
  public boolean isRequestedSessionIdFromCookie() {
    return getHttpDelegate().isRequestedSessionIdFromCookie();
  }

  @Override
  public boolean isRequestedSessionIdFromURL() {
    return getHttpDelegate().isRequestedSessionIdFromURL();
  }

  @Override
  @Deprecated
  @SuppressWarnings("deprecation")
  public boolean isRequestedSessionIdFromUrl() {
    return getHttpDelegate().isRequestedSessionIdFromUrl();
  }

  @Override
  public boolean authenticate(final HttpServletResponse response) throws IOException, ServletException {
    try {
      // The response must be an HttpServletResponseJakarta: for any other type the cast throws
      // ClassCastException before the container is asked to authenticate.
      return getHttpDelegate().authenticate(((HttpServletResponseJakarta)response).getHttpDelegate());
    } catch (final jakarta.servlet.ServletException e) {
      // The jakarta exception becomes the cause, so callers handle only the OSP ServletException;
      // IOException passes through unchanged.
      throw new ServletException(e);
    }
  }

  @Override
  public void login(final String username, final String password) throws ServletException {
    try {
      getHttpDelegate().login(username, password);

    } catch (final jakarta.servlet.ServletException e) {
      throw new ServletException(e);
    }
  }

  @Override
  public void logout() throws ServletException {
    try {
      getHttpDelegate().logout();

    } catch (final jakarta.servlet.ServletException e) {
      throw new ServletException(e);
    }
  }

  @Override
  public Collection<Part> getParts() throws IOException, ServletException {
    try {
      final Collection<jakarta.servlet.http.Part> parts = getHttpDelegate().getParts();
      // An empty result gives the immutable Collections.emptyList, so callers must not add to it.
      // Otherwise the result is a new ArrayList of wrapped parts in the container's iteration
      // order; for example, three parts give a list of size three.
      if (!CollectionUtil.isEmpty(parts)) {
        final Collection<Part> servletParts = new ArrayList<>(parts.size());
        for (final jakarta.servlet.http.Part part : parts) {
          servletParts.add(Part.wrap(part));
        }
        return servletParts;

      } else {
        return Collections.emptyList();
      }

    } catch (final jakarta.servlet.ServletException e) {
      throw new ServletException(e);
    }
  }

  @Override
  public Part getPart(final String name) throws IOException, ServletException {
    try {
      // The named part is converted with Part.wrap, and a ServletException from the lookup is
      // converted in the same way as in the other methods.
      return Part.wrap(getHttpDelegate().getPart(name));

    } catch (final jakarta.servlet.ServletException e) {
      throw new ServletException(e);
    }
  }
}
