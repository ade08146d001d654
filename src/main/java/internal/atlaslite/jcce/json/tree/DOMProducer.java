/*
 * Builds a JSONNode tree from handler events, keeping a stack of the containers still open and the
 * last name waiting for its value. Every new node goes through add, which makes it the root when
 * nothing is open, a member of an open object under the pending name, or the next element of an
 * open array. A container is attached to its parent before it is pushed, so the tree is linked as
 * it grows and end only pops. Only one root value is accepted.
 */
package internal.atlaslite.jcce.json.tree;

import internal.atlaslite.jcce.json.JSONHandler;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A JSON handler that builds a {@link JSONNode} tree from the events of one JSON value. A name given
 * before the root value names the root node.
 */
public class DOMProducer implements JSONHandler
{
    private final Deque<JSONNode> m_open = new ArrayDeque<>();
    private JSONNode m_root;
    /**
     * Set by name and cleared by add, so it lives from a name until the next node.
     */
    private String m_name;

    protected DOMProducer()
    {
    }

    /**
     * @return a new producer
     */
    public static DOMProducer newInstance()
    {
        return new DOMProducer();
    }

    /**
     * @return the root node, or null when no value has been received
     */
    public JSONNode getJSONResult()
    {
        return m_root;
    }

    @Override
    public JSONHandler startObject()
    {
        JSONNode node = JSONNode.newObject();
        add(node);
        m_open.push(node);
        return this;
    }

    @Override
    public JSONHandler endObject()
    {
        end(true);
        return this;
    }

    @Override
    public JSONHandler startArray()
    {
        JSONNode node = JSONNode.newArray();
        add(node);
        m_open.push(node);
        return this;
    }

    @Override
    public JSONHandler endArray()
    {
        end(false);
        return this;
    }

    @Override
    public JSONHandler name(final String name)
    {
        JSONNode top = m_open.peek();
        // With nothing open a name is allowed and later names the root; a second name before its
        // value is refused.
        if ((top != null && !top.isObject()) || m_name != null)
        {
            throw new IllegalStateException("Unexpected name \"" + name + "\"");
        }
        m_name = name;
        return this;
    }

    @Override
    public JSONHandler stringValue(final String value)
    {
        add(JSONNode.newString(value));
        return this;
    }

    @Override
    public JSONHandler stringValue(final char[] chars)
    {
        // A null array gives a null string, which newString turns into a null node.
        add(JSONNode.newString(chars != null ? new String(chars) : null));
        return this;
    }

    @Override
    public JSONHandler numberValue(final String value)
    {
        add(value != null ? JSONNode.newNumber(value) : JSONNode.newNull());
        return this;
    }

    @Override
    public JSONHandler booleanValue(final boolean value)
    {
        add(JSONNode.newBoolean(value));
        return this;
    }

    @Override
    public JSONHandler nullValue()
    {
        add(JSONNode.newNull());
        return this;
    }

    private void add(final JSONNode node)
    {
        JSONNode top = m_open.peek();
        if (top == null)
        {
            if (m_root != null)
            {
                throw new IllegalStateException("More than one root value");
            }
            // The root is named only when a name came before it; otherwise its name is set to
            // null.
            node.setName(m_name);
            m_root = node;
        }
        else if (top.isObject())
        {
            if (m_name == null)
            {
                throw new IllegalStateException("Value in an object without a name");
            }
            // setChild replaces a member of the same name, so a repeated name keeps the last
            // value, at the place where the LinkedHashMap first saw that name.
            top.setChild(m_name, node);
        }
        else
        {
            top.addElement(node);
        }
        m_name = null;
    }

    private void end(final boolean object)
    {
        JSONNode top = m_open.peek();
        // Refuses an end with nothing open, of the other container kind, or with a name still
        // waiting for its value.
        if (top == null || top.isObject() != object || m_name != null)
        {
            throw new IllegalStateException("Unexpected end of " + (object ? "object" : "array"));
        }
        m_open.pop();
    }
}
