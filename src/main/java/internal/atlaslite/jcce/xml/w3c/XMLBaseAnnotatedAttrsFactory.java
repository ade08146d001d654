package internal.atlaslite.jcce.xml.w3c;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.Map;

/**
 * A factory that lists the attributes of its element that carry an annotation (e.g. {@link PasswordAttr}).
 *
 * @param <T> the object type
 */
public interface XMLBaseAnnotatedAttrsFactory<T extends XMLBase> extends XMLBaseFactory<T>
{
    /**
     * @return pairs (element name, attribute name without namespace); empty when there are none
     */
    Collection<? extends Map.Entry<? extends QName, ? extends QName>> getAnnotatedAttrs(Class<? extends Annotation> annotation);
}
