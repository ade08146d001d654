/*
 * Holds six name strings and one FieldIdentifiers object for each of seven framework log fields;
 * FrameworkFields hands each FieldIdentifiers to its matching enum constant. The fields all follow
 * one pattern: the ID string is reused unchanged as the XML name, the JSON name is the ID in lower
 * case, and the readable and abbreviated forms are display names with spaces or capitals. Each
 * FieldIdentifiers is built from the six strings of its own field, in the order they are declared.
 */
package internal.osp.framework.logging;

import internal.atlaslite.jcce.logging.entry.FieldIdentifiers;

/**
 * Declares only public static constants and has no instance state, so callers read its members
 * directly and never need an instance.
 */
public class FieldConstants
{

    /*
    ============================================================
    OSPFramework Fields
    ============================================================
    */

    public static final String FRAMEWORK_DEVICEID_ID = "deviceId";
    /**
     * The readable form, such as "Device Id", adds a space and capitals, and the abbreviated form,
     * such as "DevId", shortens it. The ID and XML forms both stay "deviceId".
     */
    public static final String FRAMEWORK_DEVICEID_READABLE = "Device Id";
    public static final String FRAMEWORK_DEVICEID_READABLE_ABBREVIATED = "DevId";
    public static final String FRAMEWORK_DEVICEID_PARSEABLE = "DeviceId";
    public static final String FRAMEWORK_DEVICEID_XML = "deviceId";
    public static final String FRAMEWORK_DEVICEID_JSON = "deviceid";
    /**
     * The arguments go in the order id, readable, abbreviated, parseable, XML, JSON. All six are
     * plain Strings, so swapping two still compiles but gives the field the wrong name in both of
     * those formats.
     */
    public static final FieldIdentifiers FRAMEWORK_DEVICEID = new FieldIdentifiers(
            FRAMEWORK_DEVICEID_ID, FRAMEWORK_DEVICEID_READABLE, FRAMEWORK_DEVICEID_READABLE_ABBREVIATED, FRAMEWORK_DEVICEID_PARSEABLE, FRAMEWORK_DEVICEID_XML, FRAMEWORK_DEVICEID_JSON);

    public static final String FRAMEWORK_TENANTID_ID = "tenantId";
    public static final String FRAMEWORK_TENANTID_READABLE = "Tenant Id";
    public static final String FRAMEWORK_TENANTID_READABLE_ABBREVIATED = "TenId";
    public static final String FRAMEWORK_TENANTID_PARSEABLE = "TenantId";
    public static final String FRAMEWORK_TENANTID_XML = "tenantId";
    public static final String FRAMEWORK_TENANTID_JSON = "tenantid";
    public static final FieldIdentifiers FRAMEWORK_TENANTID = new FieldIdentifiers(
            FRAMEWORK_TENANTID_ID, FRAMEWORK_TENANTID_READABLE, FRAMEWORK_TENANTID_READABLE_ABBREVIATED, FRAMEWORK_TENANTID_PARSEABLE, FRAMEWORK_TENANTID_XML, FRAMEWORK_TENANTID_JSON);

    public static final String FRAMEWORK_SERVICEID_ID = "serviceId";
    public static final String FRAMEWORK_SERVICEID_READABLE = "Service Id";
    public static final String FRAMEWORK_SERVICEID_READABLE_ABBREVIATED = "SvcId";
    public static final String FRAMEWORK_SERVICEID_PARSEABLE = "ServiceId";
    public static final String FRAMEWORK_SERVICEID_XML = "serviceId";
    public static final String FRAMEWORK_SERVICEID_JSON = "serviceid";
    public static final FieldIdentifiers FRAMEWORK_SERVICEID = new FieldIdentifiers(
            FRAMEWORK_SERVICEID_ID, FRAMEWORK_SERVICEID_READABLE, FRAMEWORK_SERVICEID_READABLE_ABBREVIATED, FRAMEWORK_SERVICEID_PARSEABLE, FRAMEWORK_SERVICEID_XML, FRAMEWORK_SERVICEID_JSON);

    /**
     * The ID here is "hostIP", not the word in the constant names, so a lookup by ID or XML name
     * must use "hostIP" and a lookup by JSON name must use "hostip".
     */
    public static final String FRAMEWORK_HOSTID_ID = "hostIP";
    public static final String FRAMEWORK_HOSTID_READABLE = "Host IP Address";
    public static final String FRAMEWORK_HOSTID_READABLE_ABBREVIATED = "HIP";
    public static final String FRAMEWORK_HOSTID_PARSEABLE = "HostIP";
    public static final String FRAMEWORK_HOSTID_XML = "hostIP";
    public static final String FRAMEWORK_HOSTID_JSON = "hostip";
    public static final FieldIdentifiers FRAMEWORK_HOSTID = new FieldIdentifiers(
            FRAMEWORK_HOSTID_ID, FRAMEWORK_HOSTID_READABLE, FRAMEWORK_HOSTID_READABLE_ABBREVIATED, FRAMEWORK_HOSTID_PARSEABLE, FRAMEWORK_HOSTID_XML, FRAMEWORK_HOSTID_JSON);

    /**
     * For this field the ID, XML and JSON forms are all the same string, "domain", because an ID
     * with no capital letters is unchanged by lower-casing. The readable and parseable forms are
     * both "Domain".
     */
    public static final String FRAMEWORK_DOMAIN_ID = "domain";
    public static final String FRAMEWORK_DOMAIN_READABLE = "Domain";
    public static final String FRAMEWORK_DOMAIN_READABLE_ABBREVIATED = "Dom";
    public static final String FRAMEWORK_DOMAIN_PARSEABLE = "Domain";
    public static final String FRAMEWORK_DOMAIN_XML = "domain";
    public static final String FRAMEWORK_DOMAIN_JSON = "domain";
    public static final FieldIdentifiers FRAMEWORK_DOMAIN = new FieldIdentifiers(
            FRAMEWORK_DOMAIN_ID, FRAMEWORK_DOMAIN_READABLE, FRAMEWORK_DOMAIN_READABLE_ABBREVIATED, FRAMEWORK_DOMAIN_PARSEABLE, FRAMEWORK_DOMAIN_XML, FRAMEWORK_DOMAIN_JSON);

    public static final String FRAMEWORK_BASEURL_ID = "baseUrl";
    public static final String FRAMEWORK_BASEURL_READABLE = "Base URL";
    public static final String FRAMEWORK_BASEURL_READABLE_ABBREVIATED = "BURL";
    public static final String FRAMEWORK_BASEURL_PARSEABLE = "BaseURL";
    public static final String FRAMEWORK_BASEURL_XML = "baseUrl";
    public static final String FRAMEWORK_BASEURL_JSON = "baseurl";
    public static final FieldIdentifiers FRAMEWORK_BASEURL = new FieldIdentifiers(
            FRAMEWORK_BASEURL_ID, FRAMEWORK_BASEURL_READABLE, FRAMEWORK_BASEURL_READABLE_ABBREVIATED, FRAMEWORK_BASEURL_PARSEABLE, FRAMEWORK_BASEURL_XML, FRAMEWORK_BASEURL_JSON);

    public static final String FRAMEWORK_REQUESTPARAMETERS_ID = "requestParameterData";
    public static final String FRAMEWORK_REQUESTPARAMETERS_READABLE = "Request Parameter Data";
    public static final String FRAMEWORK_REQUESTPARAMETERS_READABLE_ABBREVIATED = "RqParam";
    /**
     * Here the parseable form keeps the ID spelling "requestParameterData", so three of the six
     * formats share one string; only the readable, abbreviated and JSON forms differ.
     */
    public static final String FRAMEWORK_REQUESTPARAMETERS_PARSEABLE = "requestParameterData";
    public static final String FRAMEWORK_REQUESTPARAMETERS_XML = "requestParameterData";
    public static final String FRAMEWORK_REQUESTPARAMETERS_JSON = "requestparameterdata";
    /**
     * FrameworkFields pairs this identifier set with Map.class, while the other six sets are
     * paired with String.class.
     */
    public static final FieldIdentifiers FRAMEWORK_REQUESTPARAMETERS = new FieldIdentifiers(
            FRAMEWORK_REQUESTPARAMETERS_ID, FRAMEWORK_REQUESTPARAMETERS_READABLE, FRAMEWORK_REQUESTPARAMETERS_READABLE_ABBREVIATED, FRAMEWORK_REQUESTPARAMETERS_PARSEABLE, FRAMEWORK_REQUESTPARAMETERS_XML, FRAMEWORK_REQUESTPARAMETERS_JSON);

}
