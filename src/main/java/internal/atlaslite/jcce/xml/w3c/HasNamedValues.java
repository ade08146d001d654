package internal.atlaslite.jcce.xml.w3c;

/**
 * An object that carries a {@link ConfigNamedValues} child.
 */
public interface HasNamedValues
{
    /**
     * @return the values, never null
     */
    ConfigNamedValues getNamedValues();

    /**
     * Replaces the values element as a whole rather than merging into it.
     */
    void setNamedValues(ConfigNamedValues namedValues);

    void addNamedValue(String name, String value);

    void addNamedValue(ConfigNamedValue namedValue);

    void removeNamedValue(String name);
}
