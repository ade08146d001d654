package internal.osp.servlet.descriptor;

import internal.osp.servlet.descriptor.jakarta.TaglibDescriptorJakarta;
import internal.osp.servlet.descriptor.javax.TaglibDescriptorJavax;

/**
 * A servlet object which exposes the various methods from hammering out the web configuration xml.
 *
 */
public interface TaglibDescriptor {
    /**
     * Wraps a javax descriptor; returns null for a null descriptor.
     */
    public static TaglibDescriptor wrap(final javax.servlet.descriptor.TaglibDescriptor descriptor) {
        // The overload is chosen by static type. The per-API wrap returns null for null, so a null
        // element stays null when a list is wrapped.
        return TaglibDescriptorJavax.wrap(descriptor);
    }
    /**
     * Wraps a jakarta descriptor; returns null for a null descriptor.
     */
    public static TaglibDescriptor wrap(final jakarta.servlet.descriptor.TaglibDescriptor descriptor) {
        // Jakarta counterpart with the same null-in, null-out rule, so callers must still
        // null-check the result.
        return TaglibDescriptorJakarta.wrap(descriptor);
    }

    /**
     * @see javax.servlet.descriptor.TaglibDescriptor#getTaglibURI()
     * @see jakarta.servlet.descriptor.TaglibDescriptor#getTaglibURI()
     */
    String getTaglibURI();

    /**
     * @see javax.servlet.descriptor.TaglibDescriptor#getTaglibLocation()
     * @see jakarta.servlet.descriptor.TaglibDescriptor#getTaglibLocation()
     */
    String getTaglibLocation();
}
