/*
 * Answers which attributes of this factory's element carry a given annotation by reflecting over
 * the wrapper class. It reads every static String field marked with that annotation, in the class
 * and its superclasses. Each field's value becomes an attribute name, paired with this factory's
 * element name. Results are computed once per annotation type and then served from a cache.
 */
package internal.atlaslite.jcce.xml.w3c;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link XMLBaseFactoryImpl} that finds annotated attributes by reflection: every static String field of the
 * wrapper type (or its superclasses) that carries the annotation names an attribute of the element.
 *
 * @param <T> the object type
 */
public abstract class XMLBaseAnnotatedAttrsFactoryImpl<T extends XMLBase> extends XMLBaseFactoryImpl<T> implements XMLBaseAnnotatedAttrsFactory<T>
{
    private final Class<T> m_type;
    /**
     * One result list per annotation type. computeIfAbsent on a ConcurrentHashMap runs the search
     * at most once per key, even under concurrent calls.
     */
    private final Map<Class<? extends Annotation>, Collection<Map.Entry<QName, QName>>> m_cache = new ConcurrentHashMap<>();

    protected XMLBaseAnnotatedAttrsFactoryImpl(final Namespace ns, final String localName, final Class<T> xmlWrapperType)
    {
        super(ns, localName);
        m_type = xmlWrapperType;
    }

    @Override
    public Collection<? extends Map.Entry<? extends QName, ? extends QName>> getAnnotatedAttrs(final Class<? extends Annotation> annotation)
    {
        return m_cache.computeIfAbsent(annotation, this::findAnnotatedAttrs);
    }

    private Collection<Map.Entry<QName, QName>> findAnnotatedAttrs(final Class<? extends Annotation> annotation)
    {
        final List<Map.Entry<QName, QName>> ret = new ArrayList<>();
        // Walks from the wrapper type up through its superclasses, so subclass fields come first.
        // A null type gives an empty list.
        for (Class<?> c = m_type; c != null && c != Object.class; c = c.getSuperclass())
        {
            for (final Field f : c.getDeclaredFields())
            {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class && f.isAnnotationPresent(annotation))
                {
                    try
                    {
                        // setAccessible lets private constants be read. If reflection refuses, the
                        // catch below skips the field.
                        f.setAccessible(true);
                        final String name = (String)f.get(null);
                        if (name != null)
                        {
                            // Pairs this factory's element name with the attribute in no
                            // namespace. For example, an annotated field holding "password" gives
                            // (this element, password).
                            ret.add(new AbstractMap.SimpleImmutableEntry<>(getQName(), new QName(name, Namespace.NULL)));
                        }
                    }
                    catch (final IllegalAccessException | RuntimeException e)
                    {
                        // not readable: skipped
                    }
                }
            }
        }
        // The list is unmodifiable, so the cached instance can be handed to every caller without
        // copying.
        return Collections.unmodifiableList(ret);
    }
}
