/*
 * Holds the namespace used by the CFGO element classes and factories, built from a prefix and URI
 * that stay private so callers see only the combined Namespace.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.NamespacePrefix;
import internal.atlaslite.jcce.xml.w3c.NamespaceURI;

public class CFGOConstants {

    private static final NamespacePrefix CFGO_NS_PFX_NO_SEMI = NamespacePrefix.get("ospcfg");
    private static final NamespaceURI CFGO_NS_URI = NamespaceURI.get("uri.osp.xml.config.05.2015");

    public static final Namespace CFGO_NS = Namespace.get(CFGO_NS_URI, CFGO_NS_PFX_NO_SEMI);
}
