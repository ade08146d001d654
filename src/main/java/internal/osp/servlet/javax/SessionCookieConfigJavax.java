/*
 * Keeps a javax.servlet session cookie configuration behind the OSP SessionCookieConfig type. It
 * forwards nothing itself, and its delegate is reachable only through the protected getDelegate.
 */
package internal.osp.servlet.javax;

import internal.osp.servlet.SessionCookieConfig;

/**
 * Adapter of a javax.servlet.SessionCookieConfig to the OSP SessionCookieConfig
 */
public class SessionCookieConfigJavax implements SessionCookieConfig
{
    private final javax.servlet.SessionCookieConfig m_delegate;

    public static SessionCookieConfig wrap(final javax.servlet.SessionCookieConfig delegate)
    {
        if (delegate != null)
        {
            return new SessionCookieConfigJavax(delegate);
        }
        return null;
    }

    private SessionCookieConfigJavax(final javax.servlet.SessionCookieConfig delegate)
    {
        m_delegate = delegate;
    }

    protected javax.servlet.SessionCookieConfig getDelegate()
    {
        return m_delegate;
    }

}
