package com.valnevo.license.base.notification;

/**
 * Delivery contract for one notification; failures are reported by throwing, never by a return
 * value.
 */
public interface INotificationDeliveryService {
	/** Sends the given notification.
	 * @param notification The to be send notification
	 * @throws Exception Raised if the notification could not be send. 
	 */
	public void deliverNotification(final Notification notification) throws Exception;
}
