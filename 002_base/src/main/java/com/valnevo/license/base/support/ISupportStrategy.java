/*
 * Per-mailing-list policy that SupportManager queries for each incoming message: license checks on
 * the sender, user registration and activation state, white-listing, advertisement auto-reply
 * timing and the notifications to send. SupportManager builds each implementation through a public
 * constructor taking the mailing list address, then files it under whatever getMailingListAddress
 * returns.
 */
package com.valnevo.license.base.support;

import com.valnevo.license.base.data.Support;
import com.valnevo.license.base.notification.Notification;
import com.valnevo.license.base.notification.NotificationContext;
import com.valnevo.license.base.notification.NotificationType;

import java.util.Date;

public interface ISupportStrategy {
	String getMailingListAddress();
	
	String getNotificationScope();
	
	/**
	 * SupportManager asks this before isSupportLicenseValid, which is how it tells a sender with
	 * no license from one whose license has lapsed.
	 */
	boolean isSupportLicenseAvailable(String userAddress) throws Exception;
	
	boolean isSupportLicenseValid(String userAddress) throws Exception;
	
	boolean isAdvertisementAutoReplyRequired(String userAddress) throws Exception;
	
	void setLastAdvertisementAutoReplySendDate(String userAddress, Date sendDate) throws Exception;

	boolean isUserRegistered(String userAddress) throws Exception;
	
	boolean isUserActive(String userAddress) throws Exception;
	
	void activateUser(String userAddress) throws Exception;

	void deactivateUser(String userAddress) throws Exception;
	
	void registerUser(String userAddress, String password) throws Exception;
	
	String[] getActiveUsers() throws Exception;
	
	boolean isAutoRegistrationEnabled() throws Exception;
	
	Notification getNotification(NotificationType notificationType, NotificationContext context) throws Exception;

	boolean isWhiteListAddress(String senderAddress) throws Exception;

	Support getSupport(String mailingListAddress) throws Exception;
}
