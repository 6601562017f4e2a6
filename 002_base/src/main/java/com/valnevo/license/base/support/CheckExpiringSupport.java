/*
 * Runs a support-expiration check. It loads support licenses near expiry through the support data
 * service and keeps the non-evaluation ones whose expiry falls inside the configured day window
 * and whose last notice is older than that window. Their product licenses are grouped into buckets
 * by owner, reseller and expiry, then it mails the admin a summary and, optionally, one mail per
 * bucket to the owner, and finally stamps each kept license with the run time. The bucket TreeMap
 * is built once per run and shared by the summary and customer-mail steps. Test mode skips every
 * mail and the stamping but keeps the logging.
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
import com.valnevo.license.shared.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

public class CheckExpiringSupport {

	// Tune this variable in BaseConfig.java
	private static final int BEFORE_IN_DAYS = BaseConfig.DAYS_BACK_FOR_SUPPORT_EXPIRATION_CHECK;

	private static final Logger sLogger = LoggerFactory.getLogger(CheckExpiringSupport.class);
	
	
	public CheckExpiringSupport(boolean pTestMode) {
		fTestMode = pTestMode;
	}

	/**
	 * Set once in the constructor; when true, admin mails, customer mails and the date write-back
	 * are all skipped, leaving only log output.
	 */
	private boolean fTestMode;
	
	public boolean isTestMode() {
		return fTestMode ;
	}
	
	
	public void startBackgroundTask()  {
		try {
			sLogger.info("Starting background support expiration check");
			// Captured before any mail goes out, so every license stamped in this run gets the
			// same timestamp however long sending takes.
			Calendar today = Calendar.getInstance();
			
			ISupportDataService supportDataService = new DefaultSupportDataService();	
			
			SupportLicense[] expiredSupportLicenses = supportDataService.getExpiringSupportLicenses(BEFORE_IN_DAYS);
			sLogger.info("Expired support found: " + expiredSupportLicenses.length);
			// Any exception in loading, filtering or mailing jumps to the catch and skips the
			// stamping loop, so those licenses are considered again on the next run.
			SupportLicense[] licensesToUpdate = sendMailWithExpiredSupportAndReturnsSupportLicenses(supportDataService, expiredSupportLicenses);
			
			if (!isTestMode()) {
				for (int i = 0; i < licensesToUpdate.length; i++) {
					// Write back to the support license, to avoid re-notification within next days  
					supportDataService.setLastSupportLicenseExpirationMailSentDate(licensesToUpdate[i], today.getTime());
				}
			}
		}
		catch (Exception e) {
			// The method never throws; failures only reach standard error, so a caller cannot tell
			// a failed run from a successful one.
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Both tests use the same day offset; a license with no recorded notice always passes the
	 * second one.
	 */
	private static boolean notificationMustBeSent(Date expirationDate, Date lastChecked) {
		return willExpireWithinOffsetDays(expirationDate, BEFORE_IN_DAYS) &&
		       lastNotificationHasBeenSentBeforeOffsetDays(lastChecked, BEFORE_IN_DAYS);
	}

	/** 
	 * Is the last mailsent date set offsetDays before? 
	 */
	private static boolean lastNotificationHasBeenSentBeforeOffsetDays(Date lastCheckedDate, int offset) {
		// A license that was never notified always qualifies.
		if (lastCheckedDate == null) return true;
		
		Calendar lastChecked = Calendar.getInstance();
		lastChecked.setTime(lastCheckedDate);
		
		Calendar todayMinusOffset = Calendar.getInstance();
		todayMinusOffset.add(Calendar.DATE, -1 * offset);
		
		// if todayMinusOffset is after lastChecked, the notification must be sent
		return todayMinusOffset.after(lastChecked);
	}
	
	/** 
	 * Will support expire in less than offsetDays days? 
	 */
	private static boolean willExpireWithinOffsetDays(Date expirationDate, int offset) {
		Calendar expiration = Calendar.getInstance();
		expiration.setTime(expirationDate);

		Calendar todayAndOffset = Calendar.getInstance();
		todayAndOffset.add(Calendar.DATE, offset);
		
		// if todayAndOffset is after expiration  the notification must be sent
		return todayAndOffset.after(expiration);
		  
	}
	
	
	private SupportLicense[] sendMailWithExpiredSupportAndReturnsSupportLicenses(ISupportDataService supportDataService, SupportLicense[] expiredSupportLicenses) throws Exception {
		// Support licenses that passed the filter; this list, not the buckets, decides what gets
		// stamped afterwards.
		List checkedSupportLicenses = new ArrayList();
		// A TreeMap, so the summary and the customer mails both walk the buckets in ascending key
		// order, which starts with the owner email.
		Map bucketsOfExpiredLicenses = new TreeMap();

		StringBuffer mailContent = new StringBuffer("Result of Expiring Support Check \n\n");
		for (int i = 0; i < expiredSupportLicenses.length; i++) {
		   // Evaluation licenses are skipped outright and are neither mailed nor stamped.
		   if (!expiredSupportLicenses[i].isEvaluation() && 
		   	   notificationMustBeSent(expiredSupportLicenses[i].getExpirationDate(), expiredSupportLicenses[i].getLastNotificationMailSentDate())) {
	   			checkedSupportLicenses.add(expiredSupportLicenses[i]);
				// One support license can add several product licenses to buckets, or none when it
				// has no related product license, so bucket count and checked count can differ.
				fillBucketOfRelatedExpirationLicenses(bucketsOfExpiredLicenses, expiredSupportLicenses[i]);
			}
		   // Runs for every loaded license, chosen or not, so debug logs show why each one was or
		   // was not picked.
		   logReasonIfEnabled(expiredSupportLicenses[i]);
		}
		sLogger.info("Notifications to be sent: " + checkedSupportLicenses.size());
		   
		   
		if (checkedSupportLicenses.size() == 0) {
			mailContent.append("   No new expired support found");
		} else {
			mailContent.append("Expired support licenses: " + checkedSupportLicenses.size() + "\n\n\n");
		}
		
		// Called even when nothing qualified; the map is then empty and only the header text is
		// mailed.
		fillMailContent(mailContent, bucketsOfExpiredLicenses);
		sLogger.info("Sending summary mail to " + BaseConfig.EMAIL_ADMIN);

		if (!isTestMode()) {
			MailHandler.sendSimpleMessage(
		 		BaseConfig.EMAIL_ADMIN, 
		 		null,
				null,
				BaseConfig.EMAIL_EXP_SUPPORTS_SUMMARY_TITLE,
				mailContent.toString());
		}
		
		if (sLogger.isDebugEnabled()) {
			sLogger.debug("Subject:" + BaseConfig.EMAIL_EXP_SUPPORTS_SUMMARY_TITLE + "\n" + mailContent.toString());
		}
		
		// With this flag off the filtered licenses are still returned and stamped, so their owners
		// are not mailed about them for the next offset period either.
		if ( BaseConfig.MUST_BE_SENT_TO_CUSTOMERS ){ 
			sendNotificationToSingleClients(bucketsOfExpiredLicenses);
		}
		
		// The result also holds licenses whose bucket got no customer mail because autorenew was
		// off or the send failed.
		return (SupportLicense[])checkedSupportLicenses.toArray(new SupportLicense[checkedSupportLicenses.size()]);
	}

	
	/**
	 * Debug-only trace whose branches follow the filter order: evaluation, then expiry window,
	 * then notice gap. The autorenew branch reflects the customer-mail rule rather than the
	 * filter, so a NO Autorenew line marks a license that is summarised but gets no customer mail.
	 */
	private void logReasonIfEnabled(SupportLicense expiredSupportLicense) {
		if (sLogger.isDebugEnabled()) {
			if (expiredSupportLicense.isEvaluation()){
				sLogger.debug(StringUtils.format("Evaluation ", 20)+ " || " + expiredSupportLicense);
			} else if (!willExpireWithinOffsetDays(expiredSupportLicense.getExpirationDate(), BEFORE_IN_DAYS)) {
				sLogger.debug(StringUtils.format("Exp. " + expiredSupportLicense.getExpirationDate(), 20)+ " || " + expiredSupportLicense);
			} else if (!lastNotificationHasBeenSentBeforeOffsetDays(expiredSupportLicense.getLastNotificationMailSentDate(), BEFORE_IN_DAYS)) {
				sLogger.debug(StringUtils.format("Notif. " + expiredSupportLicense.getLastNotificationMailSentDate(), 20)+ " || " + expiredSupportLicense);
			} else if (!expiredSupportLicense.isAutorenew()) {
				sLogger.debug(StringUtils.format("NO Autorenew ", 20)+ " || " + expiredSupportLicense);
			} else {
				sLogger.debug(StringUtils.format("OK " + expiredSupportLicense.getExpirationDate(), 20)+ " || " + expiredSupportLicense);
			}
		}
	}
	
	
	private void sendNotificationToSingleClients(Map expirationBuckets) throws Exception {
		// No buckets means no customer mails at all.
		if (expirationBuckets.size() == 0) return;
		
		sLogger.info("Send notification to each single client");
		Set sortedKeys = expirationBuckets.keySet();
	    Iterator iterator = sortedKeys.iterator();
		while (iterator.hasNext()) {
		   List contentList = (List)expirationBuckets.get(iterator.next());
		   
		   // The first pair stands for the whole bucket; the key makes all its pairs share owner,
		   // reseller and expiry text, but autorenew is read from this first support license only.
		   ProductAndSupportLicensePair licensePair = (ProductAndSupportLicensePair)contentList.get(0);
		  
		   if (licensePair.getSupportLicense().isAutorenew()) { //No mail if autorenew=false
			   // Built outside the try, so an exception here leaves the loop and the whole run,
			   // and the stamping is skipped.
			   String mailCustomerText = prepareCustomerText(licensePair, contentList);
			   	
			   try {
					if (!isTestMode()) {
						MailHandler.sendSimpleMessage(
							licensePair.getClientEmail(), 
							prepareResellerAddress(licensePair.getResellerEmail()),
							BaseConfig.EMAIL_ADMIN,
							BaseConfig.EMAIL_EXP_SUPPORTS_TITLE,
							mailCustomerText
						);
					}
						
					if (sLogger.isDebugEnabled()) {
						sLogger.debug("To: " + licensePair.getClientEmail());
						sLogger.debug("Cc: " + prepareResellerAddress(licensePair.getResellerEmail()));
						sLogger.debug("Subject: " + BaseConfig.EMAIL_EXP_SUPPORTS_TITLE);
						sLogger.debug("");
						sLogger.debug(mailCustomerText);
					}
				} 
				catch (Exception e) {
					String message = "Message could not be sent, but the license will be marked as checked. Destination: " + licensePair.getClientEmail();
					sLogger.warn(message);
					sLogger.info("Problem will be notified to " + BaseConfig.EMAIL_ADMIN);
					e.printStackTrace();
					
					sendErrorMessage(message, e);
				}
		   	}
		}
	}

	
	/**
	 * Mails the admin the given message plus the exception message and the full stack trace,
	 * captured through a StringWriter.
	 */
	private static void sendErrorMessage(String message, Exception e) throws MessagingException {
		StringBuffer content = new StringBuffer();
		content.append(message).append("\n\n");
		content.append("Exception: " + e.getMessage() + "\n\n");
		content.append("Stack trace: \n");
		
		StringWriter stringWriter = new StringWriter();
		e.printStackTrace(new PrintWriter(stringWriter));
		content.append(stringWriter.getBuffer().toString());
		
		MailHandler.sendSimpleMessage(
   			BaseConfig.EMAIL_ADMIN,
   			null,
   			null,
   			"Problem in ulc/CheckExpiringSupport",
   			content.toString()
   		);
	}
	

	private static String prepareResellerAddress(String secondContactEmail) {
		// The reseller is copied only when configured and an address is present; the empty check
		// matters because the pair returns an empty string when there is no second contact.
		if ( BaseConfig.RESELLER_AS_CC && secondContactEmail != null && ! secondContactEmail.equals("") ) {
			return secondContactEmail;
		}
		return null;
	}


	private static String prepareCustomerText(ProductAndSupportLicensePair licensePair,
			List contentList) {
		StringBuffer text = new StringBuffer();
		   text.append("Dear ").append(licensePair.getFirstName()).append(" ").append(licensePair.getLastName()).append(",\n");
		   Iterator iter = contentList.iterator();
		   StringBuffer licenseNumbers = new StringBuffer();
		   // Each pass overwrites it, so the last pair's expiry is used; pairs in one bucket share
		   // the same expiry text through the key.
		   Date expirationDate = null;
		   while (iter.hasNext()) {
			   ProductAndSupportLicensePair pair = (ProductAndSupportLicensePair) iter.next();
			   licenseNumbers.append("  ").append(pair.getLicense().getExtendedNumber()).append("\n");
			   expirationDate = pair.getSupportLicense().getExpirationDate();
		   }
 		   String textTemplate = BaseConfig.CUSTOMER_MAIL_TEXT1;
		   MessageFormat messageFormat = new MessageFormat(textTemplate, Locale.ENGLISH);
		   // Template argument 0 is the expiry date and argument 1 the indented license numbers,
		   // one per line; the English locale fixes how the date is rendered.
		   text.append(messageFormat.format(new Object[] {expirationDate, licenseNumbers.toString()}));
		return text.toString();
	}
		
	
	private void fillBucketOfRelatedExpirationLicenses(Map expirationBucket, SupportLicense supportLicense) throws Exception {

		ProductLicense[]  relatedProductLicenses = DataService.loadLicenses(supportLicense);
	    for (int i = 0; i < relatedProductLicenses.length; i++) {
	    	Client client = relatedProductLicenses[i].getClient();
	    	// The key joins the owner email, the owner company and the Date's toString, and the
	    	// reseller part is added only when a second contact exists. Example: same owner and
	    	// expiry but two different resellers give two buckets and two mails.
	    	String key =  client.getEmail() + client.getCompany() + supportLicense.getExpirationDate();
	    	Client client2 = relatedProductLicenses[i].getSecondContact();
	    	if (client2 != null) {
	    		key+= client2.getEmail() + client2.getCompany();
	    	}
	    	
	    	// Get or create the bucket list; the put below changes nothing for an existing list
	    	// and is needed for a new one.
	    	List contentList = (List)expirationBucket.get(key);
	    	if (contentList == null) {
	    		contentList = new ArrayList();
	    	}
	    	contentList.add(new ProductAndSupportLicensePair(relatedProductLicenses[i], supportLicense));
	    	
	    	expirationBucket.put(key, contentList);

	     }
	} 
		 
	private static void fillMailContent(StringBuffer mailContent, Map expirationBuckets) {

		Set sortedKeys = expirationBuckets.keySet();
		
	    // Now get the corresponding values 
	    Iterator iterator = sortedKeys.iterator();
		while (iterator.hasNext()) {
		   Object key = iterator.next();
		   List contentList = (List)expirationBuckets.get(key);
	       
		   // Header fields for the bucket come from its first pair.
		   ProductAndSupportLicensePair licensePair = (ProductAndSupportLicensePair)contentList.get(0);
		   
		   mailContent.append(prepareSingleLicenseText(contentList, licensePair.getSupportLicense().getExpirationDate(),
			   licensePair.getClientEmail(), licensePair.getClientCompany(), licensePair.getResellerEmail(), 
			   licensePair.getResellerCompany(), licensePair.getSupportLicense().isAutorenew(),
			   licensePair.getSupportLicense().getSupport().getName()));
		   	
		}
	}

	private static String prepareSingleLicenseText(List listOfLicenses, Date expirationDate,
				 String email1, String company1, 
				 String email2, String company2, boolean autorenew,
				 String licenseType
		   ) {
		
		StringBuffer content = new StringBuffer();
		
		Iterator iterateLicenses = listOfLicenses.iterator();
		while (iterateLicenses.hasNext()) {
			ProductAndSupportLicensePair pairOfLicenses = 
				(ProductAndSupportLicensePair)iterateLicenses.next();
			content.append(pairOfLicenses.getLicense().getExtendedNumber());
			if (pairOfLicenses.getLicense().isSiteLicense()) {
				content.append("      ==>  SITE LICENSE  for:    " + pairOfLicenses.getLicense().getSiteLicenseValue());
			}
			content.append("\n");
		}
		content.append("\n   License Type:     " + licenseType + "\n");
		content.append("\n   Expiring Date:    " + expirationDate + "\n");
		content.append("   Autorenew:        " + (autorenew ? "yes" : "no") + "\n");
		content.append("   Owner contact:    " + email1 + " (" + company1 + ")\n");
		// Without a reseller the pair returns an empty email, so this line then shows an empty
		// email followed by empty parentheses.
		content.append("   Reseller contact: " + (email2 != null ? email2 + "(" + company2 + ")" : ""));
		content.append("\n\n\n\n==========================================\n\n");
	    return content.toString();
	}


	/**
	 * Links one product license to the support license that made it due, caching the product
	 * license's owner and second contact at construction.
	 */
	private static class ProductAndSupportLicensePair {

		private ProductLicense fProductLicense;
		private SupportLicense fSupportLicense;
		private Client fClient;
		private Client fReseller;
		
		public ProductAndSupportLicensePair(ProductLicense productLicense, SupportLicense supportLicense) {

			fProductLicense = productLicense;
			fSupportLicense = supportLicense;
			fClient = productLicense.getClient();
			fReseller = productLicense.getSecondContact();
		}

		public ProductLicense getLicense() {
			return fProductLicense;
		}
		
		public SupportLicense getSupportLicense() {
			return fSupportLicense;
		}

		public String getClientEmail() {
			// The email and company getters return an empty string when the contact is absent.
			return fClient == null ? "" : fClient.getEmail();
		}

		public String getResellerEmail() {
			return fReseller == null ? "" : fReseller.getEmail();
		}
		
		public String getClientCompany() {
			return fClient == null ? "" : fClient.getCompany();
		}

		public String getResellerCompany() {
			return fReseller == null ? "" :fReseller.getCompany();
		}

		public String getFirstName() {
			return fClient.getFirstName();
		}
		
		public String getLastName() {
			return fClient.getLastName();
		}
		
	}
}
