/*
 * Authorization provider that can also render an error page for an NcacFault through a
 * UIResponder.
 */
package internal.osp.framework.authentication;

import internal.osp.common.ncac.NcacFault;
import internal.osp.framework.UIResponder;

public interface AuthService extends AuthProvider
{
    public final static String PROP_AUTH_SERVICE = "AuthService";

    void errorPage(UIResponder responder, NcacFault fault);

}
