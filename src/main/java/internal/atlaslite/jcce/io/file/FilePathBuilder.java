package internal.atlaslite.jcce.io.file;

import java.io.File;

/**
 * A mutable builder of file-system paths: {@link #append(String)} adds a segment to this builder.
 */
public class FilePathBuilder
{
    private File m_file;

    /**
     * @param base The base directory.
     */
    public FilePathBuilder(final File base)
    {
        m_file = base;
    }

    /**
     * @param base The base path (may be relative).
     */
    public FilePathBuilder(final String base)
    {
        m_file = new File(base);
    }

    /**
     * Adds one segment to the path.
     *
     * @return This builder.
     */
    public FilePathBuilder append(final String segment)
    {
        // Changes this builder rather than returning a new one; with a null base File, the first
        // segment starts a relative path.
        m_file = (m_file == null) ? new File(segment) : new File(m_file, segment);
        return this;
    }

    /**
     * @return The path as built (it may be relative).
     */
    public File toFile()
    {
        return m_file;
    }

    public File toAbsoluteFile()
    {
        // A relative path is resolved against the current working directory at the time of the
        // call.
        return m_file.getAbsoluteFile();
    }

    public String toAbsolutePath()
    {
        return m_file.getAbsolutePath();
    }

    /**
     * @return The path as built.
     */
    @Override
    public String toString()
    {
        return m_file.getPath();
    }
}
