/*
 * Turns a stream of JSON events into text on the writer as they arrive, keeping a stack of Level
 * records to decide where commas, new lines and indentation go. The root level pushed by the
 * constructor is never popped, so name/value pairs and values can also be written at the top,
 * comma separated on one line. Each value event passes through beforeValue, which either uses up
 * the name written just before it or writes the separator. The name and end methods refuse events
 * that would give malformed nesting. Strings are copied in runs between the characters that need
 * an escape.
 */
package internal.atlaslite.jcce.json;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes JSON events as RFC 8259 text straight to a Writer, adding commas and, optionally, indentation.
 * Outside any object or array, names are allowed, so name/value pairs meant for an enclosing object
 * can be written on their own. Besides the usual escapes, {@code < > &} and U+2028/U+2029 are written
 * as unicode escapes so the text can be embedded in HTML and script.
 */
public class JSONSerializer implements JSONHandler
{
    /**
     * Lowercase hex digits for the four-digit unicode escapes that escape builds.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final Writer m_writer;
    /**
     * The top is the innermost open container; the stack size minus one is the indentation depth
     * of that container's members.
     */
    private final Deque<Level> m_levels = new ArrayDeque<>();
    private boolean m_indent;
    private String m_whitespace = "  ";

    /**
     * @param writer the target of the text
     */
    public JSONSerializer(final Writer writer)
    {
        m_writer = writer;
        // The root level is never popped, because end only pops a level of the matching object or
        // array type, so peek never sees an empty stack.
        m_levels.push(new Level(Level.ROOT));
    }

    /**
     * @return the target of the text
     */
    public Writer getWriter()
    {
        return m_writer;
    }

    /**
     * @param indent true to pretty-print with new lines and indentation
     */
    public void setIndent(final boolean indent)
    {
        m_indent = indent;
    }

    /**
     * @param ws the indentation written per nesting level when indenting (default two spaces)
     */
    public void setWhitespace(final String ws)
    {
        // A null string means no indentation per level, so indenting then writes only the new
        // lines.
        m_whitespace = ws != null ? ws : "";
    }

    @Override
    public JSONHandler startObject() throws IOException
    {
        beforeValue();
        m_writer.write('{');
        m_levels.push(new Level(Level.OBJECT));
        return this;
    }

    @Override
    public JSONHandler endObject() throws IOException
    {
        end(Level.OBJECT, '}');
        return this;
    }

    @Override
    public JSONHandler startArray() throws IOException
    {
        beforeValue();
        m_writer.write('[');
        m_levels.push(new Level(Level.ARRAY));
        return this;
    }

    @Override
    public JSONHandler endArray() throws IOException
    {
        end(Level.ARRAY, ']');
        return this;
    }

    @Override
    public JSONHandler name(final String name) throws IOException
    {
        Level level = m_levels.peek();
        // A second name before its value, or any name inside an array, would give malformed text;
        // at the root a name is allowed.
        if (level.m_type == Level.ARRAY || level.m_named)
        {
            throw new IllegalStateException("Unexpected name \"" + name + "\"");
        }
        // The comma and new line go before the name; the value that follows skips separate because
        // the level is then named.
        separate(level);
        writeString(name);
        m_writer.write(m_indent ? ": " : ":");
        level.m_named = true;
        return this;
    }

    @Override
    public JSONHandler stringValue(final String value) throws IOException
    {
        if (value == null)
        {
            return nullValue();
        }
        beforeValue();
        writeString(value);
        return this;
    }

    @Override
    public JSONHandler stringValue(final char[] chars) throws IOException
    {
        if (chars == null)
        {
            return nullValue();
        }
        beforeValue();
        writeString(chars, 0, chars.length);
        return this;
    }

    @Override
    public JSONHandler numberValue(final String value) throws IOException
    {
        if (value == null)
        {
            return nullValue();
        }
        beforeValue();
        // The text is written as given, without checking that it is a valid JSON number.
        m_writer.write(value);
        return this;
    }

    @Override
    public JSONHandler booleanValue(final boolean value) throws IOException
    {
        beforeValue();
        m_writer.write(value ? "true" : "false");
        return this;
    }

    @Override
    public JSONHandler nullValue() throws IOException
    {
        beforeValue();
        m_writer.write("null");
        return this;
    }

    private void beforeValue() throws IOException
    {
        Level level = m_levels.peek();
        // A pending name means name already wrote the separator, so the value only clears the
        // flag.
        if (level.m_named)
        {
            level.m_named = false;
        }
        else if (level.m_type == Level.OBJECT)
        {
            throw new IllegalStateException("Value in an object without a name");
        }
        else
        {
            separate(level);
        }
    }

    private void separate(final Level level) throws IOException
    {
        // Only the first member of a level skips the comma, since m_first stays false from then
        // on.
        if (!level.m_first)
        {
            m_writer.write(',');
        }
        level.m_first = false;
        // Root items get no new line, so top-level pairs stay on one line even when indenting.
        if (level.m_type != Level.ROOT)
        {
            // Directly inside one object the stack size is 2, so its members get a new line and
            // one whitespace unit.
            newLine(m_levels.size() - 1);
        }
    }

    private void end(final int type, final char c) throws IOException
    {
        Level level = m_levels.peek();
        // An end that does not match the innermost container, or that comes while a name still
        // waits for its value, is refused; at the root every end fails because ROOT is neither
        // type.
        if (level.m_type != type || level.m_named)
        {
            throw new IllegalStateException("Unexpected '" + c + "'");
        }
        m_levels.pop();
        // An empty container still has m_first set and closes on its opening line, giving {} or
        // []. Otherwise the closer goes on a new line at the parent's depth, which is computed
        // after the pop: indented {"a":"x"} puts } on a new line with no indentation.
        if (!level.m_first)
        {
            newLine(m_levels.size() - 1);
        }
        m_writer.write(c);
    }

    private void newLine(final int depth) throws IOException
    {
        if (m_indent)
        {
            m_writer.write('\n');
            for (int i = 0; i < depth; i++)
            {
                m_writer.write(m_whitespace);
            }
        }
    }

    private void writeString(final String s) throws IOException
    {
        writeString(s.toCharArray(), 0, s.length());
    }

    private void writeString(final char[] chars, final int start, final int end) throws IOException
    {
        m_writer.write('"');
        // run marks the start of the pending stretch of plain chars, written in one call when an
        // escape or the end is reached. For a<b the loop writes a, then the escape of <, and b is
        // written after the loop.
        int run = start;
        for (int i = start; i < end; i++)
        {
            final String escape = escape(chars[i]);
            if (escape != null)
            {
                m_writer.write(chars, run, i - run);
                m_writer.write(escape);
                run = i + 1;
            }
        }
        m_writer.write(chars, run, end - run);
        m_writer.write('"');
    }

    /**
     * @return the JSON escape of c, or null when c is written as it is
     */
    private static String escape(final char c)
    {
        switch (c)
        {
            case '"':
                return "\\\"";
            case '\\':
                return "\\\\";
            case '\b':
                return "\\b";
            case '\f':
                return "\\f";
            case '\n':
                return "\\n";
            case '\r':
                return "\\r";
            case '\t':
                return "\\t";
            default:
                if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
                {
                    return new String(new char[] { '\\', 'u', HEX[(c >> 12) & 0xf], HEX[(c >> 8) & 0xf],
                        HEX[(c >> 4) & 0xf], HEX[c & 0xf] });
                }
                return null;
        }
    }

    private static final class Level
    {
        /**
         * Type codes that end compares against the container it expects; ROOT matches neither.
         */
        static final int ROOT = 0;
        static final int OBJECT = 1;
        static final int ARRAY = 2;

        private final int m_type;
        /**
         * Stays true until the first member is separated, and controls both the comma and whether
         * end writes a new line.
         */
        private boolean m_first = true;
        /**
         * Set by name and cleared by the value that uses it.
         */
        private boolean m_named;

        Level(final int type)
        {
            m_type = type;
        }
    }
}
