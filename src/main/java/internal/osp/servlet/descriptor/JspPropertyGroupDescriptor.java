package internal.osp.servlet.descriptor;

import internal.osp.servlet.descriptor.jakarta.JspPropertyGroupDescriptorJakarta;
import internal.osp.servlet.descriptor.javax.JspPropertyGroupDescriptorJavax;

import java.util.Collection;

/**
 * Wrapper for javax.servlet.descriptor.JspPropertyGroupDescriptor and
 * jakarta.servlet.descriptor.JspPropertyGroupDescriptor: one jsp-property-group of the web application
 *
 * @see javax.servlet.descriptor.JspPropertyGroupDescriptor
 */
public interface JspPropertyGroupDescriptor
{
    /**
     * Resolve javax.servlet.descriptor.JspPropertyGroupDescriptor to OSP JspPropertyGroupDescriptor
     *
     * @param descriptor equivalent javax descriptor
     * @return implementing JspPropertyGroupDescriptorJavax class, or null
     */
    public static JspPropertyGroupDescriptor wrap(final javax.servlet.descriptor.JspPropertyGroupDescriptor descriptor)
    {
        // Flag settings such as el-ignored and is-xml stay strings, as the servlet descriptor APIs
        // return them, rather than being turned into booleans. A null literal argument needs a
        // cast to pick an overload.
        return JspPropertyGroupDescriptorJavax.wrap(descriptor);
    }

    /**
     * Resolve jakarta.servlet.descriptor.JspPropertyGroupDescriptor to OSP JspPropertyGroupDescriptor
     *
     * @param descriptor equivalent jakarta descriptor
     * @return implementing JspPropertyGroupDescriptorJakarta class, or null
     */
    public static JspPropertyGroupDescriptor wrap(final jakarta.servlet.descriptor.JspPropertyGroupDescriptor descriptor)
    {
        // The getters return OSP-side Collection and String values, so JSP configuration code
        // reads the same interface for either servlet API.
        return JspPropertyGroupDescriptorJakarta.wrap(descriptor);
    }

    /** @return url-pattern values */
    public Collection<String> getUrlPatterns();

    /** @return el-ignored value */
    public String getElIgnored();

    /** @return page-encoding value */
    public String getPageEncoding();

    /** @return scripting-invalid value */
    public String getScriptingInvalid();

    /** @return is-xml value */
    public String getIsXml();

    /** @return include-prelude values */
    public Collection<String> getIncludePreludes();

    /** @return include-coda values */
    public Collection<String> getIncludeCodas();

    /** @return deferred-syntax-allowed-as-literal value */
    public String getDeferredSyntaxAllowedAsLiteral();

    /** @return trim-directive-whitespaces value */
    public String getTrimDirectiveWhitespaces();

    /** @return default-content-type value */
    public String getDefaultContentType();

    /** @return buffer value */
    public String getBuffer();

    /** @return error-on-undeclared-namespace value */
    public String getErrorOnUndeclaredNamespace();

}
