/*
 * Chooses the implementation behind FIPS-related crypto services and exposes it through
 * getInstance, which reads a LazyAllocator whose allocate callback calls getImpl. Subclasses
 * report whether FIPS mode is active and supply the default key-store type, key-store loading from
 * a file and password, and secure random sources.
 */
package internal.osp.common.crypto.fips;

import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.random.RandomFactory;
import internal.osp.common.crypto.fips.bc.BouncyCastleImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

/**
 * Utilities for FIPS mode.
 *
 */
public abstract class FipsUtil
	{
	/*
	 * ************************************************************************
	 * Construction
	 * ************************************************************************
	 */
	private static final LazyAllocator<FipsUtil>	INSTANCE = new LazyAllocator<>(
	new LazyAllocator.HasAllocate<FipsUtil>()
		{
		@Override
		public FipsUtil allocate() { return getImpl(); }
		});
	
	/**
	 * Returns whatever the allocator yields; its allocate callback builds the instance through
	 * getImpl.
	 */
	public static FipsUtil getInstance() { return INSTANCE.get(); }
	
	/*
	 * ************************************************************************
	 * Service Methods
	 * ************************************************************************
	 */
	public abstract boolean isFipsMode();
	
	public abstract String getDefaultKeyStoreType();
	public abstract KeyStore getFipsKeyStore(File file, char[] pw) throws GeneralSecurityException, IOException, FileNotFoundException;
	
	public abstract SecureRandom	getSecureRandom() throws GeneralSecurityException;
	public abstract RandomFactory	getSecureRandomFactory();
	
	/*
	 * ************************************************************************
	 * Implementation
	 * ************************************************************************
	 */
	private static FipsUtil getImpl()
		{
		// The BouncyCastle implementation is tried first. It is replaced by NonFipsMode when it
		// reports that FIPS mode is not active, so callers always receive one of these two.
		FipsUtil fu = new BouncyCastleImpl();
		if (!fu.isFipsMode())
			{ fu = new NonFipsMode(); }
		
		return fu;
		}
	
	}
