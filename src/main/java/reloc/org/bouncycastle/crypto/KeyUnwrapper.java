package reloc.org.bouncycastle.crypto;

/**
 * Base interface for operators that allow the recovery of a wrapped key.
 */
public interface KeyUnwrapper<T extends Parameters>
{
    /**
     * Return the parameters this unwrapper was created with. Their type T is the same one the
     * paired KeyWrapper reports.
     */
    T getParameters();

    /**
     * Unwrap the wrapped key in the passed in byte array, returning the original
     * key material.
     *
     * @param in      input byte array which is the wrapped key.
     * @param inOff   offset into in that the wrapped key starts.
     * @param inLen   length of the wrap key in the array.
     * @return the recovered key material.
     * @throws InvalidWrappingException if the input does not represent a wrapped key.
     */
    byte[] unwrap(byte[] in, int inOff, int inLen)
        throws InvalidWrappingException;
}
