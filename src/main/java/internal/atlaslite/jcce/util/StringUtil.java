package internal.atlaslite.jcce.util;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.xml.HasIsEmpty;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Null-safe string tests and conversions, and the helpers that write debug descriptions (buildString) into a
 * StringBuilder or a LogMessageBuilder. A description line is {@code getSpaces(indent) + label + ": " + value + '\n'};
 * a label line is {@code getSpaces(indent) + label + ":\n"}. The LogMessageBuilder forms write only when the
 * builder's level allows: the plain form when it is loggable, the Terse, Verbose and Debug forms at those levels.
 */
public final class StringUtil
{
    /** UTF-8. */
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    /** Orders strings ignoring case, null first (a map ordered by it answers null for a null key). */
    public static final Comparator<String> CASE_IGNORE_COMPARATOR = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);

    /** Orders strings by their natural (case-sensitive) order. */
    public static final Comparator<String> CASE_COMPARATOR = Comparator.naturalOrder();

    /** Orders character sequences ignoring case. */
    public static final Comparator<CharSequence> CS_CASE_IGNORE_COMPARATOR = new Comparator<CharSequence>()
    {
        // Each pair of differing chars is compared after upper- then lower-casing, as
        // String.CASE_INSENSITIVE_ORDER does, so letters whose case mappings don't round-trip
        // still match.
        @Override
        public int compare(final CharSequence a, final CharSequence b)
        {
            int n = Math.min(a.length(), b.length());
            for (int i = 0; i < n; i++)
            {
                char ca = a.charAt(i);
                char cb = b.charAt(i);
                if (ca != cb)
                {
                    ca = Character.toLowerCase(Character.toUpperCase(ca));
                    cb = Character.toLowerCase(Character.toUpperCase(cb));
                    if (ca != cb)
                    {
                        // Chars are 0..65535, so the difference cannot overflow.
                        return ca - cb;
                    }
                }
            }
            // On an equal prefix the shorter sequence sorts first.
            return a.length() - b.length();
        }
    };

    /** The values that {@link #parseBoolean(String, Collection)} reads as true. */
    public static final Collection<String> TRUE_POSSIBILITIES =
        Collections.unmodifiableList(Arrays.asList("true", "yes", "on", "1"));

    /**
     * One nesting level of indentation; level 3 is six spaces.
     */
    private static final String INDENT_UNIT = "  ";
    private static final DateTimeFormatter LOG_DATE_FORMAT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneId.systemDefault());

    private StringUtil()
    {
    }

    // ------------------------------------------------------------------ tests and conversions

    /**
     * @return True if {@code s} is not null and not empty.
     */
    public static boolean isDefined(final CharSequence s)
    {
        return (s != null) && (s.length() > 0);
    }

    /**
     * @return {@code s}, or null if it is null or empty.
     */
    public static String notEmpty(final String s)
    {
        return isDefined(s) ? s : null;
    }

    /**
     * @return True if both are null or they are equal.
     */
    public static boolean areReferencesEqual(final String a, final String b)
    {
        return Objects.equals(a, b);
    }

    /**
     * @param caseSensitive False to compare the elements ignoring case.
     * @return True if both are null, or both hold equal strings in the same order.
     */
    public static boolean areReferencesEqual(final Collection<? extends String> a, final Collection<? extends String> b,
                                             final boolean caseSensitive)
    {
        if (a == b)
        {
            return true;
        }
        // Sizes are checked first so the two iterators run out together. Order counts: lists with
        // the same elements in another order are unequal.
        if ((a == null) || (b == null) || (a.size() != b.size()))
        {
            return false;
        }
        Iterator<? extends String> ib = b.iterator();
        for (String s : a)
        {
            String t = ib.next();
            if (caseSensitive ? !areReferencesEqual(s, t) : !areReferencesEqualIgnoreCase(s, t))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @return True if both are null or they are equal ignoring case.
     */
    public static boolean areReferencesEqualIgnoreCase(final String a, final String b)
    {
        return (a == null) ? (b == null) : a.equalsIgnoreCase(b);
    }

    /**
     * Compares two strings; null sorts first.
     */
    public static int compareReferences(final String a, final String b)
    {
        if (a == null)
        {
            return (b == null) ? 0 : -1;
        }
        return (b == null) ? 1 : a.compareTo(b);
    }

    /**
     * @return True if {@code c} is not null and contains {@code s}.
     */
    public static boolean isStringIn(final String s, final Collection<? extends String> c)
    {
        return (c != null) && c.contains(s);
    }

    /**
     * @return True if {@code s} is a decimal integer within [min, max].
     */
    public static boolean isNumeric(final String s, final long min, final long max)
    {
        if (!isDefined(s))
        {
            return false;
        }
        try
        {
            // Surrounding whitespace is allowed, as is a leading sign. A value outside the long
            // range fails to parse and gives false.
            long v = Long.parseLong(s.trim());
            return (v >= min) && (v <= max);
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /**
     * @return True if {@code s}, trimmed, is one of {@code trueValues} ignoring case.
     */
    public static boolean parseBoolean(final String s, final Collection<String> trueValues)
    {
        if ((s == null) || (trueValues == null))
        {
            return false;
        }
        // Only s is trimmed: " Yes " matches "yes", but a true value holding spaces never matches.
        String v = s.trim();
        for (String t : trueValues)
        {
            if (v.equalsIgnoreCase(t))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return True if {@code sb} ends with a line feed.
     */
    public static boolean terminatedByCrLf(final CharSequence sb)
    {
        // Only the last char is tested, so "a\r\n" and "a\n" both count and "a\r" does not.
        return (sb != null) && (sb.length() > 0) && (sb.charAt(sb.length() - 1) == '\n');
    }

    public static byte[] toUTF8Bytes(final String s)
    {
        return (s == null) ? null : s.getBytes(UTF_8);
    }

    /**
     * Encodes characters as UTF-8 without making a String of them (they may be a password).
     */
    public static byte[] toUTF8Bytes(final char[] c)
    {
        if (c == null)
        {
            return null;
        }
        // CharBuffer.wrap does not copy the chars, so no String of them is made.
        ByteBuffer bb = UTF_8.encode(CharBuffer.wrap(c));
        // remaining, not the backing array length, gives the encoded size; the array can be
        // longer.
        byte[] result = new byte[bb.remaining()];
        bb.get(result);
        // The encoder's buffer is zeroed so the encoded bytes are not left in it; result is the
        // caller's to clear.
        if (bb.hasArray())
        {
            Arrays.fill(bb.array(), (byte) 0);
        }
        return result;
    }

    public static String toUTF8String(final byte[] b)
    {
        return (b == null) ? null : new String(b, UTF_8);
    }

    public static String toUTF8String(final MemoryOutputStream m)
    {
        return (m == null) ? null : m.toString(UTF_8);
    }

    /**
     * Splits a string on a separator, trimming the parts and leaving out empty ones.
     *
     * @return The parts; empty for null.
     */
    public static Collection<String> fromSingleString(final String s, final String sep)
    {
        return fromSingleString(s, sep, true);
    }

    /**
     * Splits a string on a literal separator, leaving out empty parts.
     *
     * @param trim True to trim each part.
     * @return The parts; empty for null.
     */
    public static Collection<String> fromSingleString(final String s, final String sep, final boolean trim)
    {
        List<String> result = new ArrayList<>();
        // Empty parts are kept here so that a part of only spaces is dropped after trimming: " a ,
        // ,b" on "," gives [a, b].
        for (String part : divideString(s, sep, true))
        {
            String p = trim ? part.trim() : part;
            if (!p.isEmpty())
            {
                result.add(p);
            }
        }
        return result;
    }

    /**
     * @return The string values of the elements, joined with ", "; "" for null.
     */
    public static String toSingleString(final Collection<?> c)
    {
        return toSingleString(c, ", ");
    }

    /**
     * @return The string values of the elements, joined with {@code sep}; "" for null.
     */
    public static String toSingleString(final Collection<?> c, final String sep)
    {
        StringBuilder sb = new StringBuilder();
        if (c != null)
        {
            for (Object o : c)
            {
                if (sb.length() > 0)
                {
                    sb.append(sep);
                }
                sb.append(o);
            }
        }
        return sb.toString();
    }

    /**
     * Splits a string on a literal separator.
     *
     * @param keepEmpty True to keep empty parts.
     * @return The parts; empty for null.
     */
    public static List<String> divideString(final String s, final String sep, final boolean keepEmpty)
    {
        List<String> result = new ArrayList<>();
        if (s == null)
        {
            return result;
        }
        // An empty separator would match at every index without advancing, so the string comes
        // back whole.
        if (!isDefined(sep))
        {
            result.add(s);
            return result;
        }
        int start = 0;
        // divideString("a,,b", ",", true) gives [a, "", b]; with false it gives [a, b].
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start))
        {
            if (keepEmpty || (i > start))
            {
                result.add(s.substring(start, i));
            }
            // The search resumes after the separator, so matches don't overlap: "aaa" on "aa"
            // gives ["", "a"].
            start = i + sep.length();
        }
        if (keepEmpty || (start < s.length()))
        {
            result.add(s.substring(start));
        }
        return result;
    }

    /**
     * Splits a string on a delimiter that may be escaped; the escape character is dropped before the character it
     * escapes.
     *
     * @return The fields; empty for null.
     */
    public static Collection<String> splitEscaped(final String s, final char delim, final char escape)
    {
        List<String> result = new ArrayList<>();
        if (s == null)
        {
            return result;
        }
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Any char after the escape is taken literally, delimiter or not, and an escape as the
            // last char is kept. With ',' and '\\', the text a\,b,c gives ["a,b", "c"].
            if ((c == escape) && (i + 1 < s.length()))
            {
                field.append(s.charAt(++i));
            }
            else if (c == delim)
            {
                result.add(field.toString());
                field.setLength(0);
            }
            else
            {
                field.append(c);
            }
        }
        // The last field is always added: "" gives [""] and "a," gives [a, ""].
        result.add(field.toString());
        return result;
    }

    /**
     * @return A 64-bit hash of the strings that does not depend on their order and is stable across runs.
     */
    public static long hashStrings(final Collection<String> c)
    {
        // FNV-1a 64-bit offset basis and prime. The TreeSet sorts the strings, which makes the
        // hash order-independent, and drops duplicates; a null element throws
        // NullPointerException.
        long hash = 0xcbf29ce484222325L;
        if (c != null)
        {
            for (String s : new TreeSet<>(c))
            {
                for (byte b : s.getBytes(UTF_8))
                {
                    hash = (hash ^ (b & 0xFF)) * 0x100000001b3L;
                }
                // 0xFF never occurs in UTF-8, so this end mark keeps ["ab"] and ["a", "b"] apart.
                hash = (hash ^ 0xFF) * 0x100000001b3L;
            }
        }
        return hash;
    }

    /**
     * @see #hashStrings(Collection)
     */
    public static long hashStrings(final String[] a)
    {
        return hashStrings((a == null) ? null : Arrays.asList(a));
    }

    /**
     * @return "display name (id)", or the id alone when the display name is missing or the same.
     */
    public static <T extends HasId & HasDisplayName> String buildLoggableName(final T cfg)
    {
        String id = cfg.getId();
        String name = cfg.getDisplayName();
        // A null or empty display name gives the id, even if that is null.
        return (!isDefined(name) || name.equals(id)) ? id : name + " (" + id + ")";
    }

    // ------------------------------------------------------------------ description helpers

    /**
     * @return The indentation of nesting level {@code level} (two spaces a level).
     */
    public static String getSpaces(final int level)
    {
        // Zero or negative levels give no indentation.
        return (level <= 0) ? "" : INDENT_UNIT.repeat(level);
    }

    /**
     * @see #getSpaces(int)
     */
    public static String getIndent(final int level)
    {
        return getSpaces(level);
    }

    public static void label(final StringBuilder sb, final String label, final int indent)
    {
        sb.append(getSpaces(indent)).append(label).append(":\n");
    }

    public static void message(final StringBuilder sb, final String text, final int indent)
    {
        sb.append(getSpaces(indent)).append(text).append('\n');
    }

    /**
     * Writes {@code label: value}. A HasBuildString value is written as a label line followed by its description;
     * a Map as a label line followed by a line for each entry; a collection or array of HasBuildString values as a
     * label line followed by each description; other collections and arrays joined with ", ".
     */
    public static void toString(final StringBuilder sb, final String label, final Object value, final int indent)
    {
        // Object arrays become lists; primitive arrays are not Object[] and print by
        // String.valueOf.
        Object v = asCollection(value);
        // HasBuildString is tested first, so a value that is also a Map or Collection writes its
        // own description.
        if (v instanceof HasBuildString)
        {
            label(sb, label, indent);
            ((HasBuildString) v).buildString(sb, indent + 1);
        }
        else if (v instanceof Map)
        {
            label(sb, label, indent);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
            {
                toString(sb, String.valueOf(e.getKey()), e.getValue(), indent + 1);
            }
        }
        else if ((v instanceof Collection) && hasBuildStrings((Collection<?>) v))
        {
            label(sb, label, indent);
            for (Object o : (Collection<?>) v)
            {
                toString(sb, o, indent + 1);
            }
        }
        else
        {
            sb.append(getSpaces(indent)).append(label).append(": ");
            // Null prints "null" here, unlike the unlabeled form, which writes nothing.
            sb.append((v instanceof Collection) ? toSingleString((Collection<?>) v) : String.valueOf(v)).append('\n');
        }
    }

    /**
     * Writes {@code label: value} unless {@code value} equals {@code defaultValue}.
     */
    public static void toString(final StringBuilder sb, final String label, final Object value,
                                final Object defaultValue, final int indent)
    {
        // Objects.equals is used, so a null value with a null default writes nothing.
        if (!Objects.equals(value, defaultValue))
        {
            toString(sb, label, value, indent);
        }
    }

    /**
     * Writes an object: a HasBuildString by its description, a collection or array element by element, a Map a
     * line for each entry, anything else as a line of text. Null writes nothing.
     */
    public static void toString(final StringBuilder sb, final Object obj, final int indent)
    {
        Object v = asCollection(obj);
        if (v == null)
        {
            return;
        }
        if (v instanceof HasBuildString)
        {
            ((HasBuildString) v).buildString(sb, indent);
        }
        else if (v instanceof Collection)
        {
            for (Object o : (Collection<?>) v)
            {
                toString(sb, o, indent);
            }
        }
        else if (v instanceof Map)
        {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
            {
                // Each entry goes through the labeled form at the same indent, as "key: value".
                toString(sb, String.valueOf(e.getKey()), e.getValue(), indent);
            }
        }
        else
        {
            message(sb, String.valueOf(v), indent);
        }
    }

    /**
     * Writes the label line {@code SimpleClassName:}.
     */
    public static void toStringSimpleClass(final StringBuilder sb, final Object obj, final int indent)
    {
        // obj must not be null.
        label(sb, obj.getClass().getSimpleName(), indent);
    }

    /**
     * Writes a label line, then the value one level deeper (a collection one element a line). Null writes only
     * the label line.
     */
    public static void toStringLabeled(final StringBuilder sb, final String label, final Object value,
                                       final int indent)
    {
        label(sb, label, indent);
        toString(sb, value, indent + 1);
    }

    /**
     * Writes {@code label: name}, where the name is the loggable name, or else the id, of the value (or of each
     * element of a collection).
     */
    public static void toStringAbbreviated(final StringBuilder sb, final String label, final Object value,
                                           final int indent)
    {
        Object v = asCollection(value);
        String text;
        if (v instanceof Collection)
        {
            List<String> names = new ArrayList<>();
            for (Object o : (Collection<?>) v)
            {
                names.add(abbreviate(o));
            }
            text = toSingleString(names);
        }
        else
        {
            text = abbreviate(v);
        }
        sb.append(getSpaces(indent)).append(label).append(": ").append(text).append('\n');
    }

    /**
     * Writes an object as {@link #toString(StringBuilder, Object, int)} does, unless it is null or empty.
     */
    public static void toStringNotEmpty(final StringBuilder sb, final Object value, final int indent)
    {
        if (!isEmptyValue(value))
        {
            toString(sb, value, indent);
        }
    }

    /**
     * Writes {@code label: value} unless the value is null or empty.
     */
    public static void toStringNotEmpty(final StringBuilder sb, final String label, final Object value,
                                        final int indent)
    {
        if (!isEmptyValue(value))
        {
            toString(sb, label, value, indent);
        }
    }

    /**
     * Appends the string value of {@code value}, cut to {@code maxLen} characters with "..." when longer.
     */
    public static void toStringEllipsis(final StringBuilder sb, final Object value, final int maxLen)
    {
        String s = String.valueOf(value);
        if (s.length() > maxLen)
        {
            // Three chars are kept for "...": maxLen 8 turns "abcdefghij" into "abcde...". Below
            // 3, the result is "..." alone, which is longer than maxLen.
            sb.append(s, 0, Math.max(0, maxLen - 3)).append("...");
        }
        else
        {
            sb.append(s);
        }
    }

    /**
     * Writes {@code label: period}, e.g. "1h 2m 3.004s".
     */
    public static void toStringPeriod(final StringBuilder sb, final String label, final long millis, final int indent)
    {
        sb.append(getSpaces(indent)).append(label).append(": ").append(formatPeriod(millis)).append('\n');
    }

    /**
     * Writes {@code label: period} for a period in nanoseconds.
     */
    public static void toStringPeriodNanos(final StringBuilder sb, final String label, final long nanos,
                                           final int indent)
    {
        // Under 1 ms it shows whole microseconds, otherwise whole milliseconds, both truncated:
        // 1500 ns is "1µs" and 1500000 ns is "1ms".
        String text = (Math.abs(nanos) < 1000000L) ? (nanos / 1000L) + "\u00b5s" : formatPeriod(nanos / 1000000L);
        sb.append(getSpaces(indent)).append(label).append(": ").append(text).append('\n');
    }

    /**
     * Writes {@code label: time}, a timestamp in ISO-8601 form with the local offset; 0 or less is "none".
     */
    public static void toStringLogDate(final StringBuilder sb, final String label, final long epochMillis,
                                       final int indent)
    {
        // The zone is the system default at class load; 0 or negative is "none".
        String text = (epochMillis <= 0) ? "none" : LOG_DATE_FORMAT.format(Instant.ofEpochMilli(epochMillis));
        sb.append(getSpaces(indent)).append(label).append(": ").append(text).append('\n');
    }

    /**
     * Writes {@code label: size}, e.g. "65536 bytes (64 KB)".
     */
    public static void toStringSize(final StringBuilder sb, final String label, final long bytes, final int indent)
    {
        sb.append(getSpaces(indent)).append(label).append(": ").append(bytes).append(" bytes");
        if (Math.abs(bytes) >= 1024)
        {
            String[] units = { "KB", "MB", "GB", "TB", "PB", "EB" };
            double v = bytes;
            int u = -1;
            // Divides until under 1024 or at EB; Long.MAX_VALUE is about 8 EB, so EB always
            // suffices.
            while ((Math.abs(v) >= 1024) && (u < units.length - 1))
            {
                v /= 1024;
                u++;
            }
            // Whole values print without decimals: 65536 gives "64 KB" and 1536 gives "1.5 KB".
            // %.1f follows the default locale, so the separator may be a comma.
            sb.append(" (").append((v == Math.rint(v)) ? String.valueOf((long) v) : String.format("%.1f", v))
              .append(' ').append(units[u]).append(')');
        }
        sb.append('\n');
    }

    /**
     * Appends a multi-line text, indenting every line after the first at nesting level {@code indent}. The caller
     * writes the indentation of the first line.
     */
    public static void appendWithIndent(final StringBuilder sb, final CharSequence text, final int indent)
    {
        String spaces = getSpaces(indent);
        int len = text.length();
        for (int i = 0; i < len; i++)
        {
            char c = text.charAt(i);
            sb.append(c);
            // No indentation follows a final line feed, so the next write starts at column 0.
            if ((c == '\n') && (i + 1 < len))
            {
                sb.append(spaces);
            }
        }
    }

    // ------------------------------------------------------------------ LogMessageBuilder forms

    public static void label(final LogMessageBuilder lmb, final String label, final int indent)
    {
        // Each form tests the builder's level first, so no text is built when that level is off.
        if (lmb.isLoggable())
        {
            label(lmb.getStringBuilder(), label, indent);
        }
    }

    public static void labelTerse(final LogMessageBuilder lmb, final String label, final int indent)
    {
        if (lmb.isLoggableTerse())
        {
            label(lmb.getStringBuilder(), label, indent);
        }
    }

    public static void labelVerbose(final LogMessageBuilder lmb, final String label, final int indent)
    {
        if (lmb.isLoggableVerbose())
        {
            label(lmb.getStringBuilder(), label, indent);
        }
    }

    public static void message(final LogMessageBuilder lmb, final String text, final int indent)
    {
        if (lmb.isLoggable())
        {
            message(lmb.getStringBuilder(), text, indent);
        }
    }

    public static void messageTerse(final LogMessageBuilder lmb, final String text, final int indent)
    {
        if (lmb.isLoggableTerse())
        {
            message(lmb.getStringBuilder(), text, indent);
        }
    }

    public static void messageVerbose(final LogMessageBuilder lmb, final String text, final int indent)
    {
        if (lmb.isLoggableVerbose())
        {
            message(lmb.getStringBuilder(), text, indent);
        }
    }

    public static void messageDebug(final LogMessageBuilder lmb, final String text, final int indent)
    {
        if (lmb.isLoggableDebug())
        {
            message(lmb.getStringBuilder(), text, indent);
        }
    }

    public static void toString(final LogMessageBuilder lmb, final String label, final Object value, final int indent)
    {
        if (lmb.isLoggable())
        {
            toString(lmb.getStringBuilder(), label, value, indent);
        }
    }

    public static void toString(final LogMessageBuilder lmb, final String label, final Object value,
                                final Object defaultValue, final int indent)
    {
        if (lmb.isLoggable())
        {
            toString(lmb.getStringBuilder(), label, value, defaultValue, indent);
        }
    }

    public static void toString(final LogMessageBuilder lmb, final Object obj, final int indent)
    {
        if (lmb.isLoggable())
        {
            toString(lmb.getStringBuilder(), obj, indent);
        }
    }

    public static void toStringTerse(final LogMessageBuilder lmb, final String label, final Object value,
                                     final int indent)
    {
        if (lmb.isLoggableTerse())
        {
            toString(lmb.getStringBuilder(), label, value, indent);
        }
    }

    public static void toStringTerse(final LogMessageBuilder lmb, final String label, final Object value,
                                     final Object defaultValue, final int indent)
    {
        if (lmb.isLoggableTerse())
        {
            toString(lmb.getStringBuilder(), label, value, defaultValue, indent);
        }
    }

    public static void toStringTerse(final LogMessageBuilder lmb, final Object obj, final int indent)
    {
        if (lmb.isLoggableTerse())
        {
            toString(lmb.getStringBuilder(), obj, indent);
        }
    }

    public static void toStringVerbose(final LogMessageBuilder lmb, final String label, final Object value,
                                       final int indent)
    {
        if (lmb.isLoggableVerbose())
        {
            toString(lmb.getStringBuilder(), label, value, indent);
        }
    }

    public static void toStringVerbose(final LogMessageBuilder lmb, final String label, final Object value,
                                       final Object defaultValue, final int indent)
    {
        if (lmb.isLoggableVerbose())
        {
            toString(lmb.getStringBuilder(), label, value, defaultValue, indent);
        }
    }

    public static void toStringVerbose(final LogMessageBuilder lmb, final Object obj, final int indent)
    {
        if (lmb.isLoggableVerbose())
        {
            toString(lmb.getStringBuilder(), obj, indent);
        }
    }

    public static void toStringDebug(final LogMessageBuilder lmb, final String label, final Object value,
                                     final int indent)
    {
        if (lmb.isLoggableDebug())
        {
            toString(lmb.getStringBuilder(), label, value, indent);
        }
    }

    public static void toStringAbbreviatedTerse(final LogMessageBuilder lmb, final String label, final Object value,
                                                final int indent)
    {
        if (lmb.isLoggableTerse())
        {
            toStringAbbreviated(lmb.getStringBuilder(), label, value, indent);
        }
    }

    public static void toStringAbbreviatedVerbose(final LogMessageBuilder lmb, final String label,
                                                  final Object value, final int indent)
    {
        if (lmb.isLoggableVerbose())
        {
            toStringAbbreviated(lmb.getStringBuilder(), label, value, indent);
        }
    }

    public static void toStringPeriod(final LogMessageBuilder lmb, final String label, final long millis,
                                      final int indent)
    {
        if (lmb.isLoggable())
        {
            toStringPeriod(lmb.getStringBuilder(), label, millis, indent);
        }
    }

    public static void toStringPeriodTerse(final LogMessageBuilder lmb, final String label, final long millis,
                                           final int indent)
    {
        if (lmb.isLoggableTerse())
        {
            toStringPeriod(lmb.getStringBuilder(), label, millis, indent);
        }
    }

    public static void toStringPeriodNanosTerse(final LogMessageBuilder lmb, final String label, final long nanos,
                                                final int indent)
    {
        if (lmb.isLoggableTerse())
        {
            toStringPeriodNanos(lmb.getStringBuilder(), label, nanos, indent);
        }
    }

    public static void toStringLogDateTerse(final LogMessageBuilder lmb, final String label, final long epochMillis,
                                            final int indent)
    {
        if (lmb.isLoggableTerse())
        {
            toStringLogDate(lmb.getStringBuilder(), label, epochMillis, indent);
        }
    }

    public static void toStringLogDateVerbose(final LogMessageBuilder lmb, final String label,
                                              final long epochMillis, final int indent)
    {
        if (lmb.isLoggableVerbose())
        {
            toStringLogDate(lmb.getStringBuilder(), label, epochMillis, indent);
        }
    }

    public static void appendWithIndent(final LogMessageBuilder lmb, final CharSequence text, final int indent)
    {
        if (lmb.isLoggable())
        {
            appendWithIndent(lmb.getStringBuilder(), text, indent);
        }
    }

    // ------------------------------------------------------------------ internals

    /**
     * @return Arrays of objects as lists; anything else unchanged.
     */
    private static Object asCollection(final Object value)
    {
        return (value instanceof Object[]) ? Arrays.asList((Object[]) value) : value;
    }

    private static boolean hasBuildStrings(final Collection<?> c)
    {
        for (Object o : c)
        {
            if (o instanceof HasBuildString)
            {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmptyValue(final Object value)
    {
        Object v = asCollection(value);
        // An empty Object[] counts as empty through asCollection; a HasIsEmpty is asked itself.
        return (v == null)
               || ((v instanceof HasIsEmpty) && ((HasIsEmpty) v).isEmpty())
               || ((v instanceof CharSequence) && (((CharSequence) v).length() == 0))
               || ((v instanceof Collection) && ((Collection<?>) v).isEmpty())
               || ((v instanceof Map) && ((Map<?, ?>) v).isEmpty());
    }

    private static String abbreviate(final Object o)
    {
        // A loggable name is preferred over an id. Anything else uses String.valueOf, so null
        // becomes "null".
        if (o instanceof HasLoggableName)
        {
            return ((HasLoggableName) o).getLoggableName();
        }
        if (o instanceof HasId)
        {
            return ((HasId) o).getId();
        }
        return String.valueOf(o);
    }

    private static String formatPeriod(final long millis)
    {
        // Under one second it is plain ms, sign included: -500 gives "-500ms".
        if (Math.abs(millis) < 1000)
        {
            return millis + "ms";
        }
        StringBuilder sb = new StringBuilder();
        long rest = Math.abs(millis);
        if (millis < 0)
        {
            sb.append('-');
        }
        // A unit shows once it or any larger unit is nonzero, so 90000 gives "1m 30s", 3723004
        // gives "1h 2m 3.004s" and 86400000 gives "1d 0h 0m 0s".
        long days = rest / 86400000L;
        long hours = (rest / 3600000L) % 24;
        long minutes = (rest / 60000L) % 60;
        long seconds = (rest / 1000L) % 60;
        long ms = rest % 1000;
        if (days > 0)
        {
            sb.append(days).append("d ");
        }
        if ((days > 0) || (hours > 0))
        {
            sb.append(hours).append("h ");
        }
        if ((days > 0) || (hours > 0) || (minutes > 0))
        {
            sb.append(minutes).append("m ");
        }
        sb.append(seconds);
        if (ms > 0)
        {
            // Padded to three digits: 5 ms gives ".005".
            sb.append('.').append(String.format("%03d", ms));
        }
        return sb.append('s').toString();
    }
}
