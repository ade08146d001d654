/*
 * Unchecked base for OperatorNotReadyException and UpdateException; both constructors only pass
 * the message and cause upward.
 */
package reloc.org.bouncycastle.crypto;

public class RuntimeStreamException
    extends RuntimeException
{
    public RuntimeStreamException(String msg)
    {
        super(msg);
    }

    public RuntimeStreamException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
