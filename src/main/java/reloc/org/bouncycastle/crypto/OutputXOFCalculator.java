package reloc.org.bouncycastle.crypto;

/**
 * Base interface for an XOF operators.
 */
public interface OutputXOFCalculator<T>
{
    /**
     * Return the parameters this calculator was created with.
     */
    T getParameters();

    /**
     * Return the stream that takes input to the function. Unlike a digest, the caller chooses the
     * output length in getFunctionOutput, and reset() is needed before the calculator is reused.
     */
    UpdateOutputStream getFunctionStream();

    /**
     * Finish insertion of data into the XOF and place the resulting length bytes output of the calculation into a new output array.
     * <p>
     * The number of bytes to write into the array is determined based on the parameter length passed in.
     * </p>
     *
     * @param length the length in bytes required for the output.
     * @return a byte array containing the output of the function.
     */
    byte[] getFunctionOutput(int length);

    /**
     * Finish insertion of data into the XOF and place the resulting length bytes output of the calculation into buf at off.
     * The number of bytes to write into the array is determined based on the parameter length passed in.
     *
     * @param buf the buffer to place the XOF result in.
     * @param off offset in buf to start placing the XOF result.
     * @param length the number of bytes from the function to place at buf[off..].
     * @return the size of the output produced.
     */
    int getFunctionOutput(byte[] buf, int off, int length);

    /**
     * Reset the calculator - used after a calculation to allow re-use of any calculator settings.
     *
     */
    void reset();
}
