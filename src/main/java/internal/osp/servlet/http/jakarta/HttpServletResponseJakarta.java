package internal.osp.servlet.http.jakarta;

import internal.osp.servlet.http.Cookie;
import internal.osp.servlet.http.HttpServletResponse;
import internal.osp.servlet.jakarta.ServletResponseJakarta;

import java.io.IOException;
import java.util.Collection;

/**
 * Adapts a jakarta HTTP response to the OSP interface. Apart from addCookie, every method passes
 * straight to the container's response.
 */
public class HttpServletResponseJakarta extends ServletResponseJakarta implements HttpServletResponse {

  /**
   * Wraps a jakarta.servlet.http.HttpServletResponse instance in an OSP wrapper.
   *
   * @param response The response to wrap. Can be {@code null}.
   * @return {@code null} when {@code response == null}, a new {@link HttpServletResponse}, wrapping the passed in {@code response} otherwise.
   * Guaranteed to never be the same instance as the one passed in
   * @see #unwrap(HttpServletResponse)
   */
  public static HttpServletResponse wrap(jakarta.servlet.http.HttpServletResponse response) {
    if (response != null) {
      return new HttpServletResponseJakarta(response);
    } else {
      return null;
    }
  }

  /**
   * Attempts to unwrap an OSP wrapped jakarta.servlet.http.HttpServletResponse from the passed in {@code response}.
   *
   * @param response The OSP servlet response to extract the jakarta.servlet.http.HttpServletResponse from. Can be {@code null}.
   * @return {@code null} when {@code response} is {@code null}, the jakarta.servlet.http.HttpServletResponse wrapped by {@code response}
   * otherwise. May or may not be the same instance as the one passed in
   * @throws IllegalArgumentException If the passed in {@code response} does not wrap a jakarta.servlet.http.HttpServletResponse.
   * @see #wrap(jakarta.servlet.http.HttpServletResponse)
   */
  public static jakarta.servlet.http.HttpServletResponse unwrap(HttpServletResponse response) {
    // Only instances of this class can be unwrapped. Any other HttpServletResponse throws
    // IllegalArgumentException.
    if (response == null) {
      return null;

    } else if (response instanceof HttpServletResponseJakarta) {
      return ((HttpServletResponseJakarta)response).getHttpDelegate();

    } else {
      throw new IllegalArgumentException("Passed request does not wrap an instance of jakarta.servlet.http.HttpServletResponse");
    }
  }

  private final jakarta.servlet.http.HttpServletResponse m_httpDelegate;

  private HttpServletResponseJakarta(jakarta.servlet.http.HttpServletResponse httpDelegate) {
    super(httpDelegate);

    m_httpDelegate = httpDelegate;
  }

  /**
   * HttpServletRequestJakarta.authenticate uses this to pass the container's own response object.
   */
  protected jakarta.servlet.http.HttpServletResponse getHttpDelegate() {
    return m_httpDelegate;
  }

  @Override
  public void addCookie(final Cookie cookie) {
    // The cookie must be a CookieJakarta, which is what Cookie.wrap(jakarta.servlet.http.Cookie)
    // returns. A javax-wrapped cookie throws ClassCastException, and null throws
    // NullPointerException.
    getHttpDelegate().addCookie(((CookieJakarta)cookie).getDelegate());
  }

  @Override
  public boolean containsHeader(final String name) {
    // HttpServlet checks this before writing Last-Modified, so a header set earlier is not
    // overwritten.
    return getHttpDelegate().containsHeader(name);
  }

  @Override
  public String encodeURL(final String url) {
    return getHttpDelegate().encodeURL(url);
  }

  @Override
  public String encodeRedirectURL(final String url) {
    return getHttpDelegate().encodeRedirectURL(url);
  }

  @Override
  @Deprecated
  @SuppressWarnings({"deprecation"})
  public String encodeUrl(final String url) {
    return getHttpDelegate().encodeUrl(url);
  }

  @Override
  @Deprecated
  @SuppressWarnings({"deprecation"})
  public String encodeRedirectUrl(final String url) {
    return getHttpDelegate().encodeRedirectUrl(url);
  }

  @Override
  public void sendError(final int statusCode, final String message) throws IOException {
    getHttpDelegate().sendError(statusCode, message);
  }

  @Override
  public void sendError(final int statusCode) throws IOException {
    getHttpDelegate().sendError(statusCode);
  }

  @Override
  public void sendRedirect(final String location) throws IOException {
    getHttpDelegate().sendRedirect(location);
  }

  @Override
  public void setDateHeader(final String name, final long date) {
    // The date is epoch milliseconds, the same unit HttpServlet passes from getLastModified.
    getHttpDelegate().setDateHeader(name, date);
  }

  @Override
  public void addDateHeader(final String name, final long date) {
    getHttpDelegate().addDateHeader(name, date);
  }

  @Override
  public void setHeader(final String name, final String value) {
    getHttpDelegate().setHeader(name, value);
  }

  @Override
  public void addHeader(final String name, final String value) {
    getHttpDelegate().addHeader(name, value);
  }

  @Override
  public void setIntHeader(final String name, final int value) {
    getHttpDelegate().setIntHeader(name, value);
  }

  @Override
  public void addIntHeader(final String name, final int value) {
    getHttpDelegate().addIntHeader(name, value);
  }

  @Override
  public void setStatus(final int status) {
    getHttpDelegate().setStatus(status);
  }

  @Override
  @Deprecated
  @SuppressWarnings({"deprecation"})
  public void setStatus(final int status, final String message) {
    getHttpDelegate().setStatus(status, message);
  }

  @Override
  public int getStatus() {
    return getHttpDelegate().getStatus();
  }

  @Override
  public String getHeader(final String name) {
    return getHttpDelegate().getHeader(name);
  }

  @Override
  public Collection<String> getHeaders(final String name) {
    // The container's collection is returned as is, without copying or wrapping.
    return getHttpDelegate().getHeaders(name);
  }

  @Override
  public Collection<String> getHeaderNames() {
    return getHttpDelegate().getHeaderNames();
  }
}
