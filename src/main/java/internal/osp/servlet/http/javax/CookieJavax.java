package internal.osp.servlet.http.javax;

import internal.osp.servlet.http.Cookie;

/**
 * Adapter for web cookies
 * 
 * @see javax.servlet.http.Cookie
 * @see Cookie 
 * 
 */
public class CookieJavax extends Cookie {
    /** The delegate object */
    private final javax.servlet.http.Cookie m_delegate;
    
    /**
     * Create an adapter
     * @param delegate The delegate to use to implement
     * @return A newly created adapter
     */
    public static Cookie wrap(javax.servlet.http.Cookie delegate) {
        // A null delegate gives null, so an absent cookie passes straight through. Every call
        // builds a new adapter, so two wraps of the same cookie are distinct objects.
        if( delegate != null ) {
            return new CookieJavax( delegate );
        } else {
            return null;
        }
    }
    
    /**
     * Create the adapter
     * @param delegate The object to delegate to
     */
    private CookieJavax( javax.servlet.http.Cookie delegate ) {
        // No state is held here. Every getter and setter reads or writes this delegate, so changes
        // show on the wrapped cookie at once.
        m_delegate = delegate;
    }
    
    /** 
     * Get the delegate 
     * @return The delegate instance
     */
    protected javax.servlet.http.Cookie getDelegate() {
        // The response adapter uses this in addCookie to hand the underlying cookie back to the
        // container.
        return m_delegate;
    }
    
    /** {@inheritDoc} */
    @Override
    public void setComment( String comment ) {
        getDelegate().setComment( comment );
    }

    /** {@inheritDoc} */
    @Override
    public String getComment() {
        return getDelegate().getComment();
    }

    /** {@inheritDoc} */
    @Override
    public void setDomain( String domain ) {
        getDelegate().setDomain( domain );
    }

    /** {@inheritDoc} */
    @Override
    public String getDomain() {
        return getDelegate().getDomain();
    }

    /** {@inheritDoc} */
    @Override
    public void setMaxAge(int maxAge) {
        getDelegate().setMaxAge(maxAge);
    }

    /** {@inheritDoc} */
    @Override
    public int getMaxAge() {
        return getDelegate().getMaxAge();
    }

    /** {@inheritDoc} */
    @Override
    public void setPath(String path) {
        getDelegate().setPath(path);
    }

    /** {@inheritDoc} */
    @Override
    public String getPath() {
        return getDelegate().getPath();
    }

    /** {@inheritDoc} */
    @Override
    public void setSecure(boolean secure) {
        getDelegate().setSecure(secure);
    }

    /** {@inheritDoc} */
    @Override
    public boolean getSecure() {
        return getDelegate().getSecure();
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return getDelegate().getName();
    }

    /** {@inheritDoc} */
    @Override
    public void setValue(String newValue) {
        getDelegate().setValue(newValue);
    }

    /** {@inheritDoc} */
    @Override
    public String getValue() {
        return getDelegate().getValue();
    }

    /** {@inheritDoc} */
    @Override
    public int getVersion() {
        return getDelegate().getVersion();
    }

    /** {@inheritDoc} */
    @Override
    public void setVersion(int v) {
        getDelegate().setVersion( v );
    }

    /** {@inheritDoc} */
    @Override
    public Object clone() {
        // The copy wraps a clone of the delegate, so later setters on the copy leave this cookie
        // unchanged. The cast is needed because the delegate's clone returns Object.
        return new CookieJavax( (javax.servlet.http.Cookie)getDelegate().clone() );
    }

    /** {@inheritDoc} */
    @Override
    public void setHttpOnly(boolean isHttpOnly) {
        getDelegate().setHttpOnly(isHttpOnly);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isHttpOnly() {
        return getDelegate().isHttpOnly();
    }
}
