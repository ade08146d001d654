package internal.atlaslite.jcce.xml;

/**
 * Something that takes the values it does not set itself from a template.
 *
 * @param <T> the template type
 */
public interface HasApplyTemplate<T>
{
    void applyTemplate(T template);
}
