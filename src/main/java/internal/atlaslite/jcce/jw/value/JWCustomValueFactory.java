package internal.atlaslite.jcce.jw.value;

import internal.atlaslite.jcce.json.HasFromJson;
import internal.atlaslite.jcce.json.HasToJson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates {@link JWCustomValue}s of one value class; one factory per class.
 *
 * @param <V> the value type
 */
public final class JWCustomValueFactory<V extends HasToJson & HasFromJson> implements JWValueFactory<V>
{
    /**
     * One factory per class, created once per class even under concurrent calls. Entries are never
     * removed.
     */
    private static final Map<Class<?>, JWCustomValueFactory<?>> s_factories = new ConcurrentHashMap<>();

    private final Class<? extends V> m_valueClass;

    private JWCustomValueFactory(final Class<? extends V> valueClass)
    {
        m_valueClass = valueClass;
    }

    /**
     * @param valueClass a class that implements HasToJson and HasFromJson
     * @return the factory of the class
     * @throws IllegalArgumentException if the class does not implement both interfaces
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <W extends HasToJson & HasFromJson> JWCustomValueFactory<W> getInstance(final Class<?> valueClass)
    {
        // Checked before caching, so the map holds only classes that implement both interfaces.
        if (!HasToJson.class.isAssignableFrom(valueClass) || !HasFromJson.class.isAssignableFrom(valueClass))
        {
            throw new IllegalArgumentException(valueClass.getName() + " cannot be read and written as JSON");
        }
        // Raw construction, because W is not known at compile time here.
        return (JWCustomValueFactory<W>) s_factories.computeIfAbsent(valueClass,
            c -> new JWCustomValueFactory(c));
    }

    @Override
    public JWCustomValue<V> newValue()
    {
        // An empty value; its handler creates the instance.
        return new JWCustomValue<>(m_valueClass);
    }

    @Override
    public JWCustomValue<V> newValue(final V value)
    {
        return new JWCustomValue<V>(m_valueClass, value);
    }
}
