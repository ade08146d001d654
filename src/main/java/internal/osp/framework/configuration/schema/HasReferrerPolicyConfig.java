package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.net.ReferrerPolicy;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.ValidationItem;

public interface HasReferrerPolicyConfig
{
	ReferrerPolicy DEFAULT_REFERRER_POLICY = ReferrerPolicy.STRICT_ORIGIN_WHEN_CROSS_ORIGIN;
	String ATTR_HTTP_REFERRER_POLICY = "httpReferrerPolicy"; //$NON-NLS-1$
	/**
	 * The enum attribute is declared with the strict-origin-when-cross-origin policy and also
	 * given it as its default, so an absent attribute stands for that policy.
	 */
	ValidationItem ATTR_DEF_HTTP_REFERRER_POLICY = new AttrDefEnum<ReferrerPolicy>(ATTR_HTTP_REFERRER_POLICY, DEFAULT_REFERRER_POLICY)
			.defaultValue(DEFAULT_REFERRER_POLICY);

	/**
	 * @return True if the referrer policy is set, false otherwise
	 */
	public boolean isReferrerPolicySet();

	/**
	 * @return The referrer policy
	 */
	public ReferrerPolicy getReferrerPolicy();
}
