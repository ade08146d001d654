package internal.atlaslite.jcce.xml.w3c.displayfilters;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The registry of display filters, filled by the classes that own sensitive configuration.
 */
public final class XMLDisplayFilterInstances
{
    private static final XMLDisplayFilterInstances s_instance = new XMLDisplayFilterInstances();

    /**
     * Copy-on-write, so apply can iterate while other threads register filters.
     */
    private final Collection<XMLDisplayFilter> m_filters = new CopyOnWriteArrayList<>();

    private XMLDisplayFilterInstances()
    {
    }

    public static XMLDisplayFilterInstances getInstance()
    {
        return s_instance;
    }

    public void register(final XMLDisplayFilter filter)
    {
        // Null filters and filters already present (by equals) are ignored, so a filter registered
        // twice runs only once.
        if (filter != null && !m_filters.contains(filter))
        {
            m_filters.add(filter);
        }
    }

    /**
     * Runs every filter on root (a Document or its root element), changing it in place.
     */
    public void apply(final Node root)
    {
        // Any node other than a Document or an Element fails this cast. A document without a root
        // element gives null, and then no filter runs.
        final Element el = root instanceof Document ? ((Document)root).getDocumentElement() : (Element)root;
        if (el != null)
        {
            for (final XMLDisplayFilter f : m_filters)
            {
                f.apply(el);
            }
        }
    }
}
