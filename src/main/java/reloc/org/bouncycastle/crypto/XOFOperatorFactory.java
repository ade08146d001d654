/*
 * Creates an OutputXOFCalculator configured by the given parameters of type T.
 */
package reloc.org.bouncycastle.crypto;

public interface XOFOperatorFactory<T>
{
    OutputXOFCalculator<T> createOutputXOFCalculator(T params);
}
