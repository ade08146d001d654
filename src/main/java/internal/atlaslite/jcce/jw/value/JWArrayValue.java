package internal.atlaslite.jcce.jw.value;

import internal.atlaslite.jcce.exception.ParsingValidationException;
import internal.atlaslite.jcce.json.JSONHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A JSON array of typed elements, each written as a JSON string.
 *
 * @param <E> the element type
 */
public abstract class JWArrayValue<E> extends JWValue<Collection<? extends E>>
{
    /**
     * Backs the value: the constructor publishes a read-only view of this list, so later adds show
     * through getValue().
     */
    private final List<E> m_elements = new ArrayList<>();

    protected JWArrayValue()
    {
        // Set before any element is added, so getValue() never returns null for an array.
        setValue(Collections.unmodifiableList(m_elements));
    }

    protected JWArrayValue(final Collection<? extends E> elements)
    {
        // Runs first so the view is in place; elements must not be null.
        this();
        m_elements.addAll(elements);
    }

    /**
     * @return the element type
     */
    public abstract Class<? extends E> getElementClass();

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Class<? extends Collection<? extends E>> getValueClass()
    {
        // Raw cast, because Class<Collection<? extends E>> cannot be written as a class literal.
        return (Class) Collection.class;
    }

    /**
     * Appends an element.
     */
    protected void add(final E element)
    {
        m_elements.add(element);
    }

    /**
     * Writes one element as a JSON value.
     */
    protected abstract void writeElement(JSONHandler handler, E element) throws IOException;

    /**
     * @return the element that a JSON string stands for
     * @throws ParsingValidationException if the string is not a valid element
     */
    protected abstract E toElement(String s) throws ParsingValidationException;

    @Override
    public void toJson(final JSONHandler handler) throws IOException
    {
        handler.startArray();
        for (E element : m_elements)
        {
            writeElement(handler, element);
        }
        handler.endArray();
    }

    @Override
    protected void append(final StringBuilder builder)
    {
        builder.append(m_elements);
    }

    /**
     * Parses an array of strings into elements; optionally a single bare string as a one-element array.
     */
    protected class ArrayHandler extends ScalarHandler
    {
        /**
         * m_open is true between '[' and ']'. m_done is true once an array or a single bare string
         * has been read, after which any further value is refused.
         */
        private final boolean m_singleAllowed;
        private boolean m_open;
        private boolean m_done;

        /**
         * @param expected what the value must be, e.g. "an array of strings"
         * @param singleAllowed true to take a bare string as a one-element array
         */
        protected ArrayHandler(final String expected, final boolean singleAllowed)
        {
            super(expected);
            m_singleAllowed = singleAllowed;
        }

        @Override
        public JSONHandler startArray() throws IOException
        {
            if (m_open || m_done)
            {
                throw unexpected("a nested array");
            }
            m_open = true;
            // Parsed elements replace any elements given to the constructor.
            m_elements.clear();
            return this;
        }

        @Override
        public JSONHandler endArray() throws IOException
        {
            if (!m_open)
            {
                throw unexpected("end of array");
            }
            m_open = false;
            m_done = true;
            return this;
        }

        @Override
        public JSONHandler stringValue(final String value) throws IOException
        {
            // Null, and strings outside an array when a bare string is not allowed or one was
            // already read, go to the base handler, which rejects them.
            if (value == null || !(m_open || (m_singleAllowed && !m_done)))
            {
                return super.stringValue(value);
            }
            if (!m_open)
            {
                // A bare string replaces the whole array and closes the value, so a second string
                // or a later array is refused.
                m_elements.clear();
                m_done = true;
            }
            // toElement may throw ParsingValidationException; elements added before the failure
            // stay in the list.
            add(toElement(value));
            return this;
        }
    }
}
