package internal.atlaslite.jcce.jw;

import internal.atlaslite.jcce.jw.value.JWValueFactory;

/**
 * Creates JOSE bodies of one type and tells the parser the value type of each known field.
 *
 * @param <T> the body type
 */
public interface JWBodyFactory<T extends JWBody>
{
    /**
     * @param name a field name
     * @return the value factory of the field, or null for a field this body does not know
     */
    JWValueFactory<?> getValueFactory(String name);

    /**
     * @return a new empty body
     */
    T newInstance();
}
