/*
 * Keeps one server-wide image pool whose image sets are stored per client id, made of two parts
 * joined by a dot, such as a tenant id and a service id. Creating the single instance scans the
 * context's images directory for appmark files. It registers one image set per file, plus a
 * default card image set, under the shared any.any id, and tenants and services replace their own
 * entries through the public add. Lookups try the specific client id first and fall back to
 * any.any. initialize must run before the first getInstance, because the pool is built from the
 * static directory and URL path it stores.
 */
package internal.osp.framework.image;

import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.io.file.FilePathBuilder;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.NumberUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.imagepool.Image;
import internal.osp.common.imagepool.ImageEmbedded;
import internal.osp.common.imagepool.ImageExternal;
import internal.osp.common.imagepool.ImagePool;
import internal.osp.common.imagepool.ImageSet;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPService;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.configuration.schema.base.CFGOImageEmbedded;
import internal.osp.framework.configuration.schema.base.CFGOImageExternal;
import internal.osp.framework.configuration.schema.base.CFGOImageSet;
import internal.osp.framework.logging.OSPLogging;

import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances exist only through INSTANCE, so every caller of getInstance shares the same pool until
 * initialize resets it.
 */
public class OSPImagePool {

	// =========================================================================
	// ----- constants -----
	// =========================================================================

	 private static final String IMAGES_PATH = "images";
     /**
      * Used for both halves of ANY_CLIENT, which gives the id any.any.
      */
     private static final String ANY = "any";

	 private static final String APPMARK_PREFIX = "appmark_";
	 /**
	  * Ids built from this template parse back through APPMARK_NAME_PARSER. The name class
	  * excludes '-', so for is-appmark-corp_blue-default the group is corp_blue, and the appmark
	  * called default gives is-appmark-default-default, whose group is default.
	  */
	 private static final String APPMARK_IMAGESET_ID_TEMPLATE = "is-appmark-{0}-default";

     // ex: is-appmark-default
	 private static final Pattern APPMARK_NAME_PARSER =
            Pattern.compile("is-appmark-([A-Za-z0-9_]+)(?:-default)?");

     /**
      * Mapping of file extension to media type.
      */
     private static final Map<? extends String,? extends MediaType> SUFFIX_TO_MEDIATYPE =
             CollectionUtil.finalTreeMap(StringUtil.CS_CASE_IGNORE_COMPARATOR,
                     CollectionUtil.<String, MediaType>newEntry("png", MediaType.IMAGE_PNG),
                     CollectionUtil.<String, MediaType>newEntry("gif", MediaType.IMAGE_GIF),
                     CollectionUtil.<String, MediaType>newEntry("jpeg", MediaType.IMAGE_JPEG),
                     CollectionUtil.<String, MediaType>newEntry("jpg", MediaType.IMAGE_JPEG));

     /**
      * This initializer runs before the later CLIENTID_SEPARATOR declaration, which works only
      * because that field is a compile-time constant. As an ordinary field it would still be null
      * here, and the id would become anynullany.
      */
     public static final String ANY_CLIENT = getClientId(ANY, ANY);


	// =========================================================================
	// ----- singleton instance -----
	// =========================================================================

	public static OSPImagePool getInstance() { return INSTANCE.get(); }


	// =========================================================================
	// ----- private constructors -----
	// =========================================================================

	private OSPImagePool() {
		// Runs while INSTANCE allocates the object, so the appmark defaults are present under
		// ANY_CLIENT from the first getInstance onward.
		add(getDefaultImageSets());
	}


	// =========================================================================
	// ----- getters -----
	// =========================================================================

	protected ImagePool getImagePool() { return this.m_imagePool; }

	/**
	 * The server base directory for images.
	 */
	private static File g_poolDirectory = null;

	/**
	 * Read, together with g_poolDirectory, only when a new instance builds its ImagePool. Changing
	 * them later has no effect on an existing instance, which is why initialize drops it.
	 */
	private static String g_urlPoolPath = null;

	public static void initialize(final File poolDirectory, final String urlPoolPath) {
		// An existing instance is emptied and dropped, so the next getInstance builds a fresh
		// pool, with fresh defaults, from the paths set below.
		if (INSTANCE.isAllocated()) {
			OSPImagePool.getInstance().clear();
			INSTANCE.reset();
		}

		g_poolDirectory = poolDirectory;
		g_urlPoolPath = urlPoolPath;
	}


	// =========================================================================
	// ----- default image set management -----
	// =========================================================================

	private Collection<? extends CFGOImageSet> getDefaultImageSets() {
		// search the images directory and create an image set for every appmark image we find

		final File imagesDir = new FilePathBuilder(OSPContext.getOSPContext().getPath())
				.append(IMAGES_PATH)
				.toAbsoluteFile();

		// Accepts regular files whose name has an extension that is neither at the start nor empty
		// and whose base name starts with appmark_. appmark_corp.png passes, while .png,
		// appmark_corp. and logo.png do not.
		FileFilter appmarkImageFilter = new FileFilter() {

			@Override
			public boolean accept(File file) {
				boolean isAppmarkImage = false;
				if (file != null && file.isFile()) {
					String name = file.getName();
					int extensionIndex = name.lastIndexOf('.');
					if (extensionIndex > 0 && extensionIndex < (name.length() - 1)) {
						String namePart = name.substring(0, extensionIndex);
						if (namePart.startsWith(APPMARK_PREFIX)) {
							isAppmarkImage = true;
						}
					}
				}
				return isAppmarkImage;
			}
		};

		Collection<CFGOImageSet> imageSets = new ArrayList<>();

		// file names look like appmark_<name>[_<number>].<extension>
		for (File file : FileUtil.list(imagesDir, appmarkImageFilter)) {
			String fileName = file.getName();
			String fileExtension = fileName.substring(fileName.lastIndexOf('.') + 1);

			// Strips the prefix and the extension, so appmark_corp_blue_2.png gives corp_blue_2.
			String highResStripped = fileName.substring(APPMARK_PREFIX.length(), fileName.lastIndexOf('.'));
			String appmarkName = highResStripped;
			int bgIndex = highResStripped.lastIndexOf('_');

            // '_' separator but not a number (therefore _ is part of the appmark name)
			if (bgIndex > 0 && bgIndex < (appmarkName.length() -1)) {
				String possibleInt = appmarkName.substring(bgIndex + 1);
				if (NumberUtil.parseInt(possibleInt, -1) != -1) {
					appmarkName = appmarkName.substring(0, bgIndex);
				}
			}

			// The lookup ignores case through the map's comparator, so JPG maps to JPEG, and an
			// unrecognized extension is registered as PNG.
			MediaType mediaType = SUFFIX_TO_MEDIATYPE.get(fileExtension);
			if (mediaType == null) {
				mediaType = MediaType.IMAGE_PNG;
			}

			List<String> paths = new ArrayList<>();
			paths.add(file.getName());

			// Collects names upward from the file until it reaches an ancestor named images. A
			// file at images/brand/appmark_x.png yields [appmark_x.png, brand], which the loop
			// below reverses into images/brand/appmark_x.png.
			File parentFile = file.getParentFile();
			while (parentFile != null) {
				if (!IMAGES_PATH.equals(parentFile.getName())) {
					paths.add(parentFile.getName());
					parentFile = parentFile.getParentFile();
				} else {
					parentFile = null;
				}
			}

			// construct the path relative to the images directory
			FilePathBuilder filePathBuilder = new FilePathBuilder(IMAGES_PATH);
            // walk the paths in reverse order
            ListIterator<String> pathIterator = paths.listIterator(paths.size());
            while (pathIterator.hasPrevious()) {
                filePathBuilder.append(pathIterator.previous());
            }

			String filePath = filePathBuilder.toString();
			// Several files with the same appmark name, such as appmark_corp_1.png and
			// appmark_corp_2.png, produce sets with the same id.
			String imageSetId = MessageFormat.format(APPMARK_IMAGESET_ID_TEMPLATE, appmarkName);
			// The image gets the locale argument "*" and the relative path built above, and its
			// set holds just this one image.
			CFGOImageExternal image = new CFGOImageExternal(
					imageSetId + "-image", "Default image for appmark " + appmarkName, null, "*",
					mediaType, filePath);
			CFGOImageSet imageSet = new CFGOImageSet(
					imageSetId, "Default image set for appmark " + appmarkName, null,
					Collections.singleton(image));
			imageSets.add(imageSet);
		}

		// default alt card image just references the default appmark file

		// find the one that's called "default"
        CFGOImageSet defaultAppmark = null;
        // Only appmark sets are in the list at this point, so the first set whose parsed appmark
        // name equals default, ignoring case, is picked.
        for (CFGOImageSet imageSet : imageSets) {
            String name = getAppmarkName(imageSet.getId());
            if ("default".equalsIgnoreCase(name)) {
                defaultAppmark = imageSet;
                break;
            }
        }
        // if no 'default', use the first in the list
        if (defaultAppmark == null) {
            // Without a default appmark, the first set in listing order is used. If the directory
            // has no appmark files, this stays null and no card set is added.
            defaultAppmark = CollectionUtil.getFirst(imageSets);
        }

		if (defaultAppmark != null) {
			final CFGOImageExternal defaultImage = CollectionUtil.getFirst(defaultAppmark.getImagesExternal());
			// The card image copies the chosen appmark image's locale, media type and file, so
			// both sets point at the same file under the fixed card ids.
			final CFGOImageExternal defaultAuthCardImage =
				new CFGOImageExternal(ID_DEFAULT_AUTH_CARD_IMAGE, ID_DEFAULT_AUTH_CARD_IMAGE, "Login",
						defaultImage.getLocale(), defaultImage.getMediaType(), defaultImage.getFilename());
			final CFGOImageSet defaultAuthCardImageSet = new CFGOImageSet(
					ID_DEFAULT_CARD_IMAGE_SET, "Default Image Set", null,
					Collections.singleton(defaultAuthCardImage));
			imageSets.add(defaultAuthCardImageSet);
		}

		return imageSets;
	}


	/**
	 * Reads the whole file into a memory buffer that starts at 2048 bytes; both streams close on
	 * exit, and any IOException reaches the caller.
	 */
	private byte[] loadImage( File image ) throws IOException {
		byte[] result = null;
		try (MemoryOutputStream out = new MemoryOutputStream(2048)) {
			try (InputStream in = new BufferedInputStream( new FileInputStream( image ) ) ) {
				FileUtil.readAll(out, in);
			}
			result = out.toByteArray();
	    }

		return result;
	}


	// =========================================================================
	// ----- image set management -----
	// =========================================================================

	private int add(Collection<? extends CFGOImageSet> images) {
	    final int iAdded;


	    // The builder is closed once the add finishes, whether or not it throws.
	    try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, OSPLogging.getLogger())) {
	        StringUtil.labelTerse(lmb, "Initialize default image sets", 0);

	        // Defaults use ANY_CLIENT and no tenant directory, so resolveExternalFile leaves their
	        // images/... paths as they are.
	        iAdded = add(ANY_CLIENT, null, images, lmb, 1);
        }

	    return iAdded;
    }


    public int add(OSPTenant tenant, OSPService<?> service, Collection<? extends CFGOImageSet> images,
                    LogMessageBuilder lmb, int iColumn) {
        final int iAdded;


        // The client id is the tenant id followed by the service id, for example t1.auth, and
        // relative image paths resolve against the tenant's context directory.
        iAdded = add(getClientId(tenant.getId(), service.getId()), tenant.getTenantContextDir(), images, lmb, iColumn);


        return iAdded;
    }


    private int add(String clientId, File tenantContextDir, Collection<? extends CFGOImageSet> images,
                    LogMessageBuilder lmb, int iColumn) {
	    final int iAdded;


		// Removing first makes each add a full replacement for the client id, so an empty
		// collection clears the client's sets and returns 0.
		getImagePool().remove(clientId);

		if (!CollectionUtil.isEmpty(images)) {
	        StringUtil.labelTerse(lmb, "Add image set(s) to pool", iColumn);

		    Collection<ImageSet> imageSets = new ArrayList<>();

            if (!CollectionUtil.isEmpty(images)) {
                for (CFGOImageSet imageSet : images) {
                    ImageSet newImageSet = new ImageSet(imageSet.getId(), imageSet.getDisplayName(), imageSet.getHeight(),
                            imageSet.getWidth());

                    // Only enabled embedded and external images are copied into the pool's
                    // ImageSet; external file names first go through resolveExternalFile.
                    for (CFGOImageEmbedded imageEmbedded : imageSet.getEnabledImagesEmbedded()) {
                        newImageSet.add(new ImageEmbedded(imageEmbedded.getId(), imageEmbedded.getLabel(),
                                imageEmbedded.getAltText(), imageEmbedded.getLocale(), imageEmbedded.getMediaType(),
                                imageEmbedded.getImage()));
                    }

                    for (CFGOImageExternal imageExternal : imageSet.getEnabledImagesExternal()) {
                        newImageSet.add(new ImageExternal(imageExternal.getId(), imageExternal.getLabel(), imageExternal.getAltText(),
                                imageExternal.getLocale(), imageExternal.getMediaType(),
                                resolveExternalFile(imageExternal.getFilename(), tenantContextDir)));
                    }

                    // The per-set dump is built only when verbose output is loggable.
                    if (lmb.isLoggableVerbose())
                        StringUtil.toString(lmb, newImageSet, iColumn + 1);

                    imageSets.add(newImageSet);
                }
            }


            getImagePool().add(clientId, imageSets);


			if (lmb.isLoggableTerse())
			    StringUtil.messageTerse(lmb, "Added " + imageSets.size() + " image set(s) to the image pool", iColumn + 1);


			// The count is of image sets, not of images.
			iAdded = imageSets.size();
		} else
		    iAdded = 0;


		return iAdded;
	}


	/**
	 * A name whose top path element is images is kept as given, and any other name is placed under
	 * the tenant's images directory. With tenant directory /t, logos/a.png becomes
	 * /t/images/logos/a.png, while images/a.png stays images/a.png.
	 */
	protected String resolveExternalFile(String name, File tenantDir) {
            // context independent path to local tenant config image resources root
            File tenantImagesDir = new File(tenantDir, IMAGES_PATH);

            File imageFile = new File(name);
            File base = imageFile;
            while (base.getParentFile() != null) base = base.getParentFile();

            // relative paths start from local images dir; ignore leading 'images' if present
            if (!IMAGES_PATH.equals(base.getName())) {
                // translate to local tenant config images dir
                imageFile = new File(tenantImagesDir, imageFile.getPath());
            }

            return imageFile.getPath();
	    }

	public ImageSet getImageSet( String client, String tenant, String imageSetId ) {
		return getImageSet(getClientId(client,tenant), imageSetId);
	}

	/**
	 * An id missing for the client is looked up under ANY_CLIENT, so defaults show through for
	 * every client that has no set of its own with that id.
	 */
	public ImageSet getImageSet( String clientId, String imageSetId ) {
		ImageSet imageSet = getImagePool().getImageSet(clientId, imageSetId);
		if( imageSet == null ) {
			imageSet = getImagePool().getImageSet(ANY_CLIENT, imageSetId);
		}

		return imageSet;
	}

	/**
	 * Uses the same fallback; the specific lookup passes false as its last argument and the
	 * ANY_CLIENT lookup passes true.
	 */
	public Image getImage( String client, String tenant, String imageId, Locale locale) {
	    Image image = getImagePool().getImage(getClientId(client,tenant), imageId, locale, false);
        if (image == null) {
            image = getImagePool().getImage(ANY_CLIENT, imageId, locale, true);
        }

        return image;
    }

	public String getImageUrl(UriConstructor uriConstructor, String client, String tenant, String imageId, Locale locale ) {
		// The specific lookup also passes the client value as its first argument, and the fallback
		// passes null there.
		String imageUrl = getImagePool().getImageUrl(client, getClientId(client,tenant), imageId, locale, uriConstructor, false);
		if (imageUrl == null) {
		    imageUrl = getImagePool().getImageUrl(null, ANY_CLIENT, imageId, locale, uriConstructor, true);
		}
		
		return imageUrl;
	}

	public String getImageFilePath( String client, String tenant, String imageId, Locale locale ) {
        String imageFile = getImagePool().getImageFilePath(getClientId(client, tenant), imageId, locale, false);
        if (imageFile == null) {
            imageFile = getImagePool().getImageFilePath(ANY_CLIENT, imageId, locale, true);
        }
        
        return imageFile;
    }

	public Dimension getImageBoundedDimensions(String client, String tenant, String imageId, Locale locale, int maxWidth, int maxHeight ) {
		Dimension dimensions = getImagePool().getImageBoundedDimensions(getClientId(client,tenant), imageId, locale, maxWidth, maxHeight, false);
		if( dimensions == null ) {
		    dimensions = getImagePool().getImageBoundedDimensions(ANY_CLIENT, imageId, locale, maxWidth, maxHeight, true);
		}
		
		// Never returns null: when no image is found anywhere, the requested bounds themselves are
		// returned.
		if (dimensions == null) {
		    // fall back to the requested bounds
		    dimensions = new Dimension(maxWidth, maxHeight);
		}
		return dimensions;
	}

	public String getImageLabel(String client, String tenant, String imageId, Locale locale ) {
		String imageLabel = getImagePool().getImageLabel(getClientId(client,tenant), imageId, locale, false);
        // Falls back whenever the tenant value is not defined according to StringUtil.isDefined,
        // not only when it is null, and turns a final null into an empty string.
        if (!StringUtil.isDefined(imageLabel)) {
            imageLabel = getImagePool().getImageLabel(ANY_CLIENT, imageId, locale, true);
        }
        
        return imageLabel != null ? imageLabel : "";
	}

	public String getImageAltText(String client, String tenant, String imageId, Locale locale ) {
		String imageAltText = getImagePool().getImageAltText(getClientId(client,tenant), imageId, locale, false);
        // Same fallback and empty-string result as getImageLabel.
        if (!StringUtil.isDefined(imageAltText)) {
            imageAltText = getImagePool().getImageAltText(ANY_CLIENT, imageId, locale, true);
        }
        
        return imageAltText != null ? imageAltText : "";
	}

	/**
	 * Removes the defaults too; they come back only when a new instance is built after initialize.
	 */
	public void clear() {
		getImagePool().clear();
	}

    public Collection<? extends String> getClientIds() {
        return getImagePool().getClientIds();
    }

    public Collection<? extends String> getImageSetIds(String clientId) {
        return getImagePool().getImageSetIds(clientId);
    }
	// =========================================================================
	// ----- static utility methods -----
	// =========================================================================


	public static String getClientId( String client, String tenant ) {
		// For example, getClientId("t1", "auth") gives t1.auth, and ANY_CLIENT is any.any.
		return client + CLIENTID_SEPARATOR + tenant;
	}

	public static String getTenantId( String clientId ) {
	    String tenantId = clientId;

	    // The id counts as split only when divideString returns exactly three parts, and the first
	    // part is then taken as the tenant; any other result returns the whole id.
	    List<String> parts = StringUtil.divideString(clientId, CLIENTID_SEPARATOR, true);
	    if (3 == parts.size()) {
	        tenantId = parts.get(0);
	    }

	    return tenantId;
	}

    public static String getServiceId( String clientId ) {
        String serviceId = clientId;

        // Follows the same rule as getTenantId but takes the third part as the service id.
        List<String> parts = StringUtil.divideString(clientId, CLIENTID_SEPARATOR, true);
        if (3 == parts.size()) {
            serviceId = parts.get(2);
        }

        return serviceId;
    }

    public static String getAppmarkName( String imageSetId ) {
        String name = null;

        // Returns null for an undefined id or for one that does not fully match the pattern, such
        // as is-appmark-my-brand, whose hyphen lies outside the name class.
        if( StringUtil.isDefined( imageSetId)) {
            Matcher matcher = APPMARK_NAME_PARSER.matcher(imageSetId);
            if (matcher.matches()) {
                name = matcher.group(1);
            }
        }

        return name;
    }


	// =========================================================================
	// ----- variables -----
	// =========================================================================

	private final ImagePool m_imagePool = new ImagePool(g_poolDirectory, g_urlPoolPath, OSPLogging.getLogger());


	// =========================================================================
	// ----- static variables -----
	// =========================================================================

	private static final LazyAllocator<OSPImagePool> INSTANCE =
		new LazyAllocator<OSPImagePool>(new LazyAllocator.HasAllocate<OSPImagePool>() {
			// Called by INSTANCE on the first getInstance, and again after initialize resets it.
			@Override
			public OSPImagePool allocate() {
				return new OSPImagePool();
			}
		});

	/**
	 * Each image id constant reuses its image set's id string.
	 */
	public static final String IMAGESET_KERBEROS = "Kerberos";
	public static final String IMAGE_KERBEROS = IMAGESET_KERBEROS;

	public static final String IMAGESET_BASICAUTH_USERPASS = "BasicUserNamePass";
	public static final String IMAGE_BASICAUTH_USERPASS = IMAGESET_BASICAUTH_USERPASS;

	public static final String IMAGESET_SECURE_BASICAUTH_USERPASS = "SecureBasicUserNamePass";
	public static final String IMAGE_SECURE_BASICAUTH_USERPASS = IMAGESET_SECURE_BASICAUTH_USERPASS;

	public static final String IMAGESET_FORM_USERPASS = "FormUserNamePass";
	public static final String IMAGE_FORM_USERPASS = IMAGESET_FORM_USERPASS;

	public static final String IMAGESET_SECURE_FORM_USERPASS = "SecureFormUserNamePass";
	public static final String IMAGE_SECURE_FORM_USERPASS = IMAGESET_SECURE_FORM_USERPASS;

	public static final String IMAGESET_X509 = "X509";
	public static final String IMAGE_X509 = IMAGESET_X509;

	/**
	 * Used as the ids of the card image set and card image built in getDefaultImageSets.
	 */
	public static final String ID_DEFAULT_CARD_IMAGE_SET = "{$default-card-image-set}";
	public static final String ID_DEFAULT_AUTH_CARD_IMAGE = "{$default-card-image}";


	// =========================================================================
	// ----- static constants -----
	// =========================================================================

	private static final String CLIENTID_SEPARATOR = ".";
	
}
