package internal.osp.servlet;

import internal.osp.servlet.jakarta.SessionCookieConfigJakarta;
import internal.osp.servlet.javax.SessionCookieConfigJavax;

/**
 * Wrapper for javax.servlet.SessionCookieConfig and jakarta.servlet.SessionCookieConfig
 *
 * @see javax.servlet.SessionCookieConfig
 */
public interface SessionCookieConfig
{
    /**
     * Resolve javax.servlet.SessionCookieConfig to OSP SessionCookieConfig
     *
     * @param config equivalent javax.servlet.SessionCookieConfig interface
     * @return implementing SessionCookieConfigJavax class using javax.servlet.SessionCookieConfig interface
     */
    public static SessionCookieConfig wrap(final javax.servlet.SessionCookieConfig config)
    {
        // As with the other wraps, a null literal argument needs a cast to pick the javax or the
        // jakarta overload.
        return SessionCookieConfigJavax.wrap(config);
    }

    /**
     * Resolve jakarta.servlet.SessionCookieConfig to OSP SessionCookieConfig
     *
     * @param config equivalent jakarta.servlet.SessionCookieConfig interface
     * @return implementing SessionCookieConfigJakarta class using jakarta.servlet.SessionCookieConfig interface
     */
    public static SessionCookieConfig wrap(final jakarta.servlet.SessionCookieConfig config)
    {
        // ServletContext.getSessionCookieConfig declares this OSP type, so a context wrapper
        // returns the result of one of these two methods.
        return SessionCookieConfigJakarta.wrap(config);
    }

}
