package internal.osp.servlet.http.jakarta;

import internal.osp.servlet.http.HttpSession;
import internal.osp.servlet.http.HttpSessionContext;

import java.util.Enumeration;

/**
 * @see jakarta.servlet.http.HttpSessionContext
 */
@Deprecated
public class HttpSessionContextJakarta implements HttpSessionContext {

  /**
   * Wraps a jakarta.servlet.http.HttpSessionContext in an OSP wrapper.
   *
   * @param context The jakarta.servlet.http.HttpSessionContext to wrap
   * @return {@code null} when {@code context == null}, otherwise a new OSP wrapper that delegates to the passed {@code context}. Will never be
   * the same instance that was passed into this method
   * @see internal.osp.servlet.http.HttpSessionContext#wrap(jakarta.servlet.http.HttpSessionContext)
   */
  public static HttpSessionContext wrap(final jakarta.servlet.http.HttpSessionContext context) {
    // Null gives null, and anything else gives a new wrapper each call.
    if (context != null) {
      return new HttpSessionContextJakarta(context);
    } else {
      return null;
    }
  }

  /**
   * Never null, because the private constructor is reached only after wrap's null check.
   */
  private final jakarta.servlet.http.HttpSessionContext m_delegate;

  private HttpSessionContextJakarta(final jakarta.servlet.http.HttpSessionContext delegate) {
    super();

    m_delegate = delegate;
  }

  protected jakarta.servlet.http.HttpSessionContext getDelegate() {
    return m_delegate;
  }

  @Override
  public HttpSession getSession(final String contextId) {
    // The argument is handed to the container as a session id. The result is converted to an OSP
    // session.
    return HttpSession.wrap(getDelegate().getSession(contextId));
  }

  @Override
  public Enumeration<String> getIds() {
    // The container's enumeration is returned unwrapped.
    return getDelegate().getIds();
  }
}
