/*
 * Works out which symmetric keys an application needs and describes each one as an algorithm, a
 * key alias and a bit size. The constructor fixes the application id, the key uses and three
 * algorithm sets: encryption, HMAC and TLS. Each set falls back to a default set when the caller
 * gives none. generateDescriptors then walks the uses in the order signing, encryption, TLS. For
 * every algorithm in the matching set it builds one descriptor per reserved index, taking the
 * alias from OSPKeys and the bit size from an overridable map, with 128 as the fallback.
 */
package internal.osp.framework.crypto;

import internal.atlaslite.jcce.crypto.HmacAlgorithm;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;
import internal.osp.framework.configuration.schema.CFGOKeyStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

public class SymmetricKeyDescriptorGenerator
{
   private static final Collection<? extends String> DEFAULT_ENCRYPTION_ALGORITHMS = CollectionUtil.finalCollection( "AES", "AES" );
   private static final Collection<? extends String> DEFAULT_HMAC_ALGORITHMS = CollectionUtil.finalCollection( HmacAlgorithm.HMAC_SHA1.getName(), HmacAlgorithm.HMAC_SHA_256.getName(),
      HmacAlgorithm.HMAC_SHA_384.getName(), HmacAlgorithm.HMAC_SHA_512.getName() );
   private static final Collection<? extends String> DEFAULT_TLS_ALGORITHMS = CollectionUtil.finalCollection( "AES" );
   /**
    * DESede maps every reserved encryption and TLS index to 168 bits, whatever size the identifier
    * names. An index missing from this map falls to DEFAULT_KEY_BIT_SIZE.
    */
   private static final Map<? extends Integer,? extends Integer> DESEDE_BIT_SIZES =
      CollectionUtil.finalHashMap( CollectionUtil.newEntry( SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_256BIT, 168 ),
         CollectionUtil.newEntry( SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_192BIT, 168 ),
         CollectionUtil.newEntry( SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_128BIT, 168 ),
         CollectionUtil.newEntry( SymmetricKeyIdentifiers.RESERVED_ID_TLS_256BIT, 168 ),
         CollectionUtil.newEntry( SymmetricKeyIdentifiers.RESERVED_ID_TLS_192BIT, 168 ),
         CollectionUtil.newEntry( SymmetricKeyIdentifiers.RESERVED_ID_TLS_128BIT, 168 ) );

   /**
    * Used by all three generate methods when the bit-size map has no entry for an index.
    */
   public static final Integer DEFAULT_KEY_BIT_SIZE = 128;

   private final String m_appId;
   private final Collection<? extends CFGOKeyStore.KeyStoreUse> m_uses;
   /**
    * These are hash sets, so a name given twice yields only one batch of descriptors. Their
    * iteration order, and so the descriptor order within a use, is not fixed.
    */
   private final Collection<String> m_encryptionAlgorithms = new HashSet<>();
   private final Collection<String> m_tlsAlgorithms = new HashSet<>();
   private final Collection<String> m_hmacAlgorithms = new HashSet<>();

   public SymmetricKeyDescriptorGenerator(String appId, Collection<? extends CFGOKeyStore.KeyStoreUse> uses, Collection<? extends String> encryptionAlgorithms,
                                          Collection<? extends String> hmacAlgorithms, Collection<? extends String> tlsAlgorithms)
   {
      // The app id goes into every key alias built by constructKeyAlias.
      m_appId = StringUtil.notEmpty( appId );
      setAlgorithms( m_encryptionAlgorithms, encryptionAlgorithms, DEFAULT_ENCRYPTION_ALGORITHMS );
      setAlgorithms( m_hmacAlgorithms, hmacAlgorithms, DEFAULT_HMAC_ALGORITHMS );
      setAlgorithms( m_tlsAlgorithms, tlsAlgorithms, DEFAULT_TLS_ALGORITHMS );

      // A use list that names none of ENCRYPTING, SIGNING or TLS is treated as empty, since
      // generateDescriptors would produce nothing for it, and it then falls to ALL_USES below. For
      // example, a list holding only some other use becomes ALL_USES, while [TLS] stays [TLS].
      if ( !CollectionUtil.isEmpty( uses ) )
      {
         boolean need = false;
         for ( CFGOKeyStore.KeyStoreUse use : uses )
         {
            switch ( use )
            {
               case ENCRYPTING:
               case SIGNING:
               case TLS:
                  need = true;
                  break;
               default:
                  break;
            }
         }
         if ( !need )
         {
            uses = Collections.emptyList();
         }
      }
      if ( CollectionUtil.isEmpty( uses ) )
      {
         m_uses = OSPKeyManager.ALL_USES;
      }
      else
      {
         m_uses = uses;
      }
   }

   /**
    * Copies the caller's names into the set and uses the defaults only when that leaves the set
    * empty, so user lists replace the defaults rather than adding to them. The constructor calls
    * this overridable method, so an override runs before any subclass field initialisers.
    */
   protected void setAlgorithms( Collection<String> group, Collection<? extends String> userSpecified, Collection<? extends String> defaultSpecified )
   {
      CollectionUtil.copy( group, userSpecified );
      if ( group.isEmpty() )
      {
         CollectionUtil.copy( group, defaultSpecified );
      }
   }

   public String getAppId()
   {
      return m_appId;
   }

   public Collection<? extends CFGOKeyStore.KeyStoreUse> getUses()
   {
      return m_uses;
   }

   /**
    * Read-only views over the live sets.
    */
   public Collection<? extends String> getEncryptionAlgorithms()
   {
      return Collections.unmodifiableCollection( m_encryptionAlgorithms );
   }

   public Collection<? extends String> getTlsAlgorithms()
   {
      return Collections.unmodifiableCollection( m_tlsAlgorithms );
   }

   public Collection<? extends String> getHmacAlgorithms()
   {
      return Collections.unmodifiableCollection( m_hmacAlgorithms );
   }

   /**
    * Descriptors are appended per use in the fixed order signing, encryption, TLS. A use missing
    * from getUses contributes nothing, and each call returns a new list.
    */
   public Collection<? extends SymmetricKeyDescriptor> generateDescriptors()
   {
      final Collection<SymmetricKeyDescriptor> descriptors = new ArrayList<>();
      if ( getUses().contains( CFGOKeyStore.KeyStoreUse.SIGNING ) )
      {
         for ( String hmacAlg : getHmacAlgorithms() )
         {
            // A name that the HMAC enum recognises in its configuration form is replaced by the
            // enum's canonical name, which then goes into both the alias and the descriptor. An
            // unrecognised name passes through unchanged.
            HmacAlgorithm type = HmacAlgorithm.NONE.fromXml( hmacAlg );
            if ( type != HmacAlgorithm.NONE )
            {
               hmacAlg = type.getName();
            }
            Collection<? extends SymmetricKeyDescriptor> hmacDescriptors = generateHmacDescriptors( hmacAlg );
            descriptors.addAll( hmacDescriptors );
         }
      }
      if ( getUses().contains( CFGOKeyStore.KeyStoreUse.ENCRYPTING ) )
      {
         for ( String encryptionAlg : getEncryptionAlgorithms() )
         {
            Collection<? extends SymmetricKeyDescriptor> encryptionDescriptors = generateEncryptionDescriptors( encryptionAlg );
            descriptors.addAll( encryptionDescriptors );
         }
      }
      if ( getUses().contains( CFGOKeyStore.KeyStoreUse.TLS ) )
      {
         for ( String tlsAlg : getTlsAlgorithms() )
         {
            Collection<? extends SymmetricKeyDescriptor> tlsDescriptors = generateTLSDescriptors( tlsAlg );
            descriptors.addAll( tlsDescriptors );
         }
      }
      return descriptors;
   }

   /**
    * Builds one descriptor per encryption index, all sharing the algorithm. For example, DESede at
    * RESERVED_ID_ENCRYPTION_256BIT gets 168 from getEncryptionBitSizes, and an index missing from
    * the map gets 128.
    */
   protected Collection<? extends SymmetricKeyDescriptor> generateEncryptionDescriptors( String algorithm )
   {
      Collection<SymmetricKeyDescriptor> descriptors = new ArrayList<>( SymmetricKeyIdentifiers.ENCRYPTION_INDEXES.size() );
      Map<? extends Integer,? extends Integer> bitSizes = getEncryptionBitSizes( algorithm );
      for ( int index : SymmetricKeyIdentifiers.ENCRYPTION_INDEXES )
      {
         String alias = constructKeyAlias( algorithm, index );
         Integer bitSize = bitSizes.get( index );
         if ( bitSize == null )
         {
            bitSize = DEFAULT_KEY_BIT_SIZE;
         }
         SymmetricKeyDescriptor descriptor = new SymmetricKeyDescriptor( algorithm, alias, bitSize );
         descriptors.add( descriptor );
      }
      return descriptors;
   }

   /**
    * Works like the encryption case but over the TLS indexes. It reuses getEncryptionBitSizes, so
    * DESede TLS keys also get 168.
    */
   protected Collection<? extends SymmetricKeyDescriptor> generateTLSDescriptors( String algorithm )
   {
      Collection<SymmetricKeyDescriptor> descriptors = new ArrayList<>( SymmetricKeyIdentifiers.TLS_INDEXES.size() );
      Map<? extends Integer,? extends Integer> bitSizes = getEncryptionBitSizes( algorithm );
      for ( int index : SymmetricKeyIdentifiers.TLS_INDEXES )
      {
         String alias = constructKeyAlias( algorithm, index );
         Integer bitSize = bitSizes.get( index );
         if ( bitSize == null )
         {
            bitSize = DEFAULT_KEY_BIT_SIZE;
         }
         SymmetricKeyDescriptor descriptor = new SymmetricKeyDescriptor( algorithm, alias, bitSize );
         descriptors.add( descriptor );
      }
      return descriptors;
   }

   /**
    * Runs over the signing indexes using getHmacBitSizes. By default every HMAC algorithm shares
    * SymmetricKeyIdentifiers.BIT_SIZES.
    */
   protected Collection<? extends SymmetricKeyDescriptor> generateHmacDescriptors( String algorithm )
   {
      Collection<SymmetricKeyDescriptor> descriptors = new ArrayList<>( SymmetricKeyIdentifiers.SIGNING_INDEXES.size() );
      Map<? extends Integer,? extends Integer> bitSizes = getHmacBitSizes( algorithm );
      for ( int index : SymmetricKeyIdentifiers.SIGNING_INDEXES )
      {
         String alias = constructKeyAlias( algorithm, index );
         Integer bitSize = bitSizes.get( index );
         if ( bitSize == null )
         {
            bitSize = DEFAULT_KEY_BIT_SIZE;
         }
         SymmetricKeyDescriptor descriptor = new SymmetricKeyDescriptor( algorithm, alias, bitSize );
         descriptors.add( descriptor );
      }
      return descriptors;
   }

   protected Map<? extends Integer,? extends Integer> getHmacBitSizes( String algorithm )  // allow override, algorithm is provided if we need alg-specific bit sizes
   {
      return SymmetricKeyIdentifiers.BIT_SIZES;
   }

   /**
    * Every generated alias goes through here, so overriding this method or getAppId changes all
    * aliases.
    */
   public String constructKeyAlias( String algorithm, int index )
   {
      return OSPKeys.constructKeyAlias( algorithm, getAppId(), index );
   }

   protected Map<? extends Integer,? extends Integer> getEncryptionBitSizes( String algorithm )  // allow override, algorithm is provided if we need alg-specific bit sizes
   {
      // The comparison ignores case, so desede or DESEDE also get the 168-bit table.
      if ( "DESede".equalsIgnoreCase( algorithm ) )
      {
         return DESEDE_BIT_SIZES;
      }
      else
      {
         return SymmetricKeyIdentifiers.BIT_SIZES;
      }
   }
}
