package internal.osp.framework.config;

import internal.osp.framework.configuration.PasswordLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Adapts a custom properties loader that does not implement {@link PasswordLoader} but has a public
 * <code>getPassword(String)</code> method returning <code>char[]</code> or <code>String</code>.
 */
public class PasswordLoaderAdapter
implements PasswordLoader
{
    private final Object m_loader;
    private final Method m_method;

    /**
     * @param loader The loader instance.
     * @throws NoSuchMethodException If the loader has no public <code>getPassword(String)</code> method returning
     *         <code>char[]</code> or <code>String</code>.
     */
    public PasswordLoaderAdapter(final Object loader) throws NoSuchMethodException
    {
        // getMethod finds only public methods, inherited ones included. Its NoSuchMethodException
        // passes to the caller unchanged.
        final Method method = loader.getClass().getMethod("getPassword", String.class);

        // Other return types are refused here, so getPassword can cast the result without a check.
        if (method.getReturnType() != char[].class && method.getReturnType() != String.class)
        {
            throw new NoSuchMethodException(loader.getClass().getName()
                + ".getPassword(String) returns neither char[] nor String");
        }
        m_loader = loader;
        m_method = method;
    }

    /**
     * @param label The password label (property name).
     * @return The password, or null.
     * @throws IllegalStateException If the loader method fails.
     */
    @Override
    public char[] getPassword(final String label)
    {
        final Object pw;

        try
        {
            pw = m_method.invoke(m_loader, label);
        }
        catch (final InvocationTargetException e)
        {
            // The loader's own exception becomes the cause rather than the reflection wrapper.
            throw new IllegalStateException("Password loader " + m_loader.getClass().getName() + " failed", e.getCause());
        }
        catch (final IllegalAccessException e)
        {
            throw new IllegalStateException("Password loader " + m_loader.getClass().getName() + " is not accessible", e);
        }
        if (pw instanceof String)
        {
            return ((String)pw).toCharArray();
        }
        // Given the constructor's return-type check, only char[] or null reaches here. A null
        // result is returned as null.
        return (char[])pw;
    }
}
