package internal.atlaslite.jcce.crypto;

import java.util.Arrays;

/**
 * Owns a password as a char array and wipes it when closed. Use it in try-with-resources.
 */
public class PasswordHolder implements AutoCloseable
{
    private char[] m_password;

    /**
     * @param password the password; the holder takes ownership of the array (no copy); may be null
     */
    public PasswordHolder(final char[] password)
    {
        // The caller's array itself is wiped on close, because no copy is made.
        m_password = password;
    }

    /**
     * @return the held array (not a copy), or null when there is none or the holder is closed
     */
    public char[] getPassword()
    {
        // Changes the caller makes to the returned array change the held password.
        return m_password;
    }

    /**
     * @return true when there is no password or it has no characters
     */
    public boolean isEmpty()
    {
        return m_password == null || m_password.length == 0;
    }

    /**
     * Overwrites the password with zeros and forgets it.
     */
    @Override
    public void close()
    {
        // A second close does nothing. After close, getPassword returns null and isEmpty is true.
        if (m_password != null)
        {
            Arrays.fill(m_password, '\0');
            m_password = null;
        }
    }
}
