package internal.atlaslite.jcce.resolver;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Substitutes property references in configuration values. A reference is {@code ${name}} or
 * {@code ${name:default}}; a reference whose property is not defined is replaced by its default, or by the empty
 * string when it has none, so repeated resolution always ends.
 */
public final class VariableReferenceResolver
{
    /**
     * The name may not hold braces or a colon, and the default (after the first colon) may not
     * hold braces. So in "${a:${b}}" only the inner "${b}" matches, and the outer reference can
     * match on a later pass.
     */
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^{}:]+)(?::([^{}]*))?}");

    private VariableReferenceResolver()
    {
    }

    /**
     * A reference split into its property name and default value.
     */
    public static final class ParsedReference
    {
        private final String m_propertyName;
        private final String m_defaultValue;

        private ParsedReference(final String propertyName, final String defaultValue)
        {
            m_propertyName = propertyName;
            m_defaultValue = defaultValue;
        }

        public String getPropertyName()
        {
            return m_propertyName;
        }

        /**
         * @return the default value, null when there is none
         */
        public String getDefaultValue()
        {
            return m_defaultValue;
        }
    }

    /**
     * @return true when value holds at least one reference (false for null)
     */
    public static boolean anyReferences(final String value)
    {
        return value != null && REFERENCE.matcher(value).find();
    }

    /**
     * @return value with every reference replaced by the property value from props, else its default, else ""
     */
    public static String resolveReferences(final String value, final Properties props)
    {
        if (value == null)
        {
            return null;
        }
        final Matcher m = REFERENCE.matcher(value);
        final StringBuilder sb = new StringBuilder();
        while (m.find())
        {
            // The name is trimmed, so "${ a }" looks up "a"; the default is used untrimmed.
            final String name = m.group(1).trim();
            // A property defined as "" wins over the default; only an undefined property falls
            // back.
            String replacement = props != null ? props.getProperty(name) : null;
            if (replacement == null)
            {
                replacement = m.group(2) != null ? m.group(2) : "";
            }
            // Without quoting, a '$' or '\' in the replacement would be read as a group reference.
            // Text inserted here is not scanned again in this pass.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * @return the parsed reference when the whole value is one reference, else null
     */
    public static ParsedReference parseReference(final String value)
    {
        if (value == null)
        {
            return null;
        }
        // Surrounding whitespace is allowed, but the trimmed value must be exactly one reference,
        // so "${a}${b}" gives null.
        final Matcher m = REFERENCE.matcher(value.trim());
        return m.matches() ? new ParsedReference(m.group(1).trim(), m.group(2)) : null;
    }
}
