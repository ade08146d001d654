package internal.atlaslite.jcce.json.tree;

import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of an in-memory JSON tree: an object (members kept in insertion order), an array, a string,
 * a number (kept as its literal text), a boolean or null. A node may carry a name.
 */
public class JSONNode implements HasToJson
{
    private enum Kind
    {
        OBJECT, ARRAY, STRING, NUMBER, BOOLEAN, NULL
    }

    private final Kind m_kind;
    /**
     * For STRING this holds the text, for NUMBER the literal, for BOOLEAN "true" or "false";
     * otherwise it is null.
     */
    private final String m_value;
    private final Map<String, JSONNode> m_children;
    private final List<JSONNode> m_elements;
    private String m_name;

    private JSONNode(final Kind kind, final String value)
    {
        m_kind = kind;
        m_value = value;
        // Only objects get a member map and only arrays an element list. The other kinds leave
        // both null, so every accessor checks the kind first.
        m_children = kind == Kind.OBJECT ? new LinkedHashMap<String, JSONNode>() : null;
        m_elements = kind == Kind.ARRAY ? new ArrayList<JSONNode>() : null;
    }

    public static JSONNode newObject()
    {
        return new JSONNode(Kind.OBJECT, null);
    }

    public static JSONNode newArray()
    {
        return new JSONNode(Kind.ARRAY, null);
    }

    /**
     * @param value the string; null gives a null node
     */
    public static JSONNode newString(final String value)
    {
        // Because null maps to a NULL node, a STRING node never holds null.
        return value != null ? new JSONNode(Kind.STRING, value) : newNull();
    }

    /**
     * @param literal the number as JSON text
     */
    public static JSONNode newNumber(final String literal)
    {
        // The literal is not checked. A null literal gives a NUMBER node whose toJson passes null
        // to numberValue.
        return new JSONNode(Kind.NUMBER, literal);
    }

    public static JSONNode newBoolean(final boolean value)
    {
        // Kept as text, so getAsString returns "true" or "false" and toJson parses it back.
        return new JSONNode(Kind.BOOLEAN, Boolean.toString(value));
    }

    public static JSONNode newNull()
    {
        return new JSONNode(Kind.NULL, null);
    }

    public boolean isObject()
    {
        return m_kind == Kind.OBJECT;
    }

    public boolean isArray()
    {
        return m_kind == Kind.ARRAY;
    }

    public boolean isString()
    {
        return m_kind == Kind.STRING;
    }

    /**
     * @return the name of this node (a member name), or null
     */
    public String getName()
    {
        return m_name;
    }

    public void setName(final String name)
    {
        m_name = name;
    }

    /**
     * @return the value of a string node, else null
     */
    public String getString()
    {
        // Number and boolean nodes return null here; getAsString returns their text.
        return isString() ? m_value : null;
    }

    /**
     * @return a scalar as text (string value, number literal, "true"/"false"), null for JSON null, or
     *         the compact JSON text of an object or array
     */
    public String getAsString()
    {
        if (m_kind != Kind.OBJECT && m_kind != Kind.ARRAY)
        {
            return m_value;
        }
        StringWriter out = new StringWriter();
        try
        {
            // A new serializer does not indent, so the text is compact. The node's own name is not
            // written.
            toJson(new JSONSerializer(out));
        }
        catch (IOException e)
        {
            // toJson declares IOException, so any failure while writing is wrapped unchecked.
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    /**
     * @param index an array index
     * @return the element, or null when out of range or this is not an array
     */
    public JSONNode getElement(final int index)
    {
        return isArray() && index >= 0 && index < m_elements.size() ? m_elements.get(index) : null;
    }

    /**
     * Appends an element to this array.
     */
    public void addElement(final JSONNode element)
    {
        if (!isArray())
        {
            throw new IllegalStateException("Not an array");
        }
        // A null element is stored as JSON null, so the list never holds null.
        m_elements.add(element != null ? element : newNull());
    }

    /**
     * @return the member of this object, or null when absent or this is not an object
     */
    public JSONNode getChild(final String name)
    {
        return isObject() ? m_children.get(name) : null;
    }

    /**
     * @return the member names of this object in order; empty for other nodes
     */
    public Collection<String> getChildNames()
    {
        // A read-only view that still reflects later setChild calls.
        return isObject() ? Collections.unmodifiableCollection(m_children.keySet())
            : Collections.<String>emptyList();
    }

    /**
     * Adds or replaces a member of this object; a null value stores JSON null.
     */
    public void setChild(final String name, final JSONNode value)
    {
        if (!isObject())
        {
            throw new IllegalStateException("Not an object");
        }
        JSONNode node = value != null ? value : newNull();
        // This overwrites the node's name. A node set under two names keeps the last one, and
        // replacing an existing member keeps its position.
        node.setName(name);
        m_children.put(name, node);
    }

    @Override
    public void toJson(final JSONHandler handler) throws IOException
    {
        switch (m_kind)
        {
            case OBJECT:
                handler.startObject();
                for (Map.Entry<String, JSONNode> e : m_children.entrySet())
                {
                    // Member names come from the map keys, not from each node's own name.
                    handler.name(e.getKey());
                    e.getValue().toJson(handler);
                }
                handler.endObject();
                break;
            case ARRAY:
                handler.startArray();
                for (JSONNode e : m_elements)
                {
                    e.toJson(handler);
                }
                handler.endArray();
                break;
            case STRING:
                handler.stringValue(m_value);
                break;
            case NUMBER:
                handler.numberValue(m_value);
                break;
            case BOOLEAN:
                handler.booleanValue(Boolean.parseBoolean(m_value));
                break;
            // Covers NULL, the only kind left.
            default:
                handler.nullValue();
        }
    }

    @Override
    public String toString()
    {
        return getAsString();
    }
}
