package internal.atlaslite.jcce.io.file.dsv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads delimiter-separated records (CSV by default, with RFC 4180 quoting) from a stream. Fields may be
 * enclosed in double quotes, in which case they can hold delimiters and line breaks, and a doubled quote
 * stands for one quote. Blank lines are skipped.
 */
public class DsvReader
{
    private static final char QUOTE = '"';

    private final Reader m_in;
    private final char m_delimiter;
    /**
     * -2 means nothing is pushed back, because -1 is the end-of-stream value and may itself be
     * pushed back.
     */
    private int m_pushedBack = -2;
    private boolean m_first = true;

    /**
     * A reader of comma-separated UTF-8 records.
     *
     * @param in The stream to read.
     */
    public DsvReader(final InputStream in)
    {
        this(in, StandardCharsets.UTF_8, ',');
    }

    public DsvReader(final InputStream in, final Charset cs, final char delimiter)
    {
        m_in = new BufferedReader(new InputStreamReader(in, cs));
        m_delimiter = delimiter;
    }

    private int read() throws IOException
    {
        int c;
        if (m_pushedBack != -2)
        {
            c = m_pushedBack;
            m_pushedBack = -2;
        }
        else
        {
            c = m_in.read();
            if (m_first)
            {
                m_first = false;
                // A byte-order mark is dropped only as the very first character of the stream.
                if (c == '\uFEFF')
                {
                    c = m_in.read();
                }
            }
        }
        return c;
    }

    /**
     * Reads the next record.
     *
     * @return The fields of the next record, or null at the end of the stream.
     * @throws IOException If reading fails or a quoted field is not terminated.
     */
    public Collection<String> getRecord() throws IOException
    {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean wasQuoted = false;
        int c = read();

        // Blank lines before a record are skipped, so a stream of only line breaks yields null.
        while ((c == '\r') || (c == '\n'))
        {
            c = read();
        }
        if (c == -1)
        {
            return null;
        }
        for (;; c = read())
        {
            if (quoted)
            {
                if (c == -1)
                {
                    throw new IOException("Unterminated quoted field in record");
                }
                if (c == QUOTE)
                {
                    // Looks one character ahead: a doubled quote is a literal quote, anything else
                    // ends the quoting and is read again by the loop.
                    int next = read();
                    if (next == QUOTE)
                    {
                        field.append(QUOTE);
                    }
                    else
                    {
                        quoted = false;
                        m_pushedBack = next;
                    }
                }
                else
                {
                    field.append((char) c);
                }
            }
            else if ((c == QUOTE) && (field.length() == 0) && !wasQuoted)
            {
                // A quote opens quoting only at the start of a field and only once per field;
                // elsewhere it is kept as text, e.g. a"b" gives a"b" and "ab"c gives abc.
                quoted = true;
                wasQuoted = true;
            }
            else if (c == m_delimiter)
            {
                fields.add(field.toString());
                field.setLength(0);
                wasQuoted = false;
            }
            else if ((c == '\r') || (c == '\n') || (c == -1))
            {
                // CR LF counts as one line break; after a lone CR the next character is kept for
                // the next record.
                if (c == '\r')
                {
                    int next = read();
                    if (next != '\n')
                    {
                        m_pushedBack = next;
                    }
                }
                // The last field is always added, so "a," gives ["a", ""] and a final record
                // without a line break is still returned.
                fields.add(field.toString());
                return fields;
            }
            else
            {
                field.append((char) c);
            }
        }
    }
}
