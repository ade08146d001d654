package reloc.org.bouncycastle.crypto;

/**
 * Base interface for a symmetric key wrapping algorithm.
 */
public interface KeyWrapper<T extends Parameters>
{
    /**
     * Return the parameters this wrapper was created with. Their type T is the same one the paired
     * KeyUnwrapper reports.
     */
    T getParameters();
    
    /**
     * Wrap the passed in key material and return the resulting wrapped key.
     *
     * @param keyBytes  input byte array containing the key material to be wrapped..
     * @param keyOff    offset into keyBytes that the key to be wrapped starts.
     * @param keyLen    length of the key to be wrapped.
     * @return the bytes of the wrapped key.
     * @throws PlainInputProcessingException if issues occur processing the input.
     */
    byte[] wrap(byte[] keyBytes, int keyOff, int keyLen)
        throws PlainInputProcessingException;
}
