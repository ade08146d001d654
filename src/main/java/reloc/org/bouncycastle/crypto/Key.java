package reloc.org.bouncycastle.crypto;

/**
 * The base definition of an interface for a key.
 */
public interface Key
{
    /**
     * Return the algorithm associated with this key
     */
    Algorithm getAlgorithm();

    /**
     * Return true if o refers to an object with the same value.
     *
     * @param o the object to be tested for equality.
     * @return true if equal, false otherwise.
     */
    boolean equals(Object o);

    /**
     * Return the hashCode() based on the value of the Key.
     *
     * @return the hash code.
     */
    int hashCode();

}
