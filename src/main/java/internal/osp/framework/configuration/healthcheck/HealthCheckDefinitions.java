/*
 * Collects string constants for health checks. These are component ids, a system and a tenant
 * prefix, dotted tags built from them, field names and one type value. Two static helpers build
 * tenant-scoped names from the same tenant prefix.
 */
package internal.osp.framework.configuration.healthcheck;

public interface HealthCheckDefinitions
{
	public static final String ID_SYSTEM_EVENTS 	= "system.events";
	public static final String ID_INCOMING_HTTP 	= "incoming.http";
	public static final String ID_CUSTOM_PINGS 		= "custom.pings";
	public static final String ID_KEYS 				= "keys";
	public static final String ID_THROTTLE 			= "throttle";
	public static final String ID_AUDIT_STATUS 		= "audit.status";
		
	public static final String PREFIX_SYSTEM = "osp";
	public static final String PREFIX_TENANT = "tenant";

	/**
	 * Each tag joins a prefix and an id with a dot, as in osp.system.events. Keys and throttle
	 * have no system tag, and throttle has no tenant tag either.
	 */
	public static final String OSP_HEALTH_CHECK_TAG_SYSTEM_EVENTS 	= PREFIX_SYSTEM + "." + ID_SYSTEM_EVENTS;
	public static final String OSP_HEALTH_CHECK_TAG_INCOMING_HTTP 	= PREFIX_SYSTEM + "." + ID_INCOMING_HTTP;
	public static final String OSP_HEALTH_CHECK_TAG_CUSTOM_PINGS 	= PREFIX_SYSTEM + "." + ID_CUSTOM_PINGS;
	public static final String OSP_HEALTH_CHECK_TAG_AUDIT_STATUS 	= PREFIX_SYSTEM + "." + ID_AUDIT_STATUS;

	public static final String TENANT_HEALTH_CHECK_TAG_SYSTEM_EVENTS 	= PREFIX_TENANT + "." + ID_SYSTEM_EVENTS;
	public static final String TENANT_HEALTH_CHECK_TAG_INCOMING_HTTP 	= PREFIX_TENANT + "." + ID_INCOMING_HTTP;
	public static final String TENANT_HEALTH_CHECK_TAG_CUSTOM_PINGS 	= PREFIX_TENANT + "." + ID_CUSTOM_PINGS;
	public static final String TENANT_HEALTH_CHECK_TAG_KEYS 			= PREFIX_TENANT + "." + ID_KEYS;
	public static final String TENANT_HEALTH_CHECK_TAG_AUDIT_STATUS 	= PREFIX_TENANT + "." + ID_AUDIT_STATUS;
	
	/**
	 * Gives tenant followed by a dot and the tenant name; tenant t1 gives tenant.t1. A null tenant
	 * becomes the text null through string concatenation.
	 */
	static String getTenantComponentPrefix(String p_tenant)
	{
		return PREFIX_TENANT+"."+p_tenant;
	}
	
	/**
	 * Appends the component after the tenant prefix: tenant t1 and component keys give
	 * tenant.t1.keys. TENANT_HEALTH_CHECK_TAG_KEYS, by contrast, is tenant.keys, with no tenant
	 * name.
	 */
	static String getTenantComponentId(String p_tenant, String p_component)
	{
		return getTenantComponentPrefix(p_tenant)+"."+p_component;
	}
	
	public static final String FIELD_ID				= "id";
	public static final String FIELD_STATUS			= "status";
	public static final String FIELD_TYPE			= "type";
	public static final String FIELD_TIME			= "time";
	public static final String FIELD_COUNT			= "count";
	public static final String FIELD_LAST			= "last";
	public static final String FIELD_MESSAGE		= "message";
	public static final String FIELD_HTTP_STATUS	= "httpStatus";
	public static final String FIELD_HTTP_METHOD	= "httpMethod";		
	public static final String FIELD_MILLISECONDS	= "milliseconds";
	public static final String FIELD_EXISTS			= "exists";
	public static final String FIELD_SUBJECT		= "subject";
	public static final String FIELD_EXPIRED		= "expired";
	public static final String FIELD_VALIDITY		= "validity";
	public static final String FIELD_DEPRECATED		= "deprecated";
	public static final String FIELD_DISABLED		= "disabled";
	public static final String FIELD_STARTED		= "started";
	public static final String FIELD_DISPLAY_NAME	= "displayName";
	public static final String FIELD_EXCEPTION		= "exception";
	public static final String FIELD_LOCATION		= "location";
	public static final String FIELD_SIZE			= "size";
	public static final String FIELD_MAX_SIZE		= "maxSize";
	
	/**
	 * The type value reuses the dotted style of the ids.
	 */
	public static final String TYPE_CONFIG_VALIDATION = "config.validation";
}
