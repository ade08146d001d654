/*
 * Presents a javax servlet JSP configuration descriptor through the module's common
 * JspConfigDescriptor type, so code written against that type works with the javax API. The
 * private constructor leaves the static wrap factory as the only entry point. That factory rejects
 * null by returning null, so m_delegate is never null. Each getter fetches the delegate's
 * collection, wraps each element into the common type, and returns either a new mutable list or an
 * immutable empty one.
 */
package internal.osp.servlet.descriptor.javax;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.servlet.descriptor.JspConfigDescriptor;
import internal.osp.servlet.descriptor.JspPropertyGroupDescriptor;
import internal.osp.servlet.descriptor.TaglibDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A servlet object which exposes the various methods from hammering out the web configuration xml.
 *
 */
public class JspConfigDescriptorJavax implements JspConfigDescriptor {

    /**
     * @param descriptor The configuration descriptor.
     * @return The new wrapper, or null if the descriptor is null.
     */
    public static JspConfigDescriptor wrap(final javax.servlet.descriptor.JspConfigDescriptor descriptor) {
        // Null input yields a null result instead of a wrapper, which guarantees every constructed
        // instance has a delegate to call.
        return null != descriptor ? new JspConfigDescriptorJavax(descriptor) : null;
    }

    private final javax.servlet.descriptor.JspConfigDescriptor m_delegate;

    /**
     * @param delegate The delegate.
     */
    private JspConfigDescriptorJavax(final javax.servlet.descriptor.JspConfigDescriptor delegate) {
        m_delegate = delegate;
    }

    /**
     * @return The delegate.
     */
    protected javax.servlet.descriptor.JspConfigDescriptor getDelegate() {
        // The getters go through this method rather than the field, so an overriding subclass
        // controls which descriptor both getters read.
        return m_delegate;
    }

    /**
     * @see JspConfigDescriptor#getTaglibs()
     */
    @Override
    public Collection<TaglibDescriptor> getTaglibs() {
        final Collection<javax.servlet.descriptor.TaglibDescriptor> results = this.getDelegate().getTaglibs();
        if (!CollectionUtil.isEmpty(results)) {

            // A new list is created per call with capacity equal to the source size. Because it is
            // a separate list, caller edits leave the delegate's collection unchanged.
            final Collection<TaglibDescriptor> wrapped = new ArrayList<>(results.size());
            for (final javax.servlet.descriptor.TaglibDescriptor next : results) {
                // Each entry goes through TaglibDescriptor.wrap, which returns null for a null
                // entry, so the output matches the source element for element, in iteration order.
                wrapped.add(TaglibDescriptor.wrap(next));
            }

            return wrapped;
        }

        // When the helper reports no taglibs, the result is an immutable empty list, so adding to
        // it would fail.
        return Collections.emptyList();
    }

    /**
     * @see JspConfigDescriptor#getJspPropertyGroups()
     */
    @Override
    public Collection<JspPropertyGroupDescriptor> getJspPropertyGroups() {
        final Collection<javax.servlet.descriptor.JspPropertyGroupDescriptor> results = this.getDelegate().getJspPropertyGroups();
        if (!CollectionUtil.isEmpty(results)) {

            // Property groups are handled in the same way: a new list sized to the source, filled
            // with one wrapped entry per source element.
            final Collection<JspPropertyGroupDescriptor> wrapped = new ArrayList<>(results.size());
            for (final javax.servlet.descriptor.JspPropertyGroupDescriptor next : results) {
                wrapped.add(JspPropertyGroupDescriptor.wrap(next));
            }

            return wrapped;
        }

        // The empty case again returns an immutable list, unlike the mutable list returned when
        // entries exist.
        return Collections.emptyList();
    }
}
