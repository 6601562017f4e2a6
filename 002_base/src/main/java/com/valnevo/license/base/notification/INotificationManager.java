package com.valnevo.license.base.notification;

import java.util.Date;

/**
 * Looks up notifications to send and keeps, per mailing list and user, when advertisement mails
 * went out.
 */
public interface INotificationManager {

	/**
	 * @return Describes a notification to send.
	 */
	public Notification getNotification(String scope, NotificationType notificationType, NotificationContext context)
			throws Exception;

	/**
	 * @return the date the last advertisement mail was sent
	 */
	public Date getLastAdvertisementMailSentDate(String mailingListAddress, String userAddress) throws Exception;

	/**
	 * Stores the date the last advertisement auto-reply was sent.
	 */
	public void setLastAdvertisementAutoReplySendDate(String mailingListAddress, String userAddress, Date mailSentDate) throws Exception;
}
