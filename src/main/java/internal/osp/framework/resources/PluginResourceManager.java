package internal.osp.framework.resources;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.ServiceLoader;

/**
 * Provides an abstraction in finding and copying files from the plugin classloader, specifically
 * client defined components to an OSP {@link File} using the {@link PluginResourceFactory}
 * service.
 */
public abstract class PluginResourceManager {

    /**
     * Creates a {@link PluginResourceManager} using <code>baseDir</code> as the OSP directory and
     * <code>dir</code> a target subdirectory under <code>baseDir</code>; {@link #loadFiles()} copies all files from the
     * plugin classloader into <code>baseDir</code>/<code>dir</code>.
     *
     * <p>e.g.</p>
     * <code>PluginResourceManager rm = PluginResourceManager.getInstance(new File("/osp"), "WEB-INF/endpoints", pluginClassLoader)</code>
     * <code>rm.loadFiles()</code> writes all files found on <code>pluginClassLoader</code> into <code>/osp/WEB-INF/endpoints</code>
     * and returns the top level directories written under that destination.
     *
     * @param baseDir the OSP File root.
     * @param dir target directory in OSP for dropping the files.
     * @param classLoader the plugin context.
     * @return a concrete {@link PluginResourceManager}; never <code>null</code>.
     */
    public static PluginResourceManager getInstance(File baseDir, String dir, ClassLoader classLoader) {
        return new PluginResourceManagerImpl(baseDir, dir, classLoader);
    }

    /**
     *
     * @return a possibly empty collection ({@link java.util.Collections#emptyList()}) of {@link File}; never <code>null</code>.
     */
    public abstract Collection<? extends File>  loadFiles() throws IOException;

    private static class PluginResourceManagerImpl extends PluginResourceManager {

        private final File m_baseDir;

        private final String m_dir;

        private final ClassLoader m_classLoader;

        PluginResourceManagerImpl(final File baseDir, final String dir, ClassLoader classLoader) {
            m_baseDir = baseDir;
            m_dir = dir;
            m_classLoader = classLoader;
        }

        protected File getBaseDir() {
            return m_baseDir;
        }

        protected String getDir() {
            return m_dir;
        }

        protected ClassLoader getClassLoader() {
            return m_classLoader;
        }

        protected Collection<? extends PluginResourceFactory.FileInfo> getFiles() {
            // Providers are discovered through the plugin class loader, so they come from that
            // loader's META-INF/services entries.
            ServiceLoader<PluginResourceFactory> sl = ServiceLoader.load(PluginResourceFactory.class, getClassLoader());
            Collection<PluginResourceFactory.FileInfo> files = new ArrayList<>();
            for (PluginResourceFactory provider : sl) {
                // Only providers defined by exactly this loader are kept. Ones visible through a
                // parent loader are skipped, as are bootstrap classes with a null loader.
                if (provider.getClass().getClassLoader() != null &&
                        provider.getClass().getClassLoader().equals(getClassLoader())) {
                    for (PluginResourceFactory.FileInfo fi : provider.getFiles()) {
                        files.add(fi);
                    }
                }
            }
            return files;
        }

        @Override
        public Collection<? extends File> loadFiles() throws IOException {
            Collection<? extends PluginResourceFactory.FileInfo> pluginFiles = getFiles();
            // Nothing is created on disk when no provider supplies files.
            if (!CollectionUtil.isEmpty(pluginFiles)) {
                File dest = new File(getBaseDir(), getDir());

                boolean exists = dest.exists();

                if (exists && !dest.isDirectory()) {
                    throw new IllegalArgumentException("Destination is not a directory: " + dest);
                }
                if (!exists && !dest.mkdirs()) {
                    throw new IOException("Unable to create destination " + dest);
                }

                // A set, because several files under the same top-level subdirectory report that
                // directory only once.
                Collection<File> files = new HashSet<>();
                for (PluginResourceFactory.FileInfo fi : pluginFiles) {
                    File f = new File(dest, fi.getName());
                    File parent = f.getParentFile();
                    // Names with subdirectories need their intermediate directories created first.
                    if (!parent.equals(dest)) {
                        if (!parent.exists() && !parent.mkdirs()) {
                            throw new IOException("Unable to create destination " + parent + " for " + f.getName());
                        }
                    }

                    try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(f))) {
                        // Closing the wrapper also closes the provider's stream.
                        try (InputStream inputStream = new BufferedInputStream(fi.getInputStream())) {
                            FileUtil.readAll(outputStream, inputStream);
                            outputStream.flush();
                        }
                        // add the top level parent only
                        if (parent.equals(dest)) {
                            parent = f;
                        }
                        while(!parent.getParentFile().equals(dest) ) {
                            parent = parent.getParentFile();
                        }
                        files.add(parent);
                    } catch(final IOException ioe) {
                        // An existing file at the same path is overwritten. A failure stops the
                        // copy, leaving files already written in place.
                        throw new IOException("Error writing " + f, ioe);
                    }
                }
                return files;
            } else {
                return Collections.emptyList();
            }
        }
    }

}
