package internal.atlaslite.jcce.encoding;

import internal.atlaslite.jcce.crypto.HashAlgorithm;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-shot message digests.
 */
public final class HashDigests
{
    private HashDigests()
    {
    }

    /**
     * @param data the bytes to digest
     * @param alg the digest algorithm
     * @return the digest of data
     * @throws NoSuchAlgorithmException if no provider supports alg
     */
    public static byte[] digest(final byte[] data, final HashAlgorithm alg) throws NoSuchAlgorithmException
    {
        // A new MessageDigest per call, so concurrent calls share no state.
        return MessageDigest.getInstance(alg.toXml()).digest(data);
    }
}
