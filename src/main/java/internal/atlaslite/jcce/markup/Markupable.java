package internal.atlaslite.jcce.markup;

/**
 * An object that carries {@link MarkupItem}s.
 */
public interface Markupable
{
    /**
     * Whether an existing item is replaced depends on the item's singleObjectPerContainer().
     */
    void addMarkupItem(MarkupItem item);

    /**
     * @param type the class of the item
     * @return the first item that is an instance of type, or null
     */
    MarkupItem getMarkupItem(Class<? extends MarkupItem> type);
}
