package internal.osp.framework.authentication;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.osp.framework.roles.OSPRole;

import java.util.Collection;

/**
 * Implementations return a subset of the supplied roles that the holder of the given NC-AC string
 * is granted.
 */
public interface AuthProvider
{
    /**
     * Attempts to authorize an user with CAC, roles and attributes. 
     * 
     * @param cac The NC-AC string to validate
     * @param roles, roles retrieved from the application.
     * 
     * @return The authorized roles from input roles.
     */
    Collection<? extends OSPRole> authorize(String cac, Collection<? extends OSPRole> roles) throws CoreRequestException;
}
