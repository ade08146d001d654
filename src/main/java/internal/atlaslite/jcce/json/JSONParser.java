/*
 * Parses one JSON text by recursive descent and sends handler events in document order: a start
 * event, then the members or elements, then an end event. The parse methods share the cursor
 * m_pos: each starts on the first character of its value and leaves the cursor just past it.
 * Objects and arrays count nesting in m_depth to cap recursion. Every error is a
 * JSONParseException that carries the current m_pos as its offset.
 */
package internal.atlaslite.jcce.json;

import java.io.IOException;

/**
 * A recursive-descent RFC 8259 parser that sends the events of one JSON text to a handler.
 */
final class JSONParser
{
    /**
     * Limit on nested objects and arrays: the 513th level fails with a parse error instead of
     * recursing further.
     */
    private static final int MAX_DEPTH = 512;

    private final CharSequence m_text;
    private final JSONHandler m_handler;
    /**
     * Index of the next unread character; error offsets report it.
     */
    private int m_pos;
    /**
     * Number of open objects and arrays: enter raises it, and the matching parse method lowers it
     * after the end event.
     */
    private int m_depth;

    JSONParser(final CharSequence text, final JSONHandler handler)
    {
        m_text = text;
        m_handler = handler;
    }

    /**
     * Parses the whole text, which must hold exactly one JSON value.
     */
    void parse() throws IOException
    {
        skipWhitespace();
        parseValue();
        skipWhitespace();
        // Any non-whitespace text after the value fails; for "1 2" the number ends at 1,
        // whitespace moves the cursor to 2, and the error reports offset 2.
        if (m_pos < m_text.length())
        {
            throw error("Unexpected text after the JSON value");
        }
    }

    private void parseValue() throws IOException
    {
        // Empty or whitespace-only text ends up here.
        if (m_pos >= m_text.length())
        {
            throw error("Unexpected end of text");
        }
        char c = m_text.charAt(m_pos);
        switch (c)
        {
            case '{':
                parseObject();
                break;
            case '[':
                parseArray();
                break;
            case '"':
                m_handler.stringValue(parseString());
                break;
            case 't':
                literal("true");
                m_handler.booleanValue(true);
                break;
            case 'f':
                literal("false");
                m_handler.booleanValue(false);
                break;
            case 'n':
                literal("null");
                m_handler.nullValue();
                break;
            default:
                // A value starting with '+' or '.' is not a number start and falls through to the
                // error.
                if (c == '-' || (c >= '0' && c <= '9'))
                {
                    m_handler.numberValue(parseNumber());
                }
                else
                {
                    throw error("Unexpected character '" + c + "'");
                }
        }
    }

    private void parseObject() throws IOException
    {
        enter();
        // Steps over the '{' that parseValue has already checked.
        m_pos++;
        m_handler.startObject();
        skipWhitespace();
        // An immediately closing brace gives an empty object; otherwise members repeat while a
        // comma follows, so {"a":1,} fails at the member-name check on '}'.
        if (!consume('}'))
        {
            do
            {
                skipWhitespace();
                if (m_pos >= m_text.length() || m_text.charAt(m_pos) != '"')
                {
                    throw error("Expected a member name");
                }
                m_handler.name(parseString());
                skipWhitespace();
                expect(':');
                skipWhitespace();
                parseValue();
                skipWhitespace();
            }
            while (consume(','));
            expect('}');
        }
        m_handler.endObject();
        m_depth--;
    }

    private void parseArray() throws IOException
    {
        enter();
        m_pos++;
        m_handler.startArray();
        skipWhitespace();
        // A trailing comma such as [1,] fails in parseValue with an unexpected ']'.
        if (!consume(']'))
        {
            do
            {
                skipWhitespace();
                parseValue();
                skipWhitespace();
            }
            while (consume(','));
            expect(']');
        }
        m_handler.endArray();
        m_depth--;
    }

    private String parseString() throws JSONParseException
    {
        // Keeps the position of the opening quote so an unterminated string reports where it
        // began.
        int start = m_pos++;
        StringBuilder sb = new StringBuilder();
        while (true)
        {
            if (m_pos >= m_text.length())
            {
                m_pos = start;
                throw error("Unterminated string");
            }
            char c = m_text.charAt(m_pos++);
            if (c == '"')
            {
                return sb.toString();
            }
            // Raw characters below 0x20 must be escaped; the cursor steps back so the offset
            // points at that character.
            if (c < 0x20)
            {
                m_pos--;
                throw error("Control character in string");
            }
            if (c != '\\')
            {
                sb.append(c);
                continue;
            }
            if (m_pos >= m_text.length())
            {
                throw error("Unterminated escape");
            }
            c = m_text.charAt(m_pos++);
            switch (c)
            {
                case '"':
                case '\\':
                case '/':
                    sb.append(c);
                    break;
                case 'b':
                    sb.append('\b');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'n':
                    sb.append('\n');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case 'u':
                    sb.append(parseHex4());
                    break;
                default:
                    // Steps back over the backslash and the letter so the offset points at the
                    // escape.
                    m_pos -= 2;
                    throw error("Invalid escape");
            }
        }
    }

    private char parseHex4() throws JSONParseException
    {
        if (m_pos + 4 > m_text.length())
        {
            throw error("Invalid unicode escape");
        }
        int v = 0;
        for (int i = 0; i < 4; i++)
        {
            // Builds the value one hex digit at a time: "00e9" gives v = 0, 0, 0x0e, then 0xe9.
            int d = Character.digit(m_text.charAt(m_pos + i), 16);
            if (d < 0)
            {
                throw error("Invalid unicode escape");
            }
            v = (v << 4) | d;
        }
        // The cursor advances only after all four digits pass, so errors point at the first hex
        // digit.
        m_pos += 4;
        return (char) v;
    }

    private String parseNumber() throws JSONParseException
    {
        int start = m_pos;
        consume('-');
        // A leading 0 may not be followed by a digit, so "01" fails while "0.5" and "-0" pass; any
        // other start needs at least one digit, so "-" alone fails.
        if (consume('0'))
        {
            if (isDigit())
            {
                throw error("Leading zero in number");
            }
        }
        else
        {
            digits();
        }
        // A fraction needs a digit, so "1." fails.
        if (consume('.'))
        {
            digits();
        }
        // An exponent takes an optional sign and then at least one digit: "1e+5" passes, "1e"
        // fails.
        if (m_pos < m_text.length() && (m_text.charAt(m_pos) == 'e' || m_text.charAt(m_pos) == 'E'))
        {
            m_pos++;
            if (!consume('+'))
            {
                consume('-');
            }
            digits();
        }
        // Returns the literal unconverted, so "-1.5e3" reaches the handler exactly as written.
        return m_text.subSequence(start, m_pos).toString();
    }

    private void digits() throws JSONParseException
    {
        if (!isDigit())
        {
            throw error("Expected a digit");
        }
        while (isDigit())
        {
            m_pos++;
        }
    }

    private boolean isDigit()
    {
        return m_pos < m_text.length() && m_text.charAt(m_pos) >= '0' && m_text.charAt(m_pos) <= '9';
    }

    private void literal(final String word) throws JSONParseException
    {
        int end = m_pos + word.length();
        // The whole word must match, so "tru" or "nul" fail; text after it, as in "truex", is
        // rejected later by the caller's checks.
        if (end > m_text.length() || !word.contentEquals(m_text.subSequence(m_pos, end)))
        {
            throw error("Invalid literal");
        }
        m_pos = end;
    }

    private void enter() throws JSONParseException
    {
        if (++m_depth > MAX_DEPTH)
        {
            throw error("Nesting deeper than " + MAX_DEPTH);
        }
    }

    private boolean consume(final char c)
    {
        if (m_pos < m_text.length() && m_text.charAt(m_pos) == c)
        {
            m_pos++;
            return true;
        }
        return false;
    }

    private void expect(final char c) throws JSONParseException
    {
        if (!consume(c))
        {
            // The message separates a wrong character from text that ended too early.
            throw error(m_pos < m_text.length() ? "Expected '" + c + "'" : "Unexpected end of text");
        }
    }

    private void skipWhitespace()
    {
        while (m_pos < m_text.length())
        {
            char c = m_text.charAt(m_pos);
            // Only the four RFC 8259 whitespace characters are skipped; any other character, such
            // as a form feed, is left for the next check to reject.
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r')
            {
                return;
            }
            m_pos++;
        }
    }

    private JSONParseException error(final String message)
    {
        return new JSONParseException(message, m_pos);
    }
}
