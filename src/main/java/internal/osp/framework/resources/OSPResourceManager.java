package internal.osp.framework.resources;

import internal.atlaslite.jcce.i18n.resources.ResBundleDesc;
import internal.atlaslite.jcce.i18n.resources.ResLocaleType;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.util.FileUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.resources.enduser.OSPEndUserResDesc;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Resource Descriptor Manager for the OSP.
 * <p>
 * The OSP may have several customizations, first its end-user resources will be supplied by the client application;
 * these resources would installed in the {@link #CUSTOM_BUNDLE_DESCRIPTOR_ID} bundle. If there are no
 * resources defined in this bundle, then the OSP falls back on its internal ('base') resources supplied in
 * the {@link #BASE_BUNDLE_DESCRIPTOR_ID}. Each bundle may contain one or more locale files; also a
 * bundle may contain no files for some locales.
 * <p>
 * In addition to the above, the OSP may have customer-specific resources added. These resources are installed
 * via the File System, in the 'resources' sub-directory of the customer-specific location
 * reflected by {@link ExternalResourcesSupportFactory#getSystemCustomerResourcesDir()}. Files for this
 * bundle are logical file name as &quot;osp_enduser_custom_resources_{locale}.properties&quot;
 * e.g. &quot;osp_enduser_custom_resources_fr.properties&quot;.
 */
public class OSPResourceManager extends ResourceDescManager {

    public static final String OSP_RESOURCES_GROUP_ID = "OSP";

	/**
	 * The end-user resource bundle descriptor ID, for resources supplied by the
	 * client application.
	 */
	public static final String CUSTOM_BUNDLE_DESCRIPTOR_ID = "ospcustom";

	/**
	 * The OSP 'base' resources bundle descriptor ID, default value when no client
	 * resources are found for a given locale.
	 */
	public static final String BASE_BUNDLE_DESCRIPTOR_ID   = "ospbase";

	// The client resource bundle descriptor ID for resources supplied via the
	// Filesystem. IE: the root external context directory has a 'WEB-INF/resources/custom'
	// sub-directory.
	private static final String EXT_CUSTOM_BUNDLE_DESCRIPTOR_BASE = "ospcustom-ext-";

	// The customer-specific bundle descriptor ID base for customer-specific
	// resources. For example, 'ospcustomer-1' is the 'first' enumerated bundle.
	private static final String CUSTOMER_BUNDLE_DESCRIPTOR_BASE = "ospcustomer-";

    /**
     * Constructor with group ID. Load the resource descriptors for the OSP on this JVM.
     */
    public OSPResourceManager(final String instanceId) {
        // The super constructor unloads anything already loaded for this group, so each new
        // manager starts from an empty group.
        super(ResourceManager.buildResourceGroupId(instanceId, OSP_RESOURCES_GROUP_ID));

        final Collection<? extends ResLocaleType> catalogLocaleTypes = getStandardLocaleType();

		// Resource Descriptors are searched in the order they are added.
		//
		// The bundle descriptors are added in this order: customer-specific
		// resources, external resources provided by the client (customization)
		// if an external context directory is specified, the custom resources,
		// and 'my' base resources (default, guaranteed to be present).
		//
		// Missing resources in the custom bundles fall back to the default
		// (or base) resources.

		final File ospPath = getCustomerResourcesDir();
		// The order of additions below is the search order, so the first bundle holding a key
		// wins.
		final Collection<ResBundleDesc> bundleDescs = new ArrayList<>();

		//add customer-specific first.
		bundleDescs.addAll(getCustomerResources(ospPath));

		final File extCtxDir = ExternalResourcesSupportFactory.getExternalContextDir();
		if ( extCtxDir != null ) {
			// At most one external bundle is ever added, always with the id "ospcustom-ext-1".
			final String extBundleDescId = EXT_CUSTOM_BUNDLE_DESCRIPTOR_BASE + "1";
			// Resolves to the external context directory plus WEB-INF/resources/custom.
			final File dir = buildResourcePath(extCtxDir, CUSTOM_SUB_DIR);

			bundleDescs.add(new ResBundleDesc(extBundleDescId,
					"osp_enduser_custom_resources",
					dir, catalogLocaleTypes));
		}

		final File endUserBundMgrDir = getCustomResourcesPath();
		bundleDescs.add(new ResBundleDesc(CUSTOM_BUNDLE_DESCRIPTOR_ID,
				"osp_enduser_custom_resources",
				endUserBundMgrDir, catalogLocaleTypes));

		// Added last so that it only answers keys that none of the earlier bundles define.
		bundleDescs.add(new ResBundleDesc(BASE_BUNDLE_DESCRIPTOR_ID,
				"osp_enduser_resources",
				"%AS-CLASSPATH-RESOURCE%internal/osp/framework/resources/enduser", catalogLocaleTypes));

		// Registering the end-user descriptor also adds it to the list that resolve walks.
		setEndUserResDesc(new OSPEndUserResDesc(getGroupId(), bundleDescs,
												catalogLocaleTypes));
    }

    /**
	 * Resolve the directory to use as the customer-specific resource location,
	 * defined as
	 * {@link ExternalResourcesSupportFactory#getSystemCustomerResourcesDir()}/resources.
	 * Only return it if it is valid (ie: exists as a directory, and can be read
	 * by us).
	 * <p>
	 * @return File or null if no customer-specific defined; see description above.
	 */
	protected File getCustomerResourcesDir() {
		File customerPath = ExternalResourcesSupportFactory.getSystemCustomerResourcesDir();
		File result = null;

		if (customerPath != null) {

			customerPath = new File(customerPath, "resources");

			// Execute permission on a directory is what allows the files in it to be opened, so
			// reading alone is not enough.
			if(		 customerPath.isDirectory()
				  && customerPath.canRead()
				  && customerPath.canExecute()) {
				result = customerPath;
			}
		}

		return result;
	}

	/**
	 * Fetch the customer-specific resources available into the specified location,
	 * expected to be either the
	 * {@link ExternalResourcesSupportFactory#getSystemCustomerResourcesDir()}/resources
	 * path, or null if none are defined.
	 * <p>
	 * @param ospResourcePath File; may be null.
	 * @return Collection of ResBundleDesc; never null, may be empty.
	 */
	protected Collection<? extends ResBundleDesc> getCustomerResources(final File ospResourcePath) {

		if (ospResourcePath == null) {
			return Collections.emptyList();
		}

		Collection<ResBundleDesc> bundleDescs = new ArrayList<>();
		boolean foundResource = false;
		// The loop only checks that at least one matching file exists. The whole directory becomes
		// a single bundle, whatever the number of files.
		for (File f : FileUtil.list(ospResourcePath, new CustomerResourceFileFilter())) {
			foundResource = true;
			break;
		}

		if (foundResource) {
			// Always a single bundle, with the id "ospcustomer-1".
			bundleDescs.add(new ResBundleDesc(CUSTOMER_BUNDLE_DESCRIPTOR_BASE + 1,
											  "osp_enduser_custom_resources",
											  ospResourcePath.getAbsolutePath(),
											  getStandardLocaleType()));
		}

		return bundleDescs;
	}

	private static class CustomerResourceFileFilter implements FileFilter {

		@Override
		public boolean accept(File pathname) {
			// Matches e.g. "osp_enduser_custom_resources_fr.properties", and also the name without
			// a locale suffix.
			return pathname != null &&
					pathname.getName().startsWith("osp_enduser_custom_resources") &&
					pathname.getName().endsWith(".properties");
		}

	}

	/**
	 * Builds the path to custom bundles configuration resources located under
	 * the OSP context path, in WEB-INF/resources/custom.
	 */
	private static File getCustomResourcesPath() {
		// Resolves to the OSP context path plus WEB-INF/resources/custom.
		return buildResourcePath(OSPContext.getOSPContext().getPath(), CUSTOM_SUB_DIR);
	}

}
