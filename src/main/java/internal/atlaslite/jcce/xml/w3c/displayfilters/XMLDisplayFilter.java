package internal.atlaslite.jcce.xml.w3c.displayfilters;

import org.w3c.dom.Element;

/**
 * A rule that hides sensitive content when configuration XML is displayed or exported.
 */
public abstract class XMLDisplayFilter
{
    /**
     * Hides the sensitive content below (and including) root; root is changed in place.
     */
    public abstract void apply(Element root);
}
