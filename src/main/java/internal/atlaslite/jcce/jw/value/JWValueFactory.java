package internal.atlaslite.jcce.jw.value;

/**
 * Creates values of one type.
 *
 * @param <T> the value type
 */
public interface JWValueFactory<T>
{
    /**
     * @return an empty value, to be filled through its handler
     */
    JWValue<T> newValue();

    /**
     * @return a value holding value
     */
    JWValue<T> newValue(T value);
}
