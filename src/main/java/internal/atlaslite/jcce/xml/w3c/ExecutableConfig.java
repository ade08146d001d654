package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.validation.HasValidation;

/**
 * The configuration of a runtime plug-in (service, log driver, storage provider) that names its implementation
 * and can be disabled.
 */
public interface ExecutableConfig extends CanAppend, HasId, HasDisplayName, HasBuildString, HasValidation, HasLoggableName, HasIsEnabled
{
    /**
     * @return the fully qualified name of the implementation class
     */
    String getJavaClass();
}
