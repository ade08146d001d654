/*
 * Declares a writable and readable file location for an object.
 */
package internal.osp.framework.configuration;

import java.io.File;

public interface HasFileLocation
{
	public void setLocation(File p_file);

	public File getLocation();
}
