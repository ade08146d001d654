/*
 * Holds a list of strings that is written as a JSON array of JSON strings and parsed from one. The
 * inherited ArrayHandler drives parsing and calls toElement for each string. The base class writes
 * the array by calling writeElement once per element.
 */
package internal.atlaslite.jcce.jw.value;

import internal.atlaslite.jcce.json.JSONHandler;

import java.io.IOException;
import java.util.Collection;

/**
 * A JSON array of strings; a single string is read as a one-element array.
 */
public class JWArrayOfStringsValue extends JWArrayValue<String>
{
    /**
     * Package-private; the factory uses it to create the empty value that a parse then fills.
     */
    JWArrayOfStringsValue()
    {
    }

    public JWArrayOfStringsValue(final Collection<? extends String> elements)
    {
        // The superclass copies the elements into its own list, so later changes to the given
        // collection are not seen here.
        super(elements);
    }

    /**
     * Appends an element.
     */
    public void addElement(final String element)
    {
        add(element);
    }

    @Override
    public Class<? extends String> getElementClass()
    {
        return String.class;
    }

    @Override
    protected void writeElement(final JSONHandler handler, final String element) throws IOException
    {
        handler.stringValue(element);
    }

    @Override
    protected String toElement(final String s)
    {
        // A string needs no conversion, so no element is rejected at this step.
        return s;
    }

    @Override
    public JSONHandler getHandler()
    {
        // Passing true lets a bare string such as "x" parse as the one-element list [x]. Each call
        // builds a new handler with fresh open and done flags.
        return new ArrayHandler("an array of strings", true);
    }
}
