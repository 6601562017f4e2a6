/*
 * Declares checks of whether a user address has an available or valid support license for a
 * mailing list, and a Support lookup.
 */
package com.valnevo.license.base.support;

import com.valnevo.license.base.data.Support;

public interface ILicenseManager {

	boolean isSupportLicenseAvailable(String mailingListAddress, String userAddress) throws Exception;
	
	boolean isSupportLicenseValid(String mailingListAddress, String userAddress) throws Exception;
	
	Support getSupport(String mailingListAddress) throws Exception;
	
}
