/*
 * Declares data access for support handling: support licenses by sender or list, licenses expiring
 * within a number of days, notification templates, last-mail dates for advertisements and
 * expiration notices, mailing-list registration state, and Support lookup by list address.
 */
package com.valnevo.license.base.support;

import com.valnevo.license.base.data.MailingListRegistration;
import com.valnevo.license.base.data.NotificationTemplate;
import com.valnevo.license.base.data.Support;
import com.valnevo.license.base.data.SupportLicense;

import java.util.Date;

public interface ISupportDataService {

	SupportLicense[] getSupportLicenses(String senderAddress) throws Exception;

	SupportLicense[] getSupportLicenses(String mailingListAddress, String senderAddress) throws Exception;

	/**
	 * CheckExpiringSupport calls this with its configured offset and then applies its own date and
	 * evaluation filters to what comes back.
	 */
	SupportLicense[] getExpiringSupportLicenses(int daysBefore) throws Exception;

	SupportLicense[] getExpiringEvalSupportLicenses(int daysBefore) throws Exception;

	NotificationTemplate getNotificationTemplate(String scope, String type) throws Exception;

	Date getLastAdvertisementMailSentDate(String listName, String email) throws Exception;
	
	void setLastAdvertisementMailSentDate(String listName, String email, Date sentDate) throws Exception;
	
	Date getLastSupportLicensesExpirationMailSentDate(SupportLicense supportLicense) throws Exception;
	
	/**
	 * CheckExpiringSupport stamps each notified license here with its run time, which later runs
	 * read to skip it for the offset period.
	 */
	void setLastSupportLicenseExpirationMailSentDate(SupportLicense supportLicense, Date sentDate) throws Exception;
	
	MailingListRegistration getDeactivatedMailingListRegistration(String listName, String email) throws Exception;
	
	void activateMailingListRegistration(String listName, String email) throws Exception;
	
	void deactivatedMailingListRegistration(MailingListRegistration registration) throws Exception;
	
	Support getSupport(String mailingListAddress) throws Exception;

}
