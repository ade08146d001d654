package internal.osp.framework.crypto;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Map;

//==============================================================================
/**
 * <p>
 * Supports the generation of a key pair for digital signing.
 *
 */
@SuppressWarnings(value =  "PMD.LooseCoupling")
public interface HasKeyPairCreation
{
    /**
     * Generate key material for use with a certificate.
     *
     * @return a certificate and private key (as an entry) pair.
     *
     * @throws GeneralSecurityException if the operation fails.
     */
    public Map.Entry<? extends Certificate, ? extends PrivateKey>   createKeyPair()
    throws GeneralSecurityException;

}   // End of interface HasKeyPairCreation.
