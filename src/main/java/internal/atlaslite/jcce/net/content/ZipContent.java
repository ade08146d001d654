package internal.atlaslite.jcce.net.content;

import internal.atlaslite.jcce.io.MemoryInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A random-access view of a zip archive held in memory (e.g. an upload). The entries are listed once; the data of
 * an entry is inflated when it is asked for.
 */
public class ZipContent
{
    private final byte[] m_data;
    private final List<ZipEntry> m_entries;

    /**
     * @param data The bytes of the zip archive.
     * @throws IOException If the data is not a readable zip archive.
     */
    public ZipContent(final byte[] data) throws IOException
    {
        // The array is kept, not copied, so a later change to it changes what getInputStream
        // reads.
        m_data = data;
        List<ZipEntry> entries = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(new MemoryInputStream(data)))
        {
            // Reading the entries sequentially inflates the whole archive once, because
            // getNextEntry skips the rest of the previous entry.
            for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry())
            {
                entries.add(e);
            }
        }
        m_entries = Collections.unmodifiableList(entries);
    }

    /**
     * @return The entries, in archive order.
     */
    public Iterable<? extends ZipEntry> getEntries()
    {
        return m_entries;
    }

    /**
     * @param entry An entry of this archive (matched by name).
     * @return A stream of the entry's data; the caller closes it.
     * @throws IOException If the entry is not in the archive or cannot be read.
     */
    public InputStream getInputStream(final ZipEntry entry) throws IOException
    {
        // Each call reads the archive again from the start, so the cost grows with the entry's
        // position.
        ZipInputStream zis = new ZipInputStream(new MemoryInputStream(m_data));
        try
        {
            for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry())
            {
                // Only the name is compared, so when names repeat the first entry of that name is
                // returned.
                if (e.getName().equals(entry.getName()))
                {
                    // The stream is left positioned at the entry's data and ends at the entry's
                    // end. Closing it closes the whole stream.
                    return zis;
                }
            }
        }
        catch (IOException | UncheckedIOException e)
        {
            // The stream is closed before the rethrow so that a failed search leaves nothing open.
            zis.close();
            throw e;
        }
        zis.close();
        throw new IOException("No zip entry " + entry.getName());
    }
}
