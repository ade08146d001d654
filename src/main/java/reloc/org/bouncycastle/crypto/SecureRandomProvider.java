/*
 * Supplies a SecureRandom on demand through a single get method.
 */
package reloc.org.bouncycastle.crypto;

import java.security.SecureRandom;

public interface SecureRandomProvider
{
    SecureRandom get();
}
