package reloc.org.bouncycastle.crypto;

/**
 * Base interface for a factory supporting operators for performing mac calculations.
 *
 */
public interface MACOperatorFactory<T extends AuthenticationParameters>
{
    /**
     * Only a SymmetricKey is accepted, and params must be AuthenticationParameters.
     */
    OutputMACCalculator<T> createOutputMACCalculator(SymmetricKey mKey, T params);
}
