/*
 * Reads the properties files of one bundle family from either a file system directory or a class
 * path folder, chosen by the location prefix. The constructors normalise the location and copy the
 * locales. load builds the file name for a suffix, open finds the stream in whichever source is
 * set, and decode turns the bytes into text for Properties. A missing or unreadable file yields
 * null, not an exception.
 */
package internal.atlaslite.jcce.i18n.resources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Describes one family of properties files: &lt;baseName&gt;[_&lt;locale&gt;].properties in a directory, or in a
 * class path folder when the location starts with {@link #CLASSPATH_RESOURCE_PREFIX}.
 */
public class ResBundleDesc
{
    public static final String CLASSPATH_RESOURCE_PREFIX = "%AS-CLASSPATH-RESOURCE%";

    private final String m_id;
    private final String m_baseName;
    private final File m_directory;
    private final String m_classpathFolder;
    private final List<ResLocaleType> m_locales;

    public ResBundleDesc(final String id, final String baseName, final File directory,
                         final Collection<? extends ResLocaleType> locales)
    {
        this(id, baseName, directory, null, locales);
    }

    /**
     * @param location a directory path, or CLASSPATH_RESOURCE_PREFIX followed by a class path folder
     */
    public ResBundleDesc(final String id, final String baseName, final String location,
                         final Collection<? extends ResLocaleType> locales)
    {
        // Splits the location once. A marked location such as "%AS-CLASSPATH-RESOURCE%/i18n/"
        // gives class path folder "/i18n/" and no directory. Any other non-null location is a
        // directory, and null sets neither, so load finds nothing.
        this(id, baseName,
             (null != location && !location.startsWith(CLASSPATH_RESOURCE_PREFIX)) ? new File(location) : null,
             (null != location && location.startsWith(CLASSPATH_RESOURCE_PREFIX))
                 ? location.substring(CLASSPATH_RESOURCE_PREFIX.length()) : null,
             locales);
    }

    private ResBundleDesc(final String id, final String baseName, final File directory, final String classpathFolder,
                          final Collection<? extends ResLocaleType> locales)
    {
        m_id = id;
        m_baseName = baseName;
        m_directory = directory;
        String folder = classpathFolder;
        // Leading and trailing slashes are removed, so "/i18n/" becomes "i18n" and "/" becomes
        // empty, which open treats as the class path root.
        while (null != folder && folder.startsWith("/"))
        {
            folder = folder.substring(1);
        }
        while (null != folder && folder.endsWith("/"))
        {
            folder = folder.substring(0, folder.length() - 1);
        }
        m_classpathFolder = folder;
        m_locales = (null != locales) ? Collections.unmodifiableList(new ArrayList<>(locales)) : Collections.emptyList();
    }

    public String getId()
    {
        return m_id;
    }

    public Collection<? extends ResLocaleType> getLocales()
    {
        return m_locales;
    }

    /**
     * Loads the properties of one locale.
     *
     * @param localeSuffix "" for the base file, else e.g. "fr_CA"
     * @return the properties, or null when this bundle has no file for the locale
     */
    public Properties load(final String localeSuffix)
    {
        // For example, base name "messages" with suffix "fr_CA" reads messages_fr_CA.properties,
        // and an empty suffix reads messages.properties. localeSuffix must not be null.
        final String fileName = m_baseName + (localeSuffix.isEmpty() ? "" : "_" + localeSuffix) + ".properties";
        try (InputStream in = open(fileName))
        {
            if (null == in)
            {
                return null;
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is read into memory first so that decode can retry the same bytes in
            // a second charset.
            in.transferTo(bytes);
            final Properties props = new Properties();
            props.load(new StringReader(decode(bytes.toByteArray())));
            return props;
        }
        catch (IOException | IllegalArgumentException e)
        {
            // I/O failures and malformed escapes, which Properties.load reports as
            // IllegalArgumentException, are treated like a missing file.
            return null;
        }
    }

    private InputStream open(final String fileName) throws IOException
    {
        if (null != m_classpathFolder)
        {
            final String path = m_classpathFolder.isEmpty() ? fileName : m_classpathFolder + '/' + fileName;
            // The context class loader is tried first, then the loader of this class. Either may
            // be null, and a resource found in neither gives null.
            final ClassLoader tccl = Thread.currentThread().getContextClassLoader();
            InputStream in = (null != tccl) ? tccl.getResourceAsStream(path) : null;
            if (null == in && null != ResBundleDesc.class.getClassLoader())
            {
                in = ResBundleDesc.class.getClassLoader().getResourceAsStream(path);
            }
            return in;
        }
        if (null != m_directory)
        {
            final File f = new File(m_directory, fileName);
            // Only a regular file is opened; a missing path or a directory gives null instead of
            // an exception.
            return f.isFile() ? new FileInputStream(f) : null;
        }
        return null;
    }

    // properties files are read as UTF-8, or as ISO-8859-1 when they are not valid UTF-8
    private static String decode(final byte[] data)
    {
        try
        {
            // REPORT makes invalid UTF-8 throw instead of being replaced, which triggers the
            // ISO-8859-1 fallback. ISO-8859-1 maps every byte, so that second decode cannot fail.
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
        }
        catch (CharacterCodingException e)
        {
            return new String(data, StandardCharsets.ISO_8859_1);
        }
    }

    @Override
    public String toString()
    {
        // For example, "core (messages in class path i18n)"; with neither source set, the
        // directory prints as "null".
        return m_id + " (" + m_baseName + " in "
               + ((null != m_classpathFolder) ? "class path " + m_classpathFolder : String.valueOf(m_directory)) + ")";
    }
}
