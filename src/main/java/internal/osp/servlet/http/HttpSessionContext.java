package internal.osp.servlet.http;

import internal.osp.servlet.http.jakarta.HttpSessionContextJakarta;
import internal.osp.servlet.http.javax.HttpSessionContextJavax;

import java.util.Enumeration;

/**
 * @see javax.servlet.http.HttpSessionContext
 * @see jakarta.servlet.http.HttpSessionContext
 */
@Deprecated
public interface HttpSessionContext {

  /**
   * Wraps a javax.servlet.http.HttpSessionContext.
   *
   * @param context The session context to wrap
   * @return {@code null} when {@code context == null}, otherwise a new session context that delegates to the passed context. Will never return
   * the same context instance that was passed to this method
   * @see javax.servlet.http.HttpSessionContext
   * @see #wrap(jakarta.servlet.http.HttpSessionContext)
   */
  public static HttpSessionContext wrap(final javax.servlet.http.HttpSessionContext context) {
    // Both this interface and the wrapped type are deprecated. The overload follows the argument's
    // static type, so a bare null needs a cast.
    return HttpSessionContextJavax.wrap(context);
  }

  /**
   * Wraps a jakarta.servlet.http.HttpSessionContext.
   *
   * @param context The session context to wrap
   * @return {@code null} when {@code context == null}, otherwise a new session context that delegates to the passed context. Will never return
   * the same context instance that was passed to this method
   * @see jakarta.servlet.http.HttpSessionContext
   * @see #wrap(javax.servlet.http.HttpSessionContext)
   */
  public static HttpSessionContext wrap(final jakarta.servlet.http.HttpSessionContext context) {
    // Delegates to HttpSessionContextJakarta.wrap. A null context gives null, and anything else
    // gives a new wrapper.
    return HttpSessionContextJakarta.wrap(context);
  }

  /**
   * @see javax.servlet.http.HttpSessionContext#getSession(String)
   * @see jakarta.servlet.http.HttpSessionContext#getSession(String)
   */
  HttpSession getSession(final String sessionId);

  /**
   * @see javax.servlet.http.HttpSessionContext#getIds()
   * @see jakarta.servlet.http.HttpSessionContext#getIds()
   */
  public Enumeration<String> getIds();
}
