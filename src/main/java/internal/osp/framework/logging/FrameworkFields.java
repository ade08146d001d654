/*
 * Defines seven framework log fields as an enum, each pairing a FieldIdentifiers set from
 * FieldConstants with a value type, and groups them under one singleton group. Each constant
 * builds its FieldMetadata once in its constructor, and the identifier and type getters read from
 * that metadata. Every constant reports the same FrameworkFieldsGroup, whose member list holds all
 * of the enum's values.
 */
package internal.osp.framework.logging;

import internal.atlaslite.jcce.logging.entry.FieldIdentifiers;
import internal.atlaslite.jcce.logging.entry.FieldNameFormat;
import internal.atlaslite.jcce.logging.entry.IField;
import internal.atlaslite.jcce.logging.entry.IFieldGroup;
import internal.atlaslite.jcce.logging.entry.metadata.FieldMetadata;
import internal.atlaslite.jcce.logging.entry.metadata.FieldMetadataFactory;
import internal.atlaslite.jcce.util.ArrayUtil;

import java.util.Collection;
import java.util.Map;

public enum FrameworkFields implements IField
{
	OSP_FIELD_DEVICEID(FieldConstants.FRAMEWORK_DEVICEID, String.class), 
	OSP_FIELD_TENANTID(FieldConstants.FRAMEWORK_TENANTID, String.class), 
	OSP_FIELD_SERVICEID(FieldConstants.FRAMEWORK_SERVICEID, String.class), 
	OSP_FIELD_HOSTIP(FieldConstants.FRAMEWORK_HOSTID, String.class), 
	OSP_FIELD_DOMAIN(FieldConstants.FRAMEWORK_DOMAIN, String.class),
	OSP_FIELD_BASEURL(FieldConstants.FRAMEWORK_BASEURL, String.class),
	OSP_FIELD_REQUESTPARAMETERDATA(FieldConstants.FRAMEWORK_REQUESTPARAMETERS, Map. class);

	
	private FieldMetadata m_metadata;
	
	private FrameworkFields(FieldIdentifiers identifiers, Class<?> type)
	{
		// Passing this lets the factory tie the metadata to the constant being built. Enum
		// constants are created while the class initializes, so the exception thrown on a null
		// result shows up as an ExceptionInInitializerError the first time FrameworkFields is
		// used.
		m_metadata = FieldMetadataFactory.create(this, identifiers, type);
		if(null == m_metadata)
		{
			throw new IllegalArgumentException("Invalid type specifier in constructor: " + type.getName());
		}
	}
	
	@Override
	public String getIdentifier(FieldNameFormat format)
	{
		return m_metadata.getIdentifier(format);
	}

	@Override
	public IFieldGroup getGroup()
	{
		return FrameworkFieldsGroup.getInstance();
	}
	
	@Override
	public Class<?> getType()
	{
		return m_metadata.getType();
	}
	
	@Override
	public FieldMetadata getMetadata()
	{
		return m_metadata;
	}

	public static class FrameworkFieldsGroup implements IFieldGroup
	{
        /**
         * GROUP_ID comes from a method call, so it is not a compile-time constant and is set in
         * textual order. With the simple name it evaluates to "OSP.FrameworkFieldsGroup". INSTANCE
         * must stay below it, or m_identifiers would be built while GROUP_ID and PARSEABLE_NAME
         * are still null.
         */
        private static final String GROUP_ID = "OSP." + FrameworkFieldsGroup.class.getSimpleName();
        private static final String READABLE_NAME = "OSPFramework";
        private static final String PARSEABLE_NAME = GROUP_ID;
        private static final String XML_NAME = READABLE_NAME;
        private static final String JSON_NAME = "ospframework";

		private static final FrameworkFieldsGroup INSTANCE = new FrameworkFieldsGroup();
		
		private FieldIdentifiers m_identifiers = new FieldIdentifiers(GROUP_ID, READABLE_NAME, READABLE_NAME, PARSEABLE_NAME, XML_NAME, JSON_NAME);
		
		private FrameworkFieldsGroup()
		{
		}
		
		public static FrameworkFieldsGroup getInstance()
		{
			return INSTANCE;
		}

		@Override
		public String getIdentifier(FieldNameFormat format)
		{
			return m_identifiers.get(format);
		}

		@Override
		public Collection<IField> getGroupMembers()
		{
			return ArrayUtil.toCollection(FrameworkFields.values());
		}
    }
}
