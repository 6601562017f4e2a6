/*
 * Decides whether a message sent to a support mailing list is allowed or blocked, using the
 * ISupportStrategy registered for that list to check the sender's white-list status, license,
 * registration and activation. A single lazily built instance creates one strategy per configured
 * list. Each call then looks up the strategy, fetches the list's Support record and delivers any
 * notifications the strategy produces. The same strategies drive a batch pass that deactivates
 * active users whose license is no longer valid, and errors from either pass are logged and
 * rethrown as SupportManagerException.
 */
package com.valnevo.license.base.support;

import com.valnevo.license.base.data.Support;
import com.valnevo.license.base.notification.INotificationDeliveryService;
import com.valnevo.license.base.notification.Notification;
import com.valnevo.license.base.notification.NotificationContext;
import com.valnevo.license.base.notification.NotificationType;
import com.valnevo.license.base.shared.util.ClassUtilities;
import com.valnevo.license.base.support.util.PasswordGenerator;
import com.valnevo.license.base.util.BaseConfig;
import com.valnevo.license.base.util.LoggerFactory;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SupportManager implements ISupportManager {
	private static final Logger sLogger = LoggerFactory.getLogger(SupportManager.class);
	/**
	 * Set only after the constructor finishes, so a failed construction leaves it null and the
	 * next getInstance tries again.
	 */
	private static ISupportManager sInstance;
	/**
	 * Built from the configured class name in the constructor; setNotificationDeliveryService
	 * swaps it for all later deliveries.
	 */
	private INotificationDeliveryService fNotificationDeliveryService;
	/**
	 * Created by the first registerStrategy call; keys are what each strategy reports from
	 * getMailingListAddress, not the configuration keys, and a later strategy with the same
	 * address replaces the earlier one.
	 */
	private Map/*<mailingListAddress, supportStrategy>*/ fSupportMessageStrategiesByMailingListAddress;
	
	/**
	 * Registers each configured mailing-list-to-class-name pair; one bad entry throws
	 * IllegalArgumentException out of the constructor, so no manager is created.
	 */
	private SupportManager() {
		fNotificationDeliveryService = ClassUtilities.createInstance(BaseConfig.NOTIFICATION_DELIVERY_SERVICE_CLASS_NAME, INotificationDeliveryService.class);
		Map supportStrategies = BaseConfig.getConfiguredSupportStrategies();
		for (Iterator i = supportStrategies.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry)i.next();
			String mailingListAddress = (String)entry.getKey();
			String supportStrategyClassName = (String)entry.getValue();
			sLogger.info("Registering strategy: " + supportStrategyClassName + " to: " + mailingListAddress);
			registerStrategy(mailingListAddress, supportStrategyClassName);
		}
	}
	
	/**
	 * Needs a public constructor taking the address as a String; a missing class or constructor, a
	 * failing constructor or a class not implementing ISupportStrategy all land in the catch
	 * below.
	 */
	private void registerStrategy(String mailingListAddress, String supportStrategyClassName) {
		sLogger.info("Loading strategy: " + supportStrategyClassName + " with mailinglist: " + mailingListAddress);
		try {
			Class clazz = Class.forName(supportStrategyClassName);
			Constructor constructor = clazz.getConstructor(new Class[] {String.class});
			ISupportStrategy supportStrategy = (ISupportStrategy) constructor.newInstance(new Object[] {mailingListAddress});
			registerStrategy(supportStrategy);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException("Unable to register support strategy of type '" + supportStrategyClassName + "' for mailing list address '" + mailingListAddress + "': " + e.getMessage());
		}
	}

	/**
	 * Checks run in a fixed order and the first that blocks returns: white list, license
	 * available, license valid, registration, then activation and auto-reply. An unregistered
	 * sender with a valid license and auto-registration on is registered, sent a password and
	 * allowed. Steps already taken are not undone if a later call throws.
	 */
	public ProcessingResult processSupportMessage(String mailingListAddress, SupportMessage supportMessage) throws SupportManagerException {
		try {
			ISupportStrategy strategy = getStrategy(mailingListAddress);
			Support support = getSupport(strategy, mailingListAddress);
	
			String senderAddress = supportMessage.getSenderAddress();
	
			// White-listed senders skip every license check and are allowed; they are registered,
			// with the generated password passed in the USER_REGISTERED notice, only if not yet
			// registered.
			if (strategy.isWhiteListAddress(senderAddress)) {
				sLogger.debug("Found white list address  '" + senderAddress + "' for mailing list '" + mailingListAddress + "'");
				if (!strategy.isUserRegistered(senderAddress)) {
					String password = PasswordGenerator.newPassword(BaseConfig.getPasswordLength());
					strategy.registerUser(senderAddress, password);
					sLogger.debug("Registered user '" + senderAddress + "' with mailing list '" + mailingListAddress + "'");

					NotificationContext notificationContext = NotificationContext.createDefaultContext(support, supportMessage);
					notificationContext.setParameter(NotificationContext.USER_PASSWORD, password);
					sendNotification(strategy.getNotification(NotificationType.USER_REGISTERED, notificationContext));
				}
				return new ProcessingResult(ProcessingResult.MESSAGE_ALLOWED);
			}

			// Availability comes before validity, so a sender with no license at all gets
			// NO_SUPPORT_LICENSE_AVAILABLE rather than an expiry notice.
			if (!strategy.isSupportLicenseAvailable(senderAddress)) {
				sendNotification(strategy.getNotification(NotificationType.NO_SUPPORT_LICENSE_AVAILABLE, NotificationContext.createDefaultContext(support, supportMessage)));
				sLogger.debug("No support license available for sender '" + senderAddress + "' and mailing list '" + mailingListAddress + "'");
				return new ProcessingResult(ProcessingResult.MESSAGE_BLOCKED, "No support license available for sender '" + senderAddress + "' and mailing list '" + mailingListAddress + "'");
			}
			
			if (!strategy.isSupportLicenseValid(senderAddress)) {
				sendNotification(strategy.getNotification(NotificationType.SUPPORT_LICENSE_EXPIRED, NotificationContext.createDefaultContext(support, supportMessage)));
				sLogger.debug("Support license for sender '" + senderAddress + "' and mailing list '" + mailingListAddress + "' is invalid");

				// Only a registered, active user is deactivated; an already inactive user gets the
				// expiry notice but no deactivation notice.
				if (strategy.isUserRegistered(senderAddress) && strategy.isUserActive(senderAddress)) {
					strategy.deactivateUser(senderAddress);
					sendNotification(strategy.getNotification(NotificationType.USER_DEACTIVATED, NotificationContext.createDefaultContext(support, senderAddress)));
					sLogger.debug("Deactivated user '" + senderAddress + "' for mailing list '" + mailingListAddress + "'");
				}
				
				return new ProcessingResult(ProcessingResult.MESSAGE_BLOCKED, "Support license for sender '" + senderAddress + "' and mailing list '" + mailingListAddress + "' is invalid");
			}
			
			if (!strategy.isUserRegistered(senderAddress)) {
				// With auto-registration off an unknown sender is blocked; with it on, the sender
				// is registered here and processing continues to the activation check.
				if (!strategy.isAutoRegistrationEnabled()) {
					sendNotification(strategy.getNotification(NotificationType.USER_NOT_REGISTERED, NotificationContext.createDefaultContext(support, supportMessage)));
					sLogger.debug("User '" + senderAddress + "' not registered with mailing list '" + mailingListAddress + "'");
					return new ProcessingResult(ProcessingResult.MESSAGE_BLOCKED, "User '" + senderAddress + "' not registered with mailing list '" + mailingListAddress + "'");
				}
				String password = PasswordGenerator.newPassword(BaseConfig.getPasswordLength());
				strategy.registerUser(senderAddress, password);
				sLogger.debug("Registered user '" + senderAddress + "' with mailing list '" + mailingListAddress + "'");
				NotificationContext notificationContext = NotificationContext.createDefaultContext(support, supportMessage);
				notificationContext.setParameter(NotificationContext.USER_PASSWORD, password);
				sendNotification(strategy.getNotification(NotificationType.USER_REGISTERED, notificationContext));
			}
			// Also reached right after registration, so if registerUser leaves the user inactive,
			// the same message both registers and reactivates them, sending two notices.
			if (!strategy.isUserActive(senderAddress)) {
				strategy.activateUser(senderAddress);
				sLogger.debug("Re-activating user '" + senderAddress + "' for mailing list '" + mailingListAddress + "'");
				sendNotification(strategy.getNotification(NotificationType.USER_REACTIVATED, NotificationContext.createDefaultContext(support, supportMessage)));
			}
			
			// The send date is recorded only after delivery succeeds; if delivery throws, the date
			// stays unchanged and the whole call fails.
			if (strategy.isAdvertisementAutoReplyRequired(senderAddress)) {
				sLogger.debug("Sent advertisement auto-reply to user '" + senderAddress + "' for mailing list '" + mailingListAddress + "'");
				sendNotification(strategy.getNotification(NotificationType.ADVERTISEMENT_AUTO_REPLY, NotificationContext.createDefaultContext(support, supportMessage)));
				strategy.setLastAdvertisementAutoReplySendDate(senderAddress, new Date());
			}
			
			return new ProcessingResult(ProcessingResult.MESSAGE_ALLOWED);
		}
		catch (Exception e) {
			sLogger.error("Unable to check and process support message from sender '" + supportMessage.getSenderAddress() + "' for mailing list '" + mailingListAddress + "'", e);
			throw new SupportManagerException("Unable to check and process support message from sender '" + supportMessage.getSenderAddress() + "' for mailing list '" + mailingListAddress + "'", e);
		}
	}

	/**
	 * Diagnostic entry point that prints license validity for every active user of one hard-coded
	 * list, then availability, validity and registration for one fixed address.
	 */
	public static void main(String[] args) {
		try {
			SupportManager supportManager = (SupportManager)SupportManager.getInstance();
			
			ISupportStrategy strategy = supportManager.getStrategy("premium-support-test@lists.example");
			
			String[] activeUsers = strategy.getActiveUsers();
			for (int i = 0; i < activeUsers.length; i++) {
				String activeUser = activeUsers[i];
				System.out.println("strategy.isSupportLicenseValid(" + activeUser + ") = " + strategy.isSupportLicenseValid(activeUser));
			}
			
			
			boolean available = strategy.isSupportLicenseAvailable("jane.doe@mail.example");
			System.out.println("available = " + available);
			
			boolean licenseValid = strategy.isSupportLicenseValid("jane.doe@mail.example");
			System.out.println("licenseValid = " + licenseValid);
			
			boolean registered = strategy.isUserRegistered("jane.doe@mail.example");
			System.out.println("registered = " + registered);
		}
		catch (SupportManagerException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deactivates and notifies each active user who is not white-listed and whose license is
	 * invalid, returning their addresses. Active users A (white-listed, expired), B (expired) and
	 * C (valid) yield just [B]; no active users yields an empty array.
	 */
	public String[] deactivateUsersForExpiredSupportLicenses(String mailingListAddress) throws SupportManagerException {
		try {
			ISupportStrategy strategy = getStrategy(mailingListAddress);
			
			Support support = getSupport(strategy, mailingListAddress);
			
			List deactivatedUsers = new ArrayList();
			
			String[] activeUserAddresses = strategy.getActiveUsers();
			for (int i = 0; i < activeUserAddresses.length; i++) {
				String userAddress = activeUserAddresses[i];
				if (!strategy.isWhiteListAddress(userAddress) && !strategy.isSupportLicenseValid(userAddress)) {
					strategy.deactivateUser(userAddress);
					sendNotification(strategy.getNotification(NotificationType.USER_DEACTIVATED, NotificationContext.createDefaultContext(support, userAddress)));
					deactivatedUsers.add(userAddress);
					sLogger.debug("Deactivated user '" + userAddress + "' for mailing list '" + mailingListAddress + "'");
				}
			}
			return (String[]) deactivatedUsers.toArray(new String[deactivatedUsers.size()]);
		}
		catch (Exception e) {
			sLogger.error("Unable to deactivate users having expired support for mailing list '" + mailingListAddress + "'", e);
			// Users deactivated before the failure stay deactivated, but their addresses are lost
			// because no array is returned.
			throw new SupportManagerException("Unable to deactivate users having expired support for mailing list '" + mailingListAddress + "'", e);
		}
	}
	
	public void registerStrategy(ISupportStrategy strategy) {
		if (fSupportMessageStrategiesByMailingListAddress == null) {
			fSupportMessageStrategiesByMailingListAddress = new HashMap();
		}
		fSupportMessageStrategiesByMailingListAddress.put(strategy.getMailingListAddress(), strategy);
	}
	
	public ISupportStrategy getStrategy(String mailingListAddress) throws SupportManagerException {
		ISupportStrategy strategy = (ISupportStrategy)fSupportMessageStrategiesByMailingListAddress.get(mailingListAddress);
		if (strategy == null) {
			throw new SupportManagerException("No strategy configured for mailing list '" + mailingListAddress + "'");
		}
		return strategy;
	}
	
	/**
	 * A list with a strategy but no Support record is an error, because every notification context
	 * is built from that record.
	 */
	private Support getSupport(ISupportStrategy strategy, String mailingListAddress) throws Exception {
		Support support = strategy.getSupport(mailingListAddress);
		if (support == null) {
			throw new SupportManagerException("No support found for mailing list '" + mailingListAddress + "'");
		}
		return support;
	}
	
	public INotificationDeliveryService getNotificationDeliveryService() {
		return fNotificationDeliveryService;
	}
	
	public void setNotificationDeliveryService(INotificationDeliveryService notificationDeliveryService) {
		fNotificationDeliveryService = notificationDeliveryService;
	}
	
	/**
	 * A null notification is skipped, so a strategy can suppress any notification type by
	 * returning null from getNotification.
	 */
	private void sendNotification(Notification notification) throws Exception {
		if (notification != null) {
			fNotificationDeliveryService.deliverNotification(notification);
		}
	}
	
	public static ISupportManager getInstance() {
		if (sInstance == null) {
			sInstance = new SupportManager();
		}
		return sInstance;
	}
}
