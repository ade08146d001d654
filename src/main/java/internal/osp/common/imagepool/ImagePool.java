package internal.osp.common.imagepool;

import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.io.file.FilePathBuilder;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.NullCommonLogger;
import internal.atlaslite.jcce.logging.SystemLogger;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A generic, configurable Image pool.
 * <p>
 * The images are grouped by their clients. A client can {@link #add(String, Collection)}
 * or {@link #remove(String)} images from the pool at any time.
 * <p>
 * The same image <b>ID</b> can be used multiple times between clients
 * but must be unique within the same client.
 * <p>
 * All operations on this class are governed by a read/write lock
 * so multiple concurrent operations can take place but block when
 * reading or writing.
 * <p>
 * This pool also supports "image not available" and allows
 * the client to specify if they want to use that image
 * if the specific client and/or specific image does not exist.
 * The client's own "image not available" is preferred over the "system default" one.
 * If neither client nor "system default" has access to the image
 * then <code>null</code> is returned.
 * <p>
 *
 *
 */
public class ImagePool
{
    /**
     * Client identifier for system default content.
     */
    public static final String CLIENTID_SYSTEM_DEFAULT = "SystemDefault";
    /**
     * The default image set to use when no image is found.
     */
    public static final String IMAGESET_IMAGE_NOT_AVAILABLE = "ImageNotAvailable";
    /**
     * The default image to use when no image is found.
     */
    public static final String IMAGE_IMAGE_NOT_AVAILABLE = IMAGESET_IMAGE_NOT_AVAILABLE;
    /**
     * The name of the resource containing the default image to use when no image is found.
     */
    private static final String IMAGE_NOT_AVAILABLE_RESOURCE_NAME = IMAGESET_IMAGE_NOT_AVAILABLE + ".png";
    /**
     * The default pixel height for images in pool.
     */
    public static final int DEFAULT_IMAGE_HEIGHT = 200;
    /**
     * The default pixel width for images in pool.
     */
    public static final int DEFAULT_IMAGE_WIDTH = 200;
    /**
     * The label to use for an image not available.
     */
    private static final String IMAGE_NOT_AVAILABLE_LABEL = "Image not available";
    /**
     * The alt text to use for a missing image.
     */
    private static final String IMAGE_NOT_AVAILABLE_ALTTEXT = "Image not available";
    /**
     * The directory/folder containing the embedded images in the path.
     */
    private static final String EMBEDDED_IMAGES_DIRECTORY_NAME = "Embedded";
    /**
     * The directory/folder containing the external images in the path.
     */
    private static final String EXTERNAL_IMAGES_DIRECTORY_NAME = "External";
    /**
     * The component starting the directory/folder containing the images in the path.
     */
    private static final String IMAGES_DIRECTORY = "images";
    /**
     * Overall sync lock.
     */
    private final ReadWriteLock m_lock = new ReadWriteLock();
    /**
     * The map of client images.
     * <p>
     * <code>Map</code> of <code>String, Map< String, ImageSet ></code>
     */
    private final Map< String, Map< String, ImageSet > > m_clients = new HashMap<>();
    /**
     * The root file path where the client directories/images are stored (or lazy-created).
     */
    private final File m_fileSystemPath;
    /**
     * The base of the URL (path component) that points to all the images in the pool.
     */
    private final Collection< String > m_baseUrlPath;
    /**
     * Used for all logging operations.
     */
    private final CommonLogger m_logger;
    /**
     * Primary constructor.
     *
     * @param   fileSystemPath      The root file system path where all images are stored (or lazy-created).
     * @param   baseUrlPath         The root URL path where all images are referenced.
     * @param   logger              The common logger to use for all operations.
     *                                  May be <code>null</code> for no logging.
     */
    public ImagePool( File fileSystemPath, String baseUrlPath, CommonLogger logger )
    {
        m_fileSystemPath = fileSystemPath;
        m_logger = logger == null ? NullCommonLogger.INSTANCE : logger;
        // The root directory must exist, or be created, before addSystemDefaultImageSet runs,
        // because add() syncs files beneath it. A null fileSystemPath throws here.
        if ( !getFileSystemPath().exists() )
        {
            if ( !getFileSystemPath().mkdirs() )
            {
                // A failed mkdirs is only logged. Construction continues, and later syncs work
                // against a missing directory.
                SystemLogger.getLogger().logSevere( "Unable to create directory " + getFileSystemPath() );
            }
        }
        else
        {
            // Remove all files left over from earlier use of the directory
            FileUtil.purgeDirectory( getFileSystemPath() );
        }
        GenericURI uri = new GenericURI( baseUrlPath );
        // The base URL path is split into components once and kept as a private copy. Later URL
        // building appends these components.
        m_baseUrlPath = new ArrayList<>( uri.getPathComponents() );

        // This must come last, since add() and sync() use the logger, the file system path and the
        // lock. A missing default resource makes construction fail with IllegalStateException.
        addSystemDefaultImageSet();
    }
    /**
     * @return the read-write state and access controller.
     *
     */
    protected ReadWriteLock getLock()
    {
        return m_lock;
    }
    /**
     * @return the logger to use for all messages.
     * 
     */
    protected CommonLogger getLogger()
    {
        return m_logger;
    }
    /**
     * @return the root, file system path where all client images are stored and lazy-created.
     * 
     */
    protected File getFileSystemPath()
    {
        return m_fileSystemPath;
    }
    /**
     * @return the root file path under which all image URLs are based.
     * 
     */
    protected Collection< String > getBaseUrlPath()
    {
        return m_baseUrlPath;
    }
    /**
     * @return the map of client specific image sets.
     * 
     */
    protected Map< String, Map< String, ImageSet > > getClients()
    {
        return m_clients;
    }
    /**
     * Adds the image set to the client's images.
     * <p>
     * Any existing image set with the same identifier will be replaced.
     *
     * @param   clientId    The identifier of the image set (client).
     * @param   imageSet    The image set to add for the client.
     * @return true if added successfully - false otherwise.
     * 
     */
    public boolean add( String clientId, ImageSet imageSet )
    {
        return add( clientId, Collections.singleton( imageSet ) );
    }
    /**
     * Adds the image sets to the client's images.
     * <p>
     * Any existing image set with the same identifier(s) will be replaced.
     *
     * @param   clientId    The identifier of the image set (client).
     * @param   imageSets   The image sets (Collection<ImageSet>) to add for the client.
     * @return true if added successfully - false otherwise.
     * 
     */
    public boolean add( String clientId, Collection<? extends ImageSet> imageSets )
    {
        if ( !StringUtil.isDefined( clientId )
        ||   CollectionUtil.isEmpty( imageSets ) )
        {
            return false;
        }
        // The map update and the file sync happen under one write lock. Readers wait until both
        // are complete.
        try ( ReadWriteLock.LockState lockState = getLock().lockForWrite() )
        {
            // Add new images, purging old ones with the same name
            Collection< Class< ? > > imageSetClasses = new HashSet<>();
            Map< String, ImageSet > clientImageSets = getClients().get( clientId );
            // Lazy-create map if we have the first new client
            if ( null == clientImageSets )
            {
                clientImageSets = new HashMap<>();
                getClients().put( clientId, clientImageSets );
            }
            for ( ImageSet imageSet : imageSets )
            {
                // Handle the rare case we're replacing an existing image
                clientImageSets.remove( imageSet.getId() );
                clientImageSets.put( imageSet.getId(), imageSet );
                // sync() resyncs only the image sets whose exact class is listed here. Embedded
                // directory cleanup runs only when ImageSet.class itself is present, i.e. when a
                // plain ImageSet was added.
                imageSetClasses.add( imageSet.getClass() );
            }
            // We just changed the client's images - sync it if necessary
            sync( clientId, imageSetClasses );
            return true;
        }
    }
    /**
     * Removes all images for the specified client (by image set):
     * <pre>
     *   imagePool.remove( "ClientId A" );
     * </pre>
     * <p>
     * An error will not be reported if there is not such client.
     *
     * @param   clientId    The client to remove the images for or empty string affecting nothing (non-<code>null</code>).
     */
    public void remove( String clientId )
    {
        if ( StringUtil.isDefined( clientId ) )
        {
            try ( ReadWriteLock.LockState lockState = getLock().lockForWrite() )
            {
                getClients().remove( clientId );
                // Treat this as a drop of all image sets
                sync( clientId, Collections.singleton( ImageSet.class ) );
            }
        }
    }
    /**
     * Add the most basic "image not available" content for the pool.
     *
     */
    private void addSystemDefaultImageSet()
    {
        // The initial buffer capacity is 8 * 1024 = 8192 bytes.
        MemoryOutputStream outputStream = new MemoryOutputStream( 8 * 1024 );

        StringBuilder resourceName = new StringBuilder();
        // getClass() is the runtime class. A subclass in another package therefore looks for the
        // resource in its own package. For this class the name is
        // "/internal/osp/common/imagepool/ImageNotAvailable.png".
        resourceName.append( '/' ).append( getClass().getPackage().getName().replace( '.', '/' ) ).append( '/' );
        resourceName.append( IMAGE_NOT_AVAILABLE_RESOURCE_NAME );

        InputStream inputStream = getClass().getResourceAsStream( resourceName.toString() );
        try
        {
            if ( null == inputStream )
            {
                // The missing resource is reported through the catch below as
                // IllegalStateException, so the pool cannot be created without it.
                throw new FileNotFoundException( resourceName.toString() );
            }
            else
            {
                FileUtil.readAll( outputStream, inputStream );
                inputStream.close();
            }
        }
        catch ( IOException cause )
        {
            throw new IllegalStateException( "Unexpected error loading default system image set", cause );
        }
        byte[] imageData = outputStream.toByteArray();

        ImageSet imageSet = new ImageSet( IMAGESET_IMAGE_NOT_AVAILABLE, IMAGE_NOT_AVAILABLE_LABEL, DEFAULT_IMAGE_HEIGHT, DEFAULT_IMAGE_WIDTH );
        // Embed the original image data using Base 64 encoding
        String embeddedImageData = Base64Util.encode( imageData );
        ImageEmbedded image = new ImageEmbedded( IMAGE_IMAGE_NOT_AVAILABLE, IMAGE_NOT_AVAILABLE_LABEL, IMAGE_NOT_AVAILABLE_ALTTEXT, Image.ALL_LOCALES, MediaType.IMAGE_PNG, embeddedImageData );
        imageSet.add( image );

        // The set's stored size is 200x200 (DEFAULT_IMAGE_HEIGHT/WIDTH). getImageDimensions
        // returns that size for the fallback without reading the PNG.
        add( CLIENTID_SYSTEM_DEFAULT, imageSet );
    }
    /**
     * Purge all images and image sets from the pool.
     *
     */
    public void clear()
    {
        // add() and sync() take the lock again while this write lock is held, so the lock must let
        // its holder re-enter.
        try ( ReadWriteLock.LockState lockState = getLock().lockForWrite() )
        {
            getClients().clear();
            // Add the default system images
            addSystemDefaultImageSet();
            // Only the system default client's directory is synced here. Directories of the other
            // cleared clients are not touched by this call.
            sync( CLIENTID_SYSTEM_DEFAULT, Collections.singleton( ImageSet.class ) );
        }
    }
    /**
     * @return the collection of identifiers of all registered clients (including {@link #CLIENTID_SYSTEM_DEFAULT} if it contains any images).
     *
     * 
     */
    public Collection< ? extends String > getClientIds()
    {
        try ( ReadWriteLock.LockState lockState = getLock().lockForRead() )
        {
            // A copy is returned so callers can iterate after the read lock is released.
            return new ArrayList<>( getClients().keySet() );
        }
    }
    /**
     * @param    clientId   The client identifier.
     * @return the collection of identifiers of all image sets for the client matching the identifier.
     *
     * 
     */
    public Collection< ? extends String> getImageSetIds( String clientId )
    {
        try ( ReadWriteLock.LockState lockState = getLock().lockForRead() )
        {
            Map< String, ImageSet > clientImages = getClients().get( clientId );
            if ( null != clientImages )
            {
                return new ArrayList<>( clientImages.keySet() );
            }
        }
        // An unknown client, or a null id, gives an empty list rather than null.
        return Collections.emptyList();
    }
    /**
     * Returns the image set with the given image set ID for the client specified.
     * <p>
     * <code>null</code> returned if client and/or image set not found.
     *
     * @param   clientId    The client identifier.
     * @param   imageSetId  The image set identifier.
     * @return the image set with the given image set ID for the client specified (<code>null</code> if not found).
     *
     * 
     */
    public ImageSet getImageSet( String clientId, String imageSetId )
    {
        if ( !StringUtil.isDefined( clientId )
        ||   !StringUtil.isDefined( imageSetId ) )
        {
            return null;
        }
        try ( ReadWriteLock.LockState lockState = getLock().lockForRead() )
        {
            Map< String, ImageSet > clientImageSets = getClients().get( clientId );
            if ( null != clientImageSets )
            {
                return clientImageSets.get( imageSetId );
            }
            return null;
        }
    }
    /**
     * Returns the image for the given parameters.
     * <p>
     * <code>null</code> is returned if client and/or image set not found
     *   or if locale is not null and neither concreted nor standard "all locale" images found.
     *
     * @param   clientId        The client identifier.
     * @param   imageSetId      The image set identifier.
     * @param   locale          The locale to fetch or <code>null</code> for default system locale.
     *                              If the requested locale does not exist
     *                              then the default system locale will be attempted.
     *                              If the default system locale does not exist
     *                              then the fully supported ({@link Image#supportsAllLocales()})
     *                              images will be looked for.
     *                              If the fully supported images does not exist
     *                              then <code>null</code> will be returned.
     * @param   fallbackOnDefault   If true and the specified image cannot be found,
     *                              then the "image not available" image will be used.
     * @return the image for the given parameters (<code>null</code> if not found).
     *
     * @see ImageSet#getImage(Locale)
    
     */
    public Image getImage( String clientId, String imageSetId, Locale locale, boolean fallbackOnDefault )
    {
        try ( ReadWriteLock.LockState lockState = getLock().lockForRead() )
        {
            Map< String, ImageSet > clientImageSets = getClients().get( clientId );
            if ( null == clientImageSets )
            {
                // An empty map lets an unknown client fall through to the "image not available"
                // lookups below instead of returning early.
                clientImageSets = Collections.emptyMap();
            }
            ImageSet imageSet = clientImageSets.get( imageSetId );
            if ( null != imageSet )
            {
                // The lookup order is: requested locale, then the default (null) locale, then the
                // client's own "image not available" set, then the system default one.
                Image image = imageSet.getImage( locale );
                if ( null == image
                &&   null != locale )
                {
                    image = imageSet.getImage( ( Locale ) null );
                }
                if ( null != image )
                {
                    return image;
                }
            }
            // Fall back on image not found if requested
            if ( !fallbackOnDefault )
            {
                return null;
            }
            // Now look for the primary "image not available"
            imageSet = clientImageSets.get( IMAGESET_IMAGE_NOT_AVAILABLE );
            if ( null != imageSet )
            {
                Image image = imageSet.getImage( locale );
                if ( null == image
                &&   null != locale )
                {
                    image = imageSet.getImage( ( Locale ) null );
                }
                if ( null != image )
                {
                    return image;
                }
            }
            // Defer to the system default "image not available"
            clientImageSets = getClients().get( CLIENTID_SYSTEM_DEFAULT );
            if ( null == clientImageSets )
            {
                // This is reached only if the system default client was removed with
                // remove(CLIENTID_SYSTEM_DEFAULT).
                return null;
            }
            imageSet = clientImageSets.get( IMAGESET_IMAGE_NOT_AVAILABLE );
            if ( null == imageSet )
            {
                return null;
            }
            return imageSet.getImage( locale );
        }
    }
    /**
     * Returns the public-facing image for a given client, image set, and locale if possible.
     * <p>
     * If external then the URL is the URL specified.
     * If embedded then the URL is a relative URL to retrieve the image by.
     *
     * @param    viewBaseUrlPath    The preceding base part of the URI path
     *                                  (e.g. "/view/" or "/admin/view/") used for serving/viewing the image.
     * @param    clientId           The essential part of the URI path (e.g. identifier used to resolve the instance) used for serving/viewing the image.
     * @param    imageSetId         The portion of the URI path (a group of images) used for serving/viewing the image.
     * @param    locale             The locale of the image or <code>null</code> for default.
     * @param    baseUrl            The protocol and host values to prefix to the path
     *                                  (e.g. "http://localhost:8080") and append to the {@link #getBaseUrlPath()}).
     * @param    fallbackOnDefault  If true and the specified image cannot be found,
     *                                  then the "image not available" image will be used.
     * @return the public-facing image for a given client, image set, and locale (<code>null</code> if no image pertianant).
     *
     * @see #getImage(String, String, Locale, boolean)
     */
    public String getImageUrl( String viewBaseUrlPath, String clientId, String imageSetId, Locale locale, UriConstructor baseUrl, boolean fallbackOnDefault )
    {
        try ( ReadWriteLock.LockState lockState = getLock().lockForRead() )
        {
            // getImage takes the read lock again inside this one, so the lock must allow re-entry
            // by readers.
            Image image = getImage( clientId, imageSetId, locale, fallbackOnDefault );
            if ( null == image )
            {
                return null;
            }
            // First try if external to reference external resource
            String externalImagePath = image.getFileName();
            if ( StringUtil.isDefined( externalImagePath ) )
            {
                File externalImageFile = new File( externalImagePath );
                File parentPath = externalImageFile.getParentFile();
                // A file name with a parent directory is treated as a path outside the pool. The
                // URL is rebuilt from the nearest ancestor named "images". For example,
                // "/srv/app/images/logo/a.png" gives <viewBase>/images/logo/a.png.
                if ( null != parentPath )
                {
                    // Find the parent path component that is "images":
                    // <extraPath><baseComponent*>/images/.../<imageName>
                    List< String > pathComponents = new ArrayList<>();
                    pathComponents.add( externalImageFile.getName() );
                    // Names are collected from the leaf upwards. The reverse iteration below
                    // restores top-down order.
                    while ( null != parentPath && !IMAGES_DIRECTORY.equals( parentPath.getName() ) )
                    {
                        pathComponents.add( parentPath.getName() );
                        parentPath = parentPath.getParentFile();
                    }
                    pathComponents.add( IMAGES_DIRECTORY );

                    if ( StringUtil.isDefined( viewBaseUrlPath ) )
                    {
                        baseUrl.appendPathComponent( viewBaseUrlPath );
                    }

                    // Now append the path as part of the accessor path specified
                    for ( ListIterator< String > iterator = pathComponents.listIterator( pathComponents.size() ); iterator.hasPrevious(); )
                    {
                        baseUrl.appendPathComponent( iterator.previous() );
                    }

                    return baseUrl.toString();
                }
            }

            // Need to find the client for the specified image (set)
            ImageIds imageIds = findIds( image );
            String bucketName = null;
            if ( image instanceof ImageEmbedded )
            {
                bucketName = EMBEDDED_IMAGES_DIRECTORY_NAME;
            }
            else if ( image instanceof ImageExternal )
            {
                // Only ImageExternal images get the view prefix on this path. Embedded images are
                // served straight under the base path.
                if ( StringUtil.isDefined( viewBaseUrlPath ) )
                {
                    baseUrl.appendPath( viewBaseUrlPath );
                }
                bucketName = EXTERNAL_IMAGES_DIRECTORY_NAME;
            }

            // Image subclasses other than ImageEmbedded and ImageExternal get no URL.
            if ( null == bucketName )
            {
                return null;
            }

            // <basePath>/<clientId>/<bucketName>/<imageSetId>/<imageFileName>
            baseUrl.appendPath( getBaseUrlPath() ).appendPathComponent( imageIds.getClientId() );
            baseUrl.appendPathComponent( bucketName );
            baseUrl.appendPathComponent( imageIds.getImageSetId() );
            return image.getUrl( baseUrl ).toString();
        }
    }

    /**
     * Returns the image file path for the specified parameters.
     *
     * @param   clientId    The client identifier.
     * @param   imageSetId  The image set identifier.
     * @param   locale      The locale to fetch or <code>null</code> for default system locale.
     *                          If the requested locale does not exist
     *                          then the default system locale will be attempted.
     *                          If the default system locale does not exist
     *                          then the fully supported ({@link Image#supportsAllLocales()})
     *                          images will be looked for.
     *                          If the fully supported images does not exist
     *                          then <code>null</code> will be returned.
     * @param   fallbackOnDefault If true and the specified image cannot be found,
     *                          then the "image not available" image will be used.
     * @return the public-facing image filesystem path for a given client, image set, and locale if possible.
     *
     * @see #getImage(String, String, Locale, boolean)
     */
    public String getImageFilePath( String clientId, String imageSetId, Locale locale, boolean fallbackOnDefault )
    {
        try ( ReadWriteLock.LockState lockState = getLock().lockForRead() )
        {
            Image image = getImage( clientId, imageSetId, locale, fallbackOnDefault );
            if ( null == image )
            {
                return null;
            }

            // First try if external to reference original secondary resource
            String externalImagePath = image.getFileName();
            if ( StringUtil.isDefined( externalImagePath ) )
            {
                File externalImageFile = new File( externalImagePath );
                // A name with a parent directory is returned as an absolute path as is. A bare
                // name such as "a.png" is resolved under the pool root below.
                if ( null != externalImageFile.getParentFile() )
                {
                    return externalImageFile.getAbsolutePath();
                }
            }

            // Need to find the client for the specified image (set)
            String bucketName = null;
            if ( image instanceof ImageEmbedded )
            {
                bucketName = EMBEDDED_IMAGES_DIRECTORY_NAME;
            }
            else if ( image instanceof ImageExternal )
            {
                bucketName = EXTERNAL_IMAGES_DIRECTORY_NAME;
            }
            if ( null == bucketName )
            {
                return null;
            }

            ImageIds imageIds = findIds( image );
            // <basePath>/<clientId>/<bucketName>/<imageSetId>/<imageFileName>
            FilePathBuilder filePath = new FilePathBuilder( getFileSystemPath() );
            filePath.append( imageIds.getClientId() ).append( bucketName ).append( imageIds.getImageSetId() );
            return filePath.append( image.getFileName() ).toAbsolutePath();
        }
    }
    /**
     * Returns the image label for the specified parameters.
     *
     * @param   clientId      The client identifier.
     * @param   imageSetId    The image set identifier.
     * @param   locale        The locale to fetch or <code>null</code> for default system locale.
     * @param   fallbackOnDefault If true and the specified image cannot be found,
     *                          then the "image not available" image will be used.
     * @return the image label for the specified parameters or empty string if none.
     *
     * @see #getImage(String, String, Locale, boolean)
     */
    public String getImageLabel( String clientId, String imageSetId, Locale locale, boolean fallbackOnDefault )
    {
        String label = null;
        // There is no lock here; getImage takes its own read lock.
        Image image = getImage( clientId, imageSetId, locale, fallbackOnDefault );
        if ( null != image )
        {
            label = image.getLabel();
        }
        if ( null == label )
        {
            label = "";
        }
        return label;
    }
    /**
     * Returns the image alt text for the specified parameters.
     *
     * @param   clientId        The client identifier.
     * @param   imageSetId      The image set identifier.
     * @param   locale          The locale to fetch or <code>null</code> for default system locale.
     * @param   fallbackOnDefault   If true and the specified image cannot be found,
     *                              then the "image not available" image will be used.
     * @return the image alt text for the specified parameters or empty string if none.
     *
     * @see #getImage(String, String, Locale, boolean)
     */
    public String getImageAltText( String clientId, String imageSetId, Locale locale, boolean fallbackOnDefault )
    {
        String altText = null;
        Image image = getImage( clientId, imageSetId, locale, fallbackOnDefault );
        if ( null != image )
        {
            altText = image.getAltText();
        }
        if ( null == altText )
        {
            altText = "";
        }
        return altText;
    }
    /**
     * Returns the image dimensions for the specified parameters.
     *
     * @param   clientId        The client identifier.
     * @param   imageSetId      The image set identifier.
     * @param   locale          The locale to fetch or <code>null</code> for default system locale.
     * @param   fallbackOnDefault   If true and the specified image cannot be found,
     *                              then the "image not available" image will be used.
     * @return the image dimensions for the specified parameters or <code>null</code> if none
     *              or if the image could not be read.
     *
     * @see #getImage(String, String, Locale, boolean)
     * @see #getImageFilePath(String, String, Locale, boolean)
     */
    public Dimension getImageDimensions( String clientId, String imageSetId, Locale locale, boolean fallbackOnDefault )
    {
        // If stored in image set take shortcut to avoid I/O - may or may not be accurately set
        ImageSet imageSet = getImageSet( clientId, imageSetId );
        if ( null == imageSet
        &&   fallbackOnDefault )
        {
            // The image set id used here is IMAGE_IMAGE_NOT_AVAILABLE, which equals
            // IMAGESET_IMAGE_NOT_AVAILABLE.
            imageSet = getImageSet( CLIENTID_SYSTEM_DEFAULT, IMAGE_IMAGE_NOT_AVAILABLE );
        }
        if ( null == imageSet )
        {
            return null;
        }
        // Both -1 and 0 mean the stored size is unknown, so the image data is read instead.
        if ( -1 != imageSet.getWidth() && 0 != imageSet.getWidth()
        &&   -1 != imageSet.getHeight() && 0 != imageSet.getHeight() )
        {
            return new Dimension( imageSet.getWidth(), imageSet.getHeight() );
        }
        // Read the image from memory or disk and get its dimension
        try
        {
            // The original ids are used, so getImage applies its own fallback chain independently
            // of the set chosen above.
            Image image = getImage( clientId, imageSetId, locale, fallbackOnDefault );
            if ( image instanceof ImageEmbedded )
            {
                byte[] imageData = ( ( ImageEmbedded ) image ).getRawImage();
                // ImageIO.read returns null for unreadable data. The resulting
                // NullPointerException is caught below and null is returned.
                BufferedImage bufferedImage = ImageIO.read( new MemoryInputStream( imageData ) );
                return new Dimension( bufferedImage.getWidth(), bufferedImage.getHeight() );
            }
            else
            if ( image instanceof ImageExternal )
            {
                // A null path from getImageFilePath makes new File throw. That is also caught
                // below and turned into null.
                String imageFilePath = getImageFilePath( clientId, imageSetId, locale, fallbackOnDefault );
                File imageFile = new File( imageFilePath );
                try ( InputStream imageInput = new BufferedInputStream( new FileInputStream( imageFile ) ) )
                {
                    BufferedImage bufferImage = ImageIO.read( imageInput );
                    return new Dimension( bufferImage.getWidth(), bufferImage.getHeight() );
                }
            }
            else
            {
                return null;
            }
        }
        catch ( Exception cause )
        {
            // Just ignore problems
            return null;
        }
    }
    /**
     * Returns the image bounded dimensions for the specified parameters.
     *
     * @param   clientId        The client identifier.
     * @param   imageSetId      The image set identifier.
     * @param   locale          The locale to fetch or <code>null</code> for default system locale.
     * @param   width           The maximum desired width of the image (in pixels).
     * @param   height          The maximum desired height of the image (in pixels).
     * @param   fallbackOnDefault   If true and the specified image cannot be found,
     *                              then the "image not available" image will be used.
     * @return either the un-scaled image dimensions if fits with in the requested bounds scaled (maintaining aspect ratio) or resized accordingly (<code>null</code> if no image found).
     *
     * @see #getImage(String, String, Locale, boolean)
     * @see #getImageFilePath(String, String, Locale, boolean)
     */
    public Dimension getImageBoundedDimensions( String clientId, String imageSetId, Locale locale, int width, int height, boolean fallbackOnDefault )
    {
        Dimension dimensions = getImageDimensions( clientId, imageSetId, locale, fallbackOnDefault );
        if ( null == dimensions
        &&   !fallbackOnDefault )
        {
            return null;
        }
        else
        if ( null == dimensions )
        {
            // With no known size and fallback requested, the bounds themselves are used, so the
            // result is exactly width x height.
            dimensions = new Dimension( width, height );
        }
        int actualWidth = dimensions.width;
        int actualHeight = dimensions.height;
        // A zero height gives an infinite or NaN ratio.
        float aspectRatio = ( float ) actualWidth / ( float ) actualHeight;
        if ( actualWidth > width
        ||   actualHeight > height )
        {
            // The longer side is pinned to its bound and the other is scaled. For example, 400x200
            // bounded to 100x100 has ratio 2.0, giving 100 x round(100 / 2.0) = 100x50.
            if ( actualWidth > actualHeight )
            {
                actualWidth = width;
                actualHeight = Math.round( new Float( actualWidth / aspectRatio ).floatValue() );
            }
            else
            {
                actualHeight = height;
                actualWidth = Math.round( new Float( actualHeight * aspectRatio ).floatValue() );
            }
        }

        // This guarantees neither side exceeds its bound even when the scaled side overshoots. For
        // example, 300x200 into 100x50 first gives 100x67, and height is then cut to 50.
        if ( actualWidth > width )
        {
            actualWidth = width;
        }
        if ( actualHeight > height )
        {
            actualHeight = height;
        }
        dimensions = new Dimension( actualWidth, actualHeight );

        return dimensions;
    }
    /**
     * Synchronize the client's images with the file system.
     * This involves removing embedded image directories that are no longer needed
     * and syncing the modified image sets.
     * This method must be invoked <b>within</b> a write lock.
     *
     * @param   clientId        The client to synchronize.
     * @param   c               The type(s) of images to sync or empty collection if none.
     */
    private void sync( String clientId, Collection< ? extends Class< ? > > c )
    {
        // The layout is <root>/<clientId>/Embedded. It is computed even when the client no longer
        // exists, so a removed client's directory can still be cleaned.
        FilePathBuilder clientDirectory = new FilePathBuilder( getFileSystemPath() ).append(  clientId );
        FilePathBuilder embeddedDirectory = new FilePathBuilder( clientDirectory.toFile() ).append( EMBEDDED_IMAGES_DIRECTORY_NAME );
        // Find if we have any embedded images in any image set
        boolean embeddedImages = false;
        Map< String, ImageSet > clientImageSets = getClients().get( clientId );
        if ( null != clientImageSets )
        {
            // The search stops at the first embedded image found in any set.
            for ( Iterator< ImageSet > iterator = clientImageSets.values().iterator(); !embeddedImages && iterator.hasNext(); )
            {
                ImageSet imageSet = iterator.next();
                for ( Image image : imageSet.getImages().values() )
                {
                    if ( image instanceof ImageEmbedded )
                    {
                        embeddedImages = true;
                        break;
                    }
                }
            }
        }
        // Directory cleanup runs only when ImageSet.class is requested, i.e. from remove(),
        // clear(), or adding a plain ImageSet.
        if ( c.contains( ImageSet.class ) )
        {
            if ( !embeddedImages )
            {
                // Failed to find any embedded images at all - remove the directory
                if ( embeddedDirectory.toFile().exists() )
                {
                    FileUtil.purgeDirectory( embeddedDirectory.toFile() );
                    if ( !embeddedDirectory.toFile().delete() )
                    {
                        SystemLogger.getLogger().logWarning( "Unable to delete directory " + embeddedDirectory.toFile() );
                    }
                }
            }
            else
            {
                if ( !embeddedDirectory.toFile().exists() )
                {
                    // Found some embedded images - create directory for them if necessary
                    if ( !embeddedDirectory.toFile().mkdirs() )
                    {
                        SystemLogger.getLogger().logSevere( "Unable to create directory " + embeddedDirectory.toFile() );
                    }
                }
                // Remove any embedded images that are missing
                for ( String imageSetId : embeddedDirectory.toFile().list() )
                {
                    ImageSet imageSet = getImageSet( clientId, imageSetId );
                    if ( null == imageSet )
                    {
                        File imageSetDirectory = new FilePathBuilder( embeddedDirectory.toFile() ).append( imageSetId ).toFile();
                        // Only files directly inside the set directory are deleted. A nested
                        // directory makes the directory delete below fail, which is only logged.
                        for ( String imageFileName : imageSetDirectory.list() )
                        {
                            File file = new FilePathBuilder( imageSetDirectory ).append( imageFileName ).toFile();
                            if ( !file.delete() )
                            {
                                SystemLogger.getLogger().logWarning( "Unable to delete file " + file );
                            }
                        }
                        if ( !imageSetDirectory.delete() )
                        {
                            SystemLogger.getLogger().logWarning( "Unable to delete directory " + imageSetDirectory );
                        }
                    }
                }
            }
        }

        // Now sync any modified image sets if necessary
        if ( null != clientImageSets )
        {
            Iterator<? extends ImageSet> iterator = clientImageSets.values().iterator();
            while ( iterator.hasNext() )
            {
                ImageSet imageSet = iterator.next();
                // This is an exact class match. A subclass instance is synced only if its own
                // class was passed in.
                if ( c.contains( imageSet.getClass() ) )
                {
                    imageSet.sync( embeddedDirectory.toFile() );
                }
            }
        }
    }
    /**
     * @return true if the given label is the standard "Image not available" image.
     * 
     */
    public static boolean isImageNotAvailableLabel( String label )
    {
        // Only the label is compared. Any image labelled "Image not available" matches, not only
        // the built-in placeholder.
        return IMAGE_NOT_AVAILABLE_LABEL.equals( label );
    }
    /**
     * @param   image   The image to find the client ID and image set ID of.
     * @return the client and image IDs of that particular {@link Image}
     * (<code>null</code> if does not exist).
     * 
     */
    private ImageIds findIds( Image image )
    {
        ImageIds ids = null;
        if ( null != image )
        {
            for ( Iterator< Map.Entry< String, Map< String, ImageSet > > > i = getClients().entrySet().iterator(); i.hasNext(); )
            {
                Map.Entry< String, Map< String, ImageSet > > clientEntry = i.next();
                for ( Iterator< Map.Entry< String, ImageSet > > j = clientEntry.getValue().entrySet().iterator(); j.hasNext(); )
                {
                    Map.Entry< String, ImageSet > imageSetEntry = j.next();
                    // There is no break, so the last matching set is kept. null is returned if the
                    // image is in no set.
                    if ( imageSetEntry.getValue().isIn( image ) )
                    {
                        ids = new ImageIds( clientEntry.getKey(), imageSetEntry.getKey() );
                    }
                }
            }
        }
        return ids;
    }
    /**
     * The image identifiers.
     *
     * @see #findIds(Image)
     */
    private static class ImageIds
    {
        private final String m_clientId;
        private final String m_imageSetId;

        ImageIds( String clientId, String imageSetId )
        {
            m_clientId = clientId;
            m_imageSetId = imageSetId;
        }
        public String getClientId()
        {
            return m_clientId;
        }
        public String getImageSetId()
        {
            return m_imageSetId;
        }
        @Override
        public String toString()
        {
            // Formatted as "clientId=imageSetId".
            return getClientId() + "=" + getImageSetId();
        }
    }
}
