/*
 * Validates an absolute web URL. The trimmed value must parse as a `java.net.URI` with scheme http
 * or https, in any case, and a non-null host.
 */
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Required;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * An attribute holding an absolute http or https URL.
 */
public class AttrDefUrl extends AttrDefItem
{
    public AttrDefUrl(final String name, final Required required)
    {
        super(name, required);
    }

    @Override
    protected String check(final String value)
    {
        try
        {
            final URI uri = new URI(value.trim());
            final String scheme = uri.getScheme();
            if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null)
            {
                return null;
            }
            // Relative text such as /a has no scheme, and mailto:x has no host, so both end here.
            return "not an absolute http(s) URL";
        }
        catch (final URISyntaxException e)
        {
            // The parser's message becomes the reason.
            return e.getMessage();
        }
    }
}
