package internal.osp.framework.system.tenant;

import internal.atlaslite.jcce.io.file.FilePathBuilder;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.osp.framework.config.OSPConfigurationCache;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Factory for creating {@link ClassLoader} instances for tenants
 */
public abstract class TenantClassLoaderFactory
{
	/**
	 * Returns a factory instance
	 * 
	 * @param cache a cache with loaded system configuration
	 * @return the factory implementation
	 */
	public static TenantClassLoaderFactory getInstance(OSPConfigurationCache cache)
	{
		// A new factory is built on every call and nothing is cached here;
		// TenantClassLoaderSupplier keeps the loaders.
		return new FactoryImpl(cache);
	}
	
	/**
	 * Returns a {@link ClassLoader} for the tenant specified by name 
	 * 
	 * @param tenant the tenant name
	 * @param defaultClassLoader the parent class loader
	 * @return class loader implementation 
	 */
	public abstract ClassLoader getClassLoader(String tenant, ClassLoader defaultClassLoader);
	
	private static class FactoryImpl extends TenantClassLoaderFactory
	{
		private final OSPConfigurationCache m_configuration;
		
		/**
		 * Constructs instance backed with system configuration
		 * 
		 * @param configuration system configuration 
		 */
		FactoryImpl(OSPConfigurationCache configuration)
		{
			m_configuration = configuration;
		}
		
		/**
		 * Returns the system configuration cache
		 * 
		 * @return the configuration cache
		 */
		protected OSPConfigurationCache getConfiguration()
		{
			return m_configuration;
		}
		
		/* (non-Javadoc)
		 * @see internal.osp.framework.system.tenant.TenantClassLoaderFactory#getClassLoader(java.lang.String, java.lang.ClassLoader) 
		 */
		@Override
		public ClassLoader getClassLoader(String tenant, ClassLoader parent)
		{
			// What we are going to return if failed to build anything alternative
			ClassLoader result = parent;
			
			// extensions from the configuration context directory, then from the tenant base directory
			File contextDir = getConfiguration().getConfigurationLocator().getContextDir();
			// The context directory loader becomes the parent of the tenant directory loader; with
			// parent-first delegation, classes in the context jars win over same-named classes in
			// the tenant jars.
			if (contextDir != null)
			{
				URL[] extFiles = getExtFiles(contextDir, tenant);
				if (!ArrayUtil.isEmpty(extFiles))
				{
					// A loader is only added when jars were found; with none found anywhere, the
					// parent itself is returned.
					result = new URLClassLoader(extFiles, result);
				}
			}
			File tenantDir = getConfiguration().getTenantBaseDir(tenant);
			if (tenantDir != null)
			{
				// Skipped when both directories are the same, so the same jars are not loaded by
				// two stacked loaders.
				if (!tenantDir.equals(contextDir))
				{
					URL[] extFiles = getExtFiles(tenantDir, tenant);
					if (!ArrayUtil.isEmpty(extFiles))
					{
						result = new URLClassLoader(extFiles, result);
					}
				}
			}

			return result; 
		}
		
		/**
		 * Looks up the WEB-INF/lib folder and its tenant sub folder for extensions
		 * 
		 * @param baseDir the base folder
		 * @param tenant folder
		 * @return list of extensions
		 */
		private URL[] getExtFiles(File baseDir, String tenant)
		{
			Collection <URL> files = new LinkedList <URL>();

			FilePathBuilder webInf = new FilePathBuilder(baseDir).append("WEB-INF");
			if (webInf.toAbsoluteFile().isDirectory())
			{
				File root = webInf.append("lib").toAbsoluteFile();
				if (root.isDirectory())
				{
					JarFilter jFilter = new JarFilter();
					
					File[] jars = root.listFiles(jFilter);
					for (File jar : jars)
					{
						try
						{
							// A jar whose URL cannot be built is left out without notice.
							files.add(jar.toURI().toURL());
						}
						catch (MalformedURLException noop) {}
					}
					
					// The tenant folder is only searched when the lib folder exists.
					root = webInf.append(tenant).toAbsoluteFile();
					
					if (root.isDirectory())
					{
						 jars = root.listFiles(jFilter);
						for (File jar : jars)
						{
							try
							{
								files.add(jar.toURI().toURL());
							}
							catch (MalformedURLException noop) {}
						}
					}
				}
			}
			
			return files.toArray(new URL[files.size()]);
		}
	}
	
	/**
	 * Jar file filter that only allows jar files as an input
	 */
	public static class JarFilter implements FileFilter
	{
		/* (non-Javadoc)
		 * @see java.io.FileFilter#accept(java.io.File) 
		 */
		@Override
		public boolean accept(File pathname)
		{
			// The suffix check is case sensitive, so "x.JAR" is rejected; unreadable files are
			// rejected too.
			return pathname.canRead() && pathname.getName().endsWith(".jar");
		}
	}
}
