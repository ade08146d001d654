/*
 * Unchecked RuntimeStreamException whose message-only and message-with-cause constructors pass
 * straight through.
 */
package reloc.org.bouncycastle.crypto;

public class UpdateException
    extends RuntimeStreamException
{
    public UpdateException(String s)
    {
        super(s);
    }

    public UpdateException(String s, Throwable cause)
    {
        super(s, cause);
    }
}
