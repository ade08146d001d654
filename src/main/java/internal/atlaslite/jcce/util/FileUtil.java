package internal.atlaslite.jcce.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * File-system helpers. Methods that copy take the destination first.
 */
public final class FileUtil
{
    /**
     * Chosen once, when the class loads.
     */
    private static final Comparator<String> PATH_SEGMENT_COMPARATOR =
        PlatformUtil.isWindows() ? String.CASE_INSENSITIVE_ORDER : Comparator.<String>naturalOrder();

    private FileUtil()
    {
    }

    /**
     * Deletes the contents of a directory recursively, keeping the directory itself. Files that cannot be
     * deleted are left in place.
     *
     * @param dir The directory; nothing happens if it is not a directory.
     */
    public static void purgeDirectory(final File dir)
    {
        // listFiles returns null for a non-directory or on an I/O error, which ends the recursion.
        File[] children = (dir == null) ? null : dir.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                // Symbolic links to directories are not followed. The link itself is deleted and
                // its target is left untouched.
                if (child.isDirectory() && !Files.isSymbolicLink(child.toPath()))
                {
                    purgeDirectory(child);
                }
                // Runs after the subtree is emptied, because a non-empty directory cannot be
                // deleted. The result is ignored.
                child.delete();
            }
        }
    }

    /**
     * Copies a stream to its end. Neither stream is closed.
     *
     * @param out The destination.
     * @param in  The source.
     * @return The number of bytes copied.
     * @throws IOException If reading or writing fails.
     */
    public static long readAll(final OutputStream out, final InputStream in) throws IOException
    {
        // Blocks until in reaches its end.
        return in.transferTo(out);
    }

    /**
     * Copies a file or a directory tree, replacing the destination files.
     *
     * @param dest The destination file.
     * @param src  The source file.
     * @throws IOException If the copy fails.
     */
    public static void copy(final File dest, final File src) throws IOException
    {
        if (src.isDirectory()) // a directory with its content (FileBackup keeps and restores directories)
        {
            // Succeeds if the directory already exists. Files already there that the source lacks
            // are kept.
            Files.createDirectories(dest.toPath());
            for (final File child : src.listFiles())
            {
                copy(new File(dest, child.getName()), child);
            }
            return;
        }
        // COPY_ATTRIBUTES keeps attributes such as the last-modified time.
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING,
                   StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * @param f A file.
     * @return The components of the path, from the top down. For an absolute path the first one is the root
     *         (e.g. "/" or "C:\").
     */
    public static List<String> pathSegments(final File f)
    {
        List<String> segments = new ArrayList<>();
        for (File p = f; p != null; p = p.getParentFile())
        {
            // A root has an empty name, so its whole path ("/" or "C:\") becomes the first
            // segment. "." segments are dropped; ".." is kept as is.
            String name = p.getName();
            if (name.isEmpty())
            {
                if (!p.getPath().isEmpty())
                {
                    segments.add(p.getPath());
                }
            }
            else if (!".".equals(name))
            {
                segments.add(name);
            }
        }
        // Segments were collected leaf first.
        Collections.reverse(segments);
        return segments;
    }

    /**
     * @param path A path, with '/' or the platform separator.
     * @return The components of the path.
     * @see #pathSegments(File)
     */
    public static List<String> pathSegments(final String path)
    {
        // For example, "a/./b" gives ["a", "b"].
        return pathSegments(new File(path.replace('/', File.separatorChar)));
    }

    /**
     * @param f    A file under {@code base}.
     * @param base A directory.
     * @return The relative path of {@code f} from {@code base}.
     * @throws IllegalArgumentException If {@code f} is not {@code base} or under it.
     */
    public static File makeRelative(final File f, final File base)
    {
        // Paths are absolute, not canonical, so ".." and links are not resolved and f must be
        // spelled under base. For example, f "/x/y/z" with base "/x" gives "y/z".
        List<String> fs = pathSegments(f.getAbsoluteFile());
        List<String> bs = pathSegments(base.getAbsoluteFile());
        // Base segments are compared under the platform's case rule.
        if ((fs.size() < bs.size()) || (comparePaths(fs.subList(0, bs.size()), bs) != 0))
        {
            throw new IllegalArgumentException(f + " is not under " + base);
        }
        File rel = null;
        for (String seg : fs.subList(bs.size(), fs.size()))
        {
            rel = (rel == null) ? new File(seg) : new File(rel, seg);
        }
        // An f equal to base gives an empty relative path.
        return (rel == null) ? new File("") : rel;
    }

    /**
     * @param dir A directory.
     * @return Its direct children sorted by name; empty if it is not a readable directory.
     */
    public static List<File> list(final File dir)
    {
        return list(dir, null);
    }

    /**
     * @param dir    A directory.
     * @param filter The filter of the children; null for all.
     * @return The accepted direct children sorted by name; empty if it is not a readable directory.
     */
    public static List<File> list(final File dir, final FileFilter filter)
    {
        File[] children = (dir == null) ? null : dir.listFiles(filter);
        if (children == null)
        {
            return new ArrayList<>();
        }
        // Files sort in the platform's order, which is case-insensitive on Windows.
        Arrays.sort(children);
        // A mutable copy that callers may change.
        return new ArrayList<>(Arrays.asList(children));
    }

    /**
     * @see #list(File)
     */
    public static Collection<? extends File> listChildren(final File dir)
    {
        return list(dir, null);
    }

    /**
     * @see #list(File, FileFilter)
     */
    public static Collection<? extends File> listChildren(final File dir, final FileFilter filter)
    {
        return list(dir, filter);
    }

    /**
     * @param dir A directory.
     * @param f   A file.
     * @return True if the canonical (or else absolute) path of {@code f} lies inside {@code dir}.
     */
    public static boolean contains(final File dir, final File f)
    {
        // Canonical paths resolve ".." and symbolic links before comparing.
        List<String> ds = pathSegments(new File(getCanonicalOrAbsolutePath(dir)));
        List<String> fs = pathSegments(new File(getCanonicalOrAbsolutePath(f)));
        // The comparison is segment by segment, so "/a/b" contains "/a/b/c" but not "/a/bc". f
        // must be strictly longer, so dir does not contain itself.
        return (fs.size() > ds.size()) && (comparePaths(fs.subList(0, ds.size()), ds) == 0);
    }

    /**
     * @param f A file.
     * @return Its canonical path, or its absolute path if the canonical one cannot be determined; null for null.
     */
    public static String getCanonicalOrAbsolutePath(final File f)
    {
        if (f == null)
        {
            return null;
        }
        try
        {
            return f.getCanonicalPath();
        }
        catch (IOException | SecurityException e)
        {
            return f.getAbsolutePath();
        }
    }

    /**
     * @param p A path, e.g. a zip entry name.
     * @return The path with '/' separators, without "./" segments or duplicate '/'.
     */
    public static String normalizePath(final String p)
    {
        if (p == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(p.length());
        // The -1 limit keeps trailing empty parts, so a trailing '/' is seen.
        String[] parts = p.replace('\\', '/').split("/", -1);
        for (int i = 0; i < parts.length; i++)
        {
            String part = parts[i];
            if (part.isEmpty())
            {
                // A leading '/' is kept, and a trailing one is kept once after a name; empty parts
                // in between collapse. For example, "./a//b/" gives "a/b/" and "\a\.\b" gives
                // "/a/b".
                if ((i == 0) || ((i == parts.length - 1) && (sb.length() > 0) && (sb.charAt(sb.length() - 1) != '/')))
                {
                    sb.append('/');
                }
                continue;
            }
            // Only "." is dropped; ".." stays.
            if (".".equals(part))
            {
                continue;
            }
            if ((sb.length() > 0) && (sb.charAt(sb.length() - 1) != '/'))
            {
                sb.append('/');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Compares two paths segment by segment with {@link #getPathSegmentComparator()}.
     */
    public static int comparePaths(final String a, final String b)
    {
        return comparePaths(pathSegments(normalizePath(a)), pathSegments(normalizePath(b)));
    }

    /**
     * Compares two files' paths segment by segment with {@link #getPathSegmentComparator()}.
     */
    public static int comparePaths(final File a, final File b)
    {
        return comparePaths(pathSegments(a), pathSegments(b));
    }

    private static int comparePaths(final List<String> a, final List<String> b)
    {
        Iterator<String> ib = b.iterator();
        for (String sa : a)
        {
            if (!ib.hasNext())
            {
                // a has more segments than b, so it sorts after, in line with shorter prefix
                // first.
                return 1;
            }
            int cmp = PATH_SEGMENT_COMPARATOR.compare(sa, ib.next());
            if (cmp != 0)
            {
                return cmp;
            }
        }
        return ib.hasNext() ? -1 : 0;
    }

    /**
     * @return The order of path segments: case-insensitive on Windows, case-sensitive elsewhere.
     */
    public static Comparator<String> getPathSegmentComparator()
    {
        return PATH_SEGMENT_COMPARATOR;
    }
}
