package internal.osp.framework.crypto;

import internal.atlaslite.jcce.crypto.HmacAlgorithm;

//==============================================================================
/**
 * <p>
 * Interface used to obtain configuration related to JCCE Cryptographic API usage.
 *
 */
public interface HasCryptoParams
{
    /**
     * Obtain the HMAC Key Reference Identifier.
     *
     * @return the HMAC Key Reference Identifier.
     */
    public int getHmacKeyIndex();


    /**
     * Obtain the HMAC Algorithm to use or null.
     *
     * @return the HMAC Algorithm to use or null.
     */
    public HmacAlgorithm getHmacAlgorithm();


    /**
     * Obtain the Encryption Key Reference Identifier.
     *
     * @return the Encryption Key Reference Identifier.
     */
    public int getEncKeyIndex();

}   // End interface HasCryptoParams.
