/*
 * Parameters that carry an IV, with withIV variants returning a new T from given IV bytes or from
 * a SecureRandom.
 */
package reloc.org.bouncycastle.crypto;

import java.security.SecureRandom;

public interface ParametersWithIV<T extends Parameters>
    extends Parameters
{
    byte[] getIV();

    T withIV(byte[] iv);

    T withIV(SecureRandom random);
}
