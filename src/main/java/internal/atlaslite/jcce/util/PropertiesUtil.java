package internal.atlaslite.jcce.util;

import java.util.Properties;

/**
 * Null-safe helpers for {@link Properties}.
 */
public final class PropertiesUtil
{
    private PropertiesUtil()
    {
    }

    /**
     * @return The property (defaults included), or {@code dflt} if {@code p} is null or lacks it.
     */
    public static String getProperty(final Properties p, final String key, final String dflt)
    {
        return (p == null) ? dflt : p.getProperty(key, dflt);
    }

    /**
     * @return True if the property is "true" ignoring case, false if it is set otherwise, {@code dflt} if unset.
     */
    public static boolean getBooleanProperty(final Properties p, final String key, final boolean dflt)
    {
        String v = getProperty(p, key, null);
        // Trimmed, so " TRUE " is true; any other set value, such as "yes" or "1", is false.
        return (v == null) ? dflt : Boolean.parseBoolean(v.trim());
    }

    /**
     * @return The property as a decimal int, or {@code dflt} if it is unset or not a number.
     */
    public static int getIntegerProperty(final Properties p, final String key, final int dflt)
    {
        return NumberUtil.parseInt(getProperty(p, key, null), dflt);
    }

    /**
     * @return A new Properties holding every property of {@code p}, defaults included; empty for null
     *         (the configuration cache adds a tenant's file locations to the copy).
     */
    public static Properties copy(final Properties p)
    {
        Properties result = new Properties();
        if (p == null)
        {
            return result;
        }
        // stringPropertyNames also walks the defaults and skips keys or values that are not
        // Strings.
        for (String name : p.stringPropertyNames())
        {
            // getProperty also reads the defaults, so they become plain entries of the copy, and
            // later changes to p's defaults do not show in it.
            result.setProperty(name, p.getProperty(name));
        }
        return result;
    }

    /**
     * @return A new Properties holding the properties of both; those of {@code overrides} win.
     */
    public static Properties combineProperties(final Properties base, final Properties overrides)
    {
        // The base is flattened as in copy, and the loop reads the defaults of overrides as well.
        Properties result = (base != null) ? copy(base) : new Properties();
        if (overrides != null)
        {
            for (String name : overrides.stringPropertyNames())
            {
                result.setProperty(name, overrides.getProperty(name));
            }
        }
        return result;
    }
}
