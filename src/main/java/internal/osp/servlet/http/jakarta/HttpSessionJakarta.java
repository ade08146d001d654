package internal.osp.servlet.http.jakarta;

import internal.osp.servlet.ServletContext;
import internal.osp.servlet.http.HttpSession;
import internal.osp.servlet.http.HttpSessionContext;

import java.util.Enumeration;

/**
 * Adapts a jakarta session to the OSP HttpSession. It holds no state besides the delegate, so all
 * reads reflect the live container session.
 */
public class HttpSessionJakarta implements HttpSession {

  /**
   * Wraps an instance of jakarta.servlet.http.HttpSession in an OSP HttpSession facade.
   *
   * @param session The session to wrap. Can be {@code null}.
   * @return {@code null} when {@code session == null}, otherwise a new OSP session facade that delegates to the passed {@code session}.
   * Guaranteed to never be the same instance passed into this method
   * @see #unwrap(HttpSession)
   */
  public static HttpSession wrap(final jakarta.servlet.http.HttpSession session) {
    // Null gives null, and any other session gives a new facade.
    if (session != null) {
      return new HttpSessionJakarta(session);
    } else {
      return null;
    }
  }

  /**
   * Unwraps the jakarta.servlet.http.HttpSession wrapped by the passed in {@code session}.
   *
   * @param session The session to unwrap. Can be {@code null}.
   * @return {@code null} if {@code session == null}, otherwise the jakarta.servlet.http.HttpSession wrapped by {@code session}
   * @throws IllegalStateException When {@code session} does not wrap a jakarta.servlet.http.HttpSession
   */
  public static jakarta.servlet.http.HttpSession unwrap(final HttpSession session) {
    if (session == null) {
      return null;

    } else if (session instanceof HttpSessionJakarta) {
      return ((HttpSessionJakarta)session).getDelegate();

    } else {
      // This throws IllegalStateException, while the request and response unwrap methods throw
      // IllegalArgumentException. Callers catching a mismatch must expect this type here.
      throw new IllegalStateException("Passed session does not wrap a jakarta.servlet.http.HttpSession instance");
    }
  }

  /**
   * Never null, because the private constructor is reached only after wrap's null check.
   */
  private final jakarta.servlet.http.HttpSession m_delegate;

  private HttpSessionJakarta(final jakarta.servlet.http.HttpSession delegate) {
    super();

    m_delegate = delegate;
  }

  protected jakarta.servlet.http.HttpSession getDelegate() {
    return m_delegate;
  }

  @Override
  public long getCreationTime() {
    return getDelegate().getCreationTime();
  }

  @Override
  public String getId() {
    return getDelegate().getId();
  }

  @Override
  public long getLastAccessedTime() {
    return getDelegate().getLastAccessedTime();
  }

  @Override
  public ServletContext getServletContext() {
    // The container's context is converted to an OSP ServletContext on every call.
    return ServletContext.wrap(getDelegate().getServletContext());
  }

  @Override
  public void setMaxInactiveInterval(final int interval) {
    getDelegate().setMaxInactiveInterval(interval);
  }

  @Override
  public int getMaxInactiveInterval() {
    return getDelegate().getMaxInactiveInterval();
  }

  @Override
  @Deprecated
  @SuppressWarnings({"deprecation"})
  public HttpSessionContext getSessionContext() {
    // Through HttpSessionContextJakarta.wrap, a null context from the container comes back as
    // null.
    return HttpSessionContext.wrap(getDelegate().getSessionContext());
  }

  @Override
  public Object getAttribute(final String name) {
    // Attribute values are stored and returned as plain objects, never wrapped or unwrapped. A
    // jakarta object put in comes back as the same jakarta object.
    return getDelegate().getAttribute(name);
  }

  @Override
  @Deprecated
  @SuppressWarnings({"deprecation"})
  public Object getValue(final String name) {
    return getDelegate().getValue(name);
  }

  @Override
  public Enumeration<String> getAttributeNames() {
    return getDelegate().getAttributeNames();
  }

  @Override
  @Deprecated
  @SuppressWarnings({"deprecation"})
  public String[] getValueNames() {
    return getDelegate().getValueNames();
  }

  @Override
  public void setAttribute(final String name, final Object value) {
    getDelegate().setAttribute(name, value);
  }

  @Override
  @Deprecated
  @SuppressWarnings({"deprecation"})
  public void putValue(final String name, final Object value) {
    getDelegate().putValue(name, value);
  }

  @Override
  public void removeAttribute(final String name) {
    getDelegate().removeAttribute(name);
  }

  @Override
  @Deprecated
  @SuppressWarnings({"deprecation"})
  public void removeValue(final String name) {
    getDelegate().removeValue(name);
  }

  @Override
  public void invalidate() {
    // This facade keeps pointing at the invalidated session. The servlet API makes most later
    // calls on it throw IllegalStateException.
    getDelegate().invalidate();
  }

  @Override
  public boolean isNew() {
    return getDelegate().isNew();
  }
}
