/*
 * Markup added to an object that failed validation, keeping a reference to that object.
 */
package internal.atlaslite.jcce.configuration;

import internal.atlaslite.jcce.markup.MarkupItem;
import internal.atlaslite.jcce.markup.Markupable;

/**
 * Markup meaning "disabled by validation"; it remembers the disabled object.
 */
public class DisableItem extends MarkupItem
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so after deserialization getSource returns null.
     */
    private final transient Markupable m_source;

    public DisableItem(final Markupable source)
    {
        super("disabled");
        m_source = source;
    }

    public Markupable getSource()
    {
        return m_source;
    }

    @Override
    public boolean singleObjectPerContainer()
    {
        return true;
    }
}
