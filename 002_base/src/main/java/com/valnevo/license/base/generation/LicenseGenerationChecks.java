package com.valnevo.license.base.generation;

import com.valnevo.license.base.data.Product;
import com.valnevo.license.base.data.ProductLicense;
import com.valnevo.license.base.data.SupportLicense;
import com.valnevo.license.base.shared.Constants;
import com.valnevo.license.base.shared.util.Conversion;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Defines constraints applied to license object to ensure generation of valid license. 
 *
 */
final class LicenseGenerationChecks {
    
    /** Error messages */
    final static String ALREADY_UPGRADED_ERROR = "The license has already been upgraded."; 
    final static String NO_LONGER_VALID_ERROR = "The license is no longer valid or is a dummy license.";
    final static String NO_UPGRADE_FOR_EVALUATION_ERROR = "The evaluation license can not be upgraded.";
    final static String SAME_MAJOR_VERSION_ERROR = "No license upgrade required for products with the same major version.";
    /**
     * Completed by the caller with the period length and " days after purchase date.".
     */
    final static String FREE_UPGRADE_PERIOD_EXPIRED_ERROR = "A free license upgrade is only available within ";
    /**
     * These two messages are completed with a formatted date and a period.
     */
    final static String SUPPORTLICENSE_EXPIRED_ERROR = "Support for this license has expired on ";
    final static String SUPPORTLICENSE_NOT_ACTIVATED_ERROR = "Support for this license will not be activated until ";
    /**
     * The leading space is there because this text is appended to another message.
     */
    final static String SUPPORTLICENSE_NOT_ORDERED_ERROR = " No Support has been ordered for this license.";
    
    /**
     * Static checks only; not instantiable.
     */
    private LicenseGenerationChecks() {

    }

    /**
     * Checks whether upgrade is actually upgrade/downgrade and does not uses same version (including major).
     * @param productLicense the current license
     * @param upgradeProduct the new product to be applied
     */
    private static void checkIsNewerMajorVersion(ProductLicense productLicense, Product upgradeProduct) throws Exception {
        Product currentProduct = productLicense.getProduct();
        // Only major versions are compared, so equal majors are rejected and any different major
        // passes, lower ones too.
        String currentMajorVersion = Conversion.formatMajorVersion(currentProduct.getVersion());
        String upgradeMajorVersion = 	Conversion.formatMajorVersion(upgradeProduct.getVersion());
        if(currentMajorVersion.equals(upgradeMajorVersion)) {
            throw new Exception(SAME_MAJOR_VERSION_ERROR);
        }
    }

    /**
     * Checks whether upgrade within free upgrade period - license is valid if date of upgrade is within date of purchasing plus upgrade period. 
     * @param productLicense the license to be upgraded
     * @param upgradeProduct the new product to be applied
    
     */
    private static void checkIsWithinFreeUpgradePeriod(ProductLicense productLicense, Product upgradeProduct) throws Exception {
        Calendar upgradeExpiration = Calendar.getInstance();
        upgradeExpiration.setTime(productLicense.getDateShipped());
        // For example, shipped on day 0 with a 30-day period: a release on day 30 still passes,
        // and one on day 31 fails, because only a release strictly after the limit fails.
        upgradeExpiration.add(Calendar.DAY_OF_MONTH, upgradeProduct.getFreeUpgradePeriod());
        
        Calendar upgradeReleaseDate = Calendar.getInstance();
        upgradeReleaseDate.setTime(upgradeProduct.getReleaseDate());
        if(upgradeReleaseDate.after(upgradeExpiration)) {
            throw new Exception(FREE_UPGRADE_PERIOD_EXPIRED_ERROR + upgradeProduct.getFreeUpgradePeriod() 
                    + " days after purchase date.");
        }
    }

    /**
     * Checks whether support license is valid, i.e. the date of shipping is not greater than current date
     * while expiration date (calculated from shipping date) is not less than current date.
     * @param supportLicense The support license. 
     */
    private static void checkSupportLicenseNotExpired(SupportLicense supportLicense) throws Exception {
        Calendar startSupport = Calendar.getInstance();
        startSupport.setTime(supportLicense.getDateShipped());
        // Both bounds are inclusive: it fails only strictly before the start or strictly after the
        // end.
        Calendar endSupport = LicenseGeneration.getExpirationDate(supportLicense.getDateShipped(),
                	supportLicense.getValidityPeriod());
        Calendar currentDate = Calendar.getInstance();
        // Compared with the current time, including the time of day.
        if (startSupport.after(currentDate)) {
        	throw new Exception(SUPPORTLICENSE_NOT_ACTIVATED_ERROR + Constants.getDateFormat().format(startSupport.getTime()) + ".");
        } else if(currentDate.after(endSupport)) {
            throw new Exception(SUPPORTLICENSE_EXPIRED_ERROR + Constants.getDateFormat().format(endSupport.getTime()) + ".");
        }
    }

    /**
     * Checks whether the product license is of non-evaluation type.
     * @param productLicense the license to be checked
     */
    private static void checkIsNotEvaluation(ProductLicense productLicense) throws Exception {
        if(productLicense.isEvaluation()) {
            throw new Exception(NO_UPGRADE_FOR_EVALUATION_ERROR);
        }
    }

    /**
     * Checks whether product license has not already been upgraded.
     * @param productLicense the license to be checked
     */
    private static void checkNotYetUpgraded(ProductLicense productLicense) throws Exception {
        if(productLicense.getUpgradeLicense() != null) {
            throw new Exception(ALREADY_UPGRADED_ERROR);
        }
    }

    /**
     * Checks whether product license is valid.
     * @param productLicense the license to be checked
     */
    private static void checkIsValid(ProductLicense productLicense) throws Exception {
        if(!productLicense.isValid()) {
            throw new Exception(NO_LONGER_VALID_ERROR);
        }
    }

    /**
     * Checks whether product license is allowed to be updated.
     * @param productLicense The product license to be updated.
     * @param upgradeProduct The product used for upgrading.
     */
    static void checkUpdateIsAllowed(ProductLicense productLicense, Product upgradeProduct) throws Exception {
        // Same checks without admin priority.
        checkUpdateIsAllowed(productLicense, upgradeProduct, false);
    }
        
    /**
     * Checks whether product license is allowed to be updated.
     * @param productLicense The product license to be updated.
     * @param upgradeProduct The product used for upgrading.
     * @param hasAdminPriority If <code>true</code> then admin status allows ignoring
     * some restriction for updating product license object.
     */
    static void checkUpdateIsAllowed(ProductLicense productLicense, 
            Product upgradeProduct, boolean hasAdminPriority) throws Exception {
        
        // State checks run first, and each throws, so their messages take precedence over the
        // upgrade-period outcome.
        checkNotYetUpgraded(productLicense);
        checkIsValid(productLicense);
        checkIsNotEvaluation(productLicense);
        checkIsNewerMajorVersion(productLicense, upgradeProduct);

        // Missing the free period is not final: a current support license still permits the
        // upgrade.
        try {
            checkIsWithinFreeUpgradePeriod(productLicense, upgradeProduct);
        } 
        catch(Exception e) {
            // Check support license
            if(!hasAdminPriority) {
                if(productLicense.getSupportLicense() == null) {
                    // Combines the free-period reason with the note that no support was ordered.
                    throw new Exception(e.getMessage() + SUPPORTLICENSE_NOT_ORDERED_ERROR);
                }
                else{
                    checkSupportLicenseNotExpired(productLicense.getSupportLicense());
                }
            }
        }
    }
    
}
