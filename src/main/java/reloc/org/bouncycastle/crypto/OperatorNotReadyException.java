/*
 * Unchecked exception, through RuntimeStreamException, that carries only a message string.
 */
package reloc.org.bouncycastle.crypto;

public class OperatorNotReadyException extends RuntimeStreamException
{
    public OperatorNotReadyException(String s)
    {
        super(s);
    }
}
