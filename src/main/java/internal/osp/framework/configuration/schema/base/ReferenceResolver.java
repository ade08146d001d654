package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.enumerations.TernaryValue;

/**
 * A reference resolver resolves references between entities by name or id.
 */
public interface ReferenceResolver
{
	/**
	 * Indicates whether a reference by the name in question is resolvable.
	 * This method should return one of three values:
	 * 
	 * <p><blockquote><dl>
	 * <dt><tt>{@link TernaryValue#IS_TRUE TernaryValue.IS_TRUE}</tt><dd>
	 *     if the reference will be resolvable,
	 * <dt><tt>{@link TernaryValue#IS_FALSE TernaryValue.IS_FALSE}</tt><dd>
	 *     if the reference definitely will <i>not</i> be resolvable, or
	 * <dt><tt>{@link TernaryValue#UNDETERMINED TernaryValue.UNDETERMINED}</tt><dd>
	 *     if it can't be determined.
	 * </dl></blockquote><p>
	 *
	 * @param sName    the name of the reference
	 * @param iType    the type of reference
	 *
	 * @return <tt>{@link TernaryValue#IS_TRUE TernaryValue.IS_TRUE}</tt>
	 *         if the reference <i>will be</i> resolvable,
	 *         <tt>{@link TernaryValue#IS_FALSE TernaryValue.IS_FALSE}</tt>
	 *         if the reference is definitely <i>not</i> resolvable, or
	 *         <tt>{@link TernaryValue#UNDETERMINED TernaryValue.UNDETERMINED}</tt>
	 *         if it can't be determined.
	 */
	public TernaryValue isResolvable(String sName, ReferenceType iType);

	/**
	 * Indicates whether a reference by the ID in question is resolvable.
	 * This method should return one of three values:
	 * 
	 * <p><blockquote><dl>
	 * <dt><tt>{@link TernaryValue#IS_TRUE TernaryValue.IS_TRUE}</tt><dd>
	 *     if the reference will be resolvable,
	 * <dt><tt>{@link TernaryValue#IS_FALSE TernaryValue.IS_FALSE}</tt><dd>
	 *     if the reference definitely will <i>not</i> be resolvable, or
	 * <dt><tt>{@link TernaryValue#UNDETERMINED TernaryValue.UNDETERMINED}</tt><dd>
	 *     if it can't be determined.
	 * </dl></blockquote><p>
	 *
	 * @param nID      the ID of the reference
	 * @param iType    the type of reference
	 *
	 * @return <tt>{@link TernaryValue#IS_TRUE TernaryValue.IS_TRUE}</tt>
	 *         if the reference <i>will be</i> resolvable,
	 *         <tt>{@link TernaryValue#IS_FALSE TernaryValue.IS_FALSE}</tt>
	 *         if the reference is definitely <i>not</i> resolvable, or
	 *         <tt>{@link TernaryValue#UNDETERMINED TernaryValue.UNDETERMINED}</tt>
	 *         if it can't be determined.
	 */
	public TernaryValue isResolvable(int nID, ReferenceType iType);
	
	/**
	 * Resolves the reference.
	 * 
	 * @param <T>          the result type of the resolution
	 * @param sName        the name of the reference
	 * @param iType        the type of reference
	 * @param cResultType  the result type of the resolution
	 * 
	 * @return a resolved object reference,
	 *         or <b>null</b> if it could not be determined.  Usually
	 *         indicates that the reference could not be resolved.
	 */
	public <T> T resolve(String sName, ReferenceType iType,
	    Class<? extends T> cResultType);

	/**
	 * Resolves the reference.
	 * 
	 * @param <T>          the result type of the resolution
	 * @param nID          the ID of the reference
	 * @param iType        the type of reference
	 * @param cResultType  the result type of the resolution
	 * 
	 * @return a resolved object reference,
	 *         or <b>null</b> if it could not be determined.  Usually
	 *         indicates that the reference could not be resolved.
	 */
	public <T> T resolve(int nID, ReferenceType iType,
	    Class<? extends T> cResultType);
}
