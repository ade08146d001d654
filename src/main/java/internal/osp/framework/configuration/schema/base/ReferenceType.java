/*
 * Lists the kinds of entity a reference can point at. Each kind carries the string used for it in
 * XML and a flag that says whether it is referenced by integer ID rather than by name. Writing XML
 * uses toXml, and reading goes back through fromXml, which searches every constant for a matching
 * string.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xml.XMLEnum;

import java.util.Collection;

public enum ReferenceType
	implements XMLEnum<ReferenceType>
{
	INVALID("Invalid", false),

	ASSERTION_ATTRIBUTE_MAP("AssertionAttributeMap", false),

	AUTH_CARD("AuthCard", false),

	AUTH_CONTRACT("AuthContract", false),

	AUTH_CONTRACT_OR_GROUP("AuthContractOrGroup", false),

	AUTHENTICATION_SOURCE("AuthenticationSource", false),

	CAPTCHA("Captcha", false),

	CONTRACT_EXECUTABLE("ContractExecutable", false),

	DATA_SOURCE("DataSource", false),

	HTTP_INTERFACE("HttpInterface", false),

	IMAGE_SET("ImageSet", false),

	RESOURCE_STRING("ResourceString", false),

	OAUTH2_APPLICATION_TEMPLATE("OAuth2ApplicationTemplate", false),
	
	SERVICE("Service", false),

	TENANT("Tenant", false),

	UI_BRANDING("UIBranding", false),

	URL("Url", false),

	USER_LOOKUP("UserLookup", false),
	
	/**
	 * Referenced by integer ID
	 */
	SYMMETRIC_KEY("SymmetricKey", true),
	
	PROTOCOL("Protocol", false),
	
	/**
	 * Reference to an AttributeStore
	 */
	ATTRIBUTE_STORE("AttributeStore", false),
	
	/**
	 * Reference to an InstanceDataStore element
	 */
	INSTANCE_DATA_STORE("InstanceDataStore", false),

	TRUSTED_SP_TEMPLATE("TrustedSPTemplate", false),
	
	PERSISTENT_STORAGE("PersistentStorage", false),
	
	AUTHORIZATION_POLICY("AuthorizationPolicy", false)
	
	;
	
	/**
	 * An immutable collection of all reference types.
	 */
	public static final Collection<? extends ReferenceType> ALL_TYPES =
	    CollectionUtil.finalCollection( values() );

	
	private final String m_value;
	/**
	 * True when references of this kind carry an integer ID. Of the constants listed, only
	 * SYMMETRIC_KEY sets it.
	 */
	private final boolean m_int;
	
	ReferenceType(String sValue, boolean bInt)
	{
		m_value = sValue;
		m_int = bInt;
	}
	
	public boolean isInteger()
	{
		return m_int;
	}
	
	@Override
	public ReferenceType fromXml(String val)
	{
		// unknown values fall back to this constant
		ReferenceType type = this;
		if (val != null)
		{
			for (ReferenceType t : values())
			{
				// Matching ignores case, so "datasource" and "DATASOURCE" both give DATA_SOURCE.
				// The first constant in declaration order that matches wins, and a null or
				// unmatched value keeps the receiver.
				if (t.toXml().equalsIgnoreCase(val))
				{
					type = t;
					break;
				}
			}
		}
		
		return type;
	}
	
	@Override
	public String toXml()
	{
		return m_value;
	}
	
	@Override
	public ReferenceType[] enumValues()
	{
		return values();
	}

}
