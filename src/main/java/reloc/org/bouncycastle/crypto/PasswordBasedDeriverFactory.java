/*
 * Creates a PasswordBasedDeriver bound to the given parameters of type T.
 */
package reloc.org.bouncycastle.crypto;

public interface PasswordBasedDeriverFactory<T extends Parameters>
{
    PasswordBasedDeriver<T> createDeriver(T parameters);
}
