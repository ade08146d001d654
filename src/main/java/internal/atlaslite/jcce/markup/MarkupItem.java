package internal.atlaslite.jcce.markup;

import java.io.Serializable;

/**
 * A runtime annotation attached to a {@link Markupable} object; it is never serialized to XML.
 */
public abstract class MarkupItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String m_name;

    protected MarkupItem(final String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * @return true when a container keeps at most one item of this class (a new one replaces the old)
     */
    public boolean singleObjectPerContainer()
    {
        // By default a container may hold several items of the same class. Subclasses return true
        // to make a new item replace the old one.
        return false;
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
