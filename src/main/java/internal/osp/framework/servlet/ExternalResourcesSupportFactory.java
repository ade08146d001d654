package internal.osp.framework.servlet;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.ConsoleCommonLogger;
import internal.atlaslite.jcce.logging.SystemLogger;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.ReadWriteLock.LockState;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.FileBackup;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.configuration.HasFileLocation;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.servlet.ExternalResourcesSupport.ExternalSource;
import internal.osp.servlet.ServletContext;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Abstract factory class to provide the concrete {@link ExternalResourcesSupport} implementation.
 */
public abstract class ExternalResourcesSupportFactory {

	// The name of the tmp folder that is used to expand .jar files
	private final static String EXP_DIR_NAME = "exp";
	private final static String RESOURCES_DIR_NAME = "resources";

	// Manifest attributes and identifiers for customer resource .jar files
	private final static String ATTR_CUSTOM_RESOURCES = "OSP-Customer-Resources";
	private final static String ATTR_APPLICATION_ID = "OSP-Application-Id";
	private final static String ID_ALL_APPLICATIONS = "all-apps";
	private final static String APP_WILDCARD = "*";

	private final static String ROOT_CONFIG_FILENAME = "osp-root-config.txt";
	
	private final static ReadWriteLock LOCK = new ReadWriteLock();

	private static volatile ExternalResourcesSupport g_instance = null;
	private static volatile boolean g_externalChecked = false;
	private static File g_externalContextDir = null;
	private static ExternalSource g_externalSource = ExternalSource.INVALID;
	private static File g_externalContextFile = null;
	private static volatile Map<String,File> g_customerResourceJars = null;
	private static List<File> g_candidates = new ArrayList<File>();

	public static ExternalResourcesSupport getInstance() {
		return getInstance(getServletContext());
	}

	public static ExternalResourcesSupport getInstance(ServletContext servletContext) {
		try (LockState state = LOCK.lockForRead()) {
			if (g_instance != null) {
				return g_instance;
			}
		}
		// Rechecked under the write lock so only one thread runs getPlugin.
		try (LockState state = LOCK.lockForWrite()) {
			if (g_instance == null) {
				g_instance = getPlugin(servletContext);
			}
			return g_instance;
		}
	}

	/**
	 * The first plugin returning non-null wins. A plugin built for a newer JVM throws
	 * UnsupportedClassVersionError and is skipped; other errors propagate. If none fits,
	 * g_instance stays null and the next getInstance call searches again.
	 */
	private static ExternalResourcesSupport getPlugin(ServletContext servletContext) throws IllegalStateException {
		ServiceLoader<ContainerPlugin> plugins = ServiceLoader.load(ContainerPlugin.class);
		Iterator<? extends ContainerPlugin> iterator = plugins.iterator();
		while (iterator.hasNext()) {
			try {
				ContainerPlugin plugin = iterator.next();
				ExternalResourcesSupport instance = plugin.getPlugin(servletContext);
				if (instance == null) {
					continue;
				}
				return instance;
			} catch (UnsupportedClassVersionError error) {
				// Try the next implementation.
			}
		}
		throw new IllegalStateException("No appropriate web container plugin found.");
	}

	public static File getExternalContextDir() {
		return getExternalContextDir(getServletContext());
	}

	/**
	 * Gets the external context directory based on the {@link ServletContext}.
	 * @param servletContext The <I>ServletContext</I> instance.
	 * @return The location of the external OSP directory, or <B>null</B> if OSP configuration is internal.
	 */
	public static File getExternalContextDir(ServletContext servletContext) {
		try (LockState state = LOCK.lockForRead()) {
			if (g_externalChecked) {
				return g_externalContextDir;
			}
		}
		try (LockState state = LOCK.lockForWrite()) {
			if (!g_externalChecked) {
				File contextFile = null;
				File contextDir = null;
				File dir = null;
				ExternalSource source = ExternalSource.INVALID;
				// Precedence is the ext-context-file property, then ext-context-dir, then confDir:
				// a .jar/.zip holding ospcfg.xml, then the path stored in the root config file,
				// then the first scanned directory.
				String value = System.getProperty("internal.osp.framework.ext-context-file");
				if (StringUtil.isDefined(value)) {
					contextFile = new File(value);
				} else {
					value = System.getProperty("internal.osp.framework.ext-context-dir");
					if (StringUtil.isDefined(value)) {
						contextDir = new File(value);
					}
				}

				if (contextFile == null && contextDir ==null) {
					File confDir = getInstance(servletContext).getConfDir();
					if (confDir != null) {
						contextFile = findExternalConfigFile(confDir);
						if (contextFile == null) {
							File rootConfigLocationFile = new File(getInstance(servletContext).getConfDir().getAbsolutePath(), ROOT_CONFIG_FILENAME);
							if (rootConfigLocationFile.exists()) {
								try (BufferedReader rootConfigLocationReader = new BufferedReader(new InputStreamReader(new FileInputStream(rootConfigLocationFile), StringUtil.UTF_8))) {
									String rootLocation = rootConfigLocationReader.readLine();
									// An empty root file makes readLine return null and new
									// File(null) throw; like a missing root, that lands in the
									// catch and falls back to scanning confDir.
									File root = new File(rootLocation);
									if (!root.exists()) {
										throw new FileNotFoundException("Root configuration at '" + rootLocation + "' not found. Remove or update '" + rootConfigLocationFile.getAbsolutePath() + "'.");
									} else if (root.isDirectory()) {
										contextDir = root;
										// Called only to fill g_candidates for getAllCandidates;
										// its return value is not used because the root file
										// already chose the directory.
										findExternalConfigDir(confDir);
									} else {
										contextFile = root;
									}
								} catch (Throwable t) {
									StackUtil.logThrowable("Unable to read from root configuration location file.", t, new ConsoleCommonLogger(Level.ALL));
									contextDir = findExternalConfigDir(confDir);
								}
							} else {
								// The first directory found is persisted to the root config file,
								// so later starts reuse it even if more candidates appear.
								contextDir = findExternalConfigDir(confDir);
								if (contextDir != null) {
									try (FileOutputStream stream = new FileOutputStream(rootConfigLocationFile.getAbsolutePath())) {
										stream.write(StringUtil.toUTF8Bytes(contextDir.getAbsolutePath()));
									} catch (Throwable t) {
										StackUtil.logThrowable("Unable to write root configuration path to file.", t, new ConsoleCommonLogger(Level.ALL));
									}
								}
							}
							// Leaves g_candidates holding only the directories that were not
							// chosen. Removing null is a no-op when nothing was found.
							g_candidates.remove(contextDir);
						}
					}
				}
				if (contextFile != null && contextFile.isFile() && contextFile.canRead()) {
					// Expanded without suffix and without overwrite, so an earlier expansion is
					// reused.
					dir = expandJar(contextFile, null, servletContext, null, false);
					g_externalContextFile = contextFile;
					source = ExternalSource.FILE;
				} else if (contextDir != null) {
					dir = contextDir;
					source = ExternalSource.DIRECTORY;
				}
				g_externalContextDir = dir;
				g_externalSource = source;
				// Set last, after dir and source, because the flag is volatile: a reader that sees
				// true also sees both fields. The result is cached even when no location was
				// found, so later calls never retry.
				g_externalChecked = true;
			}
			return g_externalContextDir;
		}
	}

	public static File getExternalContextFile() {
		// Read without the lock, which relies on g_externalChecked being volatile and written last
		// in getExternalContextDir.
		if (!g_externalChecked) {
			getExternalContextDir(getServletContext());
		}
		return g_externalContextFile;
	}

	public static ExternalSource getExternalContextSource() {
		if (!g_externalChecked) {
			getExternalContextDir(getServletContext());
		}
		return g_externalSource;
	}

	public static void writeRootConfigLocation(File location) throws IOException {
		if (location == null) {
			throw new IllegalArgumentException("Location may not be null");
		}
		File rootConfigLocationFile = new File(getInstance().getConfDir().getAbsolutePath(), ROOT_CONFIG_FILENAME);
		// Write failures are logged and swallowed here rather than passed to the caller.
		try (FileOutputStream stream = new FileOutputStream(rootConfigLocationFile.getAbsolutePath())) {
			stream.write(StringUtil.toUTF8Bytes(location.getAbsolutePath()));
		} catch (Throwable t) {
			StackUtil.logThrowable("Unable to write root configuration path to file.", t, new ConsoleCommonLogger(Level.ALL));
		}
	}

	public static Collection<? extends File> getAllCandidates() {
		// This is a read-only view of the live list, so it changes on the next scan.
		return Collections.unmodifiableList(g_candidates);
	}

	/**
	 * Searches the specified directory for a configuration file.
	 * @param candidateDir The directory to search.
	 * @return The first .jar/.zip file containing the configuration, or <B>null</B> if none was found.
	 */
	private static File findExternalConfigFile(File candidateDir) {
		// The ospcfg.xml file could be in any .jar file in the directory.
		for (File candidate : FileUtil.listChildren(candidateDir, new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Only looking at .jar/.zip files.
				String name = file.getName().toLowerCase();
				return name.endsWith(".jar") || name.endsWith(".zip");
			}
		})) {
			try (ZipFile jar = new ZipFile(candidate)) {
				Enumeration<? extends ZipEntry> entries = jar.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					// Both separators are accepted because archives created on Windows may store
					// entry names with backslashes.
					if ("WEB-INF/conf/current/ospcfg.xml".equals(entry.getName()) ||
						"WEB-INF\\conf\\current\\ospcfg.xml".equals(entry.getName())) {
						return candidate;
					}
				}
			} catch (IOException e) {
				// Couldn't read a file for some reason. Try the next one.
			}
		}
		return null;
	}

	private static final Collection<? extends String> OSPCFG_ANCESTORS = CollectionUtil.finalCollection(new String[] { "current", "conf", "WEB-INF" });

	private static File findExternalConfigDir(File candidateParent) {
		// A candidate is a child directory containing WEB-INF/conf/current/ospcfg.xml.
		g_candidates.clear();
		for (File candidateFirstLevel : FileUtil.listChildren(candidateParent)) {
			Collection<? extends File> ospcfgFiles = FileUtil.list(candidateFirstLevel, new FileFilter() {
				@Override
				public boolean accept(File file) {
					if ("ospcfg.xml".equals(file.getName())) {
						File current = file;
						// Walks parents innermost first, so OSPCFG_ANCESTORS must stay in the
						// order current, conf, WEB-INF. Only
						// <candidate>/WEB-INF/conf/current/ospcfg.xml is accepted; a deeper
						// nesting fails the final parent check.
						for (String anc : OSPCFG_ANCESTORS) {
							current = current.getParentFile();
							if (current == null || !anc.equals(current.getName())) {
								return false;
							}
						}
						current = current.getParentFile();
						if (current != null && candidateFirstLevel.equals(current)) {
							return true;
						}
					}
					return false;
				}
			});
			if (ospcfgFiles.iterator().hasNext()) {
				g_candidates.add(candidateFirstLevel);
			}
		}
		return g_candidates.isEmpty() ? null : g_candidates.get(0);
	}

	public static void cleanupExternalContextDir(ServletContext servletContext) {
		SystemLogger.getLogger().logFinest("Cleaning up temporary osp configuration/resource files.");

		// This attribute is the servlet container's per-context temp directory; when it is absent
		// there is nothing to clean up.
		File tmpDirFile = (File)servletContext.getAttribute("javax.servlet.context.tempdir");

		if (tmpDirFile != null) {
			File tmpDir = new File(tmpDirFile, EXP_DIR_NAME);
			if (tmpDir.isDirectory()) {
				FileUtil.purgeDirectory(tmpDir);
			}
		}
	}

	/**
	 * Gets the root directory of the system to use for any customer resources. The directory is
	 * determined as follows:
	 * <OL>
	 * <LI>The location is specified by the system property
	 * '<CODE>internal.osp.framework.custom.resource.dir</CODE>', if defined and the file represents
	 * an existing folder that can be read and executed (entered).</LI>
	 * <LI>The location is specified by the system property
	 * '<CODE>internal.osp.framework.custom.resource.file</CODE>', if defined and the file represents
	 * an existing .jar file that can be read.</LI>
	 * <LI>If the same conditions are not true, the system will look for the first valid  customer
	 * resource .jar file available for all applications, {@link ExternalResourcesSupportFactory#ID_ALL_APPLICATIONS}. If multiple files
	 * are deployed, the one chosen is <I>not</I> specified.</LI>
	 * <LI><B>null</B> is returned if a directory isn't specified, a .jar can't be found, or there is
	 * any other problem loading/unzipping, etc.</LI>
	 * </OL>
	 * @return The root directory of the customer resources or <B>null</B> if not defined for the system.
	 */
	public static File getSystemCustomerResourcesDir() {
		String resourceFolder = System.getProperty("internal.osp.framework.custom.resource.dir");
		if (StringUtil.isDefined(resourceFolder)) {
			File folder = new File(resourceFolder);
			// A directory that cannot be read and entered is ignored without a message, and the
			// file property is tried next.
			if (folder.isDirectory() && folder.canRead() && folder.canExecute()) {
				return folder;
			}
		}

		CustomerResourcesJar jar = null;
		String resourceJar = System.getProperty("internal.osp.framework.custom.resource.file");
		if (StringUtil.isDefined(resourceJar)) {
			File file = new File(resourceJar);
			if (file.isFile() && file.canRead()) {
				jar = new CustomerResourcesJar(file, ID_ALL_APPLICATIONS);
			}
		}

		// A .jar wasn't specified directly. Try to find one.
		if (jar == null) {
			// A wildcard lookup returns only the all-apps .jar, so getFirst yields it or null.
			jar = CollectionUtil.getFirst(getCustomerResourcesJars(APP_WILDCARD, null, getServletContext(), OSPLogging.getLogger()));
		}
		if (jar != null) {
			try {
				// The identifier becomes the folder suffix, keeping each application's expansion
				// separate.
				return expandJar(jar.getFile(), jar.getIdentifier(), getServletContext(), null, false);
			} catch (Throwable t) {
				try {
					// OSPLogging may not be set up yet, so the console is used then. The inner
					// catch makes sure null is still returned if logging itself fails.
					CommonLogger logger = OSPLogging.getDriverSet() != null ? OSPLogging.getLogger() : new ConsoleCommonLogger(Level.ALL);
					StackUtil.logThrowable("Unexpected error expanding custom resource .jar '" + jar.getFile() + '\'', t, logger);
				} catch (Throwable t2){
					// No-op. Ensure we return null in spite of any issues.
				}
				return null;
			}
		}

		return null;
	}

	public static File getCustomerResourcesDir(CustomerResourcesJar jar, ServletContext servletContext) {
		return expandJar(jar.getFile(), jar.getIdentifier(), servletContext, null, false);
	}

	public static File getCustomerResourcesDir(CustomerResourcesJar jar, ServletContext servletContext, boolean overwrite) {
		return expandJar(jar.getFile(), jar.getIdentifier(), servletContext, null, overwrite);
	}
	
	public static File getTempDir() {
		return getTempDir(getServletContext());
	}
	
	public static File getTempDir(ServletContext servletContext) {
		return (File)servletContext.getAttribute("javax.servlet.context.tempdir");
	}

	public static File getTempResourcesDir() {
		return getTempResourcesDir(getServletContext());
	}

	/**
	 * Gets the temporary resources directory.
	 * @param servletContext The servlet context.
	 * @return The temporary directory.
	 */
	public static File getTempResourcesDir(ServletContext servletContext) {
		// With no tempdir attribute the parent is null, and java.io.File then treats "resources"
		// as a path relative to the working directory.
		File tmpDirFile = (File)servletContext.getAttribute("javax.servlet.context.tempdir");
		return new File(tmpDirFile, RESOURCES_DIR_NAME);
	}

	/**
	 * Returns the application specific custom resources .jar file (if applicable) and then the
	 * default one. Any missing files are not included in the returned collection.
	 * @param tenant The tenant.
	 * @return The custom resources .jars.
	 */
	public static Collection<? extends CustomerResourcesJar> getCustomerResourcesJars(OSPTenant tenant) {
		return getCustomerResourcesJars(tenant.getId(), tenant.getTenantConfiguration().getClassLoader(), getServletContext(), tenant.getLogging());
	}
	
	private static ServletContext getServletContext() {
		return ((OSPServletContext)OSPContext.getOSPContext()).getServletContext();
	}
	
	@SuppressWarnings("resource")
	private static Collection<? extends CustomerResourcesJar> getCustomerResourcesJars(String appId, ClassLoader parentClassloader, ServletContext servletContext, CommonLogger logger) {
		try {
			Collection<CustomerResourcesJar> resources = new ArrayList<>(2);
			Map<String, File> jars = getCustomerResourceJars(appId, parentClassloader, servletContext);
			// A wildcard or undefined appId yields at most the all-apps .jar. Otherwise the
			// tenant's own .jar comes first, ahead of the shared one.
			if (StringUtil.isDefined(appId) && !APP_WILDCARD.equals(appId)) {
				File jar = jars.get(appId);
				if (jar != null) {
					resources.add(new CustomerResourcesJar(jar, appId));
				}
			}
			// A .jar whose OSP-Application-Id is "*" serves all applications and is reported under
			// the identifier "all-apps".
			File jar = jars.get(APP_WILDCARD);
			if (jar != null) {
				resources.add(new CustomerResourcesJar(jar, ID_ALL_APPLICATIONS));
			}
			return resources;
		} catch (Throwable t) {
			StackUtil.logThrowable("Unexpected error attempting to find custom resources jar", t, logger);
		}
		return Collections.emptyList();
	}

	/**
	 * Only the wildcard call uses the cache. Any other appId always rescans with its own class
	 * loader under the write lock and then updates just that one key, so other tenants' entries
	 * survive.
	 */
	private static Map<String, File> getCustomerResourceJars(String appId, ClassLoader parentClassloader, ServletContext servletContext) {
		boolean getAll = APP_WILDCARD.equals(appId);
		if (getAll) {
			try (LockState state = LOCK.lockForRead()) {
				if (g_customerResourceJars != null) {
					return g_customerResourceJars;
				}
			}
		}
		try (LockState state = LOCK.lockForWrite()) {
			// Rechecked because another thread may have filled the cache between the two locks.
			if (g_customerResourceJars != null && getAll) {
				return g_customerResourceJars;
			}

			ExternalResourcesSupport inst = getInstance(servletContext);
			ClassLoader classLoader = parentClassloader;
			if (classLoader == null) {
				classLoader = inst.getCommonClassLoader();
			}

			Map<String, File> apps = new HashMap<>();
			Map<File,Collection<String>> directories = new HashMap<>();
			try {
				// Each manifest's .jar is recorded by parent directory so the second pass can read
				// sibling .jars that are not on the class path. A later put with the same id
				// replaces an earlier one. Sibling directories come from a HashMap in no fixed
				// order, so which sibling wins a duplicate id is unspecified.
				for (URL manifestUrl : Collections.list(classLoader.getResources("META-INF/MANIFEST.MF"))) {
					try (InputStream manifestStream = manifestUrl.openStream()) {
						File jar = ClassUtil.getJar(manifestUrl);
						if (jar != null) {
							File directory = jar.getParentFile();
							if (directory != null) {
								Collection<String> files = directories.get(directory);
								if (files == null) {
									files = new HashSet<>();
									directories.put(directory, files);
								}
								files.add(jar.getName());
							}
							String id = getAppId(new Manifest(manifestStream));
							if (StringUtil.isDefined(id)) {
								apps.put(id, jar);
							}
						}
					} catch (IOException ioe) {
						// Continue to the next one.
					}
				}

				if (!CollectionUtil.isEmpty(directories)) {
					for (Map.Entry<File, Collection<String>> entry : directories.entrySet()) {
						for (File file : FileUtil.list(entry.getKey(), new FileFilter() {
							@Override
							public boolean accept(File file) {
								String name = file.getName();
								return name != null && name.endsWith(".jar");
							}
						})) {
							// Skips .jars already read through the class loader in the first pass.
							if (!entry.getValue().contains(file.getName())) {
								// Hasn't already been scanned.
								try (JarFile jar = new JarFile(file)) {
									String id = getAppId(jar.getManifest());
									if (StringUtil.isDefined(id)) {
										apps.put(id, file);
									}
								} catch (Throwable t) {
									// Continue to the next one.
								}
							}
						}
					}
				}

				// Replace the cached map when nothing is cached yet or when going through all of them.
				if (g_customerResourceJars == null || APP_WILDCARD.equals(appId)) {
					g_customerResourceJars = apps;
				} else {
					// Otherwise, we only targetted one, so clear the original and replace that one.
					g_customerResourceJars.remove(appId);
					File jar = apps.get(appId);
					if (jar != null) {
						g_customerResourceJars.put(appId, jar);
					}
				}
			} catch (IOException ioe) {
				g_customerResourceJars = Collections.emptyMap();
			}
			
			// Returns the shared map itself, not a copy.
			return g_customerResourceJars;
		}
	}

	private static String getAppId(Manifest manifest) {
		String id = null;
		
		if (manifest != null) {
			Attributes attributes = manifest.getMainAttributes();
			// parseBoolean is true only for "true" in any case. A missing or other value gives a
			// null id, so the .jar is ignored.
			if (Boolean.parseBoolean(attributes.getValue(ATTR_CUSTOM_RESOURCES))) {
				id = attributes.getValue(ATTR_APPLICATION_ID);
			}
		}
		
		return id;
	}

	public static File expandJar(File jarFile, String suffix) {
		return expandJar(jarFile, suffix, null);
	}

	public static File expandJar(File jarFile, String suffix, FileBackup backup) {
		return expandJar(jarFile, suffix, getServletContext(), backup, false);
	}

	/**
	 * Expand a .jar file into the temporary directory.
	 * @param jarFile The configuration/resource .jar file.
	 * @param suffix The optional suffix to use for the folder name to distinguish it (in addition to the .jar file name.
	 * @param backup Optional backup taken of an existing folder before it is purged.
	 * @param overwrite Whether to purge the existing folder and create a new one.
	 * @return The expanded directory, or <B>null</B> if there was a problem expanding the file.
	 */
	private static File expandJar(File jarFile, String suffix, ServletContext servletContext, FileBackup backup, boolean overwrite) {

		File dir = null;

		try {
			File tmpDirFile = (File)servletContext.getAttribute("javax.servlet.context.tempdir");

			File tmpDir = new File(tmpDirFile, EXP_DIR_NAME);

			// The folder is the .jar name minus its last extension plus an optional suffix, e.g.
			// "custom.jar" with suffix "all-apps" gives exp/custom.all-apps. lastPeriod > 0 keeps
			// a name that starts with its only period, like ".jar", whole.
			String dirName = jarFile.getName();
			int lastPeriod = dirName.lastIndexOf('.');
			if (lastPeriod > 0) {
				dirName = dirName.substring(0, lastPeriod);
			}
			if (StringUtil.isDefined(suffix)) {
				dirName = dirName + '.' + suffix;
			}

			dir = new File(tmpDir, dirName);

			boolean proceed = true;

			// An existing folder with neither backup nor overwrite is returned as it is; its
			// contents are not compared with the .jar.
			if (!dir.exists()) {
				// New directory.
				try {
					Files.createDirectories(dir.toPath());
				} catch (IOException e) {
					SystemLogger.getLogger().logTrace("Unable to create temporary configuration/resource directory");
					return null;
				}
			} else if (backup != null) {
				// The backup has to be taken before the purge, which empties the folder.
				backup.backup(dir);
				FileUtil.purgeDirectory(dir);
			} else if (overwrite) {
				FileUtil.purgeDirectory(dir);
			} else {
				// The folder presumably exists from earlier.
				proceed = false;
			}

			if (proceed) {
				try (JarInputStream stream = new JarInputStream(new FileInputStream(jarFile))) {
					Manifest m = stream.getManifest();

					// JarInputStream consumes the manifest and never returns it from getNextEntry,
					// so it is written out here to keep the expanded tree complete.
					if (m != null) {
						// Manifest isn't one of the zip entries so we must write it manually.
						File metaInfFolder = new File(dir, "META-INF");
						boolean dirsCreated = metaInfFolder.mkdirs();
						if (dirsCreated) {
							File tempManifestFile = new File(metaInfFolder, "MANIFEST.MF");
							try (OutputStream tempOS = new BufferedOutputStream(new FileOutputStream(tempManifestFile))) {
								m.write(tempOS);
								tempOS.flush();
							}
						}
					}

					ZipEntry entry = stream.getNextEntry();
					while (entry != null) {
						// Each entry is resolved against dir and rejected if it would land outside
						// it, as "../x" would. The IllegalStateException is not an IOException, so
						// the cleanup below does not run and the caller sees the exception with
						// the partial folder left in place.
						File entryFile = new File(entry.getName());
						File testFile = new File(dir, entryFile.getPath());
						if (!FileUtil.contains(dir, testFile)) {
							throw new IllegalStateException("Illegal relative path in .jar file: " + entry.getName());
						}
						if (entry.isDirectory()) {
							// A directory entry that cannot be created stops extraction, and the
							// partly filled folder is still returned.
							boolean dirsCreated = testFile.isDirectory() || testFile.mkdirs();
							if (dirsCreated) {
								entry = stream.getNextEntry();
							} else {
								break;
							}
						} else {
							if (entryFile.getParentFile() != null) {
								File folder = new File(dir, entryFile.getParentFile().getPath());
								if (!folder.exists()) {
									boolean dirsCreated = folder.mkdirs();
									if (!dirsCreated) {
										SystemLogger.getLogger().logSevere("Unable to create directory " + folder);
									}
								}
							}
							try (OutputStream tempOS = new BufferedOutputStream(new FileOutputStream(testFile))) {
								FileUtil.readAll(tempOS, stream);
							}
							entry = stream.getNextEntry();
						}
					}

					stream.closeEntry();
				}
			} // Else we've already done this. Just return the folder.
		} catch (IOException ioe) {
			SystemLogger.getLogger().logTrace("Unable to extract configuration and/or resource files.", ioe);
			if (dir != null && dir.exists()) {
				// try and clean up if we can
				delete(dir);
			}
			return null;
		}
		return dir;
	}

	/**
	 * Depth first: children go before their folder, since File.delete fails on a non-empty
	 * directory. Failures are logged and the walk goes on.
	 */
	private static void delete(File file) {
		if (file.isDirectory()) {
			if (file.list().length == 0) {
				boolean isDeleted = file.delete();
				if (!isDeleted) {
					SystemLogger.getLogger().logWarning("Unable to delete " + file);
				}
			} else {
				String files[] = file.list();
				for (String temp : files) {
					File fileDelete = new File(file, temp);

					delete(fileDelete);
				}

				if (file.list().length==0) {
					boolean isDeleted = file.delete();
					if (!isDeleted) {
						SystemLogger.getLogger().logWarning("Unable to delete " + file);
					}
				}
			}
		} else {
			boolean isDeleted = file.delete();
			if (!isDeleted) {
                SystemLogger.getLogger().logWarning("Unable to delete " + file);
			}
		}
	}

	public static <T extends HasFileLocation> File getConfigurationRoot(T provider) throws IOException {
		File location = provider != null ? provider.getLocation() : null;
		if (location == null) {
			return null;
		}
		ServletContext servletContext = getServletContext();
		ExternalResourcesSupport inst = getInstance(servletContext);
		File tempResourcesDir = ExternalResourcesSupportFactory.getTempDir(servletContext);
		File expParentDir = new File(tempResourcesDir, EXP_DIR_NAME);

		try {
			// For a location like exp/config/WEB-INF/conf, the first segment "config" becomes
			// "config.jar", which is matched first against the ext-context-file property and then
			// against files in confDir.
			String relative = CollectionUtil.getFirst(FileUtil.pathSegments(FileUtil.makeRelative(location, expParentDir)));
			if (!StringUtil.isDefined(relative)) {
				throw new IllegalStateException("Unable to determine configuration .jar name");
			}
			final String compJarName = relative + ".jar";
			String value = System.getProperty("internal.osp.framework.ext-context-file");
			if (StringUtil.isDefined(value)) {
				File file = new File(value);
				if (FileUtil.getPathSegmentComparator().compare(compJarName, file.getName()) == 0) {
					return file;
				}
			}
			File confDir = inst.getConfDir();
			if (confDir == null) {
				return null;
			}
			Collection<? extends File> filtered = FileUtil.listChildren(confDir, new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isFile() && FileUtil.getPathSegmentComparator().compare(compJarName, file.getName()) == 0;
				}
			});
			return CollectionUtil.getFirst(filtered);
		} catch (IllegalArgumentException iae) {
			// Location isn't inside the expanded .jar directory.
			String value = System.getProperty("internal.osp.framework.ext-context-dir");
			if (StringUtil.isDefined(value)) {
				try {
					File parentDir = new File(value);
					String part = CollectionUtil.getFirst(FileUtil.pathSegments(FileUtil.makeRelative(parentDir, location)));
					if (!StringUtil.isDefined(part)) {
						throw new IllegalStateException("Unable to determine configuration root directory");
					}
					// This MAY be the configuration root directory. Or it may just be a parent.
					return new File(location, part).getCanonicalFile();
				} catch (IllegalArgumentException iae2) {
					// Nothing found. See if we can determine it.
				}
			}
			// Walk up until we find WEB-INF
			File webInfParent = location;
			// Stops at the filesystem root when no WEB-INF is found; that root has no parent, so
			// the check below skips the confDir lookup.
			while (webInfParent.getParentFile() != null && !"WEB-INF".equals(webInfParent.getName())) {
				webInfParent = webInfParent.getParentFile();
			}
			if (webInfParent != null && webInfParent.getParentFile() != null) {
				if (webInfParent.getParentFile().isDirectory()) {
					File confDir = inst.getConfDir();
					if (confDir != null) {
						// Assume the configuration root has the same name as the servlet directory.
						final String compareName = webInfParent.getParentFile().getName();
						return CollectionUtil.getFirst(FileUtil.listChildren(confDir, new FileFilter() {
							@Override
							public boolean accept(File file) {
								return file.isDirectory() && FileUtil.getPathSegmentComparator().compare(compareName, file.getName()) == 0;
							}
						}));
					}
				}
			}
			
			// Last resort: a location under this application's own WEB-INF maps to the web
			// application root; anything else gives null.
			File root = OSPContext.getOSPContext().getWebInfDirectory();
			try {
				FileUtil.makeRelative(location, root);
				return root.getParentFile();
			} catch (IllegalArgumentException iae3) {
				// location is external
				return null;
			}
		}
	}

	/**
	 * An immutable pair of a .jar and its identifier; the identifier also serves as the suffix of
	 * the expansion folder.
	 */
	public static class CustomerResourcesJar implements HasBuildString {

		private final File m_file;
		private final String m_identifier;

		public CustomerResourcesJar(File file, String identifier) {
			m_file = file;
			m_identifier = identifier;
		}

		public File getFile() {
			return m_file;
		}

		public String getIdentifier() {
			return m_identifier;
		}

		@Override
		public StringBuilder buildString(StringBuilder builder, int indentCount) {
			StringUtil.toStringSimpleClass(builder, this, indentCount);
			StringUtil.toString(builder, "Identifier", getIdentifier(), indentCount + 1);
			StringUtil.toString(builder, "File", getFile(), indentCount + 1);
			return builder;
		}

		@Override
		public final String toString() {
			return buildString(new StringBuilder(), 0).toString();
		}
	}
}
