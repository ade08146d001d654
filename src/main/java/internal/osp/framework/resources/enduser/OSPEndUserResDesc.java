/*
 * Defines the message keys for end-user resource bundles and builds a descriptor for them. Each
 * key is KEYS_PREFIX, a dot and a suffix, so HEALTH_OSP_STOPPED_DESCRIPTION is "OSPENDUSER.15595".
 * The constructor passes the same prefix to OSPResDesc together with the caller's pool, bundles
 * and locales. The two bundle base-name constants are not used by the constructor.
 */
package internal.osp.framework.resources.enduser;

import internal.atlaslite.jcce.i18n.resources.ResBundleDesc;
import internal.atlaslite.jcce.i18n.resources.ResLocaleType;
import internal.osp.framework.resources.OSPResDesc;

import java.util.Collection;

/**
 * Organization Service Platform
 * End user resource bundle descriptor
 *
 */

public  class  OSPEndUserResDesc  extends  OSPResDesc
{

    // Miscellaneous -----------------------------------------------------------

    /** bundle base name */
    public static final String BUNDLE_BASENAME = "osp_enduser_resources";

    /** bundle custom base name */
    public static final String CUSTOM_BUNDLE_BASENAME = "osp_enduser_custom_resources";


    // Default OSP enduser exception message keys ------------------------------

    // Key prefixes
    private static final String KEYS_PREFIX = "OSPENDUSER";

    /**  key */
    public static final String CANT_PROCESS_REQUEST = KEYS_PREFIX + ".114";

    /**  key */
    public static final String CONTACT_SYSTEM_ADMIN = KEYS_PREFIX + ".115";

    /**  key */
    public static final String SERVICE_NOT_RUNNING = KEYS_PREFIX + ".117";

    /**  key */
    public static final String TENANT_NOT_RUNNING = KEYS_PREFIX + ".119";

    /**  key */
    public static final String GENERAL_UNEXPECTED_WITHCODE_ERROR = KEYS_PREFIX + ".270";


    // OSP health related messages ---------------------------------------------

    // Health messages

    public static final String HEALTH_OSP_STOPPED_TITLE = KEYS_PREFIX + ".15590";
    /**
     * Each key is computed once when the class loads and is a plain string, so callers can compare
     * keys by value.
     */
    public static final String HEALTH_OSP_STOPPED_DESCRIPTION = KEYS_PREFIX + ".15595";

    public static final String HEALTH_THROTTLE_TITLE = KEYS_PREFIX + ".15880";

    /**
     * The plural and singular wordings of this warning have separate keys, and the caller picks
     * one.
     */
    public static final String HEALTH_FLOW_OLD_INCOMING_PLURAL_WARNING = KEYS_PREFIX + ".15940";
    public static final String HEALTH_FLOW_OLD_INCOMING_SINGULAR_WARNING = KEYS_PREFIX + ".15945";

    public static final String HEARTBEAT_UNEXPECTED_ERROR = KEYS_PREFIX + ".16000";
    public static final String HEARTBEAT_SUCCESS = KEYS_PREFIX + ".16010";

    /**
     * The URL ping failure has two keys, one with a code and one for an unknown code.
     */
    public static final String HEALTH_URLPING_FAILED_WITHCODE = KEYS_PREFIX + ".16055";
    public static final String HEALTH_URLPING_FAILED_UNKNOWNCODE = KEYS_PREFIX + ".16060";
    public static final String HEALTH_URLPING_RESOLUTION = KEYS_PREFIX + ".16065";
    public static final String HEALTH_URLPING_TLS_RESOLUTION = KEYS_PREFIX + ".16066";
    public static final String HEALTH_URLPING_SUCCESS = KEYS_PREFIX + ".16070";

    /**
     * These system event keys all start with "OSPENDUSER.161", one for each field shown for an
     * event occurrence.
     */
    public static final String HEALTH_SYSTEMEVENTS_OCCURRENCE_COUNT = KEYS_PREFIX + ".16110";
    public static final String HEALTH_SYSTEMEVENTS_OCCURRENCE_FIRSTTIME = KEYS_PREFIX + ".16120";
    public static final String HEALTH_SYSTEMEVENTS_OCCURRENCE_LASTTIME = KEYS_PREFIX + ".16130";
    public static final String HEALTH_SYSTEMEVENTS_OCCURRENCE_PERIOD = KEYS_PREFIX + ".16140";
    public static final String HEALTH_SYSTEMEVENTS_OCCURRENCE_AGEOFFIRST = KEYS_PREFIX + ".16150";
    public static final String HEALTH_SYSTEMEVENTS_OCCURRENCE_AGEOFLAST = KEYS_PREFIX + ".16160";
    public static final String HEALTH_SYSTEMEVENTS_TIME = KEYS_PREFIX + ".16170";
    public static final String HEALTH_SYSTEMEVENTS_AGE = KEYS_PREFIX + ".16180";


    // Throttle messages.

    public static final String THROTTLE_NO_MEMORY = KEYS_PREFIX + ".NoMemory";
    /**
     * Throttle keys use word suffixes instead of numbers, for example "OSPENDUSER.TooManyThreads".
     */
    public static final String THROTTLE_TOO_MANY_THREADS = KEYS_PREFIX + ".TooManyThreads";


    // Constructor -------------------------------------------------------------

    /**
     * Constructor
     *
     * @param pool         resource pool name
     * @param baseBundles  bundle descriptors
     * @param locales      resource locale types
     */
    public OSPEndUserResDesc(
            final String pool,
            final Collection<? extends ResBundleDesc> baseBundles,
            final Collection<? extends ResLocaleType> locales)
    {
        // The prefix given to super is the same constant that builds every key above. Changing
        // KEYS_PREFIX changes every key string and also the prefix the superclass receives.
        super(pool, KEYS_PREFIX, baseBundles, locales);
    }

}
