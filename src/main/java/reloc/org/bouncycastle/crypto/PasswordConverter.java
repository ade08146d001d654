/*
 * Provides three CharToByteConverter implementations as enum constants. Each returns a type string
 * equal to its constant name and hands convert to a different PBEParametersGenerator routine.
 */
package reloc.org.bouncycastle.crypto;

import reloc.org.bouncycastle.crypto.internal.PBEParametersGenerator;

public enum PasswordConverter
    implements CharToByteConverter
{
    ASCII
        {
            public String getType()
            {
                return "ASCII";
            }

            public byte[] convert(char[] password)
            {
                // Uses the PKCS5 byte conversion; UTF8 below uses the PKCS5 UTF-8 variant instead.
                return PBEParametersGenerator.PKCS5PasswordToBytes(password);
            }
        },
    UTF8
        {
            public String getType()
            {
                return "UTF8";
            }

            public byte[] convert(char[] password)
            {
                return PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password);
            }
        },
    PKCS12
        {
            public String getType()
            {
                return "PKCS12";
            }

            public byte[] convert(char[] password)
            {
                // The only constant that uses the PKCS12 routine rather than a PKCS5 one.
                return PBEParametersGenerator.PKCS12PasswordToBytes(password);
            }
        }
}
