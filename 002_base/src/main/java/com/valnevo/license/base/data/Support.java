package com.valnevo.license.base.data;

/**
 * This class represents a support package
 */
public class Support {
    private long fId;
    private String fType;
    private String fName;
    private String fDescription;
    /**
     * The three validity periods are counted in days.
     */
    private int fInitialValidityPeriod;
    private int fRenewalValidityPeriod;
    private int fEvaluationValidityPeriod;
    private String fMailingListAddress;
    private ProductFamily fProductFamily;
    private String fMailingListArchiveUrl;
    private String fMailingListInfoUrl;
    private String fScope;
    /**
     * Not set by the constructor, so it stays false until setLicenseRequired is called.
     */
    private boolean fIsLicenseRequired;

    /**
     * Scope comes before the periods, and the archive URL before the info URL. All of these are
     * Strings, so swapped arguments compile without notice.
     */
    public Support(long id, String type, String name, String description, String scope, int initialValidityPeriod,
            int renewalValidityPeriod, int evaluationValidityPeriod, String mailingListAddress,
            String mailingListArchiveUrl, String mailingListInfoUrl, ProductFamily productFamily) {
        fId = id;
        fType = type;
        fName = name;
        fDescription = description;
        fScope = scope;
        fInitialValidityPeriod = initialValidityPeriod;
        fRenewalValidityPeriod = renewalValidityPeriod;
        fEvaluationValidityPeriod = evaluationValidityPeriod;
        fMailingListAddress = mailingListAddress;
        fMailingListInfoUrl = mailingListInfoUrl;
        fMailingListArchiveUrl = mailingListArchiveUrl;
        fProductFamily = productFamily;
    }

    /** Returns the ID of a support object */
    public long getId() {
        return fId;
    }

    /** Get the support package type */
    public String getType() {
        return fType;
    }

    /** Get the support name */
    public String getName() {
        return fName;
    }

    /** Get the support description */
    public String getDescription() {
        return fDescription;
    }

    /** Days of initially bought support */
    public int getInitialValidityPeriod() {
        return fInitialValidityPeriod;
    }

    /** Days of a renewed support */
    public int getRenewalValidityPeriod() {
        return fRenewalValidityPeriod;
    }

    /** Days of an evaluation support */
    public int getEvaluationValidityPeriod() {
        return fEvaluationValidityPeriod;
    }

    /** Get the mailing list address for this support */
    public String getMailingListAddress() {
        return fMailingListAddress;
    }

    /** Get the ProductFamily of this Support */
    public ProductFamily getProductFamily() {
        return fProductFamily;
    }

    /** Get the Url to the public archive of the mailinglist of this support */
    public String getMailingListArchiveUrl() {
        return fMailingListArchiveUrl;
    }

    /** Get the Url to the information page of the mailinglist of this support */
    public String getMailingListInfoUrl() {
        return fMailingListInfoUrl;
    }

    /**
     * Returns the scope of the notifications concerning the support.
     */
    public String getNotificationScope() {
        return fScope;
    }

    /** Returns whether the product license (serial) check is required */
    public boolean isLicenseRequired() {
        return fIsLicenseRequired;
    }

    /** Set whether the product license (serial) check is required */
    public void setLicenseRequired(boolean isLicenseRequired) {
        fIsLicenseRequired = isLicenseRequired;
    }

    /**
     * Supports of the same class are equal if they have the same ID.
     */
    public boolean equals(Object other) {
        // The classes must match exactly, so an instance of a subclass never equals a plain
        // Support with the same ID. Only the ID is compared.
        if ((other == null) || (other.getClass() != getClass())) {
            return false;
        }
        Support otherSupport = (Support) other;
        return (getId() == otherSupport.getId());
    }

    /** Hashes the ID alone, as equals compares it. */
    public int hashCode() {
        return Long.hashCode(getId());
    }

    /** Returns the name of the support */
    public String toString() {
        // Returns null when the support has no name.
        return getName();
    }
}
