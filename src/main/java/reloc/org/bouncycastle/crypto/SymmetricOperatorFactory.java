package reloc.org.bouncycastle.crypto;

/**
 * Base interface for a factory supporting operators for performing symmetric key encryption and decryption.
 */
public interface SymmetricOperatorFactory<T extends Parameters>
{
    /**
     * All three share sKey and parameter type T. Decryption comes in both output and input forms.
     */
    OutputEncryptor<T> createOutputEncryptor(SymmetricKey sKey, T params);

    OutputDecryptor<T> createOutputDecryptor(SymmetricKey sKey, T params);

    InputDecryptor<T> createInputDecryptor(SymmetricKey sKey, T params);
}
