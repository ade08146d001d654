package internal.atlaslite.jcce.util;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.ldap.LdapName;

/**
 * X.509 certificate helpers.
 */
public final class CertificateUtil
{
    /**
     * The X.509 key usages, by their bit index in the KeyUsage extension (RFC 5280, 4.2.1.3).
     */
    public enum KeyUsage
    {
        /**
         * Each index is the bit position in the KeyUsage bit string. buildDescriptionList reads
         * the boolean array at exactly these positions.
         */
        DIGITAL_SIGNATURE(0, "digitalSignature"),
        NON_REPUDIATION(1, "nonRepudiation"),
        KEY_ENCIPHERMENT(2, "keyEncipherment"),
        DATA_ENCIPHERMENT(3, "dataEncipherment"),
        KEY_AGREEMENT(4, "keyAgreement"),
        KEY_CERTSIGN(5, "keyCertSign"),
        CRL_SIGN(6, "cRLSign"),
        ENCIPHER_ONLY(7, "encipherOnly"),
        DECIPHER_ONLY(8, "decipherOnly");

        private final int m_index;
        private final String m_description;

        KeyUsage(final int index, final String description)
        {
            m_index = index;
            m_description = description;
        }

        /**
         * @return The bit index of this usage.
         */
        public int getIndex()
        {
            return m_index;
        }

        /**
         * @return The RFC 5280 name of this usage, e.g. "digitalSignature".
         */
        public String getDescription()
        {
            return m_description;
        }

        /**
         * @param index A bit index.
         * @return The usage with that index, or this usage if there is none.
         */
        public KeyUsage fromIndex(final int index)
        {
            // An unknown index returns the constant this is called on, so the receiver acts as the
            // default.
            for (KeyUsage ku : values())
            {
                if (ku.m_index == index)
                {
                    return ku;
                }
            }
            return this;
        }

        /**
         * @param keyUsage The key usage bits of a certificate (as X509Certificate.getKeyUsage()), may be null.
         * @return The names of the set usages, comma-separated, e.g. "digitalSignature, keyEncipherment";
         *         "" for none.
         */
        public static String buildDescriptionList(final boolean[] keyUsage)
        {
            StringBuilder sb = new StringBuilder();
            if (keyUsage != null)
            {
                // Names come out in declaration order, which is bit order.
                for (KeyUsage ku : values())
                {
                    // Indices past the array's end are skipped rather than throwing. Bits beyond
                    // index 8 are ignored.
                    if ((ku.m_index < keyUsage.length) && keyUsage[ku.m_index])
                    {
                        // The separator goes only between names, never first or last.
                        if (sb.length() > 0)
                        {
                            sb.append(", ");
                        }
                        sb.append(ku.m_description);
                    }
                }
            }
            return sb.toString();
        }
    }

    private CertificateUtil()
    {
    }

    /**
     * Parses a distinguished name (RFC 2253 / RFC 4514).
     *
     * @param dn The distinguished name.
     * @return The parsed name.
     * @throws NamingException If {@code dn} is not a valid distinguished name.
     */
    public static LdapName toLdapName(final String dn) throws NamingException
    {
        // Null is reported as a NamingException, so callers handle it like any other invalid name.
        if (dn == null)
        {
            throw new InvalidNameException("Distinguished name is null");
        }
        return new LdapName(dn);
    }
}
