/*
 * Embeds a JSON Web Key and writes it with the key's own toJson. For parsing, it creates a new key
 * from JWKey.FACTORY, stores it, and returns that key's handler to take the events.
 */
package internal.atlaslite.jcce.jw.value;

import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.jwk.JWKey;

import java.io.IOException;

/**
 * An embedded JSON Web Key (JOSE header "jwk").
 */
public class JWKeyValue extends JWValue<JWKey>
{
    JWKeyValue()
    {
    }

    public JWKeyValue(final JWKey value)
    {
        super(value);
    }

    @Override
    public Class<? extends JWKey> getValueClass()
    {
        return JWKey.class;
    }

    @Override
    public void toJson(final JSONHandler handler) throws IOException
    {
        getValue().toJson(handler);
    }

    @Override
    public JSONHandler getHandler()
    {
        JWKey key = JWKey.FACTORY.newInstance();
        // The key is stored before parsing starts, so the value refers to that key while its
        // handler fills it.
        setValue(key);
        return key.getHandler();
    }

    @Override
    protected void append(final StringBuilder builder)
    {
        // Shows only the key id, or null when there is no key.
        builder.append(getValue() != null ? getValue().getKeyId() : null);
    }
}
