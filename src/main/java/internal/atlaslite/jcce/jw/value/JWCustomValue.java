/*
 * Wraps an object that writes and parses its own JSON, and hands both directions to that object.
 * For parsing, getHandler creates a fresh instance of the stored class by reflection and stores it
 * as the value at once. It then returns that instance's own handler, so the JSON events fill the
 * stored object in place.
 */
package internal.atlaslite.jcce.jw.value;

import internal.atlaslite.jcce.json.HasFromJson;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * A value of any class that writes and reads itself as JSON. For parsing, the class needs a public
 * no-argument constructor.
 *
 * @param <V> the value type
 */
public class JWCustomValue<V extends HasToJson & HasFromJson> extends JWValue<V>
{
    /**
     * The class is kept because the value may be absent until parsing, and getHandler needs the
     * class to construct an instance.
     */
    private final Class<? extends V> m_valueClass;

    JWCustomValue(final Class<? extends V> valueClass)
    {
        m_valueClass = valueClass;
    }

    public JWCustomValue(final Class<? extends V> valueClass, final V value)
    {
        super(value);
        m_valueClass = valueClass;
    }

    @Override
    public Class<? extends V> getValueClass()
    {
        return m_valueClass;
    }

    @Override
    public void toJson(final JSONHandler handler) throws IOException
    {
        getValue().toJson(handler);
    }

    @Override
    public JSONHandler getHandler()
    {
        V instance;
        try
        {
            // getConstructor finds only a public no-argument constructor; any other class ends up
            // in the catch below.
            instance = m_valueClass.getConstructor().newInstance();
        }
        catch (NoSuchMethodException | InstantiationException | IllegalAccessException
            | InvocationTargetException e)
        {
            // Reflection failures are wrapped unchecked because getHandler declares no checked
            // exceptions.
            throw new IllegalStateException("Cannot create an instance of " + m_valueClass.getName(), e);
        }
        // The instance is set before the handler is returned, so each getHandler call replaces any
        // earlier value with a new, empty instance.
        setValue(instance);
        return instance.getHandler();
    }

    @Override
    protected void append(final StringBuilder builder)
    {
        builder.append(getValue());
    }
}
