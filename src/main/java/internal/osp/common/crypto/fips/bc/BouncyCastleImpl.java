package internal.osp.common.crypto.fips.bc;

import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.random.RandomFactory;
import internal.osp.common.crypto.fips.FipsUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Random;

/**
 * The Bouncy Castle implementation of the FipsUtil interface.
 * <p>
 * This class should not be used outside the security classes which are in
 * this jar and package. Applications should use the FipsUtil class.
 * <p>
 *
 */
public class BouncyCastleImpl extends FipsUtil
{
    /**
     * The identifier of the Bouncy Castle FIPS security provider.
     */
    public static final String BC_FIPS_PROVIDER = "BCFIPS";
    /**
     * Do not allow this implementation to generate non-fips secure random numbers.
     */
    private final LazyAllocator<RandomFactory> m_secureRandomFactory = new LazyAllocator<>(new LazyAllocator.HasAllocate<RandomFactory>() {
        // Created only on the first getSecureRandomFactory() call, and then reused. Every Random
        // it hands out is a BCFIPS SecureRandom.
        @Override
        public RandomFactory allocate()
        {
            return new BCSecureRandomFactory();
        }
    });
    /**
     * Whether or not we're running in FIPS mode.
     */
    private final boolean m_fipsMode;
    /**
     * Default constructor.
     *
     */
    public BouncyCastleImpl()
    {
        boolean fipsMode = false;
        try
        {
            Provider provider = Security.getProvider( BC_FIPS_PROVIDER );
            if ( null != provider )
            {
                // The class is loaded through the provider's own class loader and reached only by
                // reflection, so this class still loads when the BC FIPS jar is absent. The false
                // argument skips static initialization of the loaded class.
                Class<?> cryptoServicesClass = Class.forName( "reloc.org.bouncycastle.crypto.CryptoServicesRegistrar", false, provider.getClass().getClassLoader() );
                // isInApprovedOnlyMode is static, so the invoke target is null. A null or
                // non-Boolean result throws here, is caught below, and leaves fipsMode false.
                fipsMode = (Boolean) cryptoServicesClass.getMethod( "isInApprovedOnlyMode" ).invoke( null );
            }
        }
        catch ( Throwable cause )
        {
            // Ignore these - if BC FIPS not present it's just not used
        }
        // This is fixed once at construction. Registering or reconfiguring the provider later does
        // not change isFipsMode().
        m_fipsMode = fipsMode;
    }
    /**
     * @return true if we're running in Bouncy Castle FIPS-mode (BCFIPS provider in FIPS-approved-only mode).
     * 
     */
    @Override
    public boolean isFipsMode()
    {
        return m_fipsMode;
    }
    /**
     * @return "BCFKS" - the Bouncy Castle FIPS keystore implementation.
     * 
     */
    @Override
    public String getDefaultKeyStoreType()
    {
        return "BCFKS";
    }
    /**
     * @param   keyStoreFile    The source KeyStore file.
     * @param   password        The password to use to open the KeyStore.
     * @return the opened KeyStore.
     * @throws  GeneralSecurityException    if a provider does not exist or other security problems.
     * @throws  IOException                 if an error reading the key store file.
     * @throws  FileNotFoundException       if the specified key store file does not exist.
     * 
     */
    @Override
    public KeyStore getFipsKeyStore( File keyStoreFile, char[] password )
    throws GeneralSecurityException, IOException, FileNotFoundException
    {
        // The store type is always BCFKS, even when not in FIPS mode. getInstance throws if no
        // registered provider supplies that type.
        KeyStore keyStore = KeyStore.getInstance( getDefaultKeyStoreType() );
        try ( InputStream input = new BufferedInputStream( new FileInputStream( keyStoreFile ) ) )
        {
            keyStore.load( input, password );
        }
        return keyStore;
    }
    /**
     * Return the default secure random implementation of the Bouncy Castle FIPS provider.
     *
     * @return <code>SecureRandom</code> instance.
     * @throws GeneralSecurityException     if there is an error creating a secure random implementation.
     */
    @Override
    public SecureRandom getSecureRandom()
    throws GeneralSecurityException
    {
        // This needs the BCFIPS provider to be registered whatever m_fipsMode says. If it is not,
        // a NoSuchProviderException (a GeneralSecurityException) is thrown.
        return SecureRandom.getInstance( "DEFAULT", BC_FIPS_PROVIDER );
    }
    @Override
    public RandomFactory getSecureRandomFactory()
    {
        return m_secureRandomFactory.get();
    }
    private class BCSecureRandomFactory implements RandomFactory
    {
        @Override
        public Random newRandom()
        {
            try
            {
                return getSecureRandom();
            }
            catch ( GeneralSecurityException cause )
            {
                // RandomFactory.newRandom() cannot throw checked exceptions, so a failure surfaces
                // as this unchecked exception on every call.
                throw new IllegalStateException( "Error obtaining Bouncy Castle FIPS-mode SecureRandom implementation" );
            }
        }
    }
}
