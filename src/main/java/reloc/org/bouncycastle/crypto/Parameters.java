package reloc.org.bouncycastle.crypto;

/**
 * Base interface for a wrapper for different parameter packages.
 */
public interface Parameters
{
    /**
     * Returns the algorithm being used with these parameters.
     *
     * @return the algorithm.
     */
    Algorithm getAlgorithm();
}
