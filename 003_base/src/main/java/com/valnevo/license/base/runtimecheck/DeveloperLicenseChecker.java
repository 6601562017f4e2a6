/*
 * Ties a developer license to the running product: initCheckLicense checks the license's version
 * and product name once, and checkLicense runs four ordered property checks against the same
 * RuntimeCheck.
 */
package com.valnevo.license.base.runtimecheck;

import com.ulcjava.license.base.runtimecheck.IRuntimeCheckHelper;

public class DeveloperLicenseChecker implements ILicenseChecker {
	private final RuntimeCheck fRuntimeCheck;

	public DeveloperLicenseChecker(RuntimeCheck runtimeCheck) {
		assert runtimeCheck != null : "Unspecified runtime check.";
		fRuntimeCheck = runtimeCheck;
	}

	@Override
	public void initCheckLicense(IRuntimeCheckHelper runtimeCheckHelper) {
		fRuntimeCheck.checkVersion(runtimeCheckHelper.getVersion());
		fRuntimeCheck.checkProductName(runtimeCheckHelper.getProductName());
	}

	@Override
	public void checkLicense() {
		// Each check throws on failure, so a failing check stops the later ones; passing count 1
		// means a connection-limit below 1 fails.
		fRuntimeCheck.checkInstances("instance-limit");
		fRuntimeCheck.checkCounterNotHigherThan("connection-limit", 1);
		fRuntimeCheck.checkLicenseNotOlderThan("evaluation-period");
		fRuntimeCheck.checkIsCodedClassLoaded("app-limit");
	}
}
