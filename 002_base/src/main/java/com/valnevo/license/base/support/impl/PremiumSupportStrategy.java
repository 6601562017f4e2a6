/*
 * Support strategy for a mailing list address with automatic registration enabled at construction.
 */
package com.valnevo.license.base.support.impl;

public class PremiumSupportStrategy extends AbstractSupportStrategy {

	public PremiumSupportStrategy(String mailingListAddress) {
		super(mailingListAddress);
		setAutoRegistrationEnabled(true);
	}

}
