package internal.osp.servlet.http;

import internal.osp.servlet.ServletContext;
import internal.osp.servlet.http.jakarta.HttpSessionJakarta;
import internal.osp.servlet.http.javax.HttpSessionJavax;

import java.util.Enumeration;

/**
 * Wrapper for javax.servlet.http.HttpSession and jakarta.servlet.http.HttpSession
 *
 * @see javax.servlet.http.HttpSession
 */
public interface HttpSession
{
    /**
     * Resolve javax.servlet.http.HttpSession to OSP HttpSession
     *
     * @param session equivalent javax.servlet.http.HttpSession interface
     * @return implementing HttpSessionJavax class, or null
     */
    public static HttpSession wrap(final javax.servlet.http.HttpSession session)
    {
        // The overload is picked at compile time from the static type of the argument, so a javax
        // session always goes to the javax adapter. A bare null literal matches both overloads and
        // will not compile without a cast.
        return HttpSessionJavax.wrap(session);
    }

    /**
     * Resolve jakarta.servlet.http.HttpSession to OSP HttpSession
     *
     * @param session equivalent jakarta.servlet.http.HttpSession interface
     * @return implementing HttpSessionJakarta class, or null
     */
    public static HttpSession wrap(final jakarta.servlet.http.HttpSession session)
    {
        // This is the jakarta counterpart of the overload above, selected only when the argument's
        // static type is jakarta.servlet.http.HttpSession. A session held as Object must be cast
        // before either overload applies.
        return HttpSessionJakarta.wrap(session);
    }

    /** @return Creation time, milliseconds since the epoch */
    public long getCreationTime();

    /** @return Session identifier */
    public String getId();

    /** @return Time of the last request of the session, milliseconds since the epoch */
    public long getLastAccessedTime();

    /** @return ServletContext of the session */
    public ServletContext getServletContext();

    /** @param interval Seconds of inactivity before the session is invalidated */
    public void setMaxInactiveInterval(final int interval);

    /** @return Seconds of inactivity before the session is invalidated */
    public int getMaxInactiveInterval();

    /** @return Session context (no longer supported by containers) */
    @Deprecated
    public HttpSessionContext getSessionContext();

    /**
     * @param name Attribute name
     * @return Attribute value, or null
     */
    public Object getAttribute(final String name);

    /**
     * @param name Attribute name
     * @return Attribute value, or null
     */
    @Deprecated
    public Object getValue(final String name);

    /** @return Attribute names */
    public Enumeration<String> getAttributeNames();

    /** @return Attribute names */
    @Deprecated
    public String[] getValueNames();

    /**
     * @param name Attribute name
     * @param value Attribute value
     */
    public void setAttribute(final String name, final Object value);

    /**
     * @param name Attribute name
     * @param value Attribute value
     */
    @Deprecated
    public void putValue(final String name, final Object value);

    /** @param name Attribute name */
    public void removeAttribute(final String name);

    /** @param name Attribute name */
    @Deprecated
    public void removeValue(final String name);

    /** Invalidate the session */
    public void invalidate();

    /** @return True if the client does not know the session yet */
    public boolean isNew();

}
