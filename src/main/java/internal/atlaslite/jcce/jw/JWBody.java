package internal.atlaslite.jcce.jw;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.json.HasFromJson;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.tree.JSONNode;
import internal.atlaslite.jcce.jw.value.JWValue;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.net.MediaType;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Map;

/**
 * A JOSE body (a header, a set of claims, a key): an ordered map from field name to typed value.
 * Typed getters return null (or the default, or an empty collection) when the field is absent or of
 * another type.
 */
public interface JWBody extends HasToJson, HasFromJson, HasBuildString
{
    void clearValue(String name);

    <V> JWValue<V> getJWValue(String name, Class<? extends V> valueClass);

    void setJWValue(String name, JWValue<?> value);

    String getStringValue(String name);

    void setStringValue(String name, String value);

    /**
     * defaultValue is returned when the field is absent or not a boolean.
     */
    boolean getBooleanValue(String name, boolean defaultValue);

    void setBooleanValue(String name, boolean value);

    /**
     * defaultValue is returned when the field is absent or not a number.
     */
    long getLongValue(String name, long defaultValue);

    void setLongValue(String name, long value);

    JWKey getJWKeyValue(String name);

    void setJWKeyValue(String name, JWKey value);

    /** Bytes, stored as a base64url string. */
    byte[] getByteArrayValue(String name);

    /**
     * Stored as base64url text, so getValueAsString gives the encoded form.
     */
    void setByteArrayValue(String name, byte[] value);

    MediaType getMediaTypeValue(String name);

    void setMediaTypeValue(String name, MediaType value);

    /** A media type as written, whether or not it is a known {@link MediaType}. */
    String getRawMediaTypeValue(String name);

    /**
     * The text is kept as given, whether or not it matches a known MediaType.
     */
    void setRawMediaTypeValue(String name, String value);

    Collection<? extends String> getArrayOfStringsValue(String name);

    void setArrayOfStringsValue(String name, Collection<? extends String> value);

    void addToArrayOfStringsValue(String name, String element);

    Collection<? extends X509Certificate> getArrayOfCertificatesValue(String name);

    void setArrayOfCertificatesValue(String name, Collection<? extends X509Certificate> value);

    <V extends HasToJson & HasFromJson> V getCustomValue(String name, Class<? extends V> valueClass);

    <V extends HasToJson & HasFromJson> void setCustomValue(String name, V value);

    /** A free-form JSON value, such as an unknown field. */
    JSONNode getGenericValue(String name);

    String getGenericValueField(String name, String field);

    Map<? extends String, ? extends String> getGenericValueFields(String name);

    void setGenericValue(String name, JSONNode value);

    void setGenericValue(String name, HasToJson value);

    /**
     * These add one field to the free-form value stored under name.
     */
    void addToGenericValue(String name, String field, JSONNode value);

    void addToGenericValue(String name, String field, HasToJson value);

    void addToGenericValue(String name, String field, String value);

    /** The value of any field as text, or null. */
    String getValueAsString(String name);

    /** A number that changes whenever the body changes. */
    int getChangeNumber();

    /**
     * Field names in the body's order.
     */
    Collection<? extends String> getValueNames();

    boolean isEmpty();
}
