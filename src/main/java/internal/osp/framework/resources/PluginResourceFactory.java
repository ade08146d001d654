package internal.osp.framework.resources;

import java.io.InputStream;
import java.util.Collection;

/**
 * A {@link PluginResourceFactory} provides access to resource files needed by a plugin.
 *
 */
public interface PluginResourceFactory {

    /**
     * Gets the collection of {@link FileInfo} for the resources
     * required by the implementing plugin.
     * <p>
     * @return a possibly empty Collection ({@link java.util.Collections#emptyList()}) of {@link FileInfo}; never <code>null</code>.
     */
    public Collection<? extends FileInfo> getFiles();

    /**
     * The name is a path relative to the destination directory and may contain subdirectories. The
     * stream is read once and closed by the copier.
     */
    public static class FileInfo {

        private final String m_name;

        private final InputStream m_inputStream;

        public FileInfo(String name, InputStream inputStream) {
            m_name = name;
            m_inputStream = inputStream;
        }

        public String getName() {
            return m_name;
        }

        public InputStream getInputStream() {
            return m_inputStream;
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
