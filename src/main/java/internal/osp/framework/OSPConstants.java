/*
 * Shared constants: single-segment directory and file names, request attribute and parameter keys,
 * and role objects for the system role set and for matching any role.
 */
package internal.osp.framework;

import internal.osp.framework.roles.OSPRole;

public class OSPConstants {
    //  directory and file constants 

    public static final String SERVICE_NAME = "OSP";
    public static final String APP_CONTEXT = "OSPContext";
    /**
     * Each name is a single path segment, meant to be joined to a parent directory.
     */
    public static final String WEBINF_DIR = "WEB-INF";
    public static final String CONF_DIR = "conf";
    public static final String LIB_DIR = "lib";
    public static final String CLASSES_DIR = "classes";
    public static final String RESOURCES_DIR = "resources";
    public static final String CUSTOM_DIR = "custom";
    public static final String CONFIGURED_DIR = "configured";
    public static final String SERVER_FILE = "server.xml";
    public static final String IMAGES_DIR = "images";
    public static final String JSP_DIR = "jsp";
    public static final String JS_DIR = "js";
    public static final String META_INF_DIR = "META-INF";
    public static final String VERSION_DEFAULT = "Unknown";
    public static final String CERTS_DIR = "certs";
    /**
     * Attribute values act as keys, so every code path that reads or writes an attribute must use
     * the same string.
     */
    public static final String ATTR_USERMESSAGE = "usermessage";
    public static final String ATTR_SYSTEMIDS = "systemids";
    public static final String ATTR_CORRELATION = "correlation";
    public static final String JSP_TOP = "top";
    public static final String JSP_ERR = "err";
    public final static String TENANT = "tenant";
    public final static String SERVICE = "service";

    //  system roles
    /** Role set name for the system role set */
    public static final String ROLE_SET_NAME_SYSTEM = "system";
    /** Role name for the IDP Administrator */
    public static final String IDP_ADMINISTRATOR = "IDPAdministrator";
    /** Role object for the IDP Administrator */
    public static final OSPRole ROLE_IDP_ADMINISTRATOR = new OSPRole(ROLE_SET_NAME_SYSTEM, IDP_ADMINISTRATOR);
    /** Role object for matching any role. */
    public static final OSPRole ANY_ROLE = new OSPRole("*", "*");

    /**
     * PARAM_UNIT_NOT_FOUND_MSG has the form of a message key rather than a plain parameter name.
     */
    public static final String PARAM_OUTPUT = "output";
    public static final String PARAM_UNIT_NOT_FOUND_MSG = "404.unit-not-found";
}
