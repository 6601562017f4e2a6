/*
 * Answers license questions for a user on a mailing list by reading support licenses from
 * SupportDataService. It also adds any licenses the user holds on a second list that BaseConfig's
 * inclusions map assigns to this one. A user has a license when the combined array is non-empty. A
 * license is valid when at least one license's shipped-to-expiry window contains the current time.
 */
package com.valnevo.license.base.support.impl;

import com.valnevo.license.base.data.Support;
import com.valnevo.license.base.data.SupportLicense;
import com.valnevo.license.base.support.ILicenseManager;
import com.valnevo.license.base.support.SupportDataService;
import com.valnevo.license.base.util.BaseConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DefaultLicenseManager implements ILicenseManager {

    public boolean isSupportLicenseAvailable(String mailingListAddress, String userAddress) throws Exception {
        return getSupportLicenses(mailingListAddress, userAddress).length != 0;
    }

    /**
     * Returns false at once when no licenses exist; otherwise the licenses are fetched a second
     * time for the date check.
     */
    public boolean isSupportLicenseValid(String mailingListAddress, String userAddress) throws Exception {
        return isSupportLicenseAvailable(mailingListAddress, userAddress)
                && containsValidSupportLicense(getSupportLicenses(mailingListAddress, userAddress));
    }


    public Support getSupport(String mailingListAddress) throws Exception {
        return SupportDataService.getInstance().getSupport(mailingListAddress);
    }

    private boolean containsValidSupportLicense(SupportLicense[] supportLicenses) {
        for (int i = 0; i < supportLicenses.length; i++) {
            SupportLicense supportLicense = supportLicenses[i];
            if (isInValidityPeriod(supportLicense)) return true;
        }
        return false;
    }

    /**
     * Both bounds are inclusive; a license shipped in the future or already expired does not
     * count. The clock is read twice, so the two comparisons may use slightly different times.
     */
    private boolean isInValidityPeriod(SupportLicense supportLicense) {
        return supportLicense.getDateShipped().getTime() <= System.currentTimeMillis()
                && System.currentTimeMillis() <= supportLicense.getExpirationDate().getTime();
    }


    private SupportLicense[] getSupportLicenses(String mailingListAddress, String userAddress) throws Exception {
        try {
            SupportLicense[] supportLicenses = SupportDataService.getInstance().getSupportLicenses(mailingListAddress, userAddress);
            supportLicenses = addIncludingLicensesIfAvailable(mailingListAddress, userAddress, supportLicenses);
            return supportLicenses;
        } catch (Exception e) {
            throw new Exception("Unable to find support licenses for user '" + userAddress
                    + "' and mailing list '" + mailingListAddress + "'");
        }
    }

    /**
     * The list's own licenses come first, then those of the including list; with no mapping the
     * input array is returned as is. Only one level of inclusion is followed.
     */
    private SupportLicense[] addIncludingLicensesIfAvailable(String mailingListAddress, String userAddress, SupportLicense[] supportLicenses) throws Exception {
        String includingAddress = getIncludingMailingListAddress(mailingListAddress);
        if (includingAddress != null) {
            List result = new ArrayList();
            SupportLicense[] includingLicenses = SupportDataService.getInstance().getSupportLicenses(includingAddress, userAddress);
            result.addAll(Arrays.asList(supportLicenses));
            result.addAll(Arrays.asList(includingLicenses));
            supportLicenses = (SupportLicense[]) result.toArray(new SupportLicense[result.size()]);
        }
        return supportLicenses;
    }

    private String getIncludingMailingListAddress(String mailingListAddress) {
        Map inclusions = BaseConfig.getSupportMailingListInclusions();
        String includingAddress = (String) inclusions.get(mailingListAddress);
        return includingAddress;
    }

}
