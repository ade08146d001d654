package internal.osp.framework.resources;

import internal.atlaslite.jcce.i18n.resources.EmptyResDesc;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.ResLocaleType;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.io.file.FilePathBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.logging.OSPLogging;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for the managers of the resource descriptors of a resource group.
 * <p>
 * A manager holds the end-user and logging resource descriptors of its group,
 * and resolves resource tags to the registered descriptor, falling back to an
 * {@link EmptyResDesc} when no registered descriptor matches.
 * <p>
 * Creating a manager unloads any resources previously loaded for its group
 * from the {@link ResourceManager}.
 */
public abstract class ResourceDescManager implements HasBuildString, HasId{

	// Deployment path, subdirs
	protected static final String RESOURCES_SUB_DIR = "WEB-INF" + File.separator + "resources";

	// Customization path, subdirs
	protected static final String CUSTOM_SUB_DIR = RESOURCES_SUB_DIR + File.separator + "custom";

	// Fallback locale names for when the resources cannot be enumerated from the jar.
	private static final Collection<? extends String> FALLBACK_LOCALE_NAMES = CollectionUtil.finalCollection(new String[]{
			"ar_SA",
			"cs",
			"da",
			"de",
			"en_US",
			"es",
			"fr",
			"fr_CA",
			"he_IL",
			"hu",
			"it",
			"ja",
			"nb",
			"nl",
			"pl",
			"pt",
			"pt_BR",
			"ru",
			"sv",
			"zh_CN",
			"zh_TW"});

	private static final String RESOURCE_EXAMPLAR = "/internal/osp/framework/resources/enduser/osp_enduser_resources_en_US.properties";

	/**
	 * The group captures the locale suffix: ".../osp_enduser_resources_pt_BR.properties" gives
	 * "pt_BR", and a numeric region as in "es_419" is accepted too.
	 */
	static final Pattern LOCALE_PATTERN = Pattern.compile(".+/osp_enduser_resources_([a-z]{2,3}(?:(?:_[A-Z]{2})|(?:_[0-9]{3}))?)\\.properties");

	/**
	 * Computed on first use and then reused for the life of the class.
	 */
	private static final LazyAllocator<Collection<? extends String>> DEFAULT_LOCALE_NAMES = new LazyAllocator<>(new LazyAllocator.HasAllocate<Collection<? extends String>>() {

	    /**
	     * Load the system user locales and convert to locale names, by
	     * enumerating the end-user resource files in the jar holding them.
	     *
	     * @return Collection; never null.  May not be writable.
	     */
		@Override
		public Collection<? extends String> allocate() {
            try{

        		URL url = getClass().getResource(RESOURCE_EXAMPLAR);
        		if(url != null && url.getProtocol().equals("jar")) { }

                // Strips the "jar:" scheme, leaving the jar's own URL followed by "!/" and the
                // entry path.
                String urlString = url.toString().substring("jar:".length());

                int bangEndPos = urlString.indexOf('!');
                // Without a '!' separator there is no jar path to open, so the fixed list is used.
                if(bangEndPos > 0){
                    String zipfile = urlString.substring(0, bangEndPos);

                    Collection<String>  names = new ArrayList<>();

                    final JarFile jarFile = new JarFile(new URL(zipfile).getFile());
                    for(Enumeration<JarEntry> en = jarFile.entries(); en.hasMoreElements();){
                        final JarEntry jarEntry = en.nextElement();
                        Matcher m = LOCALE_PATTERN.matcher(jarEntry.getName());
                        if(m.matches()){
                            names.add(m.group(1));
                        }
                    }
                    // May be empty, rather than the fallback list, when the jar holds no matching
                    // entries.
                    return names;
                }
                else{
                    return FALLBACK_LOCALE_NAMES;
                }
            }
            catch(final Throwable t){
                StackUtil.logThrowable("Unable to enumerate system user properties", t, OSPLogging.getLogger());
                return FALLBACK_LOCALE_NAMES;
            }
		}
	});

	private final String             			m_id;
    private final Collection<ResDesc> 			m_resourceDescriptors = new ArrayList<>();
    private final ResDesc            			m_emptyResDesc;

    private ResDesc  							m_endUserResDesc;
    private ResDesc  							m_loggingResDesc;

	protected ResourceDescManager(final String id){

		m_id = id;
	    m_emptyResDesc = new EmptyResDesc(getGroupId());

	    // Runs before any subclass registers its descriptors, so only resources loaded by an
	    // earlier manager for this group are dropped.
	    ResourceManager.getInstance().unload(getGroupId());
	}

	@Override
	public String getId() {
	    return m_id;
	}

    /**
	 * Unique group identifier of this manager.
	 * <p>
     * @return String
     */
    public String getGroupId() {
        return getId();
    }

    protected void setEndUserResDesc(final ResDesc endUserResDesc){
    	this.m_endUserResDesc = endUserResDesc;
    	// A second call replaces the field, but the earlier descriptor stays in the list that
    	// resolve walks.
    	addResDesc(endUserResDesc);
    }

    protected void setLoggingResDesc(final ResDesc loggingResDesc){
    	this.m_loggingResDesc = loggingResDesc;
    	addResDesc(loggingResDesc);
    }

    protected void addResDesc(final ResDesc desc){
    	this.m_resourceDescriptors.add(desc);
    }

    //--------------------------------------------------------------------------
    //                      ResourceDescriptor helpers
    //
    public static Collection<? extends ResLocaleType> getStandardLocaleType(){

		return ResourceManager.getStandardLocaleType();
    }

	/**
     * Return the true resource descriptor from the
     * supplied tag.
     * <p>
     * @param tag String; the resource tag, see
     * 			  {@link ResDesc} for details.
     * @return ResDesc; never null, EmptyResDesc
     *         if no registered ResDesc was found.
     */
    public ResDesc resolve(final String tag) {

        // Registration order decides the result: the first descriptor claiming the tag wins.
        for (ResDesc d : getResDescs()) {

            if (d.isTagForThisDescriptor(tag)) {
                return d;
            }
        }

        return m_emptyResDesc;
    }

    public ResDesc getEndUserResDesc(){
    	return m_endUserResDesc;
    }

	public ResDesc getLoggingResDesc(){
		return m_loggingResDesc;
	}

    public ResDesc getEmptyResDesc(){
    	return m_emptyResDesc;
    }

	/**
     * @return an unmodifiable Collection of ResDesc, never <code>null</code>.
     */
    public Collection<? extends ResDesc> getResDescs() {
        // A read-only view rather than a copy, so it reflects descriptors added later.
        return Collections.unmodifiableCollection(m_resourceDescriptors);
    }

	public static Collection<? extends String> getDefaultLocaleNames() {
		return DEFAULT_LOCALE_NAMES.get();
	}

    protected static File buildResourcePath(final File containerPath,
                                            final String subDirPath) {

        return new FilePathBuilder(containerPath).append(subDirPath)
                                                 .toAbsoluteFile();
    }

	@Override
	public StringBuilder buildString(final StringBuilder sb, final int level) {
		StringUtil.toStringSimpleClass(sb, this, level);
		StringUtil.toString(sb, "Group identifier", getGroupId(), level+1);
		StringUtil.toString(sb, this.getResDescs(), level+1);
		return sb;
	}

    //--------------------------------------------------------------------------
    //                              Object operations
    @Override
    public final String toString(){

		return buildString(new StringBuilder(), 0).toString();
    }
}
