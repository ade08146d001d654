package reloc.org.bouncycastle.crypto;

/**
 * Base interface for an operator performing digest calculations.
 */
public interface OutputDigestCalculator<T>
    extends Cloneable
{
    /**
     * Return the parameters this calculator was created with.
     */
    T getParameters();

    /**
     * Return the natural size of the output digest.
     *
     * @return the size of the natural output of the digest.
     */
    int getDigestSize();

    /**
     * Return the block size of the digest. This can be used to size blocks of data to be an optimal
     * size before updating the digest.
     *
     * @return the block size of the underling digest algorithm.
     */
    int getDigestBlockSize();

    /**
     * Return the OutputStream used to pass plaintext data into the digest.
     *
     * @return a result stream for digest plaintext.
     */
    UpdateOutputStream getDigestStream();

    /**
     * Finish the digest and return the fixed size digest.
     *
     * @return the calculated digest.
     */
    byte[] getDigest();

    /**
     * Finish the digest calculation and copy the resulting digest into buf at position off.
     * The caller should use getDigestSize() to size the output array correctly.
     *
     * @param buf the buffer to place the digest in.
     * @param off offset in buf to start placing the digest.
     * @return the size of the digest copied into buf.
     */
    int getDigest(byte[] buf, int off);

    /**
     * Discard the data written so far, so a new digest can start with the same parameters.
     */
    void reset();

    /**
     * Copy the current state, for example to take an intermediate digest while still feeding the
     * original. The narrower return type avoids a cast.
     */
    OutputDigestCalculator<T> clone() throws CloneNotSupportedException;
}
