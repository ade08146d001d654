package internal.atlaslite.jcce.xml.w3c.displayfilters;

import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A chain of element names from a root element to the target elements.
 */
public class XMLDisplayPath
{
    private final List<QName> m_path;

    public XMLDisplayPath(final QName... path)
    {
        // Cloned, so later changes to the caller's array don't alter the path. The list has a
        // fixed size.
        m_path = Arrays.asList(path.clone());
    }

    /**
     * @return true when root is the first element of the path
     */
    public boolean matches(final Element root)
    {
        // An empty path matches nothing, so select then returns an empty collection.
        return !m_path.isEmpty() && m_path.get(0).matches(root);
    }

    /**
     * @return the elements reached by following the path from root (empty when root does not match)
     */
    public Collection<Element> select(final Element root)
    {
        List<Element> current = new ArrayList<>();
        if (matches(root))
        {
            current.add(root);
        }
        // Step i keeps those children of the previous matches that match name i. Example: path
        // a/b/c on root a, with two b children that each hold one c, yields both c elements.
        for (int i = 1; i < m_path.size() && !current.isEmpty(); ++i)
        {
            final List<Element> next = new ArrayList<>();
            for (final Element e : current)
            {
                // Only direct children are searched, never deeper descendants.
                for (final Element child : XMLUtil.getChildElements(e))
                {
                    if (m_path.get(i).matches(child))
                    {
                        next.add(child);
                    }
                }
            }
            current = next;
        }
        return current;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        for (final QName q : m_path)
        {
            sb.append('/').append(q);
        }
        return sb.toString();
    }
}
