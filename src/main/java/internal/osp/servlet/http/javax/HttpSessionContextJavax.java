package internal.osp.servlet.http.javax;

import internal.osp.servlet.http.HttpSession;
import internal.osp.servlet.http.HttpSessionContext;

import java.util.Enumeration;

/**
 * Adapter for session contexts
 * 
 * @see javax.servlet.http.HttpSessionContext
 * @see HttpSessionContext 
 *
 */
@Deprecated
public class HttpSessionContextJavax implements HttpSessionContext  {
    /** The delegate object */
    private final javax.servlet.http.HttpSessionContext m_delegate;

    /**
     * Create an adapter
     * @param delegate The delegate to use to implement
     * @return A newly created adapter
     */
    public static HttpSessionContext wrap(javax.servlet.http.HttpSessionContext delegate) {
        // A null delegate gives null. Every call builds a new adapter, so two wraps of the same
        // context are distinct objects.
        if( delegate != null ) {
            return new HttpSessionContextJavax(delegate);
        } else {
            return null;
        }
    }

    /**
     * Create the adapter
     * @param delegate The object to delegate to
     */
    private HttpSessionContextJavax(javax.servlet.http.HttpSessionContext delegate) {
        m_delegate = delegate;
    }

    /**
     * Get the delegate
     * @return The delegate instance
     */
    protected javax.servlet.http.HttpSessionContext getDelegate() {
        return m_delegate;
    }
    
    /** {@inheritDoc} */
    @Override
    public HttpSession getSession( String id ) {
        // The session is adapted through HttpSession.wrap. The id enumeration below is passed
        // through from the container as is.
        return HttpSession.wrap( getDelegate().getSession(id) );
    }

    /** {@inheritDoc} */
    @Override
    public Enumeration<String> getIds() {
        return getDelegate().getIds();
    }
}
