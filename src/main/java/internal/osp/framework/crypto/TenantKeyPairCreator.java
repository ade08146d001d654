/*
 * Builds a self-signed certificate and private key for a tenant from its key store definition. The
 * definition's uses become certificate key usages, and those usages also pick a subject qualifier.
 * Key algorithm, key size, signature algorithm and validity come from the definition, with
 * defaults where they are unset. createKeyPair builds the subject from the tenant's name plus DC
 * parts taken from a proxy domain, then hands everything to SelfSignedKeyPairFactory and returns
 * the certificate and key as one entry.
 */
package internal.osp.framework.crypto;

import internal.atlaslite.jcce.net.DnsName;
import internal.atlaslite.jcce.util.CertificateUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.NetAddressUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class TenantKeyPairCreator implements HasKeyPairCreation
{
   /**
    * Filled in as CN=<tenant name>:<qualifier>, for example CN=Sales:Signing.
    */
   private static final String SUBJECT_TEMPLATE = "CN={0}:{1}";
   private static final String SIGNING_QUALIFIER = "Signing";
   private static final String ENCRYPTING_QUALIFIER = "Encrypting";
   private static final String MIXED_QUALIFIER = "Mixed";
   private static final int DEFAULT_RSA_KEY_SIZE = 2048;
   private static final int DEFAULT_EC_KEY_SIZE = 256;
   /**
    * Two years counted as 730 days, used when the definition gives zero or less.
    */
   private static final int DEFAULT_VALIDITY_DAYS = 365 * 2;

   private final CFGOKeyStore m_definition;
   private final OSPTenant m_tenant;

   public TenantKeyPairCreator( OSPTenant tenant, CFGOKeyStore definition )
   {
      m_tenant = tenant;
      m_definition = definition;
   }

   protected OSPTenant getTenant()
   {
      return m_tenant;
   }

   protected CFGOKeyStore getDefinition()
   {
      return m_definition;
   }

   /**
    * Each use maps to one key usage, and continue skips the throw. Any use other than SIGNING,
    * ENCRYPTING or TLS therefore fails with IllegalStateException instead of being dropped.
    */
   protected Collection<? extends CertificateUtil.KeyUsage> getUsage()
   {
      final Collection<CertificateUtil.KeyUsage> usage = new ArrayList<>();
      for ( CFGOKeyStore.KeyStoreUse use : getDefinition().getUses() )
      {
         switch ( use )
         {
            case SIGNING:
               usage.add( CertificateUtil.KeyUsage.DIGITAL_SIGNATURE );
               continue;
            case ENCRYPTING:
               usage.add( CertificateUtil.KeyUsage.KEY_ENCIPHERMENT );
               continue;
            case TLS:
               usage.add( CertificateUtil.KeyUsage.KEY_AGREEMENT );
               continue;
         }
         throw new IllegalStateException( "Unsupported key use: " + use );
      }
      return usage;
   }

   /**
    * An unset value means RSA, and uppercasing lets ec or Ec match the EC cases in getKeySize and
    * getSignatureAlg.
    */
   protected String getKeyAlg()
   {
      String keyAlg = getDefinition().getCreationKeyAlg();
      if ( !StringUtil.isDefined( keyAlg ) )
      {
         keyAlg = "RSA";
      }
      return keyAlg.toUpperCase();
   }

   protected int getKeySize()
   {
      // Only a non-positive configured size selects a default, and defaults exist only for RSA
      // (2048) and EC (256). A positive size is returned for any algorithm without a check.
      if ( getDefinition().getCreationKeySize() <= 0 )
      {
         switch ( getKeyAlg() )
         {
            case "RSA":
               return DEFAULT_RSA_KEY_SIZE;
            case "EC":
               return DEFAULT_EC_KEY_SIZE;
            default:
               throw new IllegalStateException( "Unsupported key pair algorithm: " + getKeyAlg() );
         }
      }
      return getDefinition().getCreationKeySize();
   }

   /**
    * RSA and EC get fixed standard names, and any other key algorithm is appended to the digest,
    * so DSA with SHA_256 gives SHA256withDSA. A digest outside the four SHA-2 sizes throws in
    * every branch.
    */
   protected String getSignatureAlg()
   {
      switch ( getKeyAlg() )
      {
         case "RSA":
         {
            switch ( getDefinition().getCreationSigAlg() )
            {
               case SHA_224:
                  return "SHA224withRSA";
               case SHA_256:
                  return "SHA256withRSA";
               case SHA_384:
                  return "SHA384withRSA";
               case SHA_512:
                  return "SHA512withRSA";
            }
            throw new IllegalStateException( "Invalid certificate signature digest algorithm: " + getDefinition().getCreationSigAlg() );
         }
         case "EC":
         {
            switch ( getDefinition().getCreationSigAlg() )
            {
               case SHA_224:
                  return "SHA224withECDSA";
               case SHA_256:
                  return "SHA256withECDSA";
               case SHA_384:
                  return "SHA384withECDSA";
               case SHA_512:
                  return "SHA512withECDSA";
            }
            throw new IllegalStateException( "Invalid certificate signature digest algorithm: " + getDefinition().getCreationSigAlg() );
         }
      }
      switch ( getDefinition().getCreationSigAlg() )
      {
         case SHA_224:
            return "SHA224with" + getKeyAlg();
         case SHA_256:
            return "SHA256with" + getKeyAlg();
         case SHA_384:
            return "SHA384with" + getKeyAlg();
         case SHA_512:
            return "SHA512with" + getKeyAlg();
      }
      throw new IllegalStateException( "Invalid certificate signature digest algorithm: " + getDefinition().getCreationSigAlg() );
   }

   protected int getValidityDays()
   {
      int validityDays = getDefinition().getCreationValidityDays();
      if ( validityDays <= 0 )
      {
         validityDays = DEFAULT_VALIDITY_DAYS;
      }
      return validityDays;
   }

   @Override
   public Map.Entry<? extends Certificate,? extends PrivateKey> createKeyPair() throws GeneralSecurityException
   {
      final SelfSignedKeyPairFactory factory = SelfSignedKeyPairFactory.getInstance();
      Collection<? extends CertificateUtil.KeyUsage> usage = getUsage();
      // Signing takes priority: SIGNING with ENCRYPTING yields Signing, ENCRYPTING alone yields
      // Encrypting, and TLS alone, which gives only KEY_AGREEMENT, yields Mixed.
      String qualifier = null;
      if ( usage.contains( CertificateUtil.KeyUsage.DIGITAL_SIGNATURE ) )
      {
         qualifier = SIGNING_QUALIFIER;
      }
      if ( (usage.contains( CertificateUtil.KeyUsage.KEY_ENCIPHERMENT ) || usage.contains( CertificateUtil.KeyUsage.DATA_ENCIPHERMENT )) && qualifier == null )
      {
         qualifier = ENCRYPTING_QUALIFIER;
      }
      if ( qualifier == null )
      {
         qualifier = MIXED_QUALIFIER;
      }
      // Uses the display name when it is defined, otherwise the tenant id.
      String name = getTenant().getTenantConfiguration().getDisplayName();
      if ( !StringUtil.isDefined( name ) )
      {
         name = getTenant().getTenantConfiguration().getId();
      }
      String subjectFormat = MessageFormat.format( SUBJECT_TEMPLATE, name, qualifier ); // default subject
      // Only the first interface whose proxy domain is not an IPv4 or IPv6 literal adds DC parts,
      // because the loop breaks after it. If every domain is an IP literal, the default subject
      // stays. Each DNS label appends one ,DC= part in getLabels order, so a three-label domain
      // adds three.
      if ( !CollectionUtil.isEmpty( getTenant().getHttpInterfaces() ) )
      {
         StringBuilder dc = new StringBuilder( subjectFormat );
         for ( CFGOHTTPInterface httpInterface : getTenant().getHttpInterfaces() ) // grab the FQDN, if possible
         {
            String fqdn = httpInterface.getProxyDomain();
            if ( NetAddressUtil.isIPv4( fqdn ) || NetAddressUtil.isIPv6( fqdn ) )
            {
               continue; // no domain
            }
            final DnsName dnsName = new DnsName( fqdn );
            for ( String component : dnsName.getLabels() )
            {
               dc.append( ",DC=" ).append( component );
            }
            subjectFormat = dc.toString();
            break;
         }
      }
      // The arguments are evaluated before the call, so an unsupported algorithm with no explicit
      // size, or a bad digest, throws IllegalStateException before any key is generated.
      final SelfSignedKeyPairFactory.KeyCertData keyCertData = factory.generateKeyPair( subjectFormat, getKeyAlg(), getKeySize(), getSignatureAlg(), getValidityDays(),
         factory.getUsageBits( usage ), true );
      return CollectionUtil.newEntry( keyCertData.getCertificate(), keyCertData.getPrivateKey() );
   }
}
