package internal.atlaslite.jcce.jose;

import internal.atlaslite.jcce.jw.JWBody;
import internal.atlaslite.jcce.jw.JWValidationException;

import java.security.Key;

/**
 * Chooses the key to verify or decrypt a received JOSE object.
 */
public interface JOSEKeySelector
{
    /**
     * @param header the protected header of the object
     * @return the key
     * @throws JWValidationException if no key suits the header
     */
    Key selectKey(JWBody header) throws JWValidationException;
}
