package internal.atlaslite.jcce.ldap.asn1;

import java.util.Arrays;

/**
 * A minimal BER decoder: reads one tag-length-value with a definite length. OCTET STRINGs become
 * {@link ASN1OctetString}; other tags a plain {@link ASN1Object}.
 */
public class LBERDecoder implements ASN1Decoder
{
    @Override
    public ASN1Object decode(final byte[] encoded)
    {
        if (encoded == null || encoded.length < 2)
        {
            return null;
        }
        int tag = encoded[0] & 0xff;
        // Five low bits all set mark the high-tag-number form, which continues in later bytes.
        if ((tag & 0x1f) == 0x1f)
        {
            return null; // multi-byte tags are not supported
        }
        int pos = 1;
        int length = encoded[pos++] & 0xff;
        // 0x81 to 0x84 announce a long-form length in the next 1 to 4 bytes, so 82 01 00 means
        // 256. 0x80 (indefinite) and longer forms are refused.
        if (length > 0x80 && length <= 0x84)
        {
            int count = length & 0x7f;
            if (pos + count > encoded.length)
            {
                return null;
            }
            long value = 0;
            for (int i = 0; i < count; i++)
            {
                value = (value << 8) | (encoded[pos++] & 0xff);
            }
            if (value > Integer.MAX_VALUE)
            {
                return null;
            }
            length = (int) value;
        }
        else if (length >= 0x80)
        {
            return null; // indefinite or too long
        }
        if (pos + length > encoded.length)
        {
            return null;
        }
        // Bytes after the value are ignored.
        if (tag == ASN1OctetString.TAG)
        {
            return new ASN1OctetString(Arrays.copyOfRange(encoded, pos, pos + length));
        }
        return new ASN1Object(tag);
    }
}
