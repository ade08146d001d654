package reloc.org.bouncycastle.crypto;

/**
 * Base interface for a factory supporting operators for key wrapping and unwrapping.
 */
public interface KeyWrapOperatorFactory<T extends Parameters, K extends Key>
{
    /**
     * Create the wrapping side for key sKey.
     */
    KeyWrapper<T> createKeyWrapper(K sKey, T params);

    /**
     * Create the unwrapping side from the same kind of key.
     */
    KeyUnwrapper<T> createKeyUnwrapper(K sKey, T params);
}
