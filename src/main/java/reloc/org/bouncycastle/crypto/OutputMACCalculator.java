package reloc.org.bouncycastle.crypto;

/**
 * Base interface for an operator performing mac calculations.
 */
public interface OutputMACCalculator<T>
{
    /**
     * Return the parameters this calculator was created with. getMAC finishes the calculation, so
     * call reset() before computing another MAC under the same key.
     */
    T getParameters();

    /**
     * Return the natural size of the mac.
     *
     * @return the mac size in bytes.
     */
    int getMACSize();

    /**
     * Return a stream to accept plaintext data to include in the MAC calculation.
     * @return a plaintext accepting stream.
     */
    UpdateOutputStream getMACStream();

    /**
     * Finish the MAC calculation and get the resulting MAC as a fixed sized byte array.
     *
     * @return the MAC bytes.
     */
    byte[] getMAC();

    /**
     * Finish the MAC calculation and copy the resulting bytes into buf at off, the caller should
     * use the getMACSize() method to determine the length of the byte array required.
     *
     * @param buf the array to place the MAC in.
     * @param off the offset in the array to place the MAC.
     * @return the length of the MAC.
     */
    int getMAC(byte[] buf, int off);

    /**
     * Reset the MAC state - used after a getMAC to allow re-use of the original MAC key.
     */
    void reset();
}
