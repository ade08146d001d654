package internal.osp.framework.configuration;

import java.io.File;
import java.util.Collection;

/**
 * A configuration that depends on files outside its own configuration file (keystores, properties files, ...).
 */
public interface HasExternalFile
{
    /**
     * @return The external files (absolute, or relative to the configuration location); never null.
     */
    Collection<? extends File> getExternalFiles();
}
