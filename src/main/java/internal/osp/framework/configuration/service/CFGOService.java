package internal.osp.framework.configuration.service;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.markup.Markupable;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.ExecutableConfig;
import internal.atlaslite.jcce.xml.w3c.HasDebugSetting;
import internal.osp.framework.configuration.HasExternalFile;
import internal.osp.framework.configuration.HasFileLocation;
import internal.osp.framework.configuration.HasValidationOptions;
import internal.osp.framework.configuration.schema.HasXmlSource;
import internal.osp.framework.configuration.schema.base.HasReferenceValidation;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

//==============================================================================
/**
 * <p>
 * Defines the core contract for a Service plug-in object.
 *
 */
public interface CFGOService extends ExecutableConfig, HasDebugSetting, HasReferenceValidation,
    Markupable, HasXmlSource, HasFileLocation, HasExternalFile, HasValidationOptions
{
    /**
     * Optional method allowing configuration to explicitly indicate which objects
     * require special support for ATG Cluster Upgrade.
     */
    public default boolean isClusterUpgrade()
    {
        // Returns false unless an implementation overrides it, so only services that opt in are
        // treated as needing cluster upgrade support.
        return false;
    }


    /**
     * {@inheritDoc}
     *
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public default void validate(ReferenceResolver p_resolver, ValidationMessages p_messages)
    {
    }   // End of validate().


    /**
     * Set the debug setting of this service.
     *
     * @param p_debug the debug setting.
     */
    public void setDebug(TernaryValue p_debug);


    /**
     * Optional method for use by Auto-Enablement.
     *
     * @param p_enabled true to enable this service, false to disable it.
     *
     * @see #setDebug(TernaryValue)
     */
    public void setEnabled(boolean p_enabled);


    /**
     * {@inheritDoc}
     *
     * <p>
     * By default, there are no external files to return.
     */
    @Override
    public default Collection<? extends File> getExternalFiles()
    {
        // The returned list is the shared immutable empty list, so callers must not add to it.
        // Implementations that own external files override this.
        return Collections.emptyList();
    }

}   // End interface CFGOService.
