package reloc.org.bouncycastle.crypto;

/**
 * Base interface for a factory supporting key derivation.
 */
public interface KDFOperatorFactory<T extends Parameters>
{
    /**
     * Return a KDF calculator based on the passed in parameters.
     *
     * @param parameters the parameters for the KDF calculator.
     * @return a KDFCalculator based on the passed in parameters.
     */
    KDFCalculator<T>  createKDFCalculator(T parameters);
}
