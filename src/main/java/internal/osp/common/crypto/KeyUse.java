/*
 * Lists the two uses a key can have, each tied to the string written for it in XML; fromXml
 * resolves that string through XMLEnumImpl, with enumValues supplying the constants.
 */
package internal.osp.common.crypto;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
 * Uses specified for keys.
 *
 */
public enum KeyUse
	 implements XMLEnum<KeyUse>
	{
	/** Signing. */
	SIGNING   ("signing"),

	/** Encryption. */
	ENCRYPTION("encryption");

	KeyUse(String xml) { m_xml = xml; }

	/** @see XMLEnum#fromXml(String) */
	@Override
	public KeyUse fromXml(String xml) { return XMLEnumImpl.fromXml(xml, this); }

	/** @see XMLEnum#toXml() */
	@Override
	public String toXml() { return m_xml; }

	/** @see XMLEnum#enumValues() */
	@Override
	public KeyUse[] enumValues() { return values(); }

	/**
	 * XML form returned by toXml for this constant.
	 */
	private final String	m_xml;

	}
