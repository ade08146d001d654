/*
 * Adapts a javax servlet JSP property-group descriptor to the module's common
 * JspPropertyGroupDescriptor type. Instances are created only through the static wrap factory,
 * which turns a null descriptor into a null result, so each instance holds a non-null delegate.
 * Every getter is a one-line pass-through via getDelegate. Values come back exactly as the
 * delegate supplies them: setting strings are not parsed, and collections are neither copied nor
 * converted here.
 */
package internal.osp.servlet.descriptor.jakarta;

import internal.osp.servlet.descriptor.JspPropertyGroupDescriptor;

import java.util.Collection;

/**
 * A servlet object which exposes the various methods from hammering out the web configuration xml.
 *
 */
public class JspPropertyGroupDescriptorJakarta implements JspPropertyGroupDescriptor {
    /**
     * @param descriptor The configuration descriptor.
     * @return The new wrapper, or null if the descriptor is null.
     */
    public static JspPropertyGroupDescriptor wrap(final jakarta.servlet.descriptor.JspPropertyGroupDescriptor descriptor) {
        // The private constructor and this null check mean no instance ever has a null m_delegate.
        // A caller that passes null gets null back and must check for it.
        return null != descriptor ? new JspPropertyGroupDescriptorJakarta(descriptor) : null;
    }

    /**
     * The field is set once at construction and never reassigned, so one wrapper always reflects
     * the same underlying property group.
     */
    private final jakarta.servlet.descriptor.JspPropertyGroupDescriptor m_delegate;

    /**
     * @param delegate The delegate.
     */
    private JspPropertyGroupDescriptorJakarta(final jakarta.servlet.descriptor.JspPropertyGroupDescriptor delegate) {
        m_delegate = delegate;
    }

    /**
     * @return The delegate.
     */
    protected jakarta.servlet.descriptor.JspPropertyGroupDescriptor getDelegate() {
        // Every getter calls this method instead of reading m_delegate directly, so a subclass
        // that overrides it redirects all the values below at once.
        return m_delegate;
    }

    /**
     * @see JspPropertyGroupDescriptor#getUrlPatterns()
     */
    @Override
    public Collection<String> getUrlPatterns() {
        // This returns the delegate's own collection, and the wrapper makes no copy, so whatever
        // mutability or nullness that collection has passes straight to the caller.
        return this.getDelegate().getUrlPatterns();
    }

    /**
     * @see JspPropertyGroupDescriptor#getElIgnored()
     */
    @Override
    public String getElIgnored() {
        // The value stays the raw string from the delegate, with no conversion to a boolean here,
        // so callers must interpret the text themselves.
        return this.getDelegate().getElIgnored();
    }

    /**
     * @see JspPropertyGroupDescriptor#getPageEncoding()
     */
    @Override
    public String getPageEncoding() {
        return this.getDelegate().getPageEncoding();
    }

    /**
     * @see JspPropertyGroupDescriptor#getScriptingInvalid()
     */
    @Override
    public String getScriptingInvalid() {
        return this.getDelegate().getScriptingInvalid();
    }

    /**
     * @see JspPropertyGroupDescriptor#getIsXml()
     */
    @Override
    public String getIsXml() {
        return this.getDelegate().getIsXml();
    }

    /**
     * @see JspPropertyGroupDescriptor#getIncludePreludes()
     */
    @Override
    public Collection<String> getIncludePreludes() {
        // Like the URL patterns, the prelude list passes through uncopied.
        return this.getDelegate().getIncludePreludes();
    }

    /**
     * @see JspPropertyGroupDescriptor#getIncludeCodas()
     */
    @Override
    public Collection<String> getIncludeCodas() {
        // The coda list is also handed back as the delegate's own collection, with nothing copied
        // or filtered.
        return this.getDelegate().getIncludeCodas();
    }

    /**
     * @see JspPropertyGroupDescriptor#getDeferredSyntaxAllowedAsLiteral()
     */
    @Override
    public String getDeferredSyntaxAllowedAsLiteral() {
        return this.getDelegate().getDeferredSyntaxAllowedAsLiteral();
    }

    /**
     * @see JspPropertyGroupDescriptor#getTrimDirectiveWhitespaces()
     */
    @Override
    public String getTrimDirectiveWhitespaces() {
        return this.getDelegate().getTrimDirectiveWhitespaces();
    }

    /**
     * @see JspPropertyGroupDescriptor#getDefaultContentType()
     */
    @Override
    public String getDefaultContentType() {
        return this.getDelegate().getDefaultContentType();
    }

    /**
     * @see JspPropertyGroupDescriptor#getBuffer()
     */
    @Override
    public String getBuffer() {
        // The buffer setting is kept as a string too, and any parsing into a size is left to the
        // caller.
        return this.getDelegate().getBuffer();
    }

    /**
     * @see JspPropertyGroupDescriptor#getErrorOnUndeclaredNamespace()
     */
    @Override
    public String getErrorOnUndeclaredNamespace() {
        // This getter and all the others share the same rule: a null from the delegate reaches the
        // caller unchanged, because no default is substituted here.
        return this.getDelegate().getErrorOnUndeclaredNamespace();
    }
}
