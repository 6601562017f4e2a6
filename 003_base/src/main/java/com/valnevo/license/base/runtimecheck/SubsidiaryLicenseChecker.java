/*
 * License policy for subsidiary licenses: initCheckLicense only rejects products whose helper does
 * not support them, and checkLicense runs the same four ordered checks as the developer policy.
 */
package com.valnevo.license.base.runtimecheck;

import com.ulcjava.license.base.runtimecheck.IRuntimeCheckHelper;

public class SubsidiaryLicenseChecker implements ILicenseChecker {
	private final RuntimeCheck fRuntimeCheck;

	public SubsidiaryLicenseChecker(RuntimeCheck runtimeCheck) {
		assert runtimeCheck != null : "Unspecified runtime check.";
		fRuntimeCheck = runtimeCheck;
	}

	@Override
	public void initCheckLicense(IRuntimeCheckHelper runtimeCheckHelper) {
		// Unlike the developer policy, no version or product-name check is made here.
		if (!runtimeCheckHelper.supportsSubsidiary()) {
			throw new RuntimeCheckException(String.format("'SUBSIDIARY' licenses are not supported in '%s'.", runtimeCheckHelper.getProductName()));
		}
	}

	@Override
	public void checkLicense() {
		fRuntimeCheck.checkInstances("instance-limit");
		fRuntimeCheck.checkCounterNotHigherThan("connection-limit", 1);
		fRuntimeCheck.checkLicenseNotOlderThan("evaluation-period");
		fRuntimeCheck.checkIsCodedClassLoaded("app-limit");
	}
}
