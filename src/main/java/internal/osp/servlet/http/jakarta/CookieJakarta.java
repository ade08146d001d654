package internal.osp.servlet.http.jakarta;

import internal.osp.servlet.http.Cookie;

/**
 * Adapts a jakarta cookie to the OSP Cookie API. Every accessor reads or writes the wrapped cookie
 * directly and keeps no copy of its state.
 */
public class CookieJakarta extends internal.osp.servlet.http.Cookie {

  /**
   * Wraps a jakarta.servlet.http.Cookie in a new OSP Cookie.
   *
   * @param cookie The Cookie to wrap. Can be {@code null}.
   * @return {@code null} when {@code cookie == null}, otherwise a new OSP Cookie wrapper that delegates all methods to the passed Cookie.
   * Guaranteed to never return the same Cookie instance that was passed in
   */
  public static Cookie wrap(final jakarta.servlet.http.Cookie cookie) {
    // Null passes through as null, so callers wrapping container results must still check for
    // null.
    if (cookie != null) {
      return new CookieJakarta(cookie);
    } else {
      return null;
    }
  }

  /**
   * Never null. The only constructor is private and is reached only from wrap after its null
   * check, or from clone.
   */
  private final jakarta.servlet.http.Cookie m_delegate;

  /**
   * Use the factory method that accepts a jakarta.servlet.http.Cookie instance instead.
   *
   * @param delegate The cookie to wrap
   * @see #wrap(jakarta.servlet.http.Cookie)
   */
  private CookieJakarta(final jakarta.servlet.http.Cookie delegate) {
    super();
    m_delegate = delegate;
  }

  /**
   * @return The jakarta.servlet.http.Cookie instance wrapped by this OSP Cookie. Never {@code null}
   */
  protected jakarta.servlet.http.Cookie getDelegate() {
    // HttpServletResponseJakarta.addCookie uses this to hand the container its own cookie object.
    return m_delegate;
  }

  @Override
  public void setComment(final String purpose) {
    getDelegate().setComment(purpose);
  }

  @Override
  public String getComment() {
    return getDelegate().getComment();
  }

  @Override
  public void setDomain(final String domain) {
    getDelegate().setDomain(domain);
  }

  @Override
  public String getDomain() {
    return getDelegate().getDomain();
  }

  @Override
  public void setMaxAge(final int expiry) {
    getDelegate().setMaxAge(expiry);
  }

  @Override
  public int getMaxAge() {
    return getDelegate().getMaxAge();
  }

  @Override
  public void setPath(final String uri) {
    getDelegate().setPath(uri);
  }

  @Override
  public String getPath() {
    return getDelegate().getPath();
  }

  @Override
  public void setSecure(final boolean flag) {
    getDelegate().setSecure(flag);
  }

  @Override
  public boolean getSecure() {
    return getDelegate().getSecure();
  }

  @Override
  public String getName() {
    return getDelegate().getName();
  }

  @Override
  public void setValue(final String newValue) {
    getDelegate().setValue(newValue);
  }

  @Override
  public String getValue() {
    return getDelegate().getValue();
  }

  @Override
  public int getVersion() {
    return getDelegate().getVersion();
  }

  @Override
  public void setVersion(final int v) {
    getDelegate().setVersion(v);
  }

  @Override
  public Object clone() {
    // The underlying cookie is cloned before wrapping, so changes to the copy never reach the
    // original.
    return new CookieJakarta((jakarta.servlet.http.Cookie)getDelegate().clone());
  }

  @Override
  public void setHttpOnly(final boolean isHttpOnly) {
    getDelegate().setHttpOnly(isHttpOnly);
  }

  @Override
  public boolean isHttpOnly() {
    return getDelegate().isHttpOnly();
  }
}
