package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.enumerations.TernaryValue;

/**
 * Exposes a three-state debug flag.
 */
public interface HasDebugSetting
{
    /**
     * A TernaryValue, so a third state beside true and false can be kept.
     */
    TernaryValue getDebug();
}
