package internal.atlaslite.jcce.oauth2.oic;

/**
 * A client secret is too short to make a key for an algorithm.
 */
public class OpenIdClientSecretToKeyException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * The size is counted in UTF-8 bytes, not characters. For example, 16 two-byte characters make
     * 32 bytes.
     */
    private final int m_minSize;

    /**
     * @param message the message
     * @param minSize the minimum secret size in bytes of UTF-8
     */
    public OpenIdClientSecretToKeyException(final String message, final int minSize)
    {
        super(message);
        m_minSize = minSize;
    }

    /**
     * @return the minimum secret size in bytes of UTF-8
     */
    public int getMinSize()
    {
        return m_minSize;
    }
}
