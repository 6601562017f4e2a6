package com.valnevo.license.base.data;

import com.valnevo.license.shared.StringUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Data class to represent a support license
 */
public class SupportLicense {

    /**
     * Has zero length, so one shared instance serves every caller.
     */
    public static final SupportLicense[] SUPPORT_LICENSE_EMPTY_ARRAY = new SupportLicense[0];

    private Date fLastNotificationMailSentDate;
    private String fNumber;
    private Date fDateShipped;
    private int fValidityPeriod;
    private boolean fEvaluation;
    private String fRemarks;
    private Support fSupport;
    private String[] fAllowedAddressList;
    /**
     * Every constructor overwrites this initial value.
     */
    private boolean fAutorenew = true;

    public SupportLicense(Date lastNotificationMailSentDate, String number, Date dateShipped,
            int validityPeriod, boolean evaluation, boolean autorenew, String remarks, Support support,
            String[] allowedAddressList) {
        fLastNotificationMailSentDate = lastNotificationMailSentDate;
        fNumber = number;
        fDateShipped = dateShipped;
        fValidityPeriod = validityPeriod;
        fEvaluation = evaluation;
        fRemarks = remarks;
        fSupport = support;
        fAllowedAddressList = allowedAddressList;
        fAutorenew = autorenew;
    }

    /** Create a SupportLicense. Last notification email sent date is not set. */
    public SupportLicense(String number, Date dateShipped, int validityPeriod, boolean evaluation, String remarks,
            Support support, String[] allowedAddressList) {
        // Autorenew is the opposite of evaluation: evaluation licenses start without autorenew,
        // and all others start with it.
        this(null, number, dateShipped, validityPeriod, evaluation, !evaluation, remarks, support, allowedAddressList);
    }

    /** Returns the number */
    public String getNumber() {
        return fNumber;
    }

    /** Returns the last date of a notification mail sent. */
    public Date getLastNotificationMailSentDate() {
        return fLastNotificationMailSentDate;
    }

    /** Get the shipping date of the SupportLicense */
    public Date getDateShipped() {
        return fDateShipped;
    }

    /** Get the expiring date of this SupportLicense */
    public Date getExpirationDate() {
        // Computed on every call from the shipping date and period, so setValidityPeriod moves the
        // expiration date. The shipping date must be non-null.
        return getExpirationDate(fDateShipped, fValidityPeriod);
    }

    /** Get the validity period of the SupportLicense starting with the shipping date */
    public int getValidityPeriod() {
        return fValidityPeriod;
    }

    /**
     * Set the validity period of the SupportLicense starting with the shipping date. The validity period
     * should be the difference in days counting from the shipping date to the expiration date.
     */
    public void setValidityPeriod(int validityPeriod) {
        fValidityPeriod = validityPeriod;
    }

    /** Returns whether the license represents a product evaluation */
    public boolean isEvaluation() {
        return fEvaluation;
    }

    /** Get the remarks */
    public String getRemarks() {
        return fRemarks;
    }

    /** Set the remarks */
    public void setRemarks(String remarks) {
        fRemarks = remarks;
    }

    /** Get the assigned support */
    public Support getSupport() {
        return fSupport;
    }

    /** Set the assigned support */
    public void setSupport(Support support) {
        fSupport = support;
    }

    /** Returns the addresses that are allowed to use this support license */
    public String[] getAllowedAddressList() {
        // Returns the stored array itself, so changes made by a caller show up in the license.
        return fAllowedAddressList;
    }

    /** Sets the addresses that are allowed to use this support license */
    public void setAllowedAddressList(String[] allowedAddressList) {
        fAllowedAddressList = allowedAddressList;
    }

    /**
     * Returns if an autorenew-notification shall be sent to the user.
     */
    public boolean isAutorenew() {
        return fAutorenew;
    }

    public void setAutorenew(boolean autorenew) {
        fAutorenew = autorenew;
    }

    // ------------------------
    // Support methods
    // ------------------------

    /** Returns the date when this license expires */
    private static Date getExpirationDate(Date dateShipped, int validityPeriod) {
        // Uses the default time zone and calendar. Calendar.add carries into the following month
        // and year: ten days from the 25th of a 30-day month gives the 5th of the next month. A
        // negative period moves backward.
        Calendar expiration = GregorianCalendar.getInstance();
        expiration.setTime(dateShipped);
        expiration.add(Calendar.DAY_OF_MONTH, validityPeriod);
        return new Date(expiration.getTime().getTime());
    }


    // ------------------------
    // Override methods
    // ------------------------


    public String getExtendedNumber() {
        return ExtendedNumberGenerator.toExtendedNumber(this);
    }

    public boolean equals(Object other) {
        // Equality depends on the number alone; all other fields are ignored. The receiver's
        // number must be non-null.
        if (other instanceof SupportLicense) {
            return getNumber().equals(((SupportLicense) other).getNumber());
        } else {
            return false;
        }
    }

    public String toString() {
        // Fields appear in a fixed order separated by " | ". The shipping date and the allowed
        // address list must be non-null here. A missing support prints as "  -  ".
        StringBuffer buffer = new StringBuffer();

        StringUtils.append(buffer, fLastNotificationMailSentDate, 10).append(" | ");

        StringUtils.append(buffer, fNumber, 20).append(" | ");

        StringUtils.append(buffer, fDateShipped.toString(), 10).append(" | ");

        StringUtils.append(buffer, fEvaluation + "", 5).append(" | ");

        StringUtils.append(buffer, fAutorenew + "", 5).append(" | ");

        StringUtils.append(buffer, fValidityPeriod + "", 4).append(" | ");

        StringUtils.append(buffer, Arrays.asList(fAllowedAddressList).toString(), 20).append(" | ");

        StringUtils.append(buffer, fSupport == null ? "  -  " : fSupport.getName(), 10).append(" | ");

        StringUtils.append(buffer, fRemarks, 10);

        return buffer.toString();
    }
}
