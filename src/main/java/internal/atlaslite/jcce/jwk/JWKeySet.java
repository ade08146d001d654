package internal.atlaslite.jcce.jwk;

import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A JSON Web Key Set (RFC 7517 section 5): {@code {"keys":[...]}}.
 */
public class JWKeySet implements HasToJson
{
    /**
     * Insertion order is kept. Duplicate key ids are allowed, and getKey returns the first match.
     */
    private final List<JWKey> m_keys = new ArrayList<>();
    private boolean m_keysPlusChain;

    JWKeySet()
    {
    }

    /**
     * @param keysPlusChain true to write each key with its certificate chain ("x5c")
     */
    public void setKeysPlusChain(final boolean keysPlusChain)
    {
        m_keysPlusChain = keysPlusChain;
    }

    public void addKey(final JWKey key)
    {
        m_keys.add(key);
    }

    /**
     * @return the first key with the key id, or null
     */
    public JWKey getKey(final String keyId)
    {
        for (JWKey key : m_keys)
        {
            // A null keyId matches nothing, not even keys without a kid.
            if (keyId != null && keyId.equals(key.getKeyId()))
            {
                return key;
            }
        }
        return null;
    }

    @Override
    public void toJson(final JSONHandler handler) throws IOException
    {
        handler.startObject().name("keys").startArray();
        for (JWKey key : m_keys)
        {
            // The same chain setting applies to every key in the set.
            key.toJson(handler, m_keysPlusChain);
        }
        handler.endArray().endObject();
    }
}
