/*
 * Holds recovered message content and whether it forms the full message.
 */
package reloc.org.bouncycastle.crypto;

public interface RecoveredMessage
{
    byte[] getContent();

    boolean isFullMessage();
}
