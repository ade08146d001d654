package internal.atlaslite.jcce.encoding;

import internal.atlaslite.jcce.crypto.HmacAlgorithm;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

/**
 * One-shot HMAC computations.
 */
public final class HMacDigests
{
    private HMacDigests()
    {
    }

    /**
     * @param data the bytes to authenticate
     * @param key the MAC key
     * @param alg the HMAC algorithm
     * @return the MAC of data
     * @throws NoSuchAlgorithmException if no provider supports alg
     * @throws InvalidKeyException if the key does not suit alg
     */
    public static byte[] hMac(final byte[] data, final Key key, final HmacAlgorithm alg)
        throws NoSuchAlgorithmException, InvalidKeyException
    {
        // A new Mac per call, so concurrent calls share no state. A key unsuited to alg throws
        // InvalidKeyException.
        Mac mac = Mac.getInstance(alg.toXml());
        mac.init(key);
        return mac.doFinal(data);
    }
}
