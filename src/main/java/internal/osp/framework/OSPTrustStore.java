package internal.osp.framework;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.StringUtil;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

/**
 * This class is a wrapper for trust store information.
 */
public class OSPTrustStore
    implements HasBuildString, HasLoggableName
{

    private final String m_FileName;
    private final KeyStore m_KeyStore;
    private final String m_Type; // some implementations require a type
    private final String m_FuncType; // compared against TS_TYP_NIDP and TS_TYP_OCSP

    /**
     * Construct an OSP Trust Store with a live instance of a KeyStore instance.
     * 
     */
    public OSPTrustStore(KeyStore store, String fileName, String type, String funcType)
    {
        // The values are stored as given, without checks. isForNIDP() and isForOCSP() need
        // funcType to be non-null.
        m_KeyStore = store;
        m_FileName = fileName;
        m_Type = type;
        m_FuncType = funcType;
    }

    /**
     * Accessor on trustMgr filename.
     * 
     * @return filename
     */
    public String getFileName()
    {
        return m_FileName;
    }

    /**
     * The type of key store this object represents.
     *
     */
    public String getType()
    {
        return m_Type;
    }

    /**
     * The KeyStore portion of the object.
     *
     */
    public KeyStore getKeyStore()
    {
        return m_KeyStore;
    }

    /**
     * Retrieve the type of the truststore.
     *
     */
    public String getFuncType()
    {
        return m_FuncType;
    }

    /**
     * Determine if the truststore is for NIDP functions
     *
     */
    public boolean isForNIDP()
    {
        // The match ignores case, so "nidp" and "Nidp" both count. A null function type throws
        // here.
        return m_FuncType.equalsIgnoreCase(TS_TYP_NIDP);
    }

    /**
     * Determine if the truststore is for OCSP functions
     *
     */
    public boolean isForOCSP()
    {
        // The match ignores case, as in isForNIDP. A null function type throws here.
        return m_FuncType.equalsIgnoreCase(TS_TYP_OCSP);
    }

    /**
     * Retrieve a X509Certificate from the KeyStore.
     *
     */
    public X509Certificate getCert(String alias)
    {
        // The result is null when the alias is absent or has no certificate, and also when the
        // KeyStore throws KeyStoreException, for example when it was never loaded.
        X509Certificate cert = null;
        try
        {
            // Only KeyStoreException is caught. A non-X.509 certificate under the alias makes this
            // cast throw ClassCastException to the caller.
            cert = (X509Certificate)m_KeyStore.getCertificate(alias);
        }
        catch(KeyStoreException ke)
        {
            ke.printStackTrace();
        }
        return cert;
    }

    @Override
    public String getLoggableName()
    {
        // Each part is added only when defined. For example, file "trust.jks" with type "JKS"
        // gives "trust.jks[type=JKS]". If neither part is defined, the result is an empty string.
        StringBuilder sb = new StringBuilder();
        if (StringUtil.isDefined(getFileName()))
            sb.append(getFileName());
        if (StringUtil.isDefined(getType()))
            sb.append("[type=").append(getType()).append(']');
        return sb.toString();
    }

    // --> OBJECT SECTION <--
    @Override
    public StringBuilder buildString(StringBuilder sb, int indent)
    {
        // The fields are written one level deeper than the class line.
        StringUtil.toStringSimpleClass(sb, this, indent);
        StringUtil.toString(sb, "Type", getType(), indent+1);
        StringUtil.toString(sb, "Filename", getFileName(), indent+1);
        StringUtil.toString(sb, "Function type", getFuncType(), indent+1);
        return sb;
    }

    /**
     *  Dump method
     */
    @Override
    public final String toString()
    {
        // This is final, so subclasses change the dump through buildString only.
        return buildString(new StringBuilder(), 0).toString();
    }

    /** This string marks the access trust store as generic */
    public static final String TS_TYP_NIDP = "NIDP";
    
    /** This string marks the access trust store as OCSP specific */
    public static final String TS_TYP_OCSP = "OCSP";
}
