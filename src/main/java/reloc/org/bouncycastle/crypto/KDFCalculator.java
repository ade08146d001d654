package reloc.org.bouncycastle.crypto;

/**
 * Base interface for KDF calculators which operate using a parameter type T as an input
 * to provide a KDF operator.
 * @param <T> parameter type used to initialize the operator.
 */
public interface KDFCalculator<T extends Parameters>
{
    /**
     * Return the parameters for this KDF calculator.
     *
     * @return return the parameter object associated with this KDF calculator.
     */
    T getParameters();

    /**
     * Fill the provided buffer with KDF output.
     *
     * @param buffer the buffer to fill.
     */
    void generateBytes(byte[] buffer);

    /**
     * Fill the region of buffer specified by off and len with KDF output.
     *
     * @param buffer the buffer to fill.
     * @param off first byte to write output to.
     * @param len number of bytes to write.
     */
    void generateBytes(byte[] buffer, int off, int len);
}
