package internal.atlaslite.jcce.xml;

/**
 * An enumeration with an XML spelling. {@link #fromXml(String)} returns the constant whose
 * {@link #toXml()} matches, or the receiver itself when nothing matches.
 *
 * @param <E> the enumeration type
 */
public interface XMLEnum<E>
{
    /**
     * @param xml the XML spelling (may be null)
     * @return the matching constant, or this constant when nothing matches
     */
    E fromXml(String xml);

    /**
     * @return the XML spelling of this constant
     */
    String toXml();

    /**
     * @return every constant of the enumeration
     */
    E[] enumValues();

    /**
     * @return true when {@link #fromXml(String)} compares ignoring case
     */
    default boolean isIgnoreCase()
    {
        // Matching ignores case unless this is overridden to return false.
        return true;
    }
}
