/*
 * Defines numeric identifiers for symmetric keys in the range 1 to 127. The ids from 114 to 127
 * are reserved for signing, encryption and TLS keys of set strengths, and aged counterparts sit
 * between 66 and 89. RESERVED_TO_AGED maps each of the 14 reserved ids to its aged id. The paired
 * *_INDEXES collections declare the sized reserved and aged ids of each purpose from the largest
 * bit size to the smallest. BIT_SIZES gives the key length for each sized reserved id. The
 * strongest ids appear only in the aged mapping, not in the index collections or bit sizes.
 */
package internal.osp.framework.configuration.crypto;

import internal.atlaslite.jcce.util.CollectionUtil;

import java.util.Collection;
import java.util.Map;

public interface SymmetricKeyIdentifiers 
{
	public static final int MAX_ID = 127;
	public static final int MIN_ID = 1;

	/**
	 * Every aged id (66 to 89) and every reserved id (114 to 127) lies above this value.
	 */
	public static final int MAX_AVAILABLE_ID = 63;
	
	// Reserved IDs
	public static final int RESERVED_ID_SIGNING_128BIT 			= 127;
	public static final int RESERVED_ID_SIGNING_192BIT 			= 126;
	public static final int RESERVED_ID_SIGNING_256BIT 			= 125;
	public static final int RESERVED_ID_SIGNING_STRONGEST 		= 124;
	public static final int RESERVED_ID_ENCRYPTION_128BIT 		= 123;
	public static final int RESERVED_ID_ENCRYPTION_192BIT 		= 122;
	public static final int RESERVED_ID_ENCRYPTION_256BIT 		= 121;
	public static final int RESERVED_ID_ENCRYPTION_STRONGEST 	= 120;
	public static final int RESERVED_ID_TLS_128BIT 	    		= 119;
	public static final int RESERVED_ID_TLS_192BIT 	    		= 118;
	public static final int RESERVED_ID_TLS_256BIT 	    		= 117;
	public static final int RESERVED_ID_TLS_STRONGEST	    	= 116;
	/**
	 * The larger signing sizes sit below the TLS ids, at 115 and 114, so the reserved signing ids
	 * are not contiguous; RESERVED_KEY_MIN equals 114, the lowest of these.
	 */
	public static final int RESERVED_ID_SIGNING_384BIT 			= 115;
	public static final int RESERVED_ID_SIGNING_512BIT 			= 114;

	// The low end of the reserved key range
	public static final int RESERVED_KEY_MIN = 114;
	
	// Aged IDs
	public static final int AGED_ID_SIGNING_STRONGEST 			= 89;
	/**
	 * Aged ids are grouped by purpose in blocks: signing 84 to 89, encryption 76 to 79, TLS 66 to
	 * 69. Each strongest id is at the top of its block.
	 */
	public static final int AGED_ID_SIGNING_128BIT 				= 88;
	public static final int AGED_ID_SIGNING_192BIT 				= 87;
	public static final int AGED_ID_SIGNING_256BIT 				= 86;
	public static final int AGED_ID_SIGNING_384BIT 				= 85;
	public static final int AGED_ID_SIGNING_512BIT 				= 84;
	public static final int AGED_ID_ENCRYPTION_STRONGEST 		= 79;
	public static final int AGED_ID_ENCRYPTION_128BIT 			= 78;
	public static final int AGED_ID_ENCRYPTION_192BIT 			= 77;
	public static final int AGED_ID_ENCRYPTION_256BIT 			= 76;
	public static final int AGED_ID_TLS_STRONGEST				= 69;
	public static final int AGED_ID_TLS_128BIT					= 68;
	public static final int AGED_ID_TLS_192BIT					= 67;
	public static final int AGED_ID_TLS_256BIT					= 66;
	
	/**
	 * For example, RESERVED_ID_TLS_256BIT (117) maps to AGED_ID_TLS_256BIT (66), and
	 * RESERVED_ID_SIGNING_STRONGEST (124) maps to 89.
	 */
	public static final Map<? extends Integer, ? extends Integer> RESERVED_TO_AGED = 
									CollectionUtil.finalHashMap(
											CollectionUtil.newEntry( RESERVED_ID_SIGNING_STRONGEST, 	AGED_ID_SIGNING_STRONGEST 	),
											CollectionUtil.newEntry( RESERVED_ID_SIGNING_128BIT, 		AGED_ID_SIGNING_128BIT 		),
											CollectionUtil.newEntry( RESERVED_ID_SIGNING_192BIT, 		AGED_ID_SIGNING_192BIT 		),
											CollectionUtil.newEntry( RESERVED_ID_SIGNING_256BIT, 		AGED_ID_SIGNING_256BIT 		),
											CollectionUtil.newEntry( RESERVED_ID_SIGNING_384BIT, 		AGED_ID_SIGNING_384BIT 		),
											CollectionUtil.newEntry( RESERVED_ID_SIGNING_512BIT, 		AGED_ID_SIGNING_512BIT 		),
											CollectionUtil.newEntry( RESERVED_ID_ENCRYPTION_STRONGEST, 	AGED_ID_ENCRYPTION_STRONGEST),
											CollectionUtil.newEntry( RESERVED_ID_ENCRYPTION_128BIT, 	AGED_ID_ENCRYPTION_128BIT 	),
											CollectionUtil.newEntry( RESERVED_ID_ENCRYPTION_192BIT, 	AGED_ID_ENCRYPTION_192BIT 	),
											CollectionUtil.newEntry( RESERVED_ID_ENCRYPTION_256BIT, 	AGED_ID_ENCRYPTION_256BIT 	),
											CollectionUtil.newEntry( RESERVED_ID_TLS_STRONGEST, 		AGED_ID_TLS_STRONGEST 		),
											CollectionUtil.newEntry( RESERVED_ID_TLS_128BIT, 			AGED_ID_TLS_128BIT 			),
											CollectionUtil.newEntry( RESERVED_ID_TLS_192BIT, 			AGED_ID_TLS_192BIT 			),
											CollectionUtil.newEntry( RESERVED_ID_TLS_256BIT, 			AGED_ID_TLS_256BIT 			)
									);

	/**
	 * The reserved signing ids from 512 bits down to 128 bits are 114, 115, 125, 126 and 127.
	 */
	public static final Collection<? extends Integer> SIGNING_INDEXES = CollectionUtil.finalCollection(
			RESERVED_ID_SIGNING_512BIT,
			RESERVED_ID_SIGNING_384BIT,
			RESERVED_ID_SIGNING_256BIT,
			RESERVED_ID_SIGNING_192BIT,
			RESERVED_ID_SIGNING_128BIT);

	/**
	 * Aged counterparts in the same order as SIGNING_INDEXES: 84, 85, 86, 87, 88.
	 */
	public static final Collection<? extends Integer> AGED_SIGNING_INDEXES = CollectionUtil.finalCollection(
			AGED_ID_SIGNING_512BIT,
			AGED_ID_SIGNING_384BIT,
			AGED_ID_SIGNING_256BIT,
			AGED_ID_SIGNING_192BIT,
			AGED_ID_SIGNING_128BIT);

	/**
	 * Reserved encryption ids from 256 bits down: 121, 122, 123.
	 */
	public static final Collection<? extends Integer> ENCRYPTION_INDEXES = CollectionUtil.finalCollection(
			RESERVED_ID_ENCRYPTION_256BIT,
			RESERVED_ID_ENCRYPTION_192BIT,
			RESERVED_ID_ENCRYPTION_128BIT);

	/**
	 * Aged encryption counterparts in the same order: 76, 77, 78.
	 */
	public static final Collection<? extends Integer> AGED_ENCRYPTION_INDEXES = CollectionUtil.finalCollection(
			AGED_ID_ENCRYPTION_256BIT,
			AGED_ID_ENCRYPTION_192BIT,
			AGED_ID_ENCRYPTION_128BIT);

	/**
	 * Reserved TLS ids from 256 bits down: 117, 118, 119.
	 */
	public static final Collection<? extends Integer> TLS_INDEXES = CollectionUtil.finalCollection(
			RESERVED_ID_TLS_256BIT,
			RESERVED_ID_TLS_192BIT,
			RESERVED_ID_TLS_128BIT);

	/**
	 * Aged TLS counterparts in the same order: 66, 67, 68.
	 */
	public static final Collection<? extends Integer> AGED_TLS_INDEXES = CollectionUtil.finalCollection(
			AGED_ID_TLS_256BIT,
			AGED_ID_TLS_192BIT,
			AGED_ID_TLS_128BIT);
	
	/**
	 * Keys are reserved ids only: 121 gives 256, and 114 gives 512. The strongest ids and all aged
	 * ids have no entry, so looking them up through Map.get returns null.
	 */
	public static final Map<? extends Integer,? extends Integer> BIT_SIZES =
			CollectionUtil.finalHashMap(
					CollectionUtil.newEntry(RESERVED_ID_SIGNING_512BIT,		512 ),
					CollectionUtil.newEntry(RESERVED_ID_SIGNING_384BIT,		384 ),
					CollectionUtil.newEntry(RESERVED_ID_SIGNING_256BIT,		256 ),
					CollectionUtil.newEntry(RESERVED_ID_SIGNING_192BIT,		192 ),
					CollectionUtil.newEntry(RESERVED_ID_SIGNING_128BIT,		128 ),
					CollectionUtil.newEntry(RESERVED_ID_ENCRYPTION_256BIT,	256 ),
					CollectionUtil.newEntry(RESERVED_ID_ENCRYPTION_192BIT,	192 ),
					CollectionUtil.newEntry(RESERVED_ID_ENCRYPTION_128BIT,	128 ),
					CollectionUtil.newEntry(RESERVED_ID_TLS_256BIT,			256 ),
					CollectionUtil.newEntry(RESERVED_ID_TLS_192BIT,			192 ),
					CollectionUtil.newEntry(RESERVED_ID_TLS_128BIT,			128 )
					);
}
