package reloc.org.bouncycastle.crypto;

/**
 * The secret stays local. Only the encapsulation is sent to the recipient.
 */
public interface SecretWithEncapsulation
{
    /**
     * Return the session key.
     * @return the session key.
     */
    byte[] getSecret();

    /**
     * Return a byte array representing the encapsulation.
     *
     * @return the encapsulated session key.
     */
    byte[] getEncapsulation();
}
