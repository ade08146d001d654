package internal.osp.framework.crypto;

import internal.atlaslite.jcce.crypto.HmacAlgorithm;

import java.security.KeyManagementException;

//==============================================================================
/**
 * This exception indicates a symmetric key needed for a cryptographic operation
 * was not available.
 *
 */
public class NoSuchKeyException
extends KeyManagementException
{
    /**
     * Constructor indicating the key reference identifer of the key that could
     * not be located in the system and the standard algorithm name for which the
     * key was needed.
     *
     * @param p_keyRefId  key reference identifier.
     * @param p_algName   the name of an algorithm for which the key is needed.
     */
    public NoSuchKeyException(final int    p_keyRefId,
                              final String p_algName)
    {
        // Message example: id 7 and name "HmacSHA256" give "No symmetric key with identifier 7 for
        // algorithm HmacSHA256 is available."
        super("No symmetric key with identifier " + p_keyRefId +
              " for algorithm " + p_algName + " is available.");
    }   // End of constructor.


    /**
     * Constructor indicating the key reference identifer of the key that could
     * not be located in the system and the HMAC algorithm for which the
     * key was needed.
     *
     * @param p_keyRefId  key reference identifier.
     * @param p_algorithm the algorithm for which the key is needed.
     */
    public NoSuchKeyException(final int  p_keyRefId,
                              final HmacAlgorithm p_algorithm)
    {
        // The name is read before delegating, so a null algorithm raises NullPointerException
        // instead of producing this exception.
        this(p_keyRefId, p_algorithm.getName());
    }   // End of constructor.

}   // End of NoSuchKeyException.
