package internal.osp.servlet.http;

import internal.osp.servlet.http.jakarta.CookieJakarta;
import internal.osp.servlet.http.javax.CookieJavax;

/**
 * @see javax.servlet.http.Cookie
 * @see jakarta.servlet.http.Cookie
 */
public abstract class Cookie {

  /**
   * Wraps a javax.servlet.http.Cookie in a new Cookie.
   *
   * @param cookie The cookie to wrap
   * @return {@code null} if the passed cookie is {@code null}, otherwise a cookie that delegates to the passed cookie. Will never return the
   * exact cookie passed
   * @see #wrap(jakarta.servlet.http.Cookie)
   */
  public static Cookie wrap(final javax.servlet.http.Cookie cookie) {
    // The overload is chosen at compile time from the argument's static type. A bare null literal
    // matches both overloads and will not compile without a cast.
    return CookieJavax.wrap(cookie);
  }

  /**
   * Wraps a jakarta.servlet.http.Cookie in a new Cookie.
   *
   * @param cookie The cookie to wrap
   * @return {@code null} if the passed cookie is {@code null}, otherwise a cookie that delegates to the passed cookie. Will never return the
   * exact cookie passed
   * @see #wrap(javax.servlet.http.Cookie)
   */
  public static Cookie wrap(final jakarta.servlet.http.Cookie cookie) {
    // The result is a CookieJakarta. HttpServletResponseJakarta.addCookie casts to that class, so
    // only cookies from this overload can be added to a jakarta response. A cookie from the javax
    // overload fails that cast.
    return CookieJakarta.wrap(cookie);
  }

  /**
   * @see javax.servlet.http.Cookie#setComment(String)
   * @see jakarta.servlet.http.Cookie#setComment(String)
   */
  public abstract void setComment(final String purpose);

  /**
   * @see javax.servlet.http.Cookie#getComment()
   * @see jakarta.servlet.http.Cookie#getComment()
   */
  public abstract String getComment();

  /**
   * @see javax.servlet.http.Cookie#setDomain(String)
   * @see jakarta.servlet.http.Cookie#setDomain(String)
   */
  public abstract void setDomain(final String domain);

  /**
   * @see javax.servlet.http.Cookie#getDomain()
   * @see jakarta.servlet.http.Cookie#getDomain()
   */
  public abstract String getDomain();

  /**
   * @see javax.servlet.http.Cookie#setMaxAge(int)
   * @see jakarta.servlet.http.Cookie#setMaxAge(int)
   */
  public abstract void setMaxAge(final int expiry);

  /**
   * @see javax.servlet.http.Cookie#getMaxAge()
   * @see jakarta.servlet.http.Cookie#getMaxAge()
   */
  public abstract int getMaxAge();

  /**
   * @see javax.servlet.http.Cookie#setPath(String)
   * @see jakarta.servlet.http.Cookie#setPath(String)
   */
  public abstract void setPath(final String uri);

  /**
   * @see javax.servlet.http.Cookie#getPath()
   * @see jakarta.servlet.http.Cookie#getPath()
   */
  public abstract String getPath();

  /**
   * @see javax.servlet.http.Cookie#setSecure(boolean)
   * @see jakarta.servlet.http.Cookie#setSecure(boolean)
   */
  public abstract void setSecure(final boolean flag);

  /**
   * @see javax.servlet.http.Cookie#getSecure()
   * @see jakarta.servlet.http.Cookie#getSecure()
   */
  public abstract boolean getSecure();

  /**
   * @see javax.servlet.http.Cookie#getName()
   * @see jakarta.servlet.http.Cookie#getName()
   */
  public abstract String getName();

  /**
   * @see javax.servlet.http.Cookie#setValue(String)
   * @see jakarta.servlet.http.Cookie#setValue(String)
   */
  public abstract void setValue(final String newValue);

  /**
   * @see javax.servlet.http.Cookie#getValue()
   * @see jakarta.servlet.http.Cookie#getValue()
   */
  public abstract String getValue();

  /**
   * @see javax.servlet.http.Cookie#getVersion()
   * @see jakarta.servlet.http.Cookie#getVersion()
   */
  public abstract int getVersion();

  /**
   * @see javax.servlet.http.Cookie#setVersion(int)
   * @see jakarta.servlet.http.Cookie#setVersion(int)
   */
  public abstract void setVersion(final int v);

  /**
   * @see javax.servlet.http.Cookie#clone()
   * @see jakarta.servlet.http.Cookie#clone()
   */
  @Override
  public abstract Object clone();

  /**
   * @see javax.servlet.http.Cookie#setHttpOnly(boolean)
   * @see jakarta.servlet.http.Cookie#setHttpOnly(boolean)
   */
  public abstract void setHttpOnly(final boolean isHttpOnly);

  /**
   * @see javax.servlet.http.Cookie#isHttpOnly()
   * @see jakarta.servlet.http.Cookie#isHttpOnly()
   */
  public abstract boolean isHttpOnly();
}
