package internal.atlaslite.jcce.jwk;

import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.jw.AbstractJWBody;
import internal.atlaslite.jcce.jw.JWBodyFactory;
import internal.atlaslite.jcce.jw.value.JWArrayOfCertificatesValueFactory;
import internal.atlaslite.jcce.jw.value.JWArrayOfStringsValueFactory;
import internal.atlaslite.jcce.jw.value.JWByteArrayValueFactory;
import internal.atlaslite.jcce.jw.value.JWStringValueFactory;
import internal.atlaslite.jcce.jw.value.JWValue;
import internal.atlaslite.jcce.jw.value.JWValueFactory;
import internal.atlaslite.jcce.jwa.JWA;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * A public JSON Web Key (RFC 7517) made from an X.509 certificate chain: the key material of the leaf
 * certificate (RSA or EC) and the chain ("x5c").
 */
public class JWKey extends AbstractJWBody<JWKey, JWKey.Factory>
{
    /** The factory of keys, used when parsing. */
    public static final Factory FACTORY = new Factory();

    /**
     * Used by the factory when parsing; it sets no fields.
     */
    JWKey()
    {
        super(FACTORY);
    }

    /**
     * @param chain the certificate chain, leaf first
     * @param keyOpsFromKeyUsage true to set "key_ops" from the leaf's key usage extension, if it has one
     * @throws IllegalArgumentException if the chain is empty or its key is neither RSA nor EC
     */
    public JWKey(final X509Certificate[] chain, final boolean keyOpsFromKeyUsage)
    {
        this();
        // chain[0] is the leaf, and only its key goes into the JWK.
        if (chain == null || chain.length == 0 || chain[0] == null)
        {
            throw new IllegalArgumentException("Empty certificate chain");
        }
        PublicKey key = chain[0].getPublicKey();
        if (key instanceof RSAPublicKey)
        {
            setStringValue(JWK.KTY, "RSA");
            // n and e use their minimal unsigned length, with no sign byte.
            setByteArrayValue(JWK.N, JWK.unsigned(((RSAPublicKey) key).getModulus(), 0));
            setByteArrayValue(JWK.E, JWK.unsigned(((RSAPublicKey) key).getPublicExponent(), 0));
        }
        else if (key instanceof ECPublicKey)
        {
            ECPublicKey ec = (ECPublicKey) key;
            // x and y are both padded to the curve's coordinate length.
            int len = JWK.coordinateLength(ec);
            setStringValue(JWK.KTY, "EC");
            setStringValue(JWK.CRV, JWA.getCurveName(ec.getParams()));
            setByteArrayValue(JWK.X, JWK.unsigned(ec.getW().getAffineX(), len));
            setByteArrayValue(JWK.Y, JWK.unsigned(ec.getW().getAffineY(), len));
        }
        else
        {
            throw new IllegalArgumentException("Unsupported key type " + key.getAlgorithm());
        }
        // getKeyUsage returns null when the certificate has no key usage extension; then no
        // key_ops are set.
        boolean[] usage = chain[0].getKeyUsage();
        if (keyOpsFromKeyUsage && usage != null)
        {
            // digitalSignature(0), nonRepudiation(1), keyEncipherment(2), dataEncipherment(3), keyAgreement(4)
            if (usage[0] || usage[1])
            {
                addKeyOp("verify");
            }
            // The length checks skip bits beyond the end of the returned array.
            if (usage.length > 2 && usage[2])
            {
                addKeyOp("wrapKey");
            }
            if (usage.length > 3 && usage[3])
            {
                addKeyOp("encrypt");
            }
            if (usage.length > 4 && usage[4])
            {
                addKeyOp("deriveKey");
            }
        }
        // The whole chain is kept as x5c, leaf first.
        setArrayOfCertificatesValue(JWK.X5C, Arrays.asList(chain));
    }

    /**
     * @param cert the certificate
     * @param keyOpsFromKeyUsage true to set "key_ops" from the key usage extension, if it has one
     */
    public JWKey(final X509Certificate cert, final boolean keyOpsFromKeyUsage)
    {
        // A single certificate becomes a one-element chain.
        this(new X509Certificate[] {cert}, keyOpsFromKeyUsage);
    }

    public String getKeyId()
    {
        return getStringValue(JWK.KID);
    }

    public void setKeyId(final String kid)
    {
        setStringValue(JWK.KID, kid);
    }

    /**
     * @return the key type ("RSA", "EC")
     */
    public String getType()
    {
        return getStringValue(JWK.KTY);
    }

    /**
     * @return the key operations; empty, never null, when there are none
     */
    public Collection<? extends String> getKeyOps()
    {
        return getArrayOfStringsValue(JWK.KEY_OPS);
    }

    public void addKeyOp(final String op)
    {
        addToArrayOfStringsValue(JWK.KEY_OPS, op);
    }

    /**
     * Writes this key, leaving out the certificate chain ("x5c") unless withChain.
     */
    void toJson(final JSONHandler handler, final boolean withChain) throws IOException
    {
        // With the chain, the normal full serialization is used; without it, values are written
        // one by one in getValues order, skipping x5c.
        if (withChain)
        {
            toJson(handler);
            return;
        }
        handler.startObject();
        for (Map.Entry<String, JWValue<?>> entry : getValues().entrySet())
        {
            if (!JWK.X5C.equals(entry.getKey()))
            {
                handler.name(entry.getKey());
                entry.getValue().toJson(handler);
            }
        }
        handler.endObject();
    }

    /**
     * Creates keys and gives the value types of the JWK fields.
     */
    public static final class Factory implements JWBodyFactory<JWKey>
    {
        /**
         * The constructor is private, so FACTORY is the only instance.
         */
        private Factory()
        {
        }

        @Override
        public JWValueFactory<?> getValueFactory(final String name)
        {
            switch (name)
            {
                case JWK.KTY:
                case JWK.KID:
                case JWK.USE:
                case JWK.ALG:
                case JWK.CRV:
                    return JWStringValueFactory.INSTANCE;
                case JWK.KEY_OPS:
                    return JWArrayOfStringsValueFactory.INSTANCE;
                case JWK.X5C:
                    return JWArrayOfCertificatesValueFactory.INSTANCE;
                case JWK.N:
                case JWK.E:
                case JWK.X:
                case JWK.Y:
                    return JWByteArrayValueFactory.INSTANCE;
                default:
                    return null;
            }
        }

        @Override
        public JWKey newInstance()
        {
            return new JWKey();
        }
    }
}
