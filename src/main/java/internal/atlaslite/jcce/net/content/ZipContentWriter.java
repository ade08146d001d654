/*
 * Buffers zip entries with their data in memory as they are appended, then writes them as one zip
 * archive in the order added when the body is sent. Appending is eager, so each source stream is
 * read and closed right away.
 */
package internal.atlaslite.jcce.net.content;

import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.net.ContentWriter;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A zip archive built entry by entry and written as a response body.
 */
public class ZipContentWriter implements ContentWriter
{
    /**
     * Each entry is paired with its bytes; the bytes are null when no data stream was given.
     */
    private final List<Map.Entry<ZipEntry, byte[]>> m_entries = new ArrayList<>();

    /**
     * Adds an entry; its data is read (and the stream closed) now.
     *
     * @throws UncheckedIOException If the data cannot be read.
     */
    public void appendEntry(final ZipEntry entry, final InputStream data)
    {
        byte[] bytes = null;
        if (data != null)
        {
            // Listing the caller's stream as a resource closes it, even when reading fails.
            try (InputStream in = data; MemoryOutputStream mos = new MemoryOutputStream())
            {
                FileUtil.readAll(mos, in);
                bytes = mos.toByteArray();
            }
            catch (IOException e)
            {
                throw new UncheckedIOException("Unable to read data of zip entry " + entry.getName(), e);
            }
        }
        m_entries.add(CollectionUtil.newEntry(entry, bytes));
    }

    @Override
    public MediaType getMediaType()
    {
        return MediaType.APPLICATION_ZIP;
    }

    @Override
    public Charset getEncoding()
    {
        return null;
    }

    @Override
    public void writeContent(final OutputStream out) throws IOException
    {
        ZipOutputStream zos = new ZipOutputStream(out);
        for (Map.Entry<ZipEntry, byte[]> e : m_entries)
        {
            // A fresh entry copies only the name and time, so ZipOutputStream works out the size,
            // CRC and method itself.
            ZipEntry entry = new ZipEntry(e.getKey().getName());
            // An unset time reads as -1 and is not copied.
            if (e.getKey().getTime() >= 0)
            {
                entry.setTime(e.getKey().getTime());
            }
            zos.putNextEntry(entry);
            if (e.getValue() != null)
            {
                zos.write(e.getValue());
            }
            zos.closeEntry();
        }
        // finish() writes the central directory without closing out, which stays with the caller.
        zos.finish();
        zos.flush();
    }
}
