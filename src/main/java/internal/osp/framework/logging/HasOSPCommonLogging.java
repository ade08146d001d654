/*
 * Lets an implementing object expose its OSPCommonLogger through getLogging.
 */
package internal.osp.framework.logging;

public interface HasOSPCommonLogging
{
    OSPCommonLogger getLogging();
}
