/*
 * Support strategy that counts every user as holding a valid support license and turns on
 * advertisement auto-replies for the first message and then every configured number of days.
 */
package com.valnevo.license.base.support.impl;

import com.valnevo.license.base.util.BaseConfig;

public class CommunitySupportStrategy extends AbstractSupportStrategy {
    public CommunitySupportStrategy(String mailingListAddress) {
        super(mailingListAddress);
        setAdvertisementMailOnFirstSupportMessage(true);
        setAdvertisementMailIntervalInDays(BaseConfig.ADVERTISEMENT_MAIL_INTERVAL);
    }

    public boolean isSupportLicenseAvailable(String userAddress) throws Exception {
        return true;
    }

    public boolean isSupportLicenseValid(String userAddress) throws Exception {
        return true;
    }
}
