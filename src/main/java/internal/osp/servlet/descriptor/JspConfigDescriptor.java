package internal.osp.servlet.descriptor;

import internal.osp.servlet.descriptor.jakarta.JspConfigDescriptorJakarta;
import internal.osp.servlet.descriptor.javax.JspConfigDescriptorJavax;

import java.util.Collection;

/**
 * A servlet object which exposes the various methods from hammering out the web configuration xml.
 *
 */
public interface JspConfigDescriptor {
    /**
     * Wraps a javax descriptor; returns null for a null descriptor.
     */
    public static JspConfigDescriptor wrap(final javax.servlet.descriptor.JspConfigDescriptor descriptor) {
        // The overload is chosen at compile time from the argument's static type. A bare null
        // literal matches both overloads and will not compile, so callers must pass a typed
        // reference.
        return JspConfigDescriptorJavax.wrap(descriptor);
    }

    /**
     * Wraps a jakarta descriptor; returns null for a null descriptor.
     */
    public static JspConfigDescriptor wrap(final jakarta.servlet.descriptor.JspConfigDescriptor descriptor) {
        // Same contract as the javax overload: a null descriptor yields null, not an empty
        // wrapper.
        return JspConfigDescriptorJakarta.wrap(descriptor);
    }

    /**
     * @see javax.servlet.descriptor.TaglibDescriptor javax.servlet.descriptor.TaglibDescriptor
     * @see jakarta.servlet.descriptor.TaglibDescriptor jakarta.servlet.descriptor.TaglibDescriptor
     */
    Collection<TaglibDescriptor> getTaglibs();

    /**
     * @see javax.servlet.descriptor.JspPropertyGroupDescriptor javax.servlet.descriptor.JspPropertyGroupDescriptor
     * @see jakarta.servlet.descriptor.JspPropertyGroupDescriptor jakarta.servlet.descriptor.JspPropertyGroupDescriptor
     */
    Collection<JspPropertyGroupDescriptor> getJspPropertyGroups();
}
