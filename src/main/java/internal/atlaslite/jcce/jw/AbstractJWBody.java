package internal.atlaslite.jcce.jw;

import internal.atlaslite.jcce.collections.ChangeTrackingMap;
import internal.atlaslite.jcce.exception.ParsingValidationException;
import internal.atlaslite.jcce.json.HasFromJson;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.tree.DOMProducer;
import internal.atlaslite.jcce.json.tree.JSONNode;
import internal.atlaslite.jcce.jw.value.JWArrayOfCertificatesValue;
import internal.atlaslite.jcce.jw.value.JWArrayOfCertificatesValueFactory;
import internal.atlaslite.jcce.jw.value.JWArrayOfStringsValue;
import internal.atlaslite.jcce.jw.value.JWArrayOfStringsValueFactory;
import internal.atlaslite.jcce.jw.value.JWArrayValue;
import internal.atlaslite.jcce.jw.value.JWBooleanValue;
import internal.atlaslite.jcce.jw.value.JWBooleanValueFactory;
import internal.atlaslite.jcce.jw.value.JWByteArrayValue;
import internal.atlaslite.jcce.jw.value.JWCustomValue;
import internal.atlaslite.jcce.jw.value.JWCustomValueFactory;
import internal.atlaslite.jcce.jw.value.JWJsonNodeValue;
import internal.atlaslite.jcce.jw.value.JWJsonNodeValueFactory;
import internal.atlaslite.jcce.jw.value.JWKeyValue;
import internal.atlaslite.jcce.jw.value.JWLongValue;
import internal.atlaslite.jcce.jw.value.JWLongValueFactory;
import internal.atlaslite.jcce.jw.value.JWMediaTypeValue;
import internal.atlaslite.jcce.jw.value.JWMediaTypeValueFactory;
import internal.atlaslite.jcce.jw.value.JWRawMediaTypeValue;
import internal.atlaslite.jcce.jw.value.JWRawMediaTypeValueFactory;
import internal.atlaslite.jcce.jw.value.JWStringValue;
import internal.atlaslite.jcce.jw.value.JWStringValueFactory;
import internal.atlaslite.jcce.jw.value.JWValue;
import internal.atlaslite.jcce.jw.value.JWValueFactory;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Abstract implementation of {@link JWBody}, providing support functionality.
 */
public abstract class AbstractJWBody<T extends JWBody, F extends JWBodyFactory<? extends T>>
        implements JWBody {
    /**
     * Values contained within this body.<br/>
     * <p/>
     * This field also keeps track of the 'epoch' of this body, incrementing it whenever it changes.
     */
    private final ChangeTrackingMap<String, JWValue<?>> m_values = new ChangeTrackingMap<>(new LinkedHashMap<String, JWValue<?>>());
    /**
     * Fixed at construction. During parsing it decides, per field name, which value type is
     * created.
     */
    private final F m_factory;


    /**
     * Constructs a body.
     */
    protected AbstractJWBody(F factory) {
        m_factory = factory;
    }


    /**
     * Returns the live map, not a copy. It is backed by a LinkedHashMap, so toJson writes fields
     * in the order they were first set or parsed.
     */
    protected Map<String, JWValue<?>> getValues() {
        return m_values;
    }

    protected F getFactory() {
        return m_factory;
    }


    @Override
    public void toJson(JSONHandler handler) throws IOException {
        handler.startObject();
        {
            for (Map.Entry<String, JWValue<?>> entry : getValues().entrySet()) {
                handler.name(entry.getKey());
                entry.getValue().toJson(handler);
            }
        }
        handler.endObject();
    }

    @Override
    public JSONHandler getHandler() {
        // Each call returns a new handler with its own parse state. Parsed fields are put into
        // this body's values.
        return new BodyHandler();
    }


    @Override
    public void clearValue(String name) {
        getValues().remove(name);
    }


    /**
     * Returns null both when the field is absent and when its value class is not valueClass or a
     * subtype of it.
     */
    @Override
    public <V> JWValue<V> getJWValue(String name, Class<? extends V> valueClass) {
        // Obtain the value and validate its type:
        JWValue<V> value = null;
        JWValue<?> valueObj = getValues().get(name);
        if (valueObj != null) {
            if (valueClass.isAssignableFrom(valueObj.getValueClass())) {
                // NOTE: guaranteed type safe by previous check
                //noinspection unchecked
                value = (JWValue<V>) valueObj;
            }
        }

        return value;
    }

    /**
     * An undefined name is ignored, and a null value removes the field.
     */
    @Override
    public void setJWValue(String name, JWValue<?> value) {
        // Validate the name:
        if (StringUtil.isDefined(name)) {
            if (value == null) {
                getValues().remove(name);
            } else {
                getValues().put(name, value);
            }
        }
    }


    @SuppressWarnings({"unchecked"})
    protected <E> E getValue(String name, Class<? extends E> valueClass) {
        // Obtain the value and validate its type:
        E value = null;
        // Returns null on an absent field or a class mismatch; never throws.
        JWValue<?> valueObj = getValues().get(name);
        if (valueObj != null) {
            if (valueClass.isAssignableFrom(valueObj.getValueClass())) {
                // NOTE: guaranteed type safe by the value class check
                value = (E) valueObj.getValue();
            }
        }

        return value;
    }

    protected <E> void setValue(String name, E value, JWValueFactory<E> valueFactory) {
        // Validate the name:
        if (StringUtil.isDefined(name)) {
            if (value == null) {
                getValues().remove(name);
            } else {
                // The factory wraps the raw value.
                getValues().put(name, valueFactory.newValue(value));
            }
        }
    }

    /**
     * Never returns null. Absent fields, non-array values and mismatched element classes all give
     * an empty list.
     */
    public <E> Collection<? extends E> getArrayValue(String name, Class<? extends E> elementClass) {
        // Obtain the value and validate its type:
        JWValue<?> valueObj = getValues().get(name);
        if ((valueObj instanceof JWArrayValue) && elementClass.isAssignableFrom(((JWArrayValue<?>) valueObj).getElementClass())) {
            // NOTE: guaranteed type-safe due to check on element class
            //noinspection unchecked
            return ((JWArrayValue<E>) valueObj).getValue();
        }

        return Collections.emptyList();
    }

    protected <E> void setArrayValue(String name, Collection<? extends E> value, JWValueFactory<Collection<? extends E>> valueFactory) {
        // Validate the name:
        if (StringUtil.isDefined(name)) {
            // Null or empty collections remove the field rather than store an empty array.
            if (!CollectionUtil.isEmpty(value)) {
                getValues().put(name, valueFactory.newValue(value));
            } else {
                getValues().remove(name);
            }
        }
    }


    @Override
    public String getStringValue(String name) {
        // Obtain the value and validate its type:
        JWValue<?> valueObj = getValues().get(name);
        if (valueObj instanceof JWStringValue) {
            return ((JWStringValue) valueObj).getValue();
        }

        return null;
    }

    @Override
    public void setStringValue(String name, String value) {
        // Validate the name:
        if (StringUtil.isDefined(name)) {
            // A value failing StringUtil.isDefined removes the field, as null does.
            if (StringUtil.isDefined(value)) {
                getValues().put(name, new JWStringValue(value));
            } else {
                getValues().remove(name);
            }
        }
    }

    @Override
    @SuppressWarnings("UnnecessaryUnboxing")
    public boolean getBooleanValue(String name, boolean defaultValue) {
        // Obtain the value and validate its type:
        JWValue<?> valueObj = getValues().get(name);
        if (valueObj instanceof JWBooleanValue) {
            return ((JWBooleanValue) valueObj).getValue().booleanValue();
        }

        return defaultValue;
    }

    @Override
    public void setBooleanValue(String name, boolean value) {
        // Validate the name:
        if (StringUtil.isDefined(name)) {
            // Always stores for a defined name. A primitive cannot express removal, so clearValue
            // is the way to drop it.
            getValues().put(name, new JWBooleanValue(value));
        }
    }

    @Override
    @SuppressWarnings("UnnecessaryUnboxing")
    public long getLongValue(String name, long defaultValue) {
        // Obtain the value and validate its type:
        JWValue<?> valueObj = getValues().get(name);
        if (valueObj instanceof JWLongValue) {
            return ((JWLongValue) valueObj).getValue().longValue();
        }

        return defaultValue;
    }

    @Override
    public void setLongValue(String name, long value) {
        // Validate the name:
        if (StringUtil.isDefined(name)) {
            // Always stores for a defined name; use clearValue to drop it.
            getValues().put(name, new JWLongValue(value));
        }
    }

    @Override
    public JWKey getJWKeyValue(String name) {
        // Obtain the value and validate its type:
        JWValue<?> valueObj = getValues().get(name);
        if (valueObj instanceof JWKeyValue) {
            return ((JWKeyValue) valueObj).getValue();
        }

        return null;
    }

    @Override
    public void setJWKeyValue(String name, JWKey value) {
        // Validate the name:
        if (StringUtil.isDefined(name)) {
            if (value != null) {
                getValues().put(name, new JWKeyValue(value));
            } else {
                getValues().remove(name);
            }
        }
    }


    @Override
    public byte[] getByteArrayValue(String name) {
        // Obtain the value and validate its type:
        JWValue<?> valueObj = getValues().get(name);
        if (valueObj instanceof JWByteArrayValue) {
            return ((JWByteArrayValue) valueObj).getValue();
        } else if (valueObj instanceof JWStringValue) {
            // Perhaps the value was an encoded byte array string:
            try {
                // A string field is also accepted and decoded as Base64Url. A string that fails
                // decoding gives null rather than an exception.
                return Base64Url.decode(((JWStringValue) valueObj).getValue());
            } catch (IllegalArgumentException e) {
                // Not a valid string to decode:
                return null;
            }
        }

        return null;
    }

    @Override
    public void setByteArrayValue(String name, byte[] value) {
        // Validate the name:
        if (StringUtil.isDefined(name)) {
            // Null or empty arrays remove the field.
            if (!ArrayUtil.isEmpty(value)) {
                getValues().put(name, new JWByteArrayValue(value));
            } else {
                getValues().remove(name);
            }
        }
    }

    @Override
    public MediaType getMediaTypeValue(String name) {
        // Obtain the value and validate its type:
        JWValue<?> valueObj = getValues().get(name);
        if (valueObj instanceof JWMediaTypeValue) {
            return ((JWMediaTypeValue) valueObj).getValue();
        }

        return null;
    }

    @Override
    public void setMediaTypeValue(String name, MediaType value) {
        // Validate the name:
        if (StringUtil.isDefined(name)) {
            if (value != null) {
                getValues().put(name, new JWMediaTypeValue(value));
            } else {
                getValues().remove(name);
            }
        }
    }

    @Override
    public String getRawMediaTypeValue(String name) {
        // Obtain the value and validate its type:
        JWValue<?> valueObj = getValues().get(name);
        if (valueObj instanceof JWMediaTypeValue) {
            // A parsed media type is rendered back with toXml; a plain string value is returned
            // unchanged.
            return ((JWMediaTypeValue) valueObj).getValue().toXml();
        } else if (valueObj instanceof JWStringValue) {
            return ((JWStringValue) valueObj).getValue();
        }

        return null;
    }

    @Override
    public void setRawMediaTypeValue(String name, String value) {
        // Validate the name:
        if (StringUtil.isDefined(name)) {
            if (StringUtil.isDefined(value)) {
                // Attempt to parse as media type:
                MediaType mediaType = JWRawMediaTypeValue.getParsedMediaType(value);
                // The typed form is stored only when parsing gives a non-null type other than
                // UNSUPPORTED. Otherwise the string is kept raw.
                if ((mediaType != null) && (MediaType.UNSUPPORTED != mediaType)) {
                    setMediaTypeValue(name, mediaType);
                } else {
                    getValues().put(name, JWRawMediaTypeValueFactory.INSTANCE.newValue(value));
                }
            } else {
                getValues().remove(name);
            }
        }
    }


    // Value may be an array of strings, or a single simple value converted to a string:
    @Override
    public Collection<? extends String> getArrayOfStringsValue(String name) {
        // Scalars are read as one-element lists. A long 42 gives ["42"], a boolean gives ["true"]
        // or ["false"], and bytes give their Base64Url text.
        JWValue<?> valueObj = getValues().get(name);
        if (valueObj instanceof JWArrayOfStringsValue) {
            return ((JWArrayOfStringsValue) valueObj).getValue();
        } else if (valueObj instanceof JWStringValue) {
            return Collections.singleton(((JWStringValue) valueObj).getValue());
        } else if (valueObj instanceof JWLongValue) {
            return Collections.singleton(Long.toString(((JWLongValue) valueObj).getValue().longValue()));
        } else if (valueObj instanceof JWBooleanValue) {
            return Collections.singleton(Boolean.toString(((JWBooleanValue) valueObj).getValue().booleanValue()));
        } else if (valueObj instanceof JWByteArrayValue) {
            // Encode the content as a Base64Url string:
            return Collections.singleton(Base64Url.encode(((JWByteArrayValue) valueObj).getValue()));
        }

        return Collections.emptyList();
    }

    @Override
    public void setArrayOfStringsValue(String name, Collection<? extends String> value) {
        // Validate the name:
        if (StringUtil.isDefined(name)) {
            // Store only non-empty collections:
            if (!CollectionUtil.isEmpty(value)) {
                getValues().put(name, JWArrayOfStringsValueFactory.INSTANCE.newValue(value));
            } else {
                getValues().remove(name);
            }
        }
    }

    @Override
    public void addToArrayOfStringsValue(String name, String element) {
        // Validate the name and element:
        if (!StringUtil.isDefined(name) || !StringUtil.isDefined(element)) {
            return;
        }

        JWValue<?> currentObj = getValues().get(name);
        if (currentObj == null) {
            // No existing elements:
            setArrayOfStringsValue(name, Collections.singleton(element));
            return;
        }

        // Check that current value is the correct type:
        if (!(currentObj instanceof JWArrayOfStringsValue)) {
            throw new IllegalArgumentException("'" + name + "' field is not an array of strings");
        }

        ((JWArrayOfStringsValue) currentObj).addElement(element);
    }


    @Override
    public Collection<? extends X509Certificate> getArrayOfCertificatesValue(String name) {
        JWValue<?> currentObj = getValues().get(name);
        if (currentObj instanceof JWArrayOfCertificatesValue) {
            return ((JWArrayOfCertificatesValue) currentObj).getValue();
        }
        return Collections.emptyList();
    }

    @Override
    public void setArrayOfCertificatesValue(String name, Collection<? extends X509Certificate> value) {
        // Validate the name:
        if (StringUtil.isDefined(name)) {
            // Store only non-empty collections:
            if (!CollectionUtil.isEmpty(value)) {
                getValues().put(name, JWArrayOfCertificatesValueFactory.INSTANCE.newValue(value));
            } else {
                getValues().remove(name);
            }
        }
    }


    @Override
    @SuppressWarnings({"unchecked"})
    public <V extends HasToJson & HasFromJson> V getCustomValue(String name, Class<? extends V> valueClass) {
        V customValue = null;

        // Only values stored as JWCustomValue are returned. A JSON node under the same name gives
        // null.
        JWValue<?> value = getValues().get(name);
        if (value != null) {
            if (value instanceof JWCustomValue) {
                if (valueClass.isAssignableFrom(((JWCustomValue<?>) value).getValueClass())) {
                    // NOTE: guarantee type safe:
                    customValue = (V) ((JWCustomValue) value).getValue();
                }
            }
        }

        return customValue;
    }

    @Override
    public <V extends HasToJson & HasFromJson> void setCustomValue(String name, V value) {
        // Validate the name:
        if (StringUtil.isDefined(name)) {
            if (value != null) {
                // The factory is chosen by the value's runtime class, so getCustomValue must ask
                // for that class or a supertype.
                Class<? extends V> valueClass = (Class<V>) value.getClass();
                getValues().put(name, JWCustomValueFactory.getInstance(valueClass).newValue(value));
            } else {
                getValues().remove(name);
            }
        }
    }


    @Override
    public JSONNode getGenericValue(String name) {
        JSONNode nodeValue = null;

        JWValue<?> value = getValues().get(name);
        if (value instanceof JWJsonNodeValue) {
            nodeValue = ((JWJsonNodeValue) value).getValue();
        }

        return nodeValue;
    }

    @Override
    public String getGenericValueField(String name, String field) {
        // Validate the name and field:
        String fieldValue = null;
        // Returns null when name or field is undefined, the field is not a JSON node, or the child
        // is missing. Non-string children are returned in string form.
        if (StringUtil.isDefined(name) && StringUtil.isDefined(field)) {
            // Obtain the generic value, which must be a JSON node:
            JSONNode node = getGenericValue(name);
            if (node != null) {
                // Obtain the child field and validate it is a value:
                JSONNode fieldNode = node.getChild(field);
                if (fieldNode != null) {
                    // NOTE: get as string allows value to be non-string native type:
                    fieldValue = fieldNode.getAsString();
                }
            }
        }

        return fieldValue;
    }

    @Override
    public Map<? extends String, ? extends String> getGenericValueFields(String name) {
        // Validate the name:
        Map<String, String> fields = null;
        // Never returns null. Child order follows getChildNames, kept by the LinkedHashMap.
        if (StringUtil.isDefined(name)) {
            // Obtain the generic value:
            JSONNode node = getGenericValue(name);
            if (node != null) {
                // Iterate the value-based children of the node:
                for (String childName : node.getChildNames()) {
                    // Obtain the field and validate it is a value, which could be a simple or complex type:
                    JSONNode field = node.getChild(childName);
                    if (field != null) {
                        if (fields == null) {
                            fields = new LinkedHashMap<>();
                        }

                        // NOTE: get as string allows value to be non-string native type:
                        fields.put(childName, field.getAsString());
                    }
                }
            }
        }

        return fields != null ? fields : Collections.<String, String>emptyMap();
    }


    @Override
    public void setGenericValue(String name, JSONNode value) {
        // Validate the name:
        if (StringUtil.isDefined(name)) {
            if (value != null) {
                getValues().put(name, JWJsonNodeValueFactory.INSTANCE.newValue(value));
            } else {
                getValues().remove(name);
            }
        }
    }

    @Override
    public void setGenericValue(String name, HasToJson value) {
        // Serialise the value into a JSON node:
        JSONNode node = null;
        // A null value clears the field through setGenericValue. An IOException from serialising
        // is rethrown unchecked.
        if (value != null) {
            DOMProducer producer = DOMProducer.newInstance();
            try {
                value.toJson(producer);
            } catch (IOException e) {
                throw new IllegalStateException("Unexpected error creating node representation of JSON value", e);
            }
            node = producer.getJSONResult();
        }

        setGenericValue(name, node);
    }


    @Override
    public void addToGenericValue(String name, String field, JSONNode value) {
        // Validate the name and field:
        if (StringUtil.isDefined(name) && StringUtil.isDefined(field)) {
            // Obtain the value and validate the existing type:
            JSONNode node = getGenericValue(name);
            // With no existing field, a one-field object is created, unless value is null, in
            // which case nothing happens. An existing non-object node, such as an array, is left
            // unchanged.
            if (node == null) {
                // Create object with a single field:
                if (value != null) {
                    DOMProducer producer = DOMProducer.newInstance();
                    try {
                        producer.startObject();
                        producer.name(field);
                        value.toJson(producer);
                        producer.endObject();
                    } catch (IOException e) {
                        throw new IllegalStateException("Unexpected error creating JSON object", e);
                    }
                    setGenericValue(name, producer.getJSONResult());
                }
            } else if (node.isObject()) {
                // Add a field to the existing value:
                node.setChild(field, value);
            }
        }
    }

    @Override
    public void addToGenericValue(String name, String field, HasToJson value) {
        // Serialise the value into a JSON node:
        JSONNode node = null;
        if (value != null) {
            DOMProducer producer = DOMProducer.newInstance();
            try {
                value.toJson(producer);
            } catch (IOException e) {
                throw new IllegalStateException("Unexpected error creating JSON node", e);
            }
            node = producer.getJSONResult();
        }

        addToGenericValue(name, field, node);
    }

    @Override
    public void addToGenericValue(String name, String field, final String value) {
        // Wraps the string so it is serialised as a JSON string node.
        addToGenericValue(name, field, new HasToJson() {
            @Override
            public void toJson(JSONHandler handler) throws IOException {
                handler.stringValue(value);
            }
        });
    }


    // Various:
    @Override
    public String getValueAsString(String name) {
        JWValue<?> value = getValues().get(name);
        return (value != null) ? value.getValueAsString() : null;
    }


    /**
     * Obtains the internal epoch (change number) of this body.<br/>
     *
     * @return <code>int</code> value.
     */
    @Override
    public int getChangeNumber() {
        return m_values.getChangeNumber();
    }

    protected void incrementChangeNumber() {
        // Lets subclasses advance the epoch for changes not made through the value map.
        m_values.incrementChangeNumber();
    }


    // Map-style methods
    @Override
    public Collection<? extends String> getValueNames() {
        // A read-only view of the live key set, so it reflects later changes and cannot be used to
        // remove fields.
        return Collections.unmodifiableCollection(getValues().keySet());
    }

    @Override
    public boolean isEmpty() {
        return getValues().isEmpty();
    }


    // Object functionality:
    /**
     * Produces a human-readable form of this object.
     *
     * @param builder <code>StringBuilder</code> object.
     * @param indent  <code>int</code> value.
     * @return <code>StringBuilder</code> value.
     */
    @Override
    public StringBuilder buildString(StringBuilder builder, int indent) {
        StringUtil.toStringSimpleClass(builder, this, indent);
        StringUtil.toString(builder, "field", getValues(), indent + 1);

        return builder;
    }

    @Override
    public final String toString() {
        // Subclasses change the output through buildString, since this method is final.
        return buildString(new StringBuilder(), 0).toString();
    }


    /**
     * Handles unknown values from a body.
     */
    private class GenericValue extends JWValue<Void>
            implements JSONHandler {
        /**
         * Used to obtain the field name currently being parsed.
         */
        private final BodyHandler m_parent;
        private int m_level = 0;
        private JWValue<?> m_value;
        private JSONHandler m_handler;


        private GenericValue(BodyHandler parent) {
            m_parent = parent;
        }


        /**
         * An unknown field holding only string elements is upgraded to a typed
         * JWArrayOfStringsValue so getArrayOfStringsValue can read it. Arrays with any other
         * element stay JSON nodes. An empty array counts as all strings and becomes an empty
         * strings value.
         */
        public JWValue<?> getJWValue() {
            // NOTE: this method converts generic string-valued array values to JWArrayOfStringsValue (if necessary):
            if ((m_value instanceof JWJsonNodeValue) && ((JWJsonNodeValue) m_value).getValue().isArray()) {
                // Determine whether all array elements are strings:
                boolean allStrings = true;
                JSONNode array = ((JWJsonNodeValue) m_value).getValue();
                JSONNode child;
                int index = 0;
                while (allStrings && ((child = array.getElement(index++)) != null)) {
                    if (!child.isString()) {
                        allStrings = false;
                    }
                }

                if (allStrings) {
                    // Replace generic JWValue with typed array of strings value:
                    Collection<String> elements = new ArrayList<>(index);
                    // Restarts from the first element for the copying pass.
                    index = 0;
                    while ((child = array.getElement(index++)) != null) {
                        elements.add(child.getString());
                    }
                    m_value = JWArrayOfStringsValueFactory.INSTANCE.newValue(elements);
                }
            }

            return m_value;
        }

        protected BodyHandler getParent() {
            return m_parent;
        }

        /**
         * Nested startObject and startArray calls come here again. Keeping the first value means
         * they feed the node created by the outermost one instead of replacing it.
         */
        protected void newValue(JWValueFactory<?> valueFactory) {
            // Only change the value if it hasn't been created before, to allow early starts:
            if (m_value == null) {
                m_value = valueFactory.newValue();
                m_handler = m_value.getHandler();
            }
        }

        /**
         * Obtains the underlying value as a string value, where possible.<br/>
         *
         * @return String representation of the value, <code>null</code> if unavailable.
         */
        @Override
        public String getValueAsString() {
            return (m_value != null) ? m_value.getValueAsString() : null;
        }


        @Override
        public void toJson(JSONHandler handler) throws IOException {
            // Never called for stored values, since commitValue swaps this shell for its built
            // value before storing.
            throw new UnsupportedOperationException();
        }

        @Override
        public JSONHandler getHandler() {
            return this;
        }

        @Override
        public Class<? extends Void> getValueClass() {
            return Void.TYPE;
        }

        @Override
        protected void append(StringBuilder builder) {
            builder.append("generic");
        }


        @Override
        public JSONHandler startObject() throws IOException {
            // Counts nesting within this field's value. Scalar events create a value only at level
            // 0, where the whole field is that scalar.
            m_level++;
            // NOTE: must create a JSON node:
            newValue(JWJsonNodeValueFactory.INSTANCE);
            m_handler.startObject();
            return this;
        }

        @Override
        public JSONHandler endObject() throws IOException {
            m_level--;
            m_handler.endObject();
            return this;
        }

        @Override
        public JSONHandler startArray() throws IOException {
            m_level++;

            // NOTE: must create a JSON node:
            newValue(JWJsonNodeValueFactory.INSTANCE);
            m_handler.startArray();
            return this;
        }

        @Override
        public JSONHandler endArray() throws IOException {
            m_level--;
            m_handler.endArray();
            return this;
        }


        @Override
        public JSONHandler name(String name) throws IOException {
            m_handler.name(name);
            return this;
        }


        @Override
        public JSONHandler stringValue(String value) throws IOException {
            // NOTE: must create a string node if no other node has been created:
            if (m_level == 0) {
                // Inside an object or array this event only feeds the existing node.
                newValue(JWStringValueFactory.INSTANCE);
            }

            m_handler.stringValue(value);
            return this;
        }

        @Override
        public JSONHandler stringValue(char[] chars) throws IOException {
            // NOTE: must create a string node if no other node has been created:
            if (m_level == 0) {
                newValue(JWStringValueFactory.INSTANCE);
            }

            m_handler.stringValue(chars);
            return this;
        }

        @Override
        public JSONHandler numberValue(String value) throws IOException {
            // NOTE: must create a long node if no other node has been created:
            if (m_level == 0) {
                try {
                    // Numbers that fit a long become a JWLongValue. Fractions, exponents or values
                    // beyond the long range, such as "1.5" or "9223372036854775808", fall back to
                    // a JSON node.
                    Long.parseLong(value);
                    newValue(JWLongValueFactory.INSTANCE);
                } catch (NumberFormatException e) {
                    // Default to a JSON-node value, where there is more flexibility:
                    newValue(JWJsonNodeValueFactory.INSTANCE);
                    // The JSON node is given the body's current field name before the number
                    // itself.
                    m_handler.name(getParent().getValueName());
                }
            }

            m_handler.numberValue(value);
            return this;
        }

        @Override
        public JSONHandler booleanValue(boolean value) throws IOException {
            // NOTE: must create a boolean node if no other node has been created:
            if (m_level == 0) {
                newValue(JWBooleanValueFactory.INSTANCE);
            }

            m_handler.booleanValue(value);
            return this;
        }

        @Override
        public JSONHandler nullValue() throws IOException {
            // NOTE: must create an ambiguous node if no other nodes have been created:
            if (m_level == 0) {
                newValue(JWJsonNodeValueFactory.INSTANCE);
                // As with non-long numbers, the JSON node is given the field name before the null.
                m_handler.name(getParent().getValueName());
            }

            m_handler.nullValue();
            return this;
        }
    }


    /**
     * <code>JSONHandler</code> implementation for this body.
     */
    public class BodyHandler
            implements JSONHandler {
        private int m_level = 0;
        private String m_valueName;
        private JWValue<?> m_value;
        private JSONHandler m_valueHandler;


        protected BodyHandler() {
        }


        protected String getValueName() {
            return m_valueName;
        }


        /**
         * Stores the pending field under its name, then clears the name, value and handler so the
         * next name() starts a new element. Does nothing when no field is pending.
         */
        protected void commitValue()
                throws IOException {
            // Auto-commit the body element, where necessary:
            if (m_value != null) {
                // Convert the value, where necessary:
                if (m_value instanceof JWRawMediaTypeValue) {
                    // NOTE: convert to the parsed form, where possible:
                    MediaType mediaType = JWRawMediaTypeValue.getParsedMediaType((String) m_value.getValue());
                    // A raw media type that parses to a supported type is stored in parsed form;
                    // otherwise the raw value is kept.
                    if ((mediaType != null) && (MediaType.UNSUPPORTED != mediaType)) {
                        m_value = JWMediaTypeValueFactory.INSTANCE.newValue(mediaType);
                    }
                } else if (m_value instanceof AbstractJWBody.GenericValue) {
                    // GenericValue is only a parsing shell and must not reach the map, because its
                    // toJson throws and every stored value is serialised by toJson. It is replaced
                    // here by the value it built.
                    m_value = ((GenericValue) m_value).getJWValue();
                }

                getValues().put(getValueName(), m_value);
                m_valueName = null;
                m_value = null;
                m_valueHandler = null;
            }
        }

        /**
         * Always throws. When the cause is an invalid field value and the current field name is
         * known, the exception is rebuilt with that name; otherwise the original is rethrown.
         */
        protected void handleValidationException(ParsingValidationException e)
                throws ParsingValidationException {
            // Convert the cause if it is about an invalid field value and a field name is known:
            if ((e.getCause() instanceof JWInvalidFieldValueException) && StringUtil.isDefined(m_valueName)) {
                throw new ParsingValidationException(
                        new JWInvalidFieldValueException(m_valueName,
                                ((JWInvalidFieldValueException) e.getCause()).getFieldValueMsg(), e.getCause()));
            }

            throw e;
        }


        // JSONHandler implementation:
        @Override
        public JSONHandler startObject()
                throws IOException {
            // Level 1 is the body's own object and is not forwarded; anything deeper belongs to
            // the current field's value.
            m_level++;

            // Send to child value, where applicable:
            if (m_level > 1) {
                try {
                    m_valueHandler.startObject();
                } catch (ParsingValidationException e) {
                    handleValidationException(e);
                }
            }

            return this;
        }

        @Override
        public JSONHandler endObject()
                throws IOException {

            // Send to child value, where applicable:
            if (m_level > 1) {
                try {
                    m_valueHandler.endObject();
                } catch (ParsingValidationException e) {
                    handleValidationException(e);
                }
            }
            // Decremented after forwarding, so the closing brace of a field's own object still
            // reaches its handler at level 2.
            m_level--;

            // Auto-commit the body element, where necessary:
            if (m_level <= 1) {
                // Closing a nested value (level 2 back to 1) commits that field. Closing the body
                // itself (1 to 0) commits any pending scalar field, since scalars are otherwise
                // committed only when the next name arrives. For {"a":1,"b":{"c":2}}, name("b")
                // commits "a", and the closing brace of b's object commits "b".
                commitValue();
            }

            return this;
        }

        @Override
        public JSONHandler startArray()
                throws IOException {
            // At level 1 the array would be the body itself, which is rejected. Arrays are
            // accepted only as field values, which are at level 2 or deeper.
            m_level++;

            // Send to child value, where applicable:
            if (m_level > 1) {
                try {
                    m_valueHandler.startArray();
                } catch (ParsingValidationException e) {
                    handleValidationException(e);
                }
            } else {
                // Invalid start of array within a body:
                throw new ParsingValidationException(new JWValidationException("Unexpected start of array"));
            }

            return this;
        }

        @Override
        public JSONHandler endArray()
                throws IOException {
            // Decremented before the check, unlike endObject. An array closing at level 2 leaves
            // 1, which still forwards and then commits. Reaching 0 means the close had no
            // field-level array to match.
            m_level--;

            // Send to child value, where applicable:
            if (m_level >= 1) {
                try {
                    m_valueHandler.endArray();
                } catch (ParsingValidationException e) {
                    handleValidationException(e);
                }

                // Auto-commit the array item element, where necessary:
                if (m_level == 1) {
                    commitValue();
                }
            } else {
                // Invalid end of array within a body:
                throw new ParsingValidationException(new JWValidationException("Unexpected end of array"));
            }

            return this;
        }


        @Override
        public JSONHandler name(String name)
                throws IOException {
            // Inside a field's nested value (level above 1), names belong to that value and are
            // forwarded. At body level a new name ends the previous field, which is committed
            // first.
            if (m_value != null) {
                // Send to child value, where applicable:
                if (m_level > 1) {
                    try {
                        m_valueHandler.name(name);
                    } catch (ParsingValidationException e) {
                        handleValidationException(e);
                    }
                } else {
                    // Commit the current value and start a new one:
                    commitValue();
                }
            }

            // Create a new body element:
            if (m_value == null) {
                // Runs both for the first field and right after a commit, since commitValue clears
                // m_value.
                m_valueName = name;
                // The factory picks the value type from the field name. Names it does not know are
                // parsed through GenericValue, which picks a type from the first JSON event it
                // receives.
                JWValueFactory<?> valueFactory = getFactory().getValueFactory(name);
                if (valueFactory == null) {
                    // Unknown value, so use a generic value:
                    m_value = new GenericValue(this);
                } else {
                    m_value = valueFactory.newValue();
                }
                m_valueHandler = m_value.getHandler();
            }

            return this;
        }


        @Override
        public JSONHandler numberValue(String value)
                throws IOException {
            // Send to child value, where applicable:
            try {
                // Scalar events are forwarded unconditionally, so a name() must already have set
                // m_valueHandler.
                m_valueHandler.numberValue(value);
            } catch (ParsingValidationException e) {
                handleValidationException(e);
            }

            return this;
        }

        @Override
        public JSONHandler booleanValue(boolean value)
                throws IOException {
            // Send to child value, where applicable:
            try {
                m_valueHandler.booleanValue(value);
            } catch (ParsingValidationException e) {
                handleValidationException(e);
            }

            return this;
        }

        @Override
        public JSONHandler nullValue()
                throws IOException {
            // Send to child value, where applicable:
            try {
                m_valueHandler.nullValue();
            } catch (ParsingValidationException e) {
                handleValidationException(e);
            }

            return this;
        }

        @Override
        public JSONHandler stringValue(String value)
                throws IOException {
            // Send to child value, where applicable:
            try {
                m_valueHandler.stringValue(value);
            } catch (ParsingValidationException e) {
                handleValidationException(e);
            }

            return this;
        }

        @Override
        public JSONHandler stringValue(char[] chars)
                throws IOException {
            // Send to child value, where applicable:
            try {
                m_valueHandler.stringValue(chars);
            } catch (ParsingValidationException e) {
                handleValidationException(e);
            }

            return this;
        }
    }
}
