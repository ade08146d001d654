package internal.osp.framework.servlet;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.servlet.ServletConfig;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletException;
import internal.osp.servlet.ServletRegistration;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * Organization Service Platform
 * External resources support
 *
 */

public interface ExternalResourcesSupport
{
    /**
     * Property for the external context directory.
     */
    static public final String PROP_EXT_CONTEXT_DIR =
            "internal.osp.framework.ext-context-dir";

    /**
     * Property defining the file containing the definition of the external context.
     */
    static public final String PROP_EXT_CONTEXT_FILE =
            "internal.osp.framework.ext-context-file";


    // Supporting classes ------------------------------------------------------

    /**
     * External source specifier
     */
    public enum  ExternalSource
    {
        INVALID,
        FILE,
        DIRECTORY
    }


    /**
     * External resource root descriptor. External resources can reside
     * over multiple directories.
     */
    public class  ResourceDescriptor  implements HasBuildString
    {

        /** context path root */
        private final String  m_contextPathRoot;

        /** directory roots */
        private final Collection<? extends File>  m_directoryRoots;


        // Constructor ---------------------------------------------------------

        /**
         * Constructor
         *
         * @param contextPathRoot  context path root
         * @param directoryRoots   directory roots
         */
        public ResourceDescriptor(final String contextPathRoot,
                                  final Collection<? extends File> directoryRoots)
        {
            // Both values are kept as passed, not copied; the directory collection stays shared
            // with the caller, and changing it later changes equals and hashCode.
            m_contextPathRoot = contextPathRoot;
            m_directoryRoots = directoryRoots;
        }


        // Accessors -----------------------------------------------------------

        /** gets the context path */
        public String  getContextPathRoot() { return m_contextPathRoot; }


        /**
         * gets the directory roots where external resources can reside
         */
        public Collection<? extends File>  getDirectoryRoots() { return m_directoryRoots; }


        // Object support ------------------------------------------------------

        @Override
        public int  hashCode()
        {
            // Hashes the same two fields equals compares, context path first; if the two methods
            // drift apart, hash-based collections lose descriptors.
            return HashCodeUtil.hash(HashCodeUtil.hash(0, getContextPathRoot()), getDirectoryRoots());
        }

        @Override
        public boolean  equals(final Object o)
        {
            if (this == o)
                return true;
            // An instanceof test rather than a class comparison, so a subclass instance can
            // compare equal to a plain descriptor.
            if (o instanceof ResourceDescriptor)
            {
                // Equal only when both the context path and the directory roots match.
                return
                    (StringUtil.areReferencesEqual(getContextPathRoot(), ((ResourceDescriptor)o).getContextPathRoot())  &&
                     CollectionUtil.equals(getDirectoryRoots(), ((ResourceDescriptor)o).getDirectoryRoots()));
            }
            return false;
        }

        @Override
        public StringBuilder  buildString(final StringBuilder sb, final int indent)
        {
            // The class name is written at the given indent and each field one level deeper, so
            // nested output lines up under its owner.
            StringUtil.toStringSimpleClass(sb, this, indent);

            StringUtil.toString(sb, "Context path", getContextPathRoot(), indent+1);
            StringUtil.toString(sb, "Directory paths", getDirectoryRoots(), indent+1);

            // Returns the builder it was given, so callers can keep appending to it.
            return sb;
        }

        @Override
        public final String  toString()
        {
            // Final, so subclasses change the text only through buildString; top-level output
            // starts at indent 0.
            return buildString(new StringBuilder(), 0).toString();
        }
    }
    

    /**
     * Interface for reload parameters
     */
    interface ContextReloadParameters
    {
        /** delay */
        long  getDelay();

        /** completion wait */
        long  getCompletionWait();
    }

    
    // Method interface --------------------------------------------------------

    /**
     * Processes the provided servlet configuration along with
     * any external resources.
     *
     * @param config     servlet configuration
     * @param resources  external resources
     *
     * @return (possibly) updated servlet configuration
     *
     * @exception ServletException if processing the configuration failed
     */
    public ServletConfig  processServletConfig(final ServletConfig config,
                                               final Collection<? extends ResourceDescriptor> resources)
        throws ServletException;


    /**
     * Registers the default servlet along with any external resources.
     *
     * @param servletName     servlet name
     * @param servletContext  servlet context
     * @param resources       external resources
     *
     * @return servlet registration
     *
     * @exception IllegalStateException if the servlet could not be registered
     */
    public ServletRegistration.Dynamic  registerDefaultServlet(final String servletName,
                                                               final ServletContext servletContext,
                                                               final Collection<? extends ResourceDescriptor> resources)
        throws IllegalStateException;


    /**
     * Registers the JSP servlet along with any external resources.
     *
     * @param servletName     servlet name
     * @param servletContext  servlet context
     * @param resources       external resources
     *
     * @return servlet registration
     *
     * @exception IllegalStateException if the servlet could not be registered
     */
    public ServletRegistration.Dynamic  registerJspServlet(final String servletName,
                                                           final ServletContext servletContext,
                                                           final Collection<? extends ResourceDescriptor> resources)
        throws IllegalStateException;
    

    /**
     * Gets the current "common" class loader
     *
     * @return class loader
     */
    public ClassLoader  getCommonClassLoader();


    /**
     * Gets the certificate bundle from the request
     *
     * @param  request  request
     *
     * @return certificate bundle
     */
    public X509Certificate[]  getTLSClientCertificates(final HttpServletRequest request);


    /**
     * Gets the containers configuration directory.
     *
     * @return configuration directory
     */
    public File  getConfDir();


    /**
     * Gets the containers log directory
     *
     * @return log directory
     */
    public File  getLogDir();


    /**
     * Gets the container interfaces defined in the container configuration.
     *
     * @param servletContext  servlet context
     *
     * @return collection of configured interfaces
     */
    public Collection<? extends CFGOHTTPInterface>  getContainerInterfaces
        (final ServletContext servletContext);


    /**
     * Make request to reload webapp context.
     *
     * @param parameters  reload parameters
     *
     * @exception UnsupportedOperationException if context reload is not supported
     */
    public void  reloadWebappContext
        (final ContextReloadParameters parameters)
        throws UnsupportedOperationException;
    
}
