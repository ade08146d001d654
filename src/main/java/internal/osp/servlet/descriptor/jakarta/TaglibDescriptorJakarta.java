package internal.osp.servlet.descriptor.jakarta;

import internal.osp.servlet.descriptor.TaglibDescriptor;

/**
 * A servlet object which exposes the various methods from hammering out the web configuration xml.
 *
 */
public class TaglibDescriptorJakarta implements TaglibDescriptor {

    /**
     * @param descriptor The taglib descriptor.
     * @return The new wrapper, or null if the descriptor is null.
     */
    public static TaglibDescriptor wrap(final jakarta.servlet.descriptor.TaglibDescriptor descriptor) {
        // The private constructor plus this null check mean a wrapper always holds a non-null
        // delegate.
        return null != descriptor ? new TaglibDescriptorJakarta(descriptor) : null;
    }

    private final jakarta.servlet.descriptor.TaglibDescriptor m_delegate;

    /**
     * @param delegate The delegate.
     */
    private TaglibDescriptorJakarta(final jakarta.servlet.descriptor.TaglibDescriptor delegate) {
        m_delegate = delegate;
    }

    /**
     * @return The delegate.
     */
    protected jakarta.servlet.descriptor.TaglibDescriptor getDelegate() {
        return m_delegate;
    }

    /**
     * Plain pass-through: the URI comes back unchanged, null or not.
     */
    @Override
    public String getTaglibURI() {
        return this.getDelegate().getTaglibURI();
    }

    @Override
    public String getTaglibLocation() {
        return this.getDelegate().getTaglibLocation();
    }
}
