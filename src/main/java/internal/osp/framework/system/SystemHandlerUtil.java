package internal.osp.framework.system;

import internal.atlaslite.jcce.exception.CoreClassAssignmentException;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.content.ZipContent;
import internal.atlaslite.jcce.net.content.ZipContentWriter;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.PlatformUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.XmlSerializationConfig;
import internal.osp.framework.FileBackup;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPService;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.UIResponder;
import internal.osp.framework.authentication.AuthService;
import internal.osp.framework.config.ConfigurationLocator;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.configuration.ConfigurationUtil;
import internal.osp.framework.configuration.HasExternalFile;
import internal.osp.framework.configuration.schema.CFGOBootstrap;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.HasXmlSource;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;

/**
 * Basic utility methods for system handlers
 */
public abstract class SystemHandlerUtil
{

    /**
     * Returning false makes unzip skip the entry.
     */
    public interface ZipEntryFilter
    {
        public boolean accept(ZipEntry p_entry);
    }

    /**
     * Canonical file name for tenant reference files
     */
    public static final String TENANT_REF_FILENAME = "tenantref.xml";

    public static final XmlSerializationConfig CONFIG_SERIALIZATION_PARAMS =
            new XmlSerializationConfig()
                    .omitDeclaration(true)
                    .indent(true);

    /**
     * A comparator to compare file paths within Zip content
     */
    public static final Comparator<? super ZipEntry> ZIP_ENTRY_COMPARATOR = new Comparator<ZipEntry>()
    {
        // Orders entries by name through FileUtil.comparePaths. A TreeSet built on this comparator
        // keeps only one of several entries that compare equal.
        @Override public int compare(ZipEntry p_entry, ZipEntry p_entry2)
        {
            return FileUtil.comparePaths(p_entry.getName(), p_entry2.getName());
        }
    };

    /**
     * The empty base makes the configuration directories relative, so getAbsolutePath resolves
     * them against the working directory.
     */
    private static final File EMPTY_PATH = new File("");
    private static final String SERVICE_ZIP_FILENAME_BASE_TEMPLATE = "osp-tenant-{0}-service-{1}";
    private static final String TENANT_ZIP_FILENAME_BASE_TEMPLATE = "osp-tenant-{0}";
    private static final String SYSTEM_ZIP_FILENAME_BASE = "osp-system";
    private static final String ZIP_FILENAME_TEMPLATE = "{0}-{1}-{2}.zip";
    private static final String DISPOSITION_TEMPLATE = "attachment;filename={0}";
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Get the zip path for the system configuration directory for the current configuration
     *
     * @return The zip path
     */
    public static String getSystemConfigZipPath()
    {
        return makeRelativeAndPlatformIndependent(
                OSPConfigurationCache.constructSystemConfigDir(EMPTY_PATH,
                        OSPConfigurationCache.Configuration.CURRENT));
    }

    /**
     * Get the zip path for a tenant configuration directory for the current configuration
     *
     * @param t_Tenant
     *            The tenant
     * @return The zip path
     */
    public static String getTenantConfigZipPath(CFGOTenant t_Tenant)
    {
        return makeRelativeAndPlatformIndependent(OSPConfigurationCache
                .constructTenantConfigDir(EMPTY_PATH, OSPConfigurationCache.Configuration.CURRENT, t_Tenant));
    }

    /**
     * Get the zip path for a tenant configuration directory for the current configuration
     *
     * @param t_strTenantId
     *            The tenant ID
     * @return The zip path
     */
    public static String getTenantConfigZipPath(String t_strTenantId)
    {
        return makeRelativeAndPlatformIndependent(OSPConfigurationCache
                .constructTenantConfigDir(EMPTY_PATH, OSPConfigurationCache.Configuration.CURRENT,
                        t_strTenantId));
    }

    /**
     * Get the zip path for a tenant services configuration directory for the current configuration
     *
     * @param t_Tenant
     *            The tenant
     * @return The zip path
     */
    public static String getTenantConfigServicesZipPath(CFGOTenant t_Tenant)
    {
        return makeRelativeAndPlatformIndependent(OSPConfigurationCache
                .constructServiceConfigDir(EMPTY_PATH, OSPConfigurationCache.Configuration.CURRENT, t_Tenant));
    }

    /**
     * Add a disposition header for a zip of the system configuration
     */
    public static void addZipFileDispositionHeader()
    {
        addZipFileDispositionHeader(SYSTEM_ZIP_FILENAME_BASE);
    }

    /**
     * Add a disposition header for a zip of the tenant configuration
     *
     * @param tenant
     *            The tenant
     */
    public static void addZipFileDispositionHeader(CFGOTenant tenant)
    {
        addZipFileDispositionHeader(
                MessageFormat.format(TENANT_ZIP_FILENAME_BASE_TEMPLATE, tenant.getId()));
    }

    /**
     * Add a disposition header for a zip of the service configuration
     *
     * @param service
     *            The service
     * @param tenant
     *            The tenant
     */
    public static void addZipFileDispositionHeader(CFGOService service, CFGOTenant tenant)
    {
        addZipFileDispositionHeader(MessageFormat
                .format(SERVICE_ZIP_FILENAME_BASE_TEMPLATE, tenant.getId(), service.getId()));
    }

    /**
     * Add a zip file disposition header
     *
     * @param t_strFilenameBase
     *            The base of the filename
     */
    public static void addZipFileDispositionHeader(String t_strFilenameBase)
    {
        OSPRequestContext context = OSPRequestContext.getThreadLocal();
        CFGOHTTPInterface iface = context.getRequestInterface();

        String strDomainName;
        if (iface != null)
        {
            strDomainName = iface.getDomainName();
            // An interface without a domain name is identified by its IP address instead.
            if (!StringUtil.isDefined(strDomainName))
            {
                strDomainName = iface.getIpAddress();
            }
        }
        else // no request interface, fall back to the request's server name
        {
            // This needs a request bound to the current thread, since the context comes from
            // OSPRequestContext.getThreadLocal.
            strDomainName = context.getRequest().getServerName();
        }
        String strTime;
        // SimpleDateFormat keeps mutable state and is not thread-safe. The shared instance is only
        // used while holding its lock.
        synchronized (TIME_FORMAT)
        {
            strTime = TIME_FORMAT.format(new Date());
        }
        // The name has the form base-domain-time.zip, where time is 14 digits from TIME_FORMAT.
        File file =
                new File(MessageFormat.format(ZIP_FILENAME_TEMPLATE, t_strFilenameBase, strDomainName, strTime));
        addFileAttachmentDispositionHeader(file);
    }

    /**
     * Add a disposition header for a file attachment
     *
     * @param t_File
     *            The file to attach
     */
    public static void addFileAttachmentDispositionHeader(File t_File)
    {
        // Only the last path component of the file becomes the attachment filename.
        UIResponder.setResponseHeader("Content-Disposition", MessageFormat
                .format(DISPOSITION_TEMPLATE, t_File.getName()));
    }

    /**
     * Attempt to find the common root parent directory of a collection of files
     *
     * @param t_files
     *            The collection
     * @return The root, or null if a common root could not be determined
     */
    public static File findCommonRoot(Collection<? extends File> t_files)
    {
        if (CollectionUtil.isEmpty(t_files))
        {
            return null;
        }
        // A single file's root is its own parent, which may be null for a bare name.
        if (t_files.size() == 1)
        {
            return CollectionUtil.getFirst(t_files).getParentFile();
        }
        Iterator<? extends File> iterator = t_files.iterator();
        File root = iterator.next().getParentFile();
        if (root != null)
        {
            // Segment comparison ignores case on Windows to match that file system's naming.
            Comparator<String> comp = PlatformUtil.isWindows() ?
                    StringUtil.CASE_IGNORE_COMPARATOR :
                    StringUtil.CASE_COMPARATOR;
            List<String> segsRoot = FileUtil.pathSegments(root);
            int iSeg = segsRoot.size();
            while (iterator.hasNext())
            {
                File file = iterator.next();
                File parent = file.getParentFile();
                // A file with no parent directory shares no root with the others. If the first
                // file has no parent, root stays null and is returned as is.
                if (parent == null)
                {
                    return null;
                }
                // find common segments
                List<String> segs = FileUtil.pathSegments(parent);
                int iCompare = 0;
                ListIterator<String> iter0 = segsRoot.listIterator();
                ListIterator<String> iter1 = segs.listIterator();
                while (iter0.hasNext() && iter1.hasNext())
                {
                    String strSeg0 = iter0.next();
                    String strSeg1 = iter1.next();
                    if (comp.compare(strSeg0, strSeg1) != 0)
                    {
                        iter0.previous();
                        break;
                    }
                    ++iCompare;
                }
                // The current root is already a prefix of this file's parent, so it stays
                // unchanged.
                if (iCompare == iSeg)
                {
                    continue;
                }
                // The root shrinks to its first iCompare segments. For example, a root of a/b and
                // a parent of a/d share one segment, giving root a. No shared leading segment
                // means no common root, so null is returned.
                if (iCompare > 0)
                {
                    // change root to the common segments
                    ListIterator<String> iterCompare = segsRoot.listIterator();
                    root = new File(iterCompare.next());
                    iSeg = iCompare;
                    for (--iCompare; iCompare > 0; --iCompare)
                    {
                        root = new File(root, iterCompare.next());
                    }
                    segsRoot = FileUtil.pathSegments(root);
                }
                else // no common segments
                {
                    return null;
                }
            }
        }
        return root;
    }

    /**
     * Find the common root of zip entries
     *
     * @param t_entries
     *            The entries
     * @return The root
     */
    public static File findZipCommonRoot(Collection<? extends ZipEntry> t_entries)
    {
        // construct paths for 1st stage
        Collection<File> filesRoot = new ArrayList<>(t_entries.size());
        for (ZipEntry entry : t_entries)
        {
            filesRoot.add(new File(entry.getName()));
        }
        // find root
        return findCommonRoot(filesRoot);
    }

    /**
     * Convert a path to a platform-independent path using the default path separator ('/')
     *
     * @param t_strPath
     *            The path
     * @return The converted path
     */
    public static String makePlatformIndependent(String t_strPath)
    {
        // Paths are returned unchanged on platforms already using '/', and also when null or
        // undefined.
        if (File.separatorChar != '/' && StringUtil.isDefined(t_strPath))
        {
            t_strPath = t_strPath.replace(File.separatorChar, '/');
        }
        return t_strPath;
    }

    /**
     * Create new ZipEntry instance copied from the specified instance using a new path
     */
    private static ZipEntry copyZipEntry(String p_strPath, ZipEntry p_entrySrc)
    {
        // ZipEntry decides isDirectory by a trailing '/', so a relocated directory entry must keep
        // that suffix to stay a directory.
        if (p_entrySrc.isDirectory() && !p_strPath.endsWith("/"))
        {
            p_strPath += '/';
        }
        ZipEntry entryDest = new ZipEntry(p_strPath);

        // -1 marks an unknown time, size or method in ZipEntry. setSize rejects negative values
        // and setMethod accepts only STORED or DEFLATED, so unknown values are not copied.
        if (p_entrySrc.getTime() >= 0)
        {
            entryDest.setTime(p_entrySrc.getTime());
        }
        if (p_entrySrc.getSize() >= 0)
        {
            entryDest.setSize(p_entrySrc.getSize());
        }
        if (p_entrySrc.getCreationTime() != null)
        {
            entryDest.setCreationTime(p_entrySrc.getCreationTime());
        }
        if (StringUtil.isDefined(p_entrySrc.getComment()))
        {
            entryDest.setComment(p_entrySrc.getComment());
        }
        if (p_entrySrc.getMethod() != -1)
        {
            entryDest.setMethod(p_entrySrc.getMethod());
        }

        return entryDest;
    }

    /**
     * Add configuration content to a map of zip entries
     *
     * @param t_map
     * @param t_path
     * @param t_config
     * @param t_builder
     * @param t_nIndent
     * @throws XmlTransformException
     * @throws IOException
     */
    public static <T extends HasXmlSource & CanAppend> void addConfigToZip(
            Map<ZipEntry, InputStream> t_map, File t_path, T t_config, LogMessageBuilder t_builder,
            int t_nIndent) throws XmlTransformException, IOException
    {
        // Entries are keyed by the absolute canonical path. addToZip later strips the common root
        // from these names.
        ZipEntry entry = new ZipEntry(t_path.getCanonicalPath());
        if (!t_map.containsKey(entry))
        {
            StringUtil.toStringVerbose(t_builder, entry.getName(), t_nIndent);
            t_map.put(entry, ConfigurationUtil.getSerializedData(t_config));
        }
    }

    /**
     * Add a file or directory (recursive) to a map of zip entries
     *
     * @param t_map
     * @param t_file
     * @param t_builder
     * @param t_nIndent
     * @throws IOException
     */
    public static void addFileToZip(Map<ZipEntry, InputStream> t_map, File t_file,
            LogMessageBuilder t_builder, int t_nIndent) throws IOException
    {
        String strPath;
        ZipEntry entry;
        if (t_file.isFile())
        {
            entry = new ZipEntry(t_file.getCanonicalPath());
            if (!t_map.containsKey(entry))
            {
                StringUtil.toStringVerbose(t_builder, entry.getName(), t_nIndent);
                t_map.put(entry, ConfigurationUtil.getFileData(t_file));
            }
        }
        else if (t_file.isDirectory())
        {
            // A directory's entry name gets a trailing '/' so ZipEntry treats it as a directory.
            // It maps to a null stream and its children are added recursively.
            strPath = t_file.getCanonicalPath();
            if (!strPath.endsWith("/"))
            {
                strPath += "/";
            }
            entry = new ZipEntry(strPath);
            if (!t_map.containsKey(entry))
            {
                StringUtil.toStringVerbose(t_builder, entry.getName(), t_nIndent);
                t_map.put(entry, null);
                final List<File> listFiles = FileUtil.list(t_file);
                for (File file : listFiles)
                {
                    addFileToZip(t_map, file, t_builder, t_nIndent);
                }
            }
        }
        else
        {
            // A path that is neither a regular file nor a directory, including one that does not
            // exist, is rejected.
            throw new IllegalArgumentException(
                    "Only regular files and directories may be added to zip content");
        }
    }

    public static void addToZip(ZipContentWriter t_writer,
            Collection<? extends Map.Entry<? extends ZipEntry, ? extends InputStream>> t_entries,
            LogMessageBuilder t_builder, int t_nIndent)
    {
        // find root
        Collection<File> filesRoot = new ArrayList<>(t_entries.size());
        for (Map.Entry<? extends ZipEntry, ? extends InputStream> entry : t_entries)
        {
            filesRoot.add(new File(entry.getKey().getName()));
        }
        File root = findCommonRoot(filesRoot);
        // With no common root the entries are written under their original names.
        if (root != null)
        {
            StringUtil.toStringVerbose(t_builder, "Common root of zip entries", root, t_nIndent);
            // construct paths for 2nd stage
            Collection<Map.Entry<? extends ZipEntry, ? extends InputStream>> entries = new ArrayList<>(t_entries.size());
            Iterator<File> iterFiles = filesRoot.iterator();
            Iterator<? extends Map.Entry<? extends ZipEntry, ? extends InputStream>> iterEntries = t_entries.iterator();
            while (iterFiles.hasNext())
            {
                // filesRoot and t_entries are walked in step, so t_entries must iterate in the
                // same order on both passes. Each name loses the common root. For example
                // /a/conf/x.xml and /a/conf/t/y.xml under root /a/conf become "x.xml" and
                // "t/y.xml".
                File relFile = FileUtil.makeRelative(iterFiles.next(), root);
                Map.Entry<? extends ZipEntry, ? extends InputStream> entry = iterEntries.next();
                // copy entry with new path
                ZipEntry zipEntry = copyZipEntry(relFile.getPath(), entry.getKey());
                entries.add(CollectionUtil.newEntry(zipEntry, entry.getValue()));
            }
            t_entries = entries;
        }
        StringUtil.labelVerbose(t_builder, "Zip entries", t_nIndent);
        for (Map.Entry<? extends ZipEntry, ? extends InputStream> entry : t_entries)
        {
            StringUtil
                    .toStringVerbose(t_builder, entry.getKey().getName(), t_nIndent + 1);
            t_writer.appendEntry(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Log service configuration file source
     *
     * @param t_cache
     *            The cache
     * @param t_service
     *            The service
     * @param t_tenant
     *            The tenant
     * @param t_builder
     *            The message builder
     * @param t_nIndent
     *            The indentation level
     * @throws IOException
     */
    public static void logServiceSource(OSPConfigurationCache t_cache, CFGOService t_service,
            CFGOTenant t_tenant, LogMessageBuilder t_builder, int t_nIndent)
            throws IOException
    {
        if (t_builder.isLoggableTerse())
        {
            // The path is built only when terse logging is enabled, which avoids the
            // canonical-path lookup otherwise. The file name is the service ID followed by
            // "cfg.xml".
            File file = t_service.getLocation();
            if (file == null)
            {
                file = t_cache.getCurrentConfigServicesDirectory(t_tenant.getId());
            }
            StringUtil.toStringTerse(t_builder, "Service XML source",
                    new File(file, t_service.getId() + "cfg.xml").getCanonicalPath(),
                    t_nIndent);
        }
    }

    /**
     * Log tenant configuration file source
     *
     * @param t_cache
     *            The cache
     * @param t_tenant
     *            The tenant
     * @param t_builder
     *            The message builder
     * @param t_nIndent
     *            The indentation level
     * @throws IOException
     */
    public static void logTenantSource(OSPConfigurationCache t_cache, CFGOTenant t_tenant,
            LogMessageBuilder t_builder, int t_nIndent)
            throws IOException
    {
        if (t_builder.isLoggableTerse())
        {
            File file = t_tenant.getLocation();
            if (file == null)
            {
                file = t_cache.getCurrentConfigTenantDirectory(t_tenant.getId());
            }
            StringUtil.toStringTerse(t_builder, "Tenant XML source",
                    new File(file, "tenantcfg.xml").getCanonicalPath(), t_nIndent);
        }
    }

    /**
     * Log system configuration file source
     *
     * @param t_cache
     *            The cache
     * @param t_system
     *            The system
     * @param t_builder
     *            The message builder
     * @param t_nIndent
     *            The indentation level
     * @throws IOException
     */
    public static void logSystemSource(OSPConfigurationCache t_cache, CFGOOSP t_system,
            LogMessageBuilder t_builder, int t_nIndent)
            throws IOException
    {
        if (t_builder.isLoggableTerse())
        {
            File file = t_system.getLocation();
            if (file == null)
            {
                file = t_cache.getCurrentConfigDirectory();
            }
            StringUtil.toStringTerse(t_builder, "System XML source",
                    new File(file, "ospcfg.xml").getCanonicalPath(), t_nIndent);
        }
    }

    /**
     * Log bootstrap configuration file source
     *
     * @param t_cache
     *            The cache
     * @param t_bootstrap
     *            The bootstrap configuration
     * @param t_builder
     *            The message builder
     * @param t_nIndent
     *            The indentation level
     * @throws IOException
     */
    public static void logBootstrapSource(OSPConfigurationCache t_cache,
            CFGOBootstrap t_bootstrap,
            LogMessageBuilder t_builder, int t_nIndent)
            throws IOException
    {
        if (t_builder.isLoggableTerse())
        {
            File file = t_bootstrap.getLocation();
            if (file == null)
            {
                file = t_cache.getCurrentConfigDirectory();
            }
            StringUtil.toStringTerse(t_builder, "Bootstrap XML source",
                    new File(file, "bootstrapcfg.xml").getCanonicalPath(), t_nIndent);
        }
    }

    /**
     * Find an entry in Zip content
     *
     * @param t_content
     *            The Zip content
     * @param t_strEntry
     *            The path of the file to find
     * @param t_strZipRoot
     *            The Zip root directory used to construct paths
     * @return The entry if found, otherwise null
     * @throws CoreRequestException
     * @throws IOException
     */
    public static ZipEntry findEntryInZip(ZipContent t_content, String t_strEntry,
            String t_strZipRoot) throws CoreRequestException, IOException
    {
        return findEntryInZip(t_content, new File(t_strEntry), new File(t_strZipRoot));
    }

    /**
     * Find an entry in Zip content
     *
     * @param t_content
     *            The Zip content
     * @param t_fileEntry
     *            The file to find
     * @param t_fileZipRoot
     *            The Zip root directory used to construct paths
     * @return The entry if found, otherwise null
     * @throws CoreRequestException
     * @throws IOException
     */
    public static ZipEntry findEntryInZip(ZipContent t_content, File t_fileEntry,
            File t_fileZipRoot) throws CoreRequestException, IOException
    {
        for (ZipEntry entry : t_content.getEntries())
        {
            // Each entry name is resolved under the zip root before comparison. t_fileEntry should
            // be in the same form, for example canonical, or it will not match.
            if (FileUtil.comparePaths(t_fileEntry, new File(t_fileZipRoot, entry.getName()))
                    == 0)
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Find an entry in Zip content by file name
     *
     * @param t_content
     *            The Zip content
     * @param t_strEntry
     *            The entry file name
     * @return The entry if found, otherwise null
     */
    public static ZipEntry findEntryByName(ZipContent t_content, String t_strEntry)
    {
        for (ZipEntry entry : t_content.getEntries())
        {
            // Only the final name component is compared, so when several directories hold the same
            // name, the first entry in content order is returned.
            if (FileUtil
                    .comparePaths(t_strEntry, new File(entry.getName()).getName()) == 0)
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Write an entry from Zip content
     *
     * @param t_fileDest
     *            the destination file or directory
     * @param t_entry
     *            The entry
     * @param t_content
     *            The Zip content
     * @throws IOException
     *             A problem occurs accessing the file system
     */
    public static void writeZipEntry(File t_fileDest, ZipEntry t_entry, ZipContent t_content)
            throws IOException
    {
        if (!t_entry.isDirectory())
        {
            File parent = t_fileDest.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            {
                throw new IOException(
                        "Unable to create parent directory for: " + t_fileDest);
            }
            try (OutputStream os =
                    new BufferedOutputStream(new FileOutputStream(t_fileDest)))
            {
                FileUtil.readAll(os, t_content.getInputStream(t_entry));
            }
        }
        else
        {
            if (t_fileDest.exists())
            {
                if (!t_fileDest.isDirectory())
                {
                    throw new IOException(
                            "Unable to expand zip directory into non-directory " + t_fileDest);
                }
            }
            else if (!t_fileDest.mkdirs())
            {
                throw new IOException(
                        "Unable to create directory for zip directory expansion " + t_fileDest);
            }
            String strPath = FileUtil.normalizePath(t_entry.getName());
            Collection<ZipEntry> entries = new ArrayList<>();
            for (ZipEntry entry : t_content.getEntries())
            {
                String strPath2 = FileUtil.normalizePath(entry.getName());
                // Collects every entry strictly below this directory by prefix match on normalized
                // names. The directory entry itself is excluded so the recursion cannot loop on
                // it.
                if (!strPath.equals(strPath2) && strPath2.startsWith(strPath))
                {
                    entries.add(entry);
                }
            }
            for (ZipEntry entry : entries)
            {
                // Each nested path is the entry name with this directory's normalized prefix
                // removed. FileUtil.contains then rejects any result that would land outside
                // t_fileDest, such as a path climbing out through "..". That throws after earlier
                // entries are already written.
                String strPath2 = FileUtil.normalizePath(entry.getName()).substring(strPath.length());
                File fileDest2 = new File(t_fileDest, strPath2);
                if (FileUtil.contains(t_fileDest, fileDest2))
                {
                    writeZipEntry(fileDest2, entry, t_content);
                }
                else
                {
                    throw new IOException(
                            "Invalid relative path in zip data: " + entry.getName());
                }
            }
        }
    }

    /**
     * Get the Zip root of the specified content
     *
     * @param t_content
     *            The content
     * @param t_cache
     *            The cache
     * @return The root
     */
    public static File getZipRoot(ZipContent t_content, OSPConfigurationCache t_cache)
    {
        return getZipRoot(t_content, t_cache, t_cache.getConfigurationLocator().getContextDir());
    }

    /**
     * Get the Zip root of the specified content
     *
     * @param t_content
     *            The content
     * @param t_cache
     *            The cache
     * @param t_fileDefaultRoot
     *            The default root to use if one could not otherwise be determined from the Zip
     *            content
     * @return The root
     */
    public static File getZipRoot(ZipContent t_content, OSPConfigurationCache t_cache,
            File t_fileDefaultRoot)
    {
        String strWebInf = "WEB-INF/";
        String strWebInf2 = '/' + strWebInf;

        Set<ZipEntry> setSpecial = null;
        for (ZipEntry entry : t_content.getEntries())
        {
            // if WEB-INF is in the root of the zip, return the server root
            String strPath = FileUtil.normalizePath(entry.getName());
            // An entry directly under WEB-INF/ means the zip is already rooted at the server
            // context, so the default root applies at once.
            if (strPath.startsWith(strWebInf))
            {
                return t_fileDefaultRoot;
            }
            // check if special files were found
            if (strPath.contains(strWebInf2))
            {
                if (setSpecial == null)
                {
                    setSpecial = new TreeSet<>(ZIP_ENTRY_COMPARATOR);
                }
                setSpecial.add(entry);
            }
        }
        // if we don't know where to put contents (no special paths were found)
        if (setSpecial == null)
        {
            // No entry has WEB-INF below some prefix, so there is nothing to align with and the
            // default root is used.
            return t_fileDefaultRoot;
        }
        // map the path before WEB-INF by its segment count; the entry with most segments is used
        SortedMap<Integer, String> map = new TreeMap<>();
        StringBuilder builder = new StringBuilder(256);
        for (ZipEntry entry : setSpecial)
        {
            int nSeg = 0;
            builder.setLength(0);
            for (String strSegment : FileUtil.pathSegments(entry.getName()))
            {
                if ("WEB-INF".equals(strSegment))
                {
                    break;
                }
                if (nSeg > 0)
                {
                    builder.append('/');
                }
                builder.append(strSegment);
                ++nSeg;
            }
            // Entries with the same segment count overwrite each other, so for each depth the last
            // entry in comparator order wins. Only the deepest prefix is used below.
            map.put(nSeg, builder.toString());
        }
        // segment the path from the best entry
        List<String> segments = FileUtil.pathSegments(map.get(map.lastKey()));
        // iterate the segments from the back
        ListIterator<String> iter = segments.listIterator(segments.size());
        File dir = t_fileDefaultRoot;
        Comparator<String> comp = FileUtil.getPathSegmentComparator();
        // Matches the prefix segments from the end against the trailing directory names of the
        // default root, climbing one parent per match. For example, default root
        // /opt/srv/webapps/osp with prefix "webapps/osp" yields /opt/srv. Any mismatch means the
        // zip layout does not fit this server, and null is returned.
        while (iter.hasPrevious() && dir != null)
        {
            String strSeg = iter.previous();
            if (comp.compare(strSeg, dir.getName()) == 0)
            {
                dir = dir.getParentFile();
            }
            else
            {
                return null;
            }
        }
        // if there's more, they don't match
        if (iter.hasPrevious())
        {
            return null;
        }
        if (dir != null)
        {
            return dir;
        }
        // All segments matched but climbing left no parent, so the file system root is used.
        return new File("/");
    }

    /**
     * Backup and expand external files in zip content
     *
     * @param t_backup
     *            The existing backup, or null if a new backup is desired
     * @param t_entitySource
     *            The instance containing source external files, or null if none
     * @param t_entityDest
     *            The instance containing destination external files, or null if none
     * @param t_content
     *            The Zip content
     * @param t_fileRoot
     *            The root of external files within Zip content
     * @param t_builder
     *            The log message builder
     * @param t_nIndent
     *            The indentation level
     * @return The updated backup, which may be null if nothing was backed up or a new backup was
     *         not needed
     * @throws CoreRequestException
     * @throws IOException
     *             A problem occurs accessing the file system
     */
    public static FileBackup handleExternalFiles(FileBackup t_backup, HasExternalFile t_entitySource,
            HasExternalFile t_entityDest, ZipContent t_content, File t_fileRoot, LogMessageBuilder t_builder, int t_nIndent)
            throws CoreRequestException, IOException
    {
        Collection<? extends File> files =
                (t_entitySource != null) ? t_entitySource.getExternalFiles() :
                        Collections.<File> emptyList();
        if (t_entityDest != null)
        {
            // Source and destination files are merged into a set so a file listed by both is
            // handled once.
            Collection<File> merged = new HashSet<>(files);
            Collection<? extends File> other = t_entityDest.getExternalFiles();
            merged.addAll(other);
            files = merged;
        }
        ZipEntry entry;
        for (File file : files)
        {
            // normalize file reference
            file = file.getCanonicalFile();
            // find the corresponding zip entry for the destination
            entry = findEntryInZip(t_content, file, t_fileRoot);
            // if one was found
            if (entry != null)
            {
                // if the destination already exists
                if (file.exists())
                {
                    if (t_builder.isLoggableVerbose())
                    {
                        if (file.isDirectory())
                        {
                            StringUtil.toStringVerbose(t_builder, "Replacing directory with zip content",
                                    file, t_nIndent);
                        }
                        else
                        {
                            StringUtil.toStringVerbose(t_builder, "Replacing file with zip content",
                                    file, t_nIndent);
                        }
                    }
                    // construct the backup
                    if (t_backup == null)
                    {
                        t_backup = new FileBackup();
                    }
                    // The existing item is saved before writeZipEntry overwrites it, so the backup
                    // holds the prior content.
                    t_backup.backup(file);
                }
                // the destination does not already exist
                else
                {
                    if (entry.isDirectory())
                    {
                        StringUtil.toStringVerbose(t_builder, "Adding directory from zip content", file,
                                t_nIndent);
                    }
                    else
                    {
                        StringUtil.toStringVerbose(t_builder, "Adding file from zip content", file,
                                t_nIndent);
                    }
                    // register the new file for removal
                    if (t_backup == null)
                    {
                        t_backup = new FileBackup();
                    }
                    // A file that did not exist is registered so removing it undoes the expansion.
                    // The backup is created lazily, so null is returned when no existing or new
                    // item matched and none was passed in.
                    t_backup.registerForRemoval(file);
                }
                // write the destination
                writeZipEntry(file, entry, t_content);
            }
        }
        return t_backup;
    }

    /**
     * Construct a utility implementation of HasExternalFile wrapping a specified file
     *
     * @param t_file
     *            The file
     * @return The instance
     */
    public static HasExternalFile getExternalFileImpl(File t_file)
    {
        return new ExternalFilesImpl(t_file);
    }

    /**
     * An immutable implementation of HasExternalFile
     */
    private static final class ExternalFilesImpl implements HasExternalFile
    {
        private final Collection<? extends File> m_files;

        private ExternalFilesImpl(File t_file)
        {
            this(Collections.singleton(t_file));
        }

        private ExternalFilesImpl(Collection<? extends File> t_files)
        {
            m_files = t_files;
        }

        @Override
        public Collection<? extends File> getExternalFiles()
        {
            return m_files;
        }
    }

    /**
     * Determine whether a tenant's system administration capability is supported by the system and
     * tenant
     *
     * @param t_system
     *            The system
     * @param t_tenant
     *            The tenant
     * @return True if system administration is in a supported scope, otherwise false
     */
    public static boolean isTenantSysAdminSupplier(CFGOOSP t_system, OSPTenant t_tenant)
    {
        boolean fHasAuth = false;
        // Requires a running AuthService among the tenant's services, plus a system tenant config
        // whose admin scope is OSP. A missing tenant config gives false.
        for (OSPService service : t_tenant.getServices())
        {
            if (service instanceof AuthService)
            {
                fHasAuth = true;
                break;
            }
        }
        if (fHasAuth)
        {
            CFGOOSP.TenantConfig config = t_system.getTenantConfig(t_tenant.getId());
            if (config != null)
            {
                return config.getAdminScope() == CFGOOSP.AdminScope.OSP;
            }
        }
        return false;
    }

    /**
     * Determine whether a service configuration represents an authentication service
     *
     * @param t_tenant
     *            The tenant
     * @param t_service
     *            The service
     * @return True if the service represents an authentication service, otherwise false
     * @throws CoreRequestException
     *             The service class cannot be loaded for inspection
     */
    public static boolean isAuthService(CFGOTenant t_tenant, CFGOService t_service)
            throws CoreRequestException
    {
        try
        {
            ClassUtil.getClassFromName(t_tenant.getClassLoader(), t_tenant, t_service.getJavaClass(),
                    AuthService.class);
            // getClassFromName signals a class not assignable to AuthService with
            // CoreClassAssignmentException, which means not an auth service. A load failure is
            // reported as invalid input.
            return true;
        }
        catch (CoreClassAssignmentException e)
        {
            return false;
        }
        catch (CoreReflectionException e)
        {
            throw new CoreRequestException(
                    "Unable load service class to determine if service is an authentication service",
                    XdasOutcome.XDAS_OUT_INVALID_INPUT, e);
        }
    }

    /**
     * Create directories represented by a path, if needed, and register the first missing directory
     * for removal if a backup is supplied
     *
     * @param t_path
     *            The path
     * @param t_backup
     *            The backup, or null if one is not required
     */
    public static void mkdirs(File t_path, FileBackup t_backup)
            throws IOException
    {
        List<String> segments = FileUtil.pathSegments(t_path);
        File dir = null;
        boolean fBackupCompleted = false;
        for (String strSeg : segments)
        {
            if (dir == null)
            {
                dir = new File(strSeg);
            }
            else
            {
                dir = new File(dir, strSeg);
            }
            // An existing directory segment is reused. An existing non-directory segment stops
            // creation with an IOException.
            if (dir.exists())
            {
                if (!dir.isDirectory())
                {
                    throw new IOException(
                            "Directory cannot be created; non-directory of same name exists: " + dir);
                }
            }
            else if (dir.mkdir())
            {
                if (t_backup != null && !fBackupCompleted)
                {
                    // Only the first directory actually created is registered, because every
                    // deeper one created in this call lies beneath it.
                    t_backup.registerForRemoval(dir);
                    fBackupCompleted = true;
                }
            }
            else
            {
                throw new IOException("Unable to create directory: " + dir);
            }
        }
    }

    /**
     * Copy extracted zip content to local file system
     *
     * @param t_destination
     *            The destination
     * @param t_backup
     *            The backup, or null if it is not required to obtain existing items
     * @param t_content
     *            The zip content
     * @param t_filter
     *            The filter to apply to zip entries, or null if all entries are to be processed
     * @param t_builder
     *            The log message builder
     * @param t_nIndent
     *            The indentation level
     * @throws IOException
     *             A file cannot be written
     */
    public static void unzip(File t_destination, FileBackup t_backup, ZipContent t_content,
            ZipEntryFilter t_filter, LogMessageBuilder t_builder, int t_nIndent)
            throws IOException
    {
        // The destination is created if missing. An existing non-directory there is an error.
        if (!t_destination.isDirectory())
        {
            if (t_destination.exists())
            {
                throw new IOException("Destination is not a directory: " + t_destination);
            }
            if (!t_destination.mkdirs())
            {
                throw new IOException("Unable to create destination: " + t_destination);
            }
        }
        for (ZipEntry entry : t_content.getEntries())
        {
            // With no filter every entry is processed. Rejected entries are only logged.
            if (t_filter != null && !t_filter.accept(entry))
            {
                StringUtil.toStringVerbose(t_builder, "Ignoring", entry.getName(), t_nIndent);
                continue;
            }
            File file = new File(t_destination, entry.getName());
            // Entries whose resolved path falls outside the destination are rejected. Entries
            // processed before such an entry stay written.
            if (FileUtil.contains(t_destination, file))
            {
                // With a backup, existing items are saved before being overwritten and new ones
                // are registered for removal. Without one, nothing is recorded.
                if (file.exists())
                {
                    if (t_backup != null)
                    {
                        t_backup.backup(file);
                    }
                }
                else if (t_backup != null)
                {
                    // register the new file for removal
                    t_backup.registerForRemoval(file);
                }
                if (entry.isDirectory())
                {
                    StringUtil.toStringVerbose(t_builder, "Creating", file, t_nIndent);
                    if (!file.isDirectory() && !file.mkdirs())
                    {
                        throw new IOException("Unable to create directory: " + file);
                    }
                }
                else
                {
                    StringUtil.toStringVerbose(t_builder, "Writing ", file, t_nIndent);
                    // Parent directories are created on demand, so directory entries need not
                    // precede the files inside them.
                    File parent = file.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs())
                    {
                        throw new IOException(
                                "Unable to create parent directory for: " + file);
                    }
                    InputStream is = t_content.getInputStream(entry);
                    try (OutputStream os =
                            new BufferedOutputStream(new FileOutputStream(file)))
                    {
                        FileUtil.readAll(os, is);
                    }
                }
            }
            else
            {
                throw new IOException("Invalid relative path in zip file: " + entry.getName());
            }
        }
    }

    /**
     * Get a tenant JAR file that may be associated with the tenant
     *
     * @param t_dm
     *            The configuration cache
     * @param t_entity
     *            The configuration associated with the tenant
     * @param t_tenant
     *            The tenant
     * @return The JAR file, or null if one could not be found/is not applicable
     */
    public static File getTenantJar(OSPConfigurationCache t_dm, SystemConfiguration t_entity, CFGOTenant t_tenant)
    {
        // get the external reference and check it for a JAR file reference.
        CFGOReference extRef = t_entity.getSystem()
                .getExternalReference(t_tenant.getId(), ReferenceType.TENANT);

        String strJarFile;
        // A "configFile" value on the tenant's external reference wins. A relative value resolves
        // against the system configuration location, or the current configuration directory if
        // that is unset. The file is returned whether or not it exists.
        if (extRef != null && StringUtil.isDefined(strJarFile = extRef.getNamedValues().get("configFile")))
        {
            File file = new File(strJarFile);
            if (!file.isAbsolute())
            {
                File fileBase = t_entity.getSystem().getLocation();
                if (fileBase == null)
                {
                    fileBase = t_dm.getCurrentConfigDirectory();
                }
                file = new File(fileBase, strJarFile);
            }
            return file;
        }

        // on an external FILE source without a configDir reference, use the external context file
        if (t_dm.getConfigurationLocator().getSource() == ConfigurationLocator.ConfigurationSource.EXTERNAL
                && t_dm.getConfigurationLocator().getExternalSource() == ExternalResourcesSupport.ExternalSource.FILE
                && (extRef == null || !StringUtil.isDefined(extRef.getNamedValues().get("configDir"))))
        {
            // This applies only for an external FILE configuration source and only when no
            // "configDir" value is set.
            return ExternalResourcesSupportFactory.getExternalContextFile();
        }

        return null;
    }

    /**
     * Check for the presence of system configuration in zip content
     *
     * @param content
     *            The content
     * @return True if system configuration files were found, false otherwise
     */
    public static boolean hasSystemConfig(ZipContent content)
    {
        String strConfigPath = SystemHandlerUtil.getSystemConfigZipPath() + "ospcfg.xml";
        for (ZipEntry entry : content.getEntries())
        {
            // calculate local paths for comparison
            String strPath = FileUtil.normalizePath(entry.getName());
            // The match is by suffix, so the system configuration is found under any prefix the
            // zip places before WEB-INF.
            if (strPath.endsWith(strConfigPath))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Given an absolute path that contains a WEB-INF path segment sequence, create a relative path
     * starting from the WEB-INF path segment
     *
     * @param t_path
     *            The absolute path
     * @return The relative path
     */
    private static String makeRelativeAndPlatformIndependent(File t_path)
    {
        String strAbsPath = t_path.getAbsolutePath(); // expect WEB-INF to be in this path
        // The path must contain "WEB-INF", or indexOf returns -1 and substring throws. Everything
        // before the first occurrence is dropped. For example "/work/WEB-INF/conf" becomes
        // "WEB-INF/conf/". If the working directory itself contains "WEB-INF", the cut happens
        // there.
        String strRelPath = makePlatformIndependent(
                strAbsPath.substring(strAbsPath.indexOf("WEB-INF")));
        if (!strRelPath.endsWith("/"))
        {
            strRelPath += '/';
        }
        return strRelPath;
    }

}
