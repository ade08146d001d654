package internal.atlaslite.jcce.xml.w3c;

import org.w3c.dom.Element;

/**
 * A plug-in configuration factory, found through {@link java.util.ServiceLoader} under a sub-interface
 * (e.g. a service, log driver or storage factory interface).
 *
 * @param <T> the configuration type
 */
public interface ExecutableFactory<T extends ExecutableConfig>
{
    /**
     * @return true when this factory builds the configuration held by e
     */
    boolean canCreate(Element e);

    /**
     * @return the configuration held by e, or null when this factory does not build it
     */
    T newExecutable(Element e);
}
