package internal.osp.servlet.http.javax;

import internal.osp.servlet.ServletContext;
import internal.osp.servlet.http.HttpSession;
import internal.osp.servlet.http.HttpSessionContext;

import java.util.Enumeration;

/**
 * Adapter for web sessions
 * 
 * @see javax.servlet.http.HttpSession
 * @see HttpSession 
 *
 */
public class HttpSessionJavax implements HttpSession {
    /** The delegate session object */
    private final javax.servlet.http.HttpSession m_delegate;
    
    /** 
     * Create an adapter
     * @param delegate The delegate to use to implement
     * @return A newly created adapter
     */
    public static HttpSession wrap( javax.servlet.http.HttpSession delegate ) {
        // A null delegate gives null, so a missing session passes straight through. Every call
        // builds a new adapter, so two wraps of the same session are distinct objects.
        if( delegate != null ) {
            return new HttpSessionJavax( delegate );
        } else {
            return null;
        }
    }

    /**
     * Unwrap the session
     * @param session The session to unwrap
     * @return The wrapped session
     */
    public static javax.servlet.http.HttpSession unwrap( HttpSession session ) {
        // A null session unwraps to null, mirroring wrap.
        if( session == null ) {
            return null;
        }
    
        // Only sessions built by wrap can be unwrapped. Any other HttpSession implementation has
        // no delegate to return, so it raises IllegalStateException.
        if( session instanceof HttpSessionJavax ) {
            return ((HttpSessionJavax)session).getDelegate();
        }    

        throw new IllegalStateException( "Passed session does not wrap a " +
                "javax.servlet.http.HttpSession instance" );
    }
    
    /**
     * Create the adapter
     * @param delegate The object to delegate to
     */
    private HttpSessionJavax( javax.servlet.http.HttpSession delegate ) {
        // No state is kept here. Attributes, timeout and invalidation act directly on the
        // container session, so they are shared with any other code holding it.
        m_delegate = delegate;
    }
    
    /** 
     * Get the delegate session instance
     * @return The delegate session instance
     */
    protected javax.servlet.http.HttpSession getDelegate() {
        return m_delegate;
    }
    
    /** {@inheritDoc} */
    @Override
    public long getCreationTime() {
        return getDelegate().getCreationTime();
    }

    /** {@inheritDoc} */
    @Override
    public String getId() {
        return getDelegate().getId();
    }

    /** {@inheritDoc} */
    @Override
    public long getLastAccessedTime() {
        return getDelegate().getLastAccessedTime();
    }

    /** {@inheritDoc} */
    @Override
    public ServletContext getServletContext() {
        return ServletContext.wrap( getDelegate().getServletContext() );
    }

    /** {@inheritDoc} */
    @Override
    public void setMaxInactiveInterval(int interval) {
        getDelegate().setMaxInactiveInterval(interval);
    }

    /** {@inheritDoc} */
    @Override
    public int getMaxInactiveInterval() {
        return getDelegate().getMaxInactiveInterval();
    }

    /** {@inheritDoc} */
    @Override
    @Deprecated
    public HttpSessionContext getSessionContext() {
        return HttpSessionContext.wrap( getDelegate().getSessionContext() );
    }

    /** {@inheritDoc} */
    @Override
    public Object getAttribute( String name ) {
        return getDelegate().getAttribute( name );
    }

    /** {@inheritDoc} */
    @Override
    @Deprecated
    public Object getValue( String name ) {
        // The deprecated value methods forward to their deprecated delegate equivalents. The
        // attribute methods are the current forms.
        return getDelegate().getValue( name );
    }

    /** {@inheritDoc} */
    @Override
    public Enumeration<String> getAttributeNames() {
        return getDelegate().getAttributeNames();
    }

    /** {@inheritDoc} */
    @Override
    @Deprecated
    public String[] getValueNames() {
        return getDelegate().getValueNames();
    }

    /** {@inheritDoc} */
    @Override
    public void setAttribute(String name, Object value) {
        getDelegate().setAttribute(name, value);
    }

    /** {@inheritDoc} */
    @Override
    @Deprecated 
    public void putValue(String name, Object value) {
        getDelegate().putValue(name, value);
    }

    /** {@inheritDoc} */
    @Override
    public void removeAttribute(String name) {
        getDelegate().removeAttribute(name);
    }

    /** {@inheritDoc} */
    @Override
    @Deprecated
    public void removeValue(String name) {
        getDelegate().removeValue(name);
    }

    /** {@inheritDoc} */
    @Override
    public void invalidate() {
        // Per the servlet API, most later calls on the delegate, such as getAttribute, throw
        // IllegalStateException once it is invalidated.
        getDelegate().invalidate();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isNew() {
        return getDelegate().isNew();
    }
}
