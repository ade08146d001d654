package internal.atlaslite.jcce.net;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A validated DNS name: letter-digit-hyphen labels of 1 to 63 characters, at most 253 characters in all, compared
 * ignoring case. A trailing dot (a fully qualified name) and a leading dot (as in a cookie domain) are allowed.
 */
public class DnsName
{
    /**
     * A label starts and ends with a letter or digit, with hyphens only inside: "a-b" passes, "-a"
     * and "a-" do not. Length is checked separately.
     */
    private static final Pattern LABEL = Pattern.compile("[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?");

    private final List<String> m_labels;

    /**
     * @throws IllegalArgumentException If {@code name} is not a valid DNS name; the message says why.
     */
    public DnsName(final String name)
    {
        if ((name == null) || name.isEmpty())
        {
            throw new IllegalArgumentException("DNS name is empty");
        }
        String n = name;
        // Only one leading and one trailing dot are removed, so ".example.com." has the same
        // labels as "example.com". ".." is left empty and is rejected.
        if (n.startsWith("."))
        {
            n = n.substring(1);
        }
        if (n.endsWith("."))
        {
            n = n.substring(0, n.length() - 1);
        }
        if (n.isEmpty())
        {
            throw new IllegalArgumentException("DNS name \"" + name + "\" has no labels");
        }
        // The 253 limit applies after the outer dots are removed.
        if (n.length() > 253)
        {
            throw new IllegalArgumentException("DNS name \"" + name + "\" is longer than 253 characters");
        }
        List<String> labels = new ArrayList<>();
        // The limit -1 keeps trailing empty strings, so "a..b" and "a.." give an empty label and
        // are rejected, not silently dropped.
        for (String label : n.split("\\.", -1))
        {
            if (label.isEmpty() || (label.length() > 63))
            {
                throw new IllegalArgumentException("DNS name \"" + name + "\" has a label that is empty or longer than 63 characters");
            }
            if (!LABEL.matcher(label).matches())
            {
                throw new IllegalArgumentException("DNS name \"" + name + "\" has an invalid label \"" + label + '"');
            }
            labels.add(label);
        }
        m_labels = Collections.unmodifiableList(labels);
    }

    /**
     * @return The labels from left to right, e.g. ("www", "example", "com").
     */
    public List<String> getLabels()
    {
        return m_labels;
    }

    /**
     * @return True if this name equals {@code parent} or ends with "." + {@code parent}, ignoring case.
     */
    public boolean isSubdomainOf(final DnsName parent)
    {
        int offset = m_labels.size() - parent.m_labels.size();
        if (offset < 0)
        {
            return false;
        }
        for (int i = 0; i < parent.m_labels.size(); i++)
        {
            if (!m_labels.get(offset + i).equalsIgnoreCase(parent.m_labels.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(final Object o)
    {
        // toString has no outer dots, so "Example.com." equals "example.com". Labels are ASCII, so
        // this agrees with the lower-casing in hashCode.
        return (o instanceof DnsName) && toString().equalsIgnoreCase(o.toString());
    }

    @Override
    public int hashCode()
    {
        return toString().toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString()
    {
        return String.join(".", m_labels);
    }
}
