/*
 * Holds a jakarta.servlet.SessionCookieConfig under the OSP SessionCookieConfig type without
 * exposing any cookie setting itself. The wrapped object is reachable only through the protected
 * getDelegate, and wrap maps null to null.
 */
package internal.osp.servlet.jakarta;

import internal.osp.servlet.SessionCookieConfig;

/**
 * Adapter of a jakarta.servlet.SessionCookieConfig to the OSP SessionCookieConfig
 */
public class SessionCookieConfigJakarta implements SessionCookieConfig
{
    private final jakarta.servlet.SessionCookieConfig m_delegate;

    public static SessionCookieConfig wrap(final jakarta.servlet.SessionCookieConfig delegate)
    {
        if (delegate != null)
        {
            return new SessionCookieConfigJakarta(delegate);
        }
        return null;
    }

    private SessionCookieConfigJakarta(final jakarta.servlet.SessionCookieConfig delegate)
    {
        m_delegate = delegate;
    }

    protected jakarta.servlet.SessionCookieConfig getDelegate()
    {
        return m_delegate;
    }

}
