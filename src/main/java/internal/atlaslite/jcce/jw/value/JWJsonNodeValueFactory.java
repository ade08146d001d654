/*
 * Singleton factory that creates JSON-tree values, either empty for parsing through a DOMProducer
 * or wrapping a given node.
 */
package internal.atlaslite.jcce.jw.value;

import internal.atlaslite.jcce.json.tree.JSONNode;

/**
 * Creates {@link JWJsonNodeValue}s.
 */
public final class JWJsonNodeValueFactory implements JWValueFactory<JSONNode>
{
    public static final JWJsonNodeValueFactory INSTANCE = new JWJsonNodeValueFactory();

    private JWJsonNodeValueFactory()
    {
    }

    @Override
    public JWJsonNodeValue newValue()
    {
        return new JWJsonNodeValue();
    }

    @Override
    public JWJsonNodeValue newValue(final JSONNode value)
    {
        return new JWJsonNodeValue(value);
    }
}
