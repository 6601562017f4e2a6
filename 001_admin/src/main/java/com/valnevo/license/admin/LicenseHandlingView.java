/*
 * Holds one license with its product, client, optional second contact and optional support
 * license. It is a mutable bean: the constructor fills part of it and setters fill the rest.
 * Extended license numbers are built on demand from the stored fields through
 * ExtendedNumberGenerator. Support expiry and expiration dates are delegated to LicenseGeneration,
 * using the support ship date and validity period. The support getters only give meaningful
 * results after the matching support setters have been called; until then hasSupport is false and
 * the extended support number is null.
 */
package com.valnevo.license.admin;

import com.valnevo.license.base.data.DataService;
import com.valnevo.license.base.data.ExtendedNumberGenerator;
import com.valnevo.license.base.generation.LicenseGeneration;

import java.sql.Date;
import java.util.Calendar;

/**
 * Value object containing the license number and the related product id.
 */
public class LicenseHandlingView {
    
    private final String fLicenseNumber;
    private final String fUpgradeLicenseNumber;
    private long fClientId;
    /**
     * Stays -1 until setSecondContactId is called, and getSecondContactId returns it unchanged.
     */
    private long fSecondContactId = -1;
    private String fSupportLicenseNumber;
    private final String fVersion;
    private final Date fDateShipped;
    private final boolean fEvaluation; 
    private String fProductName;
    private Date fSupportLicenseDateShipped;
    private Date fSupportLicenseDateChecked;
    private String fEmail; 
    private boolean fIsProductUpgradable;
    private String fLicenseRemarks;
    private boolean fIsDummy;
    
    private String fFirstName;
    private String fLastName;
    private String fCompany;
    private String fAddress;
    private String fZipCity;
    private String fCountry;
    private String fTel;
    private String fFax;
    private String fClientRemarks;

    private String fFirstName2;
    private String fLastName2;
    /**
     * Starts as an empty string rather than null, unlike the other second-contact fields.
     */
    private String fCompany2 = "";
    private String fAddress2;
    private String fZipCity2;
    private String fCountry2;
    /**
     * Starts empty, so secondContactIsSpecified is false until a non-empty email is set.
     */
    private String fEmail2 = "";
    private String fTel2;
    private String fFax2;
    private String fClientRemarks2;
    
    private int fSupportLicenseValidityPeriod;
    private String fLicenseSupportRemarks;
    /**
     * Stays null until setSupportLicenseType is called. It is passed as-is into the extended
     * support license number.
     */
    private String fSupportLicenseType = null;
    /**
     * Set through setSiteLicenseInfo, despite that method's different name.
     */
    private Integer fSiteLicenseValue;
    
    private Long fProductId;
    private Long fUpgradeProductId;
    private boolean fAutorenew;
    
    private long fSupportId;
    private String fProductFamilyType;
    private String fProductFamilyName;
    private Long fProductFamilyId;
    /**
     * A null or empty value makes getSupportLicenseAllowedAdresses compute addresses from the
     * client email instead.
     */
    private String fCommaSeparatedAllowedAddresses;
    /**
     * A null value means the extended license number is built with no bundle type.
     */
    private String fBundleName;
    
    /**
     * productType is stored as the product family type, and clientEmail becomes the primary
     * contact email. The support, site-license, family and bundle data are not set here and come
     * only from setters.
     */
    public LicenseHandlingView(String licenseNumber, boolean evaluation, boolean autorenew, long clientId, String productType,
            Long productId, String version, Long upgradeProductId, Date dateShipped, String upgradeLicenseNumber, 
            String firstName, String lastName, String company, String address, String zipCity, String country, 
            String clientEmail, String tel, String fax, String clientRemarks, String licenseRemarks ) {
        fLicenseNumber = licenseNumber;
        fEvaluation = evaluation;
        fAutorenew = autorenew;
        fClientId = clientId;
        fProductFamilyType = productType;
        fProductId = productId;
        fVersion = version;
        fDateShipped = dateShipped;
        fFirstName = firstName;
        fLastName = lastName;
        fCompany = company;
        fAddress = address;
        fZipCity = zipCity;
        fCountry = country;
        fEmail = clientEmail;
        fTel = tel;
        fFax = fax;
        fClientRemarks = clientRemarks;
        fLicenseRemarks = licenseRemarks;
        fUpgradeLicenseNumber = upgradeLicenseNumber;
        fUpgradeProductId = upgradeProductId;
        // Computed once, at construction. For example, an upgrade product id of null or 0 gives
        // false and 42 gives true.
        fIsProductUpgradable = upgradeProductId != null && upgradeProductId.longValue() != 0;
    }

    /**
     * @return the fAutorenew
     */
    public boolean isAutorenew() {
        return fAutorenew;
    }

    /**
     * @param autorenew the fAutorenew to set
     */
    public void setAutorenew(boolean autorenew) {
        fAutorenew = autorenew;
    }

    public String getLicenseNumber(){
        return fLicenseNumber;
    }
    
    public String getUpgradeLicenseNumber(){
        return fUpgradeLicenseNumber;
    }

    /**
     * Combines the evaluation flag, family type, optional bundle token, version and plain license
     * number in that argument order.
     */
    public String getExtendedLicenseNumber(){
        String bundleType = null;
        // The bundle type is looked up by name and its token is passed as a string. Without a
        // bundle name, null is passed for the bundle type.
        if (fBundleName != null) {
            bundleType = String.valueOf(ExtendedNumberGenerator.BundleType.forName(fBundleName).getToken());
        }
        return ExtendedNumberGenerator.toExtendedNumber(fEvaluation, getProductFamilyType(),bundleType,fVersion,fLicenseNumber);
    }

    public boolean isEvaluation(){
        return fEvaluation;
    }
    
    /**
     * Depends only on whether an upgrade license number exists, independent of
     * isProductUpgradable.
     */
    public boolean isLicenseIsUpgraded(){
        return fUpgradeLicenseNumber != null;
    }
    
    public boolean isProductUpgradable() {
        return fIsProductUpgradable;
    }
    
    /**
     * Unboxes the Long, so it throws NullPointerException when no upgrade product id was given.
     * isProductUpgradable being true guarantees a non-null value.
     */
    public long getUpgradeProductId() {
        return fUpgradeProductId;
    }
    
    /**
     * Support is judged solely by whether a support license number has been set.
     */
    public boolean hasSupport() {
        return fSupportLicenseNumber != null;
    }

    public long getClientId(){
        return fClientId;
    }

    public void setClientId(long id){
        fClientId = id;
    }

    public Long getProductId() {
        return fProductId;
    }

    public String getVersion() {
        return fVersion;
    }

    
    public Date getDateShipped() {
        return fDateShipped;
    }
    
    public boolean isDummy(){
        return fIsDummy;
    }
    
    public void setDummy(boolean isDummy) {
        fIsDummy = isDummy;
    }

    public String getProductName() {
        return fProductName;
    }

    public void setProductName(String productName) {
        fProductName = productName;
    }

    public String getFirstName() {
        return fFirstName;
    }

    public void setFirstName(String firstName) {
        fFirstName = firstName;
    }

    public String getLastName() {
        return fLastName;
    }

    public void setLastName(String lastName) {
        fLastName = lastName;
    }

    public String getCompany() {
        return fCompany;
    }

    public void setCompany(String company) {
        fCompany = company;
    }

    public String getAddress() {
        return fAddress;
    }

    public void setAddress(String address) {
        fAddress = address;
    }

    public String getZipCity() {
        return fZipCity;
    }

    public void setZipCity(String zipCity) {
        fZipCity = zipCity;
    }

    public String getEmail() {
        return fEmail;
    }

    public void setEmail(String email) {
        fEmail = email;
    }

    public String getTel() {
        return fTel;
    }

    public void setTel(String tel) {
        fTel = tel;
    }

    public String getLicenseRemarks() {
        return fLicenseRemarks;
    }
    
    /**
     * Both null and "" count as no remarks. Whitespace-only text counts as remarks.
     */
    public boolean hasLicenseRemarks() {
        return fLicenseRemarks != null && !fLicenseRemarks.equals("");
    }
    
    public void setLicenseRemarks(String licenseRemarks) {
        fLicenseRemarks = licenseRemarks;
    }

    
    public String getClientRemarks() {
        return fClientRemarks;
    }
    
    public void setClientRemarks(String clientRemarks) {
        fClientRemarks = clientRemarks;
    }

    public long getSecondContactId() {
        return fSecondContactId;
    }
    
    public void setSecondContactId(long secondContactId){
        fSecondContactId = secondContactId;
    }

    public String getFirstName2() {
        return fFirstName2;
    }

    public void setFirstName2(String firstName2) {
        fFirstName2 = firstName2;
    }

    public String getLastName2() {
        return fLastName2;
    }

    public void setLastName2(String lastName2) {
        fLastName2 = lastName2;
    }

    public String getCompany2() {
        return fCompany2;
    }

    public void setCompany2(String company2) {
        fCompany2 = company2;
    }

    public String getAddress2() {
        return fAddress2;
    }

    public void setAddress2(String address2) {
        fAddress2 = address2;
    }

    public String getZipCity2() {
        return fZipCity2;
    }

    public void setZipCity2(String zipCity2) {
        fZipCity2 = zipCity2;
    }

    public String getEmail2() {
        return fEmail2;
    }

    public void setEmail2(String email2) {
        fEmail2 = email2;
    }

    public String getTel2() {
        return fTel2;
    }

    public void setTel2(String tel2) {
        fTel2 = tel2;
    }

    public String getFax2() {
        return fFax2;
    }

    public void setFax2(String fax2) {
        fFax2 = fax2;
    }

    public String getClientRemarks2() {
        return fClientRemarks2;
    }

    public void setClientRemarks2(String clientRemarks2) {
        fClientRemarks2 = clientRemarks2;
    }

    public int getSupportLicenseValidityPeriod() {
        return fSupportLicenseValidityPeriod;
    }

    public void setSupportLicenseValidityPeriod(int supportLicenseValidityPeriod) {
        fSupportLicenseValidityPeriod = supportLicenseValidityPeriod;
    }

    public Date getSupportLicenseDateShipped() {
        return fSupportLicenseDateShipped;
    }

    public void setSupportLicenseDateShipped(Date supportLicenseDateShipped) {
        fSupportLicenseDateShipped = supportLicenseDateShipped;
    }

    public Date getSupportLicenseDateChecked() {
        return fSupportLicenseDateChecked;
    }

    public void setSupportLicenseDateChecked(Date supportLicenseDateChecked) {
        fSupportLicenseDateChecked = supportLicenseDateChecked;
    }
    
    /**
     * Without a support number the result is null. Otherwise the number is built from the support
     * license type and the product family type, either of which may still be null.
     */
    public String getExtendedSupportLicenseNumber() {
        if (fSupportLicenseNumber != null) {
            return ExtendedNumberGenerator.toExtendedNumber(getSupportLicenseType(), getProductFamilyType(), fSupportLicenseNumber);
        } else {
            return null;
        }
    }
    
    public String getSupportLicenseNumber(){
        return fSupportLicenseNumber;
    }
    
    public void setSupportLicenseNumber(String supportNumber){
        fSupportLicenseNumber = supportNumber;
    }

    public String getCountry() {
        return fCountry;
    }

    public void setCountry(String country) {
        fCountry = country;
    }

    public String getFax() {
        return fFax;
    }

    public void setFax(String fax) {
        fFax = fax;
    }

    public String getCountry2() {
        return fCountry2;
    }

    public void setCountry2(String country2) {
        fCountry2 = country2;
    }

    /**
     * All three of email, last name and first name must be non-null and non-empty. Company,
     * address and the other second-contact fields are not considered.
     */
    public boolean secondContactIsSpecified() {
        return fEmail2 != null && !fEmail2.equals("") && fLastName2 != null && !fLastName2.equals("") && fFirstName2 != null && !fFirstName2.equals("");
    }
    
    /**
     * A null value is returned as "", so callers can display it without a null check.
     */
    public String getSupportLicenseRemarks() {
        return fLicenseSupportRemarks == null ? "" : fLicenseSupportRemarks;
    }

    public void setSupportLicenseRemarks(String licenseSupportRemarks) {
        fLicenseSupportRemarks = licenseSupportRemarks;
    }
    
    /**
     * There is no null check here, so the result for a missing ship date is whatever
     * LicenseGeneration.isPeriodExpired gives.
     */
    public boolean isSupportExpired(){
        return LicenseGeneration.isPeriodExpired(getSupportLicenseDateShipped(), getSupportLicenseValidityPeriod());
    }
    
    public Integer getSiteLicenseValue(){
        return fSiteLicenseValue;
    }

    public void setSiteLicenseInfo(Integer siteLicenseValue) {
        fSiteLicenseValue = siteLicenseValue;
    }
    
    /**
     * Converts the computed Calendar to a java.sql.Date through its epoch milliseconds. The result
     * is null when there is no support ship date.
     */
    public Date getSupportLicenseExpirationDate() {
        if (getSupportLicenseDateShipped() != null) {
            return new Date(getExpirationDate(getSupportLicenseDateShipped(), getSupportLicenseValidityPeriod()).getTime().getTime());
        } else {
            return null;
        }
    }
    
    /**
     * Static pass-through to LicenseGeneration, so callers can compute an expiration without an
     * instance.
     */
    public static Calendar getExpirationDate(Date dateShipped, int validityPeriod) {
        return LicenseGeneration.getExpirationDate(dateShipped, validityPeriod);
    }

    public void setSupportLicenseType(String type) {
        fSupportLicenseType = type;
    }
    
    public String getSupportLicenseType() {
        return fSupportLicenseType;
    }

    public void setSupportId(long supportId) {
        fSupportId = supportId;
    }
    public long getSupportId(){
        return fSupportId;
    }

    public String getProductFamilyType() {
        return fProductFamilyType;
    }
    
    public void setProductFamilyType(String productFamilyType) {
        fProductFamilyType = productFamilyType;
    }

    public void setProductFamilyName(String familyName) {
        fProductFamilyName = familyName;
    }

    public String getProductFamilyName() {
        return fProductFamilyName;
    }

    public void setProductFamilyId(Long productFamilyId) {
        fProductFamilyId = productFamilyId;
    }
    
    public Long getProductFamilyId() {
        return fProductFamilyId;
    }

    public void setSupportLicenseAllowedAdresses(String commaSeparatedAllowedAddresses) {
        fCommaSeparatedAllowedAddresses = commaSeparatedAllowedAddresses;
    }
    
    /**
     * When no addresses were set, returns the first element of the array DataService computes from
     * the client email and the evaluation flag. If that computation throws, the exception is
     * discarded and the stored null or "" is returned.
     */
    public String getSupportLicenseAllowedAdresses() {
        if (fCommaSeparatedAllowedAddresses == null || fCommaSeparatedAllowedAddresses.equals("")) {
            try {
                return DataService.computeAllowedAddressList(getEmail(),isEvaluation())[0];
            } catch (Exception e) {
                
            }
        }
        return fCommaSeparatedAllowedAddresses;
    }
    public void setBundleName(String bundleName) {
        fBundleName  = bundleName;
    }
}
