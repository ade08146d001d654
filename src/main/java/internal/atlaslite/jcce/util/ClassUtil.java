package internal.atlaslite.jcce.util;

import internal.atlaslite.jcce.exception.CoreClassAssignmentException;
import internal.atlaslite.jcce.exception.CoreReflectionException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Class loading helpers.
 */
public final class ClassUtil
{
    private ClassUtil()
    {
    }

    /**
     * Loads a class and checks that it can be assigned to an expected type.
     *
     * @param loader    The class loader to use; null for this class's loader.
     * @param requester The object on whose behalf the class is loaded, named in messages; may be null.
     * @param className The name of the class.
     * @param expected  The type the class must be assignable to; null for any.
     * @return The class.
     * @throws CoreClassAssignmentException If the class is not assignable to {@code expected}.
     * @throws CoreReflectionException      If the class cannot be loaded.
     */
    public static Class<?> getClassFromName(final ClassLoader loader, final Object requester, final String className,
                                            final Class<?> expected)
        throws CoreReflectionException
    {
        // Appended to every message below. It is empty when there is no requester.
        String forWhom = (requester == null) ? "" : " for " + requester;
        // Blank names fail here rather than as a class that cannot be found.
        if ((className == null) || className.trim().isEmpty())
        {
            throw new CoreReflectionException("No class name given" + forWhom);
        }
        Class<?> clz;
        try
        {
            // The name is trimmed. Passing true runs static initializers now, so a failing
            // initializer surfaces in this call.
            clz = Class.forName(className.trim(), true, (loader != null) ? loader : ClassUtil.class.getClassLoader());
        }
        catch (ClassNotFoundException | LinkageError e)
        {
            // LinkageError covers failures while loading or initializing, e.g.
            // ExceptionInInitializerError. All of these come out as CoreReflectionException.
            throw new CoreReflectionException("Cannot load class " + className + forWhom + ": " + e, e);
        }
        // The check runs after loading, so a rejected class has already been initialized.
        if ((expected != null) && !expected.isAssignableFrom(clz))
        {
            throw new CoreClassAssignmentException("Class " + clz.getName() + forWhom + " is not a "
                                                   + expected.getName());
        }
        return clz;
    }

    /**
     * Loads a class with the thread's context class loader (or this class's loader) and checks its type.
     *
     * @see #getClassFromName(ClassLoader, Object, String, Class)
     */
    public static Class<?> getClassFromName(final String className, final Class<?> expected)
        throws CoreReflectionException
    {
        // The context loader may be null. The other overload then falls back to this class's
        // loader.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return getClassFromName(loader, null, className, expected);
    }

    /**
     * @param resourceUrl The URL of a resource, e.g. "jar:file:/a/b.jar!/META-INF/MANIFEST.MF".
     * @return The jar file holding the resource, or null if the URL does not name a local jar.
     */
    public static File getJar(final URL resourceUrl)
    {
        if ((resourceUrl == null) || !"jar".equalsIgnoreCase(resourceUrl.getProtocol()))
        {
            return null;
        }
        // For "jar:file:/a/b.jar!/x", getFile gives "file:/a/b.jar!/x". Everything from "!/" on is
        // cut.
        String spec = resourceUrl.getFile();
        int sep = spec.indexOf("!/");
        if (sep >= 0)
        {
            spec = spec.substring(0, sep);
        }
        try
        {
            URL jarUrl = new URL(spec);
            // Only jars on the local file system are returned. toURI decodes escapes such as %20
            // in the path.
            return "file".equalsIgnoreCase(jarUrl.getProtocol()) ? new File(jarUrl.toURI()) : null;
        }
        catch (MalformedURLException | URISyntaxException | IllegalArgumentException e)
        {
            // A URL that cannot become a File yields null rather than an exception.
            return null;
        }
    }
}
