/*
 * Immutable map key pairing an X.509 issuer, parsed into an LdapName, with a serial number held as
 * a BigInteger. The string constructors parse and validate their input, then delegate to the
 * LdapName constructor, which requires a non-empty issuer and a serial with nonzero bitLength.
 * compareTo and hashCode use both fields, and equals compares both through
 * ObjectUtil.areReferencesEqual, so instances can serve as keys in sorted and hashed collections.
 */
package internal.osp.common.xml.w3c;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CertificateUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.math.BigInteger;

import javax.naming.NamingException;
import javax.naming.ldap.LdapName;

/**
 * <p>
 * A convenience class for keying off of an X.509 certificate issuer and serial number.
 * </p>
 */
public class X509IssuerSerialKey
    implements
    Comparable<X509IssuerSerialKey>,
    HasBuildString
{
    private final LdapName m_issuer;
    private final BigInteger m_serial;

    private static LdapName toLdapName(String issuer)
        throws IllegalArgumentException
    {
        if (!StringUtil.isDefined(issuer))
        {
            throw new IllegalArgumentException("Issuer may not be null or empty");
        }

        try
        {
            // Parsing errors from CertificateUtil.toLdapName are rethrown as
            // IllegalArgumentException, the one exception type the constructors declare.
            return (CertificateUtil.toLdapName(issuer));
        }
        catch (NamingException e)
        {
            throw new IllegalArgumentException("Invalid issuer name", e);
        }
    }

    private static BigInteger toBigInteger(String serial)
        throws IllegalArgumentException
    {
        if (!StringUtil.isDefined(serial))
        {
            throw new IllegalArgumentException("Serial may not be null or empty");
        }

        try
        {
            // Parsed as signed decimal: "4096" gives 4096, while hex text such as "1A" throws
            // NumberFormatException and is rethrown as IllegalArgumentException.
            return new BigInteger(serial);
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("Invalid serial", e);
        }
    }

    public X509IssuerSerialKey(String issuer, String serial)
        throws IllegalArgumentException
    {
        // The serial argument is converted before the issuer, so a bad serial is the error
        // reported even when the issuer is also bad.
        this(issuer, toBigInteger(serial));
    }

    public X509IssuerSerialKey(String issuer, BigInteger serial)
        throws IllegalArgumentException
    {
        this(toLdapName(issuer), serial);
    }

    public X509IssuerSerialKey(LdapName issuer, BigInteger serial)
        throws IllegalArgumentException
    {
        if (issuer == null || issuer.isEmpty())
        {
            throw new IllegalArgumentException("Issuer may not be null or empty");
        }

        // bitLength is 0 for both 0 and -1, so both serials are rejected; 1 has bitLength 1 and is
        // accepted.
        if (serial == null || serial.bitLength() == 0)
        {
            throw new IllegalArgumentException("Serial number may not be null or empty");
        }

        m_issuer = issuer;
        m_serial = serial;
    }

    protected LdapName getIssuer()
    {
        return (m_issuer);
    }

    protected BigInteger getSerial()
    {
        return (m_serial);
    }

    public int compareTo(X509IssuerSerialKey o)
    {
        // Orders by issuer first and uses the serial only to break ties between equal issuers.
        int compare = getIssuer().compareTo(o.getIssuer());

        if (compare == 0)
        {
            compare = getSerial().compareTo(o.getSerial());
        }

        return (compare);
    }

    @Override
    public int hashCode()
    {
        int hashCode = 0;

        // The hash combines issuer and then serial, the same two fields that equals compares.
        hashCode = HashCodeUtil.hash(hashCode, getIssuer());
        hashCode = HashCodeUtil.hash(hashCode, getSerial());

        return (hashCode);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return (true);
        }

        if (o instanceof X509IssuerSerialKey)
        {
            return (ObjectUtil.areReferencesEqual(getIssuer(), ((X509IssuerSerialKey) o).getIssuer()) &&
                ObjectUtil.areReferencesEqual(getSerial(), ((X509IssuerSerialKey) o).getSerial()));
        }
        else
        {
            return (false);
        }
    }

    public StringBuilder buildString(StringBuilder sb, int depth)
    {
        StringUtil.toStringSimpleClass(sb, this, depth);
        StringUtil.toString(sb, "Issuer", getIssuer(), (depth + 1));
        StringUtil.toString(sb, "Serial", getSerial(), (depth + 1));

        return (sb);
    }

    @Override
    public final String toString()
    {
        // Renders the buildString form from depth 0.
        return (buildString(new StringBuilder(32), 0).toString());
    }
}
