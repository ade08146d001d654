/*
 * Defines the signed, encrypted wire form shared by every cluster message, and the static decoder
 * that turns received bytes back into typed messages. serialize builds a plaintext payload
 * (expiration, sender interface, send time, subclass data), encrypts it, prefixes a readable
 * header carrying version, flags, type, subtype, tenant and key indexes, signs that
 * header-plus-ciphertext block, and wraps block and signature as two octet strings. produce
 * reverses this: it parses the header, asks ClusterMessagingManager for the producer matching
 * type, subtype, tenant and wanted class, verifies the signature and decrypts with that producer's
 * CryptoProvider, then lets the producer build the subclass from the rest of the payload.
 */
package internal.osp.framework.cluster;

import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.crypto.HmacAlgorithm;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.framework.crypto.HasCryptoParams;
import internal.osp.framework.crypto.NoSuchKeyException;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public abstract class ClusterMessage implements HasBuildString
{
    /**
     * serialize always writes VERSION_1 as the first header byte; produce passes whatever byte it
     * reads on to the producer through ProducerMessageParams.
     */
    public static final int VERSION_1 = 0x1;
    
    public static final int CURRENT_VERSION = VERSION_1;
    
    /**
     * Top-level message types; each travels as one header byte and, together with a subtype,
     * selects the producer on receipt.
     */
    public static final int TYPE_AUTH_SERVICE      = 0x00000001;
    public static final int TYPE_REQUEST_UPDATE    = 0x00000002;
    
    /**
     * Header flag bit set by serialize only when getInResponseTo() is non-null; when set, the
     * in-response-to string sits between the encryption key index block and the ciphertext.
     */
    public static final int FLAG_IN_RESPONSE_TO = 0x1;
    
    private final int m_type;
    private final int m_subtype;
    private final long m_expiration;
    private final String m_tenantId;
    /**
     * Supply the key indexes, HMAC algorithm and key operations that serialize needs; serialize
     * refuses to run if either one is missing.
     */
    private final HasCryptoParams m_cryptoParams;
    private final CryptoProvider m_provider;
    /**
     * The only mutable field, so it can be set after construction, as
     * ClusterUpdateAcknowledgeMessage does.
     */
    private String m_inResponseTo;
    
    //
    // Deserializer.
    //
    
    static ClusterMessageHolder<ClusterMessage> produce(final byte[] message)
    throws ClusterMessageException
    {
        // Decodes with ClusterMessage as the wanted class, so the class check accepts whatever
        // message type the matching producer builds.
        return produce(message,ClusterMessage.class);
    }
    
    /**
     * Throws InvalidClusterMessageException for unreadable bytes, an unsupported type or an
     * unexpected message class, and ClusterMessageCryptoException for an unknown HMAC id, a failed
     * or unverifiable MAC, or a decryption error.
     */
    @SuppressWarnings("unchecked")
    static <T extends ClusterMessage> ClusterMessageHolder<T> produce(final byte[] message, final Class<? extends T> clazz)
    throws ClusterMessageException
    {
        byte[] content, signature;
        // Outer envelope: the signed header-plus-ciphertext block, then its signature, each as an
        // octet string.
        try(BinaryInputStream bis = new BinaryInputStream(new MemoryInputStream(message)))
        {
            content = bis.readOctetString();
            signature = bis.readOctetString();
        }
        catch(final IOException ex)
        {
            throw new InvalidClusterMessageException("Unexpected error reading message octets",ex);
        }
        
        final byte version, flags, type, subtype, hmacKeyIndex, encKeyIndex;
        String tenantId, inReponseTo;
        final byte[] encrypted;
        final HmacAlgorithm alg;
        try(BinaryInputStream bis = new BinaryInputStream(new MemoryInputStream(content)))
        {
            version = bis.readByte();
            // Skips the byte that serialize took from the tag stream; its value is not checked
            // here.
            bis.skip(1);
            flags = bis.readByte();
            type = bis.readByte();
            subtype = bis.readByte();
            tenantId = bis.readString();
            hmacKeyIndex = bis.readByte();
            byte algByte = bis.readByte();
            alg = CryptoProvider.getHmacAlgorithm(algByte);
            // An algorithm byte with no mapping is rejected before any key is used.
            if(alg == null) throw new ClusterMessageCryptoException("Invalid or unsupported HMAC algorithm identifier(" + algByte + ")");
            encKeyIndex = bis.readByte();
            bis.skip(1);
            // Mirrors serialize, which writes this string only when the flag bit is set.
            if((flags & FLAG_IN_RESPONSE_TO) != 0)
                inReponseTo = bis.readString();
            else inReponseTo = null;
            encrypted = bis.readOctetString();
            // Skips the trailing byte that serialize took from the tag stream after the
            // ciphertext.
            bis.skip(1);
        }
        catch(final IOException ex)
        {
            throw new InvalidClusterMessageException("Unexpected error reading message octets",ex);
        }
        
        // The producer has to be found before the MAC check, because its CryptoProvider holds the
        // keys; that is why the header is parsed first.
        HasClusterMessageProducer<? extends T> producer = ClusterMessagingManager.getInstance().getProducer(type, subtype, tenantId, clazz);
        if(producer == null) throw new InvalidClusterMessageException("Unsupported message type: " + tenantId + '/' + type + ':' + subtype);
        
        try
        {
            // The signature covers the whole content block, header included, so a change to any
            // header byte or to the ciphertext fails here; key index and algorithm come from the
            // header just parsed.
            if(!(producer.getProvider().validateSignature(content, signature, hmacKeyIndex, alg)))
                throw new ClusterMessageCryptoException("MAC validation failed");
        }
        catch(final NoSuchKeyException | InvalidKeyException | NoSuchAlgorithmException ex) 
        {
            throw new ClusterMessageCryptoException("Error attempting to validate MAC",ex);
        }
        
        try
        {
            // content now holds the decrypted payload; the header bytes are not needed again.
            content = producer.getProvider().decrypt(encrypted, encKeyIndex);
        }
        catch(final NoSuchKeyException | CryptoException ex)
        {
            throw new ClusterMessageCryptoException("Error decrypting message data",ex);
        }
        
        final long expiration;
        final byte[] originIntf;
        final long sent;
        // Payload order matches serialize: expiration, sender interface bytes, send time, then
        // subclass data, which the producer reads from this same stream.
        try(BinaryInputStream bis = new BinaryInputStream(new MemoryInputStream(content)))
        {
            expiration = bis.readLong();
            originIntf = bis.readOctetString();
            sent = bis.readLong();
            final ClusterMessage cmOut = producer.produce(new ProducerMessageParams(version, flags, tenantId, expiration, inReponseTo), bis);
            // Backs the unchecked cast below: a producer found for this type may still return a
            // class the caller did not ask for.
            if(!clazz.isAssignableFrom(cmOut.getClass()))
                throw new InvalidClusterMessageException("Unexpected message class",new ClassCastException(cmOut.getClass().getName() + "cannot be cast to " + clazz.getName()));
            // The interface bytes and send time are not kept on the message itself but returned
            // beside it in the holder.
            return new ClusterMessageHolder<>((T)cmOut,originIntf,sent);
        }
        catch(final IOException ex)
        {
            throw new InvalidClusterMessageException("Unexpected error reading message octets",ex);
        }
    }
    
    //
    //Actual class
    //
    
    protected ClusterMessage(final int type, final int subtype, final ProducerMessageParams params, final HasCryptoParams crypto, final CryptoProvider provider)
    {
        // Receive-side path; setInResponseTo has to run after this(...), because the other
        // constructor resets the field to null.
        this(type,subtype,params.getTenantId(),params.getExpiration(),crypto,provider);
        setInResponseTo(params.getInResponseTo());
    }
    
    protected ClusterMessage(final int type, final int subtype, final String tenantId, final long expiration, final HasCryptoParams crypto, final CryptoProvider provider)
    {
        m_type = type;
        m_subtype = subtype;
        m_tenantId = StringUtil.notEmpty(tenantId);
        m_expiration = expiration;
        m_cryptoParams = crypto;
        m_provider = provider;
        setInResponseTo(null);
    }
    
    public int getType()
    {
        return m_type;
    }
    
    public int getSubtype()
    {
        return m_subtype;
    }
    
    public String getTenantId()
    {
        return m_tenantId;
    }
    
    public long getExpiration()
    {
        return m_expiration;
    }
    
    public String getInResponseTo()
    {
        return m_inResponseTo;
    }
    
    public void setInResponseTo(final String inResponseTo)
    {
        m_inResponseTo = StringUtil.notEmpty(inResponseTo);
    }
    
    protected HasCryptoParams getCryptoParams()
    {
        return m_cryptoParams;
    }
    
    protected CryptoProvider getProvider()
    {
        return m_provider;
    }
    
    /**
     * Writes subclass fields after the common payload, inside the encrypted part; the matching
     * producer must read back exactly what is written here.
     */
    protected abstract void serializeSpecificData(final BinaryOutputStream bos, final InputStream tag)
    throws IOException;
    
    /**
     * Returns the full envelope; sendNodeIntf travels encrypted and reaches receivers through
     * ClusterMessageHolder.getSenderIp.
     */
    byte[] serialize(final byte[] sendNodeIntf, final InputStream tag)
    throws ClusterMessageException
    {
        // Fails fast with IllegalStateException, not a ClusterMessageException, when the message
        // has no usable crypto: missing provider or params, a negative key index, or no HMAC
        // algorithm.
        if(getProvider() == null || getCryptoParams() == null || getCryptoParams().getHmacKeyIndex() < 0 || getCryptoParams().getHmacAlgorithm() == null || getCryptoParams().getHmacAlgorithm() == HmacAlgorithm.NONE || getCryptoParams().getEncKeyIndex() < 0)
            throw new IllegalStateException("Crypto parameters or provider not initialized");
        
        // One buffer is reused for payload, header block and envelope; each stage takes its bytes
        // with toByteArray before reset.
        final MemoryOutputStream mos = new MemoryOutputStream(512);
        try(BinaryOutputStream bos = new BinaryOutputStream(mos))
        {
            bos.writeLong(getExpiration());
            bos.writeOctetString(sendNodeIntf);
            // Send time is taken at serialization, not at construction.
            bos.writeLong(System.currentTimeMillis());
            serializeSpecificData(bos,tag);
        }
        catch(final IOException ex)
        {
            throw new ClusterMessageSerializationException("Unexpected error serializing cluster message", ex);
        }
        
        byte[] data;
        try
        {
            // Only the payload is encrypted; type, tenant and key indexes stay readable so the
            // receiver can pick the producer and keys.
            data = getProvider().encrypt(mos.toByteArray(), getCryptoParams());
        }
        catch(final NoSuchKeyException | CryptoException ex)
        {
            throw new ClusterMessageCryptoException("Unexpected error serializing message", ex);
        }
        
        try
        {
            mos.reset();
            try(BinaryOutputStream bos = new BinaryOutputStream(mos))
            {
                bos.writeByte(ClusterMessage.VERSION_1);
                // Three bytes are drawn from tag into fixed header positions, and the reader skips
                // those positions.
                bos.writeByte(tag.read());
                // For example, a set inResponseTo gives flags 1, while null gives 0.
                int flags = 0;
                if(getInResponseTo() != null)
                    flags |= ClusterMessage.FLAG_IN_RESPONSE_TO;
                bos.writeByte(flags);
                bos.writeByte(getType());
                bos.writeByte(getSubtype());
                bos.writeString(getTenantId());
                bos.writeByte(getCryptoParams().getHmacKeyIndex());
                final int alg = CryptoProvider.getHmacAlgorithmId(getCryptoParams().getHmacAlgorithm());
                // An algorithm id of zero or below has no wire form, so the message cannot be
                // sent.
                if(alg <= 0) throw new ClusterMessageCryptoException("Unsupported HMAC algorithm: " + getCryptoParams().getHmacAlgorithm());
                bos.writeByte(alg);
                bos.writeByte(getCryptoParams().getEncKeyIndex());
                bos.writeByte(tag.read());
                if(getInResponseTo() != null)
                    bos.writeString(getInResponseTo());
                bos.writeOctetString(data);   
                bos.writeByte(tag.read());
            }
        }
        catch(final IOException ex)
        {
            throw new ClusterMessageSerializationException("Unexpected error serializing cluster message", ex);
        }
        
        // This header-plus-ciphertext block is what the signature covers and what produce
        // verifies.
        data = mos.toByteArray();
        
        byte[] sig;
        try
        {
            sig = getProvider().sign(data, getCryptoParams());
        }
        catch(final NoSuchKeyException | InvalidKeyException | NoSuchAlgorithmException ex)
        {
            throw new ClusterMessageCryptoException("Unexpected error serializing message", ex); 
        }
        
        try
        {
            mos.reset();
            try(BinaryOutputStream bos = new BinaryOutputStream(mos))
            {
                // Same two-octet-string envelope that produce reads first.
                bos.writeOctetString(data);
                bos.writeOctetString(sig);
            }
            
            return mos.toByteArray();
        }
        catch(final IOException ex)
        {
            throw new ClusterMessageSerializationException("Unexpected error serializing cluster message", ex);
        }
    }
    
    //
    //Overrides
    //
    
    @Override
    public StringBuilder buildString(final StringBuilder sb, int indent)
    {
        // Leaves out the in-response-to value and the crypto settings; indent + 1 nests each field
        // under the class name.
        StringUtil.toStringSimpleClass(sb, this, indent);
        StringUtil.toString(sb, "Type", getType(), indent + 1);
        StringUtil.toString(sb, "Sub-type", getSubtype(), indent + 1);
        StringUtil.toString(sb, "Tenant", getTenantId(), indent + 1);
        StringUtil.toStringLogDate(sb, "Expiration", getExpiration(), indent + 1);
        return sb;
    }
    
    @Override
    public final String toString()
    {
        return buildString(new StringBuilder(256), 0).toString();
    }
}
