/*
 * Resolves XPath prefixes from a prefix-to-URI map that the constructor builds once. Lookups in
 * both directions then read only that map.
 */
package internal.atlaslite.jcce.xml.w3c;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * A {@link NamespaceContext} that maps the preferred prefixes of the given namespaces to their URIs.
 */
public class NamespaceContextImpl implements NamespaceContext
{
    /**
     * Maps each prefix to one URI. One URI may appear under several prefixes.
     */
    private final Map<String, String> m_uris = new HashMap<>();

    public NamespaceContextImpl(final Namespace... namespaces)
    {
        this(Arrays.asList(namespaces));
    }

    public NamespaceContextImpl(final Collection<? extends Namespace> namespaces)
    {
        // The xml and xmlns bindings are fixed by the XML namespaces rules and are present even
        // when no namespaces are given. A given namespace that uses one of those prefixes would
        // replace them.
        m_uris.put(XMLConstants.XML_NS_PREFIX, XMLConstants.XML_NS_URI);
        m_uris.put(XMLConstants.XMLNS_ATTRIBUTE, XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
        if (namespaces != null)
        {
            for (final Namespace ns : namespaces)
            {
                // Null entries and Namespace.NULL, which has no URI, bind nothing.
                if (ns != null && ns.getURI() != null)
                {
                    // A namespace without a prefix binds the default prefix (""). A later
                    // namespace with the same prefix replaces an earlier one.
                    m_uris.put(ns.getPrefixValue() == null ? XMLConstants.DEFAULT_NS_PREFIX : ns.getPrefixValue(), ns.getURIValue());
                }
            }
        }
    }

    @Override
    public String getNamespaceURI(final String prefix)
    {
        if (prefix == null)
        {
            throw new IllegalArgumentException("prefix");
        }
        final String uri = m_uris.get(prefix);
        // An unbound prefix yields the empty string rather than null, as the NamespaceContext
        // contract asks.
        return uri != null ? uri : XMLConstants.NULL_NS_URI;
    }

    @Override
    public String getPrefix(final String namespaceURI)
    {
        final Iterator<String> it = getPrefixes(namespaceURI);
        return it.hasNext() ? it.next() : null;
    }

    @Override
    public Iterator<String> getPrefixes(final String namespaceURI)
    {
        if (namespaceURI == null)
        {
            throw new IllegalArgumentException("namespaceURI");
        }
        final List<String> ret = new ArrayList<>();
        for (final Map.Entry<String, String> e : m_uris.entrySet())
        {
            // HashMap order is unspecified, so when several prefixes share a URI, getPrefix may
            // return any of them.
            if (e.getValue().equals(namespaceURI))
            {
                ret.add(e.getKey());
            }
        }
        return Collections.unmodifiableList(ret).iterator();
    }
}
