/*
 * Defines the mitigateValidationErrors option: its attribute name, an attribute definition with a
 * default of true, and accessors for its value and whether it was set explicitly. The two default
 * methods resolve the effective value. A value set explicitly on this object wins. Otherwise the
 * first explicitly set value among the given fallback options applies. Otherwise the value of the
 * last option is used.
 */
package internal.osp.framework.configuration;

import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;

import java.util.Arrays;
import java.util.Collection;

public interface HasValidationOptions
{
	//	--------------------------------------------------
	//	Attribute
	//	--------------------------------------------------
	public static final String ATTR_MITIGATE_VALIDATION_ERRORS = "mitigateValidationErrors";
	/**
	 * The attribute definition declares a default value of true for the option.
	 */
	public static final AttrDefBoolean ATTR_DEF_MITIGATE_VALIDATION_ERRORS = new AttrDefBoolean(ATTR_MITIGATE_VALIDATION_ERRORS).defaultValue(true);

	//	--------------------------------------------------
	//	Generic
	//	--------------------------------------------------
	public boolean isMitigateValidationErrors();

	//	--------------------------------------------------
	//	Generic
	//	--------------------------------------------------
	public boolean isMitigateValidationErrorsSet();

	//	--------------------------------------------------
	//	First declaration of setting happens, or default
	//	--------------------------------------------------
	default boolean isMitigateValidationErrors(HasValidationOptions... p_options)
	{
		// The varargs form hands off to the collection form only when this object has no explicit
		// setting and options were given; a null or empty array falls through to this object's own
		// value.
		if (!isMitigateValidationErrorsSet() && !ArrayUtil.isEmpty(p_options))
		{
			return isMitigateValidationErrors(Arrays.asList(p_options));
		}

		return isMitigateValidationErrors();
	}

	//	--------------------------------------------------
	//	First declaration of setting happens, or default
	//	--------------------------------------------------
	default boolean isMitigateValidationErrors(Collection<? extends HasValidationOptions> p_options)
	{
		if (!isMitigateValidationErrorsSet() && !CollectionUtil.isEmpty(p_options))
		{
			// Records the most recently visited option, so that when none is set explicitly, the
			// last one's value is returned. For example, options A (unset), B (set false) and C
			// (set true) give false from B; A and B both unset give B's value.
			HasValidationOptions last = null;
			for (HasValidationOptions options : p_options)
			{
				last = options;
				if (options.isMitigateValidationErrorsSet())
				{
					return options.isMitigateValidationErrors();
				}
			}

			//	None set explicitly: the value of the last one applies
			return last.isMitigateValidationErrors();
		}

		// Reached when this object's own setting is explicit or when no options were supplied.
		return isMitigateValidationErrors();
	}
}
