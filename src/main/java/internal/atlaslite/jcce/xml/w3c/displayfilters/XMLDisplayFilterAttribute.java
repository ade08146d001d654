/*
 * Display filter that replaces the value of one no-namespace attribute with a fixed mask on each
 * element its path selects below the given root.
 */
package internal.atlaslite.jcce.xml.w3c.displayfilters;

import org.w3c.dom.Element;

/**
 * Masks a no-namespace attribute on every element reached by a path.
 */
public class XMLDisplayFilterAttribute extends XMLDisplayFilter
{
    private static final String MASK = "********";

    private final XMLDisplayPath m_path;
    private final String m_attrLocalName;

    public XMLDisplayFilterAttribute(final XMLDisplayPath path, final String attrLocalName)
    {
        m_path = path;
        m_attrLocalName = attrLocalName;
    }

    @Override
    public void apply(final Element root)
    {
        for (final Element e : m_path.select(root))
        {
            // Only attributes that already exist are masked, so the filter never adds the
            // attribute to an element that lacks it.
            if (e.hasAttributeNS(null, m_attrLocalName))
            {
                e.setAttributeNS(null, m_attrLocalName, MASK);
            }
        }
    }

    @Override
    public String toString()
    {
        // Gives the path string followed by "/@" and the attribute name.
        return m_path + "/@" + m_attrLocalName;
    }
}
