/*
 * Base support strategy bound to one mailing list address, which it passes as the first argument
 * on each call it forwards to a license manager, a mailing list manager or a notification manager.
 * The three managers are created in the constructor from class names in BaseConfig, and setters
 * can replace them. Besides forwarding, the class decides when an advertisement auto-reply is due.
 * It bases that on a stored last-sent date and two settings that subclasses set after the
 * constructor runs. It also matches sender addresses against the configured white list by domain
 * suffix.
 */
package com.valnevo.license.base.support.impl;

import com.valnevo.license.base.data.Support;
import com.valnevo.license.base.notification.INotificationManager;
import com.valnevo.license.base.notification.Notification;
import com.valnevo.license.base.notification.NotificationContext;
import com.valnevo.license.base.notification.NotificationType;
import com.valnevo.license.base.shared.util.ClassUtilities;
import com.valnevo.license.base.support.ILicenseManager;
import com.valnevo.license.base.support.IMailingListManager;
import com.valnevo.license.base.support.ISupportStrategy;
import com.valnevo.license.base.util.BaseConfig;

import java.util.Date;
import java.util.Iterator;

public abstract class AbstractSupportStrategy implements ISupportStrategy {
    /**
     * Interval value meaning repeat advertisement mails are off; isAdvertisementAutoReplyRequired
     * treats any value at or below it as disabled.
     */
    protected static final int DISABLED_INTERVAL = -1;

    private String fMailingListAddress;
    private ILicenseManager fLicenseManager;
    private IMailingListManager fMailingListManager;
    private INotificationManager fNotificationManager;
    private boolean fAdvertisementMailOnFirstSupportMessage;
    private int fAdvertisementMailIntervalInDays;
    private boolean fAutoRegistrationEnabled;

    /**
     * Auto-registration and both advertisement settings start off; subclasses switch them on
     * through the setters after this runs, as CommunitySupportStrategy does.
     */
    protected AbstractSupportStrategy(String mailingListAddress) {
        fMailingListAddress = mailingListAddress;
        // Default managers are built from the configured class names; the setters below can
        // replace them.
        fLicenseManager = createDefaultLicenseManager();
        fMailingListManager = createDefaultMailingListManager();
        fNotificationManager = createDefaultNotificationManager();
        fAutoRegistrationEnabled = false;
        fAdvertisementMailOnFirstSupportMessage = false;
        fAdvertisementMailIntervalInDays = DISABLED_INTERVAL;
    }

    public boolean isAutoRegistrationEnabled() throws Exception {
        return fAutoRegistrationEnabled;
    }

    public void setAutoRegistrationEnabled(boolean autoRegistrationEnabled) {
        fAutoRegistrationEnabled = autoRegistrationEnabled;
    }

    public boolean isAdvertisementMailOnFirstSupportMessage() {
        return fAdvertisementMailOnFirstSupportMessage;
    }

    public void setAdvertisementMailOnFirstSupportMessage(boolean advertisementMailOnFirstSupportMessage) {
        fAdvertisementMailOnFirstSupportMessage = advertisementMailOnFirstSupportMessage;
    }

    /**
     * @return Returns the advertisementMailIntervalInDays.
     */
    public int getAdvertisementMailIntervalInDays() {
        return fAdvertisementMailIntervalInDays;
    }

    /**
     * @param advertisementMailIntervalInDays The advertisementMailIntervalInDays to set.
     */
    public void setAdvertisementMailIntervalInDays(int advertisementMailIntervalInDays) {
        fAdvertisementMailIntervalInDays = advertisementMailIntervalInDays;
    }

    public String getMailingListAddress() {
        return fMailingListAddress;
    }

    /**
     * Notification lookups are keyed by this scope rather than by the list address directly; it
     * equals the address here, but a subclass can override it to key notifications differently.
     */
    public String getNotificationScope() {
        return getMailingListAddress();
    }

    public ILicenseManager getLicenseManager() {
        return fLicenseManager;
    }

    public void setLicenseManager(ILicenseManager licenseManager) {
        fLicenseManager = licenseManager;
    }

    public IMailingListManager getMailingListManager() {
        return fMailingListManager;
    }

    public void setMailingListManager(IMailingListManager mailingListManager) {
        fMailingListManager = mailingListManager;
    }

    public INotificationManager getNotificationManager() {
        return fNotificationManager;
    }

    public void setNotificationManager(INotificationManager notificationManager) {
        fNotificationManager = notificationManager;
    }

    /**
     * Like the methods below, this forwards to a manager with the strategy's own list address
     * added as the first argument, so callers pass only the user address.
     */
    public boolean isSupportLicenseAvailable(String userAddress) throws Exception {
        return getLicenseManager().isSupportLicenseAvailable(getMailingListAddress(), userAddress);
    }

    public boolean isSupportLicenseValid(String userAddress) throws Exception {
        return getLicenseManager().isSupportLicenseValid(getMailingListAddress(), userAddress);
    }

    public boolean isUserRegistered(String userAddress) throws Exception {
        return getMailingListManager().isUserRegistered(getMailingListAddress(), userAddress);
    }

    public boolean isUserActive(String userAddress) throws Exception {
        return getMailingListManager().isUserActive(getMailingListAddress(), userAddress);
    }

    public void activateUser(String userAddress) throws Exception {
        getMailingListManager().activateUser(getMailingListAddress(), userAddress);
    }

    public void deactivateUser(String userAddress) throws Exception {
        getMailingListManager().deactivateUser(getMailingListAddress(), userAddress);
    }

    public void registerUser(String userAddress, String password) throws Exception {
        getMailingListManager().registerUser(getMailingListAddress(), userAddress, password);
    }

    public String[] getActiveUsers() throws Exception {
        return getMailingListManager().getActiveUsers(getMailingListAddress());
    }

    /**
     * With no advertisement sent yet to this sender, the first-message setting decides; otherwise
     * a repeat is due only once the interval has passed since the stored date.
     */
    public boolean isAdvertisementAutoReplyRequired(String senderAddress) throws Exception {
        // do we have to send an advertisement mail?
        Date advertisementMailSentDate = getNotificationManager().getLastAdvertisementMailSentDate(getMailingListAddress(), senderAddress);
        if (advertisementMailSentDate == null) {
            return fAdvertisementMailOnFirstSupportMessage;
        } else {
            // check whether the interval between advertisement mails is 'disabled'
            if (fAdvertisementMailIntervalInDays <= DISABLED_INTERVAL) {
                return false;
            } else {
                // The 1000L forces long arithmetic: 30 days give 2,592,000,000 ms, which would
                // overflow an int. With 7 days the interval is 7 × 1000 × 3600 × 24 = 604,800,000
                // ms.
                long advertisementMailIntervalInMillis = fAdvertisementMailIntervalInDays * 1000L * 3600L * 24L;
                // The comparison is inclusive, so a reply is already due at exactly the sent time
                // plus the interval.
                return System.currentTimeMillis() >= advertisementMailSentDate.getTime() + advertisementMailIntervalInMillis;
            }
        }
    }

    public void setLastAdvertisementAutoReplySendDate(String userAddress, Date mailSentDate) throws Exception {
        getNotificationManager().setLastAdvertisementAutoReplySendDate(getMailingListAddress(), userAddress, mailSentDate);
    }

    public Notification getNotification(NotificationType notificationType, NotificationContext notificationContext) throws Exception {
        return getNotificationManager().getNotification(getNotificationScope(), notificationType, notificationContext);
    }

    /**
     * Returns true on the first configured entry the sender matches; an empty white list matches
     * nothing.
     */
    public boolean isWhiteListAddress(String senderAddress) throws Exception {
        Iterator i = BaseConfig.WHITE_LIST_ADDRESSES.iterator();
        while (i.hasNext()) {
            String whiteListAddress = (String) i.next();
            if (matchesWhiteListAddress(senderAddress, whiteListAddress)) return true;
        }
        return false;
    }

    /**
     * Suffix match on domain boundaries: blank entries never match and an exact match always does.
     * An entry starting with '@' or '.' matches any sender ending with it; otherwise the character
     * just before the suffix must be '@' or '.'.
     */
    private static boolean matchesWhiteListAddress(String senderAddress, String whiteListAddress) {
        if (whiteListAddress == null || whiteListAddress.length() == 0) return false;
        if (!senderAddress.endsWith(whiteListAddress)) return false;
        if (senderAddress.length() == whiteListAddress.length()) return true;
        char first = whiteListAddress.charAt(0);
        if (first == '@' || first == '.') return true;
        char preceding = senderAddress.charAt(senderAddress.length() - whiteListAddress.length() - 1);
        return preceding == '@' || preceding == '.';
    }

    /**
     * Unlike the forwarding methods above, this uses the list address passed in, not the
     * strategy's own.
     */
    public Support getSupport(String mailingListAddress) throws Exception {
        return getLicenseManager().getSupport(mailingListAddress);
    }

    private static ILicenseManager createDefaultLicenseManager() {
        return ClassUtilities.createInstance(BaseConfig.LICENSE_MANAGER_CLASS_NAME, ILicenseManager.class);
    }

    private static IMailingListManager createDefaultMailingListManager() {
        return ClassUtilities.createInstance(BaseConfig.MAILING_LIST_MANAGER_CLASS_NAME, IMailingListManager.class);
    }

    private static INotificationManager createDefaultNotificationManager() {
        return ClassUtilities.createInstance(BaseConfig.NOTIFICATION_MANAGER_CLASS_NAME, INotificationManager.class);
    }

}
