/*
 * Holds a free-form JSON subtree. Parsing clears the value and hands out a DOMProducer as the
 * handler. The tree is fetched lazily: the first getValue after parsing asks the producer for its
 * result and caches it.
 */
package internal.atlaslite.jcce.jw.value;

import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.tree.DOMProducer;
import internal.atlaslite.jcce.json.tree.JSONNode;

import java.io.IOException;

/**
 * A free-form JSON value, kept as a {@link JSONNode} tree.
 */
public class JWJsonNodeValue extends JWValue<JSONNode>
{
    /**
     * This is the producer from the last getHandler call; it stays set after its result has been
     * fetched.
     */
    private DOMProducer m_producer;

    JWJsonNodeValue()
    {
    }

    public JWJsonNodeValue(final JSONNode value)
    {
        super(value);
    }

    @Override
    public JSONNode getValue()
    {
        JSONNode node = super.getValue();
        // The producer is asked only when no tree is stored; once a tree is set, the stored tree
        // is returned.
        if (node == null && m_producer != null)
        {
            node = m_producer.getJSONResult();
            setValue(node);
        }
        return node;
    }

    @Override
    public Class<? extends JSONNode> getValueClass()
    {
        return JSONNode.class;
    }

    @Override
    public String getValueAsString()
    {
        JSONNode node = getValue();
        // This is null when there is no tree and no producer.
        return node != null ? node.getAsString() : null;
    }

    @Override
    public void toJson(final JSONHandler handler) throws IOException
    {
        getValue().toJson(handler);
    }

    @Override
    public JSONHandler getHandler()
    {
        // The value is cleared first, so getValue fetches the new producer's result and not a tree
        // from an earlier parse.
        setValue(null);
        m_producer = DOMProducer.newInstance();
        return m_producer;
    }

    @Override
    protected void append(final StringBuilder builder)
    {
        builder.append(getValueAsString());
    }
}
