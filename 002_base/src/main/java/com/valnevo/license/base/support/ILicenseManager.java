package com.valnevo.license.base.support;

import com.valnevo.license.base.data.Support;

/**
 * Checks support licenses by license number and email, and looks up supports.
 */
public interface ILicenseManager {

	boolean isSupportLicenseAvailable(String licenseNumber, String email) throws Exception;
	
	boolean isSupportLicenseValid(String licenseNumber, String email) throws Exception;
	
	Support getSupport(String name) throws Exception;
	
}
