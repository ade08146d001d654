package internal.osp.common.imagepool;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.io.file.FilePathBuilder;
import internal.atlaslite.jcce.logging.SystemLogger;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An image set is a grouping of {@link Image images} with the same ID and display name that are associated with different locales or file
 * types. The ID of an image set is the identifier that can be used to select among images in a set.
 */
public class ImageSet implements HasBuildString {
    
    /**
     * The ID used by sync() as the name of this set's subdirectory in the image pool directory.
     */
    private final String m_id;
    private final String m_displayName;
    private final int m_height;
    private final int m_width;
    /**
     * Keyed by image ID, so the set holds at most one image per ID. HashMap order is unspecified,
     * so whenever several images qualify, which one a lookup returns depends on that order.
     */
    private final Map<String,Image> m_images = new HashMap<String,Image>();
    
    /** Reserved value for height or width indicating the dimension of an image is unknown. */
    public static final int DIMENSION_UNKNOWN = -1;
    
    /**
     * Creates a new image set with the given details. The image set will contain no images.
     * @param pId The ID of the image set.
     * @param pDisplayName The display name of the image set.
     * @param pHeight The height of the images in the image set.
     * @param pWidth The width of the images in the image set.
     * @see #add(Image)
     */
    public ImageSet( String pId, String pDisplayName, int pHeight, int pWidth )
    {
        m_id = pId;
        m_displayName = pDisplayName;
        m_height = pHeight;
        m_width = pWidth;
    }
    
    /**
     * Adds the given image to this image set. If an image with the same ID as the given image already exists in this image set, the
     * given image will replace that image.
     * @param pImage The image to be added.
     */
    public void add( Image pImage )
    {
        // An image whose ID is already present replaces the earlier one rather than being added
        // beside it.
        m_images.put(pImage.getId(), pImage);
    }
    
    /**
     * Gets the ID of this image set.
     * @return The ID of the image set.
     */
    public String getId()
    {
        return m_id;
    }
    
    /**
     * Gets the display name of this image set.
     * @return The display name of the image set.
     */
    public String getDisplayName()
    {
        return m_displayName;
    }
    
    /**
     * Gets the height of the images in this image set.
     * @return The height of the images in this image set.
     */
    public int getHeight()
    {
        return m_height;
    }
    
    /**
     * Gets the width of the images in this image set.
     * @return The width of the images in this image set.
     */
    public int getWidth()
    {
        return m_width;
    }
    
    /**
     * Gets all the images in this image set. The keys of the map returned are the image IDs, and the values are the images themselves.
     * Note that the image ID might not be identical to the image set ID.
     * @return An unmodifiable map of the images in this image set.
     */
    public Map<String,Image> getImages()
    {
        return Collections.unmodifiableMap(m_images);
    }
    
    /**
     * Gets the image with the specified ID.
     * @param pImageId The ID of the image to get.
     * @return The image, or null if there is none with that ID.
     */
    public Image getImage( String pImageId )
    {
        return m_images.get(pImageId);
    }
    
    /**
     * Gets this image set's image that best matches the specified locale. The locale itself is tried first and then its
     * language-only version; if neither matches exactly, a second pass also accepts images that match by default.
     * <p>
     * For a null locale, an image that explicitly supports all locales is returned, or else the image returned by
     * {@link #getAnyImage()}.
     * </p>
     * @param pLocale The locale for which to get the image.
     * @return The image matching the specified locale, or null if no suitable image found for the locale.
     */
    public Image getImage( Locale pLocale )
    {
        // Handle null locales
        
        if (null == pLocale) {
            // With no locale, the first image met that supports all locales wins.
            for ( Image image : m_images.values() ) {
                if ( image.supportsAllLocales() ) {
                    return image;
                }
            }
            // Falls back to an arbitrary image; this is null only when the set is empty.
            return getAnyImage();
        }
        
        // First try the explicit locale and then its language only portion
        
        List<String> locales = new ArrayList<String>();
        // Locale.toString form, for example "fr_CA" for French in Canada.
        locales.add(pLocale.toString());
        // The language-only form is added only when a country is present; for a language-only
        // locale it would repeat the first entry. For Locale("fr", "CA") the order tried is
        // "fr_CA", then "fr".
        if ( StringUtil.isDefined(pLocale.getCountry()) ) {
            String language = pLocale.getLanguage();
            if ( StringUtil.isDefined(language) ) {
                locales.add(language);
            }
        }

        // The first pass requires an exact match; the second pass also accepts default matches.

        boolean useDefault = false;
        // Every locale string is tried for an exact match before any default match, so an exact
        // "fr" image beats a default match for "fr_CA".
        for ( int pass = 0; pass < 2; ++pass ) {
            for ( String localeStr : locales ) {
                for ( Image image : m_images.values() ) {
                    if ( image.supportsLocale(localeStr, useDefault) ) {
                        return image;
                    }
                }
            }
            // Set only after the whole first pass, so the second pass repeats the same strings
            // with default matches allowed.
            useDefault = true;
        }
        
        // Out of ideas
        
        return null;
    }

    /**
     * Gets the URL link for this image set's image that best matches the specified locale. The search strategy is the same as for
     * {@link #getImage(Locale)}.
     * @param pUriConst The URI constructor to use to generate the URL.
     * @param pLocale The locale for which to get the image URL.
     * @return The URL for the image set that matches the specified locale, or null if no suitable image found for the locale.
     */
    public String getImageUrl( UriConstructor pUriConst, Locale pLocale )
    {
        Image image = getImage(pLocale);
        // Null when no image matches, so getUrl is never called without an image.
        return null != image ? image.getUrl(pUriConst).toString() : null;
    }
    
    /**
     * Gets any one image in this image set.
     * @return An image in this image set, or null if the set is empty.
     */
    public Image getAnyImage()
    {
        // Whichever value the HashMap yields first; callers cannot rely on which image that is.
        return !m_images.isEmpty() ? m_images.values().iterator().next() : null;
    }
    
    /**
     * Determines whether the given image is contained within this image set.
     * @param pImage The image to search for.
     * @return True if the image is found in this image set. False otherwise.
     */
    public boolean isIn( Image pImage )
    {
        // Searches the values using the image's equals, not the ID key.
        return m_images.values().contains(pImage);
    }
    
	/**
	 * Covers embedded images only, since only they have files in the set's directory. The result
	 * is compared with the hash of the names found in that directory.
	 */
	private long hashEmbeddedImages()
	{
		Collection<String> fileNames = new ArrayList<String>();
		for ( Image image : m_images.values() ) {
			if ( image instanceof ImageEmbedded ) {
				fileNames.add(image.getFileName());
			}
		}
		return StringUtil.hashStrings(fileNames);
	}

    /**
     * Synchronizes the specified image pool directory with the images in the image set. That is, the image pool directory will
     * look like the image set after this method returns.
     * @param pImagePoolDir The directory to synchronize.
     */
    public void sync( File pImagePoolDir )
    {
        // See if there are any embedded images in this set
        
        boolean embeddedImages = false;
        // One embedded image is enough to keep the set's directory.
        for ( Image image : getImages().values() ) {
            if ( image instanceof ImageEmbedded ) {
                embeddedImages = true;
                break;
            }
        }
        
        // If there are no embedded images, then make sure that we have no directory corresponding to the image set.

		File imageSetDir = new FilePathBuilder(pImagePoolDir).append(getId()).toFile();
		if ( !embeddedImages ) {
			if ( imageSetDir.exists() ) {
				// The contents are purged first because File.delete does not remove a directory
				// that still has files in it.
				FileUtil.purgeDirectory(imageSetDir);
				imageSetDir.delete();
			}
			return;
		}
        
        // If we got here, there are embedded images in the set. Now make sure there is a subdirectory corresponding to the set.

		if ( !imageSetDir.exists() && !imageSetDir.mkdir() ) {
			// If the directory cannot be created, the method returns without writing any image.
			return;
		}
        
        // If we got here, then we have an image subdirectory for the set. Now let's make sure that all of the embedded images are
        // present.

		String[] fileNames = imageSetDir.list();
		// Only file names are compared, not contents: an image whose bytes change but whose file
		// name stays the same is not rewritten.
		long fileHash = StringUtil.hashStrings(fileNames);
		if ( hashEmbeddedImages() != fileHash ) {
		    // The directory does not match the embedded images. Purge its files and write the embedded images again.
			for ( String fileName : fileNames ) {
				File oldFile = new FilePathBuilder(imageSetDir).append(fileName).toFile();
				if ( !oldFile.delete() ) {
					SystemLogger.getLogger().logWarning("Unable to remove image file " + oldFile);
				}
			}
			for ( Image image : m_images.values() ) {
				if ( image instanceof ImageEmbedded ) {
					File file = new FilePathBuilder(imageSetDir).append(image.getFileName()).toFile();
					// try-with-resources closes the stream even when the write fails. A failure on
					// one image skips only that image.
					try ( OutputStream out = new BufferedOutputStream(new FileOutputStream(file)) ) {
						out.write(((ImageEmbedded)image).getRawImage());
						out.flush();
					}
					catch ( Exception e ) {
						// Ignore
					}
				}
			}
		}
    }

	@Override
	public StringBuilder buildString( StringBuilder pBuilder, int pIndent )
	{
		StringUtil.toStringSimpleClass(pBuilder, this, pIndent);
		StringUtil.toString(pBuilder, "Identifier", getId(), pIndent + 1);
		StringUtil.toString(pBuilder, "Display name", getDisplayName(), pIndent + 1);
		StringUtil.toString(pBuilder, "Height", Integer.valueOf(getHeight()), pIndent + 1);
		StringUtil.toString(pBuilder, "Width", Integer.valueOf(getWidth()), pIndent + 1);
		// The Images label is written only when the set has at least one image.
		if ( !CollectionUtil.isEmpty(getImages()) ) {
			StringUtil.label(pBuilder, "Images", pIndent + 1);
			for ( Image image : getImages().values() ) {
				StringUtil.toString(pBuilder, image, pIndent + 2);
			}
		}
		return pBuilder;
	}
	
	@Override
	public final String toString()
	{
		// 128 is just the starting capacity of the builder, which grows as needed.
		return buildString(new StringBuilder(128), 0).toString();
	}
}
