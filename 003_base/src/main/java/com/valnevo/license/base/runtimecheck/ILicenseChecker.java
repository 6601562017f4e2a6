/*
 * Contract for a license policy: call initCheckLicense once with product details, then
 * checkLicense for the recurring checks.
 */
package com.valnevo.license.base.runtimecheck;

import com.ulcjava.license.base.runtimecheck.IRuntimeCheckHelper;

import java.io.Serializable;

public interface ILicenseChecker extends Serializable {
	void initCheckLicense(IRuntimeCheckHelper runtimeCheckHelper) throws RuntimeCheckException;
    void checkLicense() throws RuntimeCheckException;
}
