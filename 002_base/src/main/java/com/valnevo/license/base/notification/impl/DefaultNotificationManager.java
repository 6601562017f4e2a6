package com.valnevo.license.base.notification.impl;

import com.valnevo.license.base.data.NotificationTemplate;
import com.valnevo.license.base.notification.INotificationManager;
import com.valnevo.license.base.notification.Notification;
import com.valnevo.license.base.notification.NotificationContext;
import com.valnevo.license.base.notification.NotificationType;
import com.valnevo.license.base.support.SupportDataService;
import com.valnevo.license.base.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DefaultNotificationManager implements INotificationManager {
	private static final Logger sLogger = LoggerFactory.getLogger(DefaultNotificationManager.class);

	private Pattern fPlaceholderPattern;

	public DefaultNotificationManager() {
		// Matches ${name}, where name has no whitespace. The reluctant *? stops at the first '}',
		// so "${a}${b}" yields "a" and then "b", and "${}" yields an empty name.
		fPlaceholderPattern = Pattern.compile("\\$\\{(\\S*?)\\}");
	}

	/**
	 * @see INotificationManager#getNotification(String,NotificationType,NotificationContext)
	 */
	public Notification getNotification(String scope, NotificationType notificationType,
					NotificationContext notificationContext) throws Exception {
		// A missing template gives null rather than an exception. Any failure, including one
		// inside createNotification, is wrapped with the type in the message.
		try {
			NotificationTemplate notificationTemplate = SupportDataService.getInstance().getNotificationTemplate(scope,
							notificationType.getType());
			if (notificationTemplate == null) {
				sLogger.warn("No notification template found for scope '" + scope + "' and type '" +
								notificationType.getType() + "'");
				return null;
			}

			return createNotification(notificationTemplate, notificationContext);
		}
		catch (Exception e) {
			throw new Exception("Unable to get notification template of type '" + notificationType.getType() + "'", e);
		}
	}

	/**
	 * @see INotificationManager#getLastAdvertisementMailSentDate(String,String)
	 */
	public Date getLastAdvertisementMailSentDate(String mailingListAddress, String userAddress) throws Exception {
		try {
			return SupportDataService.getInstance().getLastAdvertisementMailSentDate(mailingListAddress, userAddress);
		}
		catch (Exception e) {
			throw new Exception("Unable to get last advertisement mail sent date for user '" + userAddress
							+ "' and mailing list '" + mailingListAddress + "'", e);
		}
	}

	/**
	 * @see INotificationManager#setLastAdvertisementAutoReplySendDate(String,String,Date)
	 */
	public void setLastAdvertisementAutoReplySendDate(String mailingListAddress, String userAddress, Date mailSentDate) throws Exception {
		try {
			SupportDataService.getInstance().setLastAdvertisementMailSentDate(mailingListAddress, userAddress, mailSentDate);
		}
		catch (Exception e) {
			throw new Exception("Unable to set last advertisement mail sent date for user '" + userAddress
							+ "' and mailing list '" + mailingListAddress + "'", e);
		}
	}

	/**
	 * Creates a notification from a notification template by adding
	 * the given context data.
	 * @param notificationTemplate the notification template
	 * @param notificationContext the notification context data
	 * @return the notification
	 */
	Notification createNotification(NotificationTemplate notificationTemplate,
							NotificationContext notificationContext) {

		String fromSender = addContext(notificationTemplate.getFromSender(), notificationContext);
		String[] toRecipients = addContext(notificationTemplate.getToRecipients(), notificationContext);
		String[] ccRecipients = addContext(notificationTemplate.getCcRecipients(), notificationContext);
		String[] bccRecipients = addContext(notificationTemplate.getBccRecipients(), notificationContext);
		String subject = addContext(notificationTemplate.getSubject(), notificationContext);
		String body = addContext(notificationTemplate.getBody(), notificationContext);

		// Only the to-recipients are split into single addresses; cc and bcc are passed as the
		// template gives them.
		return new Notification(fromSender, parseMultipleAddresses(toRecipients), ccRecipients, bccRecipients, subject, body);
	}

	/**
	 * Parses the "to"-field of a notification to later insert valid "to"-recipients in
	 * the MIME message of the Email
	 * @param toRecipients input "to"-recipients to parse
	 */
	static String[] parseMultipleAddresses(String[] toRecipients) {
		// toRecipients must be non-null with at least one element. Only the first element is
		// split, on commas and spaces. For example {"a@x, b@x", "c@x"} becomes {"a@x", "b@x",
		// "c@x"}, and later elements are copied unsplit.
		String possibleMultipleAddress = toRecipients[0];
		List<String> addressList = new ArrayList<>();
		StringTokenizer multipleAddressTokenizer = new StringTokenizer(possibleMultipleAddress, ", ");
		while (multipleAddressTokenizer.hasMoreTokens()) {
			addressList.add(multipleAddressTokenizer.nextToken());
		}
		for (int i = 1; i < toRecipients.length; i++) {
			addressList.add(toRecipients[i]);
		}
		return addressList.toArray(new String[addressList.size()]);
	}

	/**
	 * Adds the notification context to the template string.
	 * @param templateText the template string
	 * @param notificationContext the notification context
	 * @return the text with the placeholders replaced by the context values
	 */
	String addContext(String templateText, NotificationContext notificationContext) {
		if (templateText == null) {
			return null;
		}

		StringBuffer result = new StringBuffer();
		Matcher matcher = fPlaceholderPattern.matcher(templateText);

		while (matcher.find()) {
			String placeholder = matcher.group(1);
			String replacement = notificationContext.getParameterValue(placeholder);
			if (replacement == null) {
				// A missing parameter is replaced by this literal text, quotes included, and a
				// warning is logged.
				replacement = "'no limit specified'";
				sLogger.warn("No context parameter found for placeholder '${" + placeholder + "}' in text '" + templateText + "'");
			}
			// quoteReplacement makes '$' and '\' in values appear literally instead of being read
			// as group references.
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}

		matcher.appendTail(result);

		return result.toString();
	}

	/**
	 * Adds the notification context to each of the template strings.
	 * @param templateTexts the template strings
	 * @param notificationContext the notification context
	 * @return array of notification strings containing the concrete texts
	 */
	String[] addContext(String[] templateTexts, NotificationContext notificationContext) {
		if (templateTexts == null) {
			return null;
		}

		// A null element stays null in the result.
		String[] result = new String[templateTexts.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = addContext(templateTexts[i], notificationContext);
		}
		return result;
	}
}
