/*
 * StreamException subtype declared by wrap, getSignature and encryptBlock, with a message and an
 * optional cause.
 */
package reloc.org.bouncycastle.crypto;

public class PlainInputProcessingException
    extends StreamException
{
    public PlainInputProcessingException(String msg)
    {
        super(msg);
    }

    public PlainInputProcessingException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
