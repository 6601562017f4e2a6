/*
 * Renews support licenses that are about to expire. It loads the expiring licenses and keeps those
 * marked autorenew that are not evaluations. Unless test mode is on, it adds 365 days to each
 * one's validity, stores it and emails the client or reseller. In test mode the same selection
 * runs but licenses are only logged, which lets the candidates be checked without side effects.
 * All exceptions are caught at the task entry and printed to standard error.
 */
package com.valnevo.license.base.support;

import com.valnevo.license.base.data.Client;
import com.valnevo.license.base.data.DataService;
import com.valnevo.license.base.data.ProductLicense;
import com.valnevo.license.base.data.SupportLicense;
import com.valnevo.license.base.generation.util.MailHandler;
import com.valnevo.license.base.support.impl.DefaultSupportDataService;
import com.valnevo.license.base.util.BaseConfig;
import com.valnevo.license.base.util.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AutoRenewExpiringSupport {

	private static final Logger sLogger = LoggerFactory.getLogger( AutoRenewExpiringSupport.class);
	/**
	 * When true, selection and logging still happen but no license is stored and no mail is sent.
	 */
	private boolean fTestMode;

	// Each renewal adds one year of validity.
	private final static int DAYS_VALIDITY_PERIOD_RENEWAL = 365;

	public AutoRenewExpiringSupport(boolean pTestMode) {
		fTestMode = pTestMode;
	}

	public boolean isTestMode() {
		return fTestMode;
	}

	/**
	 * Runs in the calling thread; no separate thread is started here.
	 */
	public void startBackgroundTask() {
		try {
			sLogger.info("Starting background support autorenewal");
			SupportLicense[] licensesToAutoRenew = getLicensesToBeRenewed();
			renewLicenses(licensesToAutoRenew);
		} catch (Exception pE) {
			pE.printStackTrace();
		}
	}

	private void renewLicenses(SupportLicense[] licensesToAutoRenew)
			throws Exception {
		sLogger.debug("Licenses found for automatic renewal:");
		// An exception from storing or mailing leaves the loop, so later licenses in the array are
		// not renewed in that run.
		for (int i = 0; i < licensesToAutoRenew.length; i++) {

			SupportLicense supportLicenseToRenew = licensesToAutoRenew[i];
			if( sLogger.isDebugEnabled() ) {
				sLogger.debug( supportLicenseToRenew );
			}

			if (!isTestMode()) {
				// Storing comes first, so a failed store sends no mail. A store that succeeds
				// followed by a failed mail leaves the license extended without a notification.
				storeIncreaseValidityPeriod(supportLicenseToRenew);
				sendNotificationEmail(supportLicenseToRenew);
			}
		}
	}

	/**
	 * The candidate window comes from the configured days-back value. Package-private so it can be
	 * called without triggering renewals.
	 */
	SupportLicense[] getLicensesToBeRenewed() throws Exception {
		ISupportDataService supportDataService = new DefaultSupportDataService();
		SupportLicense[] expiringSupportLicense = supportDataService
				.getExpiringSupportLicenses(BaseConfig.DAYS_BACK_FOR_SUPPORT_AUTO_RENEWAL);
		sLogger.info("Expiring support found: " + expiringSupportLicense.length);

		return filterAutoRenewSupportLicenses(expiringSupportLicense);
	}

	private void sendNotificationEmail(SupportLicense supportLicenseToRenew)
			throws Exception {
		ProductLicense productLicense = DataService
				.loadLicense(supportLicenseToRenew);
		Client client = productLicense.getClient();
		Client reseller = productLicense.getSecondContact();

		String recipientAddresses = client.getEmail();
		// The reseller address replaces the client's only when a reseller exists with a non-empty
		// email. For example, a reseller with "" falls back to the client's email.
		if (reseller != null && reseller.getEmail() != null
				&& reseller.getEmail().length() > 0) {
			recipientAddresses = reseller.getEmail();
		}
		MailHandler.sendSupportLicenseUpgradeMail(recipientAddresses,
				supportLicenseToRenew, productLicense);

	}

	private SupportLicense[] filterAutoRenewSupportLicenses(
			SupportLicense[] expiringSupportLicense) {
		List<SupportLicense> checkedSupportLicenses = new ArrayList<SupportLicense>();
		for (int i = 0; i < expiringSupportLicense.length; i++) {
			// Both conditions must hold: an autorenew evaluation license is skipped, and so is a
			// non-evaluation license without autorenew.
			if (expiringSupportLicense[i].isAutorenew()
					&& !expiringSupportLicense[i].isEvaluation())
				checkedSupportLicenses.add(expiringSupportLicense[i]);
		}
		return checkedSupportLicenses
				.toArray(new SupportLicense[checkedSupportLicenses.size()]);
	}

	private void storeIncreaseValidityPeriod(SupportLicense license)
			throws Exception {
		// Extends the current period rather than resetting it; for example, 365 becomes 730, then
		// 1095 after a second renewal.
		license.setValidityPeriod(license.getValidityPeriod()
				+ DAYS_VALIDITY_PERIOD_RENEWAL);
		DefaultSupportDataService.storeSupportLicense(license);
	}
	
	/**
	 * Runs in test mode, so it only logs which licenses would be renewed.
	 */
	public static void main(String[] args) {
		new AutoRenewExpiringSupport( true ).startBackgroundTask();
	}
}
