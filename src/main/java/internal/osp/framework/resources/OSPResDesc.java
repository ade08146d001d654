package internal.osp.framework.resources;

import internal.atlaslite.jcce.i18n.resources.ResBundleDesc;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.ResLocaleType;

import java.util.Collection;

/**
 * Resource descriptor which provides constants to be implemented by all concrete subtypes.
 * Used to standard the codes for all exception/message logs in the OSP.
 */
public abstract class OSPResDesc extends ResDesc {

    /**
     * Codes are kept as strings so the leading zeros of the two-digit subcomponent codes are
     * preserved.
     */
    public static final String COMPONENT_OSP                   = "500";
    public static final String SUBCOMPONENT_OSP_XML            = "00";
    public static final String SUBCOMPONENT_OSP_SOAP           = "01";
    public static final String SUBCOMPONENT_OSP_CONFIG         = "02";
    public static final String SUBCOMPONENT_OSP_PERFORMANCE    = "03";
    public static final String SUBCOMPONENT_OSP_REQUESTS       = "04";
    public static final String SUBCOMPONENT_OSP_RESPONSES      = "05";

    /**
     * Constructor, for sub types.
     * <p>
     * @param id          String, reflecting the identifier of this descriptor.
     * @param groupId     String, resource group id.
     * @param localeTypes Collection of ResLocaleType this described.
     * @param descs       Collection of resource bundle descriptors.
     * @throws IllegalArgumentException if the descriptor could not be built from the arguments.
     */
    public OSPResDesc(final String id,
               final String groupId,
               final Collection<? extends ResBundleDesc> descs,
               final Collection<? extends ResLocaleType> localeTypes) throws IllegalArgumentException {
        // Bundle descriptors come before locale types here, in the order the super constructor
        // takes them. Callers must not follow the order listed in the javadoc.
        super(id, groupId, descs, localeTypes);
    }

}
