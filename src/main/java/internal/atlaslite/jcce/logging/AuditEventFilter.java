package internal.atlaslite.jcce.logging;

import internal.atlaslite.jcce.xdas.XdasTaxonomy;

/**
 * Says which audit taxonomies may be audited.
 */
public interface AuditEventFilter
{
    /**
     * Returns true if events of this taxonomy may be audited.
     */
    boolean isEnabled(XdasTaxonomy taxonomy);
}
