package internal.osp.servlet.http.javax;

import internal.osp.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * A part wrapping an equivalent Java Servlet API Part
 * 
 * @see Part
 * @see javax.servlet.http.Part
 * 
 */
public class PartJavax implements Part {
    /** The delegated part */
    private final javax.servlet.http.Part m_delegate;
    
    /**
     * Create a wrapper
     * @param delegate The object to wrap
     * @return The resulting wrapper
     */
    public static Part wrap( javax.servlet.http.Part delegate ) {
        // A null delegate gives null, so a missing part passes straight through. Every call builds
        // a new adapter.
        if( delegate != null ) {
            return new PartJavax( delegate );
        } else {
            return null;
        }
    }
    
    /**
     * Create the wrapper
     * @param delegate The delegate to use to implement
     */
    private PartJavax( javax.servlet.http.Part delegate ) {
        m_delegate = delegate;
    }

    /** 
     * Get the delegate 
     * @return The delegate instance
     */
    protected javax.servlet.http.Part getDelegate() {
        return m_delegate;
    }
    
    /** {@inheritDoc} */
    @Override
    public InputStream getInputStream() throws IOException {
        // The stream comes straight from the container, and closing it is up to the caller.
        return getDelegate().getInputStream();
    }

    /** {@inheritDoc} */
    @Override
    public String getContentType() {
        return getDelegate().getContentType();
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return getDelegate().getName();
    }

    /** {@inheritDoc} */
    @Override
    public long getSize() {
        return getDelegate().getSize();
    }

    /** {@inheritDoc} */
    @Override
    public void write(String fileName) throws IOException {
        // The file name is passed on unchanged. Per the servlet API, a relative name resolves
        // against the container's multipart location.
        getDelegate().write(fileName);
    }

    /** {@inheritDoc} */
    @Override
    public void delete() throws IOException {
        // This removes the container's storage for this part, including any temporary file. The
        // adapter object remains, but its content is gone.
        getDelegate().delete();
    }

    /** {@inheritDoc} */
    @Override
    public String getHeader(String headerName) {
        return getDelegate().getHeader(headerName);
    }

    /** {@inheritDoc} */
    @Override
    public Collection<String> getHeaders(String headerName) {
        return getDelegate().getHeaders(headerName);
    }

    /** {@inheritDoc} */
    @Override
    public Collection<String> getHeaderNames() {
        return getDelegate().getHeaderNames();
    }
}
