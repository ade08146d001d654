package internal.osp.framework.crypto;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;

/**
 * Symmetric key descriptor. This object provides information on how the key is to be generated and the alias it is
 * to be added to the keystore as.
 */
public class SymmetricKeyDescriptor implements HasBuildString
{
    //
    // Private Members
    //

    private final String m_algorithm;
    /**
     * This alias names the keystore entry. An existing entry with the same alias is deleted before
     * the new key is stored.
     */
    private final String m_alias;
    /**
     * Passed unchanged to KeyGenerator.init, so it must be a size the algorithm accepts.
     */
    private final int m_bitSize;

    //
    // Constructor
    //

    /**
     * Create a new instance with the specified algorithm, alias, and bit size.
     *
     * @param algorithm The key algorithm.
     * @param alias The key alias.
     * @param bitSize The key size in bits.
     */
    public SymmetricKeyDescriptor(final String algorithm, final String alias, final int bitSize)
    {
        m_algorithm = algorithm;
        m_alias = alias;
        m_bitSize = bitSize;
    }

    //
    // Public Methods
    //

    /**
     * Get the key algorithm.
     *
     * @return The key algorithm.
     */
    public String getAlgorithm()
    {
        return m_algorithm;
    }

    /**
     * Get the key alias.
     *
     * @return The key alias.
     */
    public String getAlias()
    {
        return m_alias;
    }

    /**
     * Get the key size in bits.
     *
     * @return The key size in bits.
     */
    public int getBitSize()
    {
        return m_bitSize;
    }

    @Override
    public StringBuilder buildString(final StringBuilder stringBuilder, final int indentCount)
    {
        StringUtil.toStringSimpleClass(stringBuilder, this, indentCount);

        // Fields are printed in the order algorithm, bit size, alias, each one indent level below
        // the class line.
        StringUtil.toString(stringBuilder, "Algorithm", getAlgorithm(), indentCount + 1);
        StringUtil.toString(stringBuilder, "Bit size", Integer.valueOf(getBitSize()), indentCount + 1);
        StringUtil.toString(stringBuilder, "Alias", getAlias(), indentCount + 1);

        return stringBuilder;
    }

    /**
     * This is final, so subclasses change the text only by overriding buildString.
     */
    @Override
    public final String toString()
    {
        return buildString(new StringBuilder(), 0).toString();
    }
}
