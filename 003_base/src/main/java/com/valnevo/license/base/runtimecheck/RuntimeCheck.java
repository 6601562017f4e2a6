/*
 * Loads one module of a license file, from the classpath or a license directory, into a
 * RuntimeLicense, then checks the running program against that license's properties. The static
 * getInstance overloads work out the file name and where to read it, and all of them lead to the
 * package-private stream constructor, which parses the module once. The check methods throw
 * RuntimeCheckException on a violation, and most of them pass silently when their property is
 * absent. Instance checks keep one SubnetCheck per property name, so the broadcast is sent on the
 * first call and later calls only ask whether this instance must stop.
 */
package com.valnevo.license.base.runtimecheck;

import com.valnevo.license.base.runtimecheck.subnetcheck.SubnetCheck;
import com.valnevo.license.base.shared.Constants;
import com.valnevo.license.base.shared.RuntimeLicense;
import com.valnevo.license.base.shared.crypt.AESPlusBase64;
import com.valnevo.license.base.shared.util.ClassUtilities;
import com.valnevo.license.base.shared.util.Conversion;
import com.valnevo.license.base.shared.util.DecodedModule;
import com.valnevo.license.base.shared.util.IllegalDotFormatException;
import com.valnevo.license.base.shared.util.LicenseDeserializer;
import com.valnevo.license.shared.IOUtils;
import com.ulcjava.license.base.runtimecheck.IRuntimeCheckHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RuntimeCheck implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String SINGLE_INSTANCE_ON_MACHINE_ALLOWED = "single-instance";
	public static final String MULTIPLE_INSTANCES_ON_MACHINE_ALLOWED = "multiple-instances";

	/**
	 * Set once by the stream constructor; every getter and check reads it.
	 */
	private RuntimeLicense fRuntimeLicense;
	/**
	 * Instance checkers keyed by property name; an entry is created on the first checkInstances
	 * call that finds a single-instance or multiple-instances value.
	 */
	private final Map<String, SubnetCheck> fSubnetCheckMap = new HashMap<String, SubnetCheck>();

	/**
	 * Reads the license as a classpath resource, named from the module type, the normalized
	 * product name and the major part of the helper's version; a malformed version becomes a
	 * RuntimeCheckException with the same message.
	 */
	public static RuntimeCheck getInstance(String moduleType, IRuntimeCheckHelper runtimeCheckHelper) throws RuntimeCheckException {
		try {
			String productMajorDotVersion = Conversion.extractMajorDotVersionFromFullDotVersion(runtimeCheckHelper.getVersion());
			return new RuntimeCheck(moduleType, runtimeCheckHelper.getNormalizedProductName(), productMajorDotVersion);
		} catch (IllegalDotFormatException e) {
			throw new RuntimeCheckException(e.getMessage());
		}
	}

	/**
	 * Builds the license directory from the home path, the prefix and the major part of the ULC
	 * version, then reads the file there, naming it from the helper's full version string.
	 */
	public static RuntimeCheck getInstance(String moduleType, IRuntimeCheckHelper runtimeCheckHelper, String productDirNamePrefix, String pathToHomeDir) throws RuntimeCheckException {
		String productMajorDotVersion = null;
		try {
			productMajorDotVersion = Conversion.extractMajorDotVersionFromFullDotVersion(runtimeCheckHelper.getULCVersion());
		} catch (IllegalDotFormatException e) {
			throw new RuntimeCheckException(e.getMessage());
		}
		String licenceDirPath = Conversion.createLicenseDirectoryPath(pathToHomeDir, productDirNamePrefix, productMajorDotVersion);

		return getInstance(moduleType, runtimeCheckHelper.getNormalizedProductName(), runtimeCheckHelper.getVersion(), licenceDirPath);
	}

	/**
	 * Reads the file named only from the module type, in the directory built from the home path
	 * and product directory name; a missing file is rethrown as RuntimeCheckException.
	 */
	public static RuntimeCheck getInstance(String moduleType, String productDirName, String pathToHomeDir) {
		String licenseDirPath = Conversion.createLicenseDirectoryPath(pathToHomeDir, productDirName);
		String moduleFileName = Conversion.createModuleFileName(moduleType);
		File licenseFile = new File(licenseDirPath, moduleFileName);
		try {
			return new RuntimeCheck(moduleType, moduleFileName, new FileInputStream(licenseFile));
		} catch (FileNotFoundException e) {
			throw new RuntimeCheckException("License file not found: " + e.getMessage());
		}
	}

	private static RuntimeCheck getInstance(String moduleType, String extensionName, String productMajorDotVersion, String pathToLicenseDir) throws RuntimeCheckException {
		try {
			return new RuntimeCheck(moduleType, extensionName, productMajorDotVersion, pathToLicenseDir);
		} catch (FileNotFoundException e) {
			throw new RuntimeCheckException("License file not found: " + e.getMessage());
		} catch (IllegalDotFormatException e) {
			throw new RuntimeCheckException(e.getMessage());
		}
	}

	private RuntimeCheck(String moduleType, String extensionName, String productMajorDotVersion) throws RuntimeCheckException, IllegalDotFormatException {
		// getResourceAsStream returns null when the resource is absent, and the stream constructor
		// turns that null into a not-found error.
		this(moduleType, Conversion.createModuleFileName(moduleType, extensionName, productMajorDotVersion), RuntimeCheck.class.getResourceAsStream("/" + Conversion.createModuleFileName(moduleType, extensionName, productMajorDotVersion)));
	}

	private RuntimeCheck(String moduleType, String extensionName, String productMajorDotVersion, String pathToLicenseDir ) throws RuntimeCheckException, FileNotFoundException, IllegalDotFormatException {
		this(moduleType, Conversion.createModuleFileName(moduleType, extensionName, productMajorDotVersion), new FileInputStream(createFile(moduleType, extensionName, productMajorDotVersion, pathToLicenseDir)));
	}

	private static File createFile(String moduleType, String extensionName, String productMajorDotVersion, String pathToLicenseDir) {
		return new File(pathToLicenseDir, Conversion.createModuleFileName(moduleType, extensionName, productMajorDotVersion));
	}

	/**
	 * Reads the whole stream, then extracts and decodes the module of the given type and stores
	 * the deserialized license; the stream is closed in every case.
	 */
	RuntimeCheck(String moduleType, String moduleFileName, InputStream moduleBlockInputStream) throws RuntimeCheckException {
		// Checked before the try block, so this message gets no prefix and there is no stream to
		// close.
		if (moduleBlockInputStream == null) {
			throw new RuntimeCheckException(String.format("License file '%s' could not be found.", moduleFileName));
		}
		try {
			String stringWithModuleBlock = IOUtils.loadToString(moduleBlockInputStream);
			final DecodedModule decodedModule = LicenseDeserializer.extractDecodedModule(moduleType, stringWithModuleBlock);
			if (decodedModule == null) {
				throw new RuntimeCheckException(String.format("No module of type '%s' found in license file '%s'.", moduleType, moduleFileName));
			}

			fRuntimeLicense = LicenseDeserializer.fromDecodedModuleData(decodedModule);

			// A second check over the raw text that a block of the requested type is present, made
			// after the license has already been decoded.
			if (!LicenseDeserializer.containsModuleBlocks(new String[]{moduleType}, stringWithModuleBlock)) {
				throw new RuntimeCheckException("Module type mismatch. Current : " + fRuntimeLicense.getModuleType() + ", expected: " + moduleType);
			}
		} catch (Throwable t) {
			throw new RuntimeCheckException("Unable to read/verify license file : " + t.getMessage());
		} finally {
			IOUtils.closeQuietly(moduleBlockInputStream);
		}
	}

	public String getLicenseNumber() {
		return fRuntimeLicense.getLicenseNumber();
	}

	public String getProductVersion() {
		return fRuntimeLicense.getProductVersion();
	}

	public String getModuleType() {
		return fRuntimeLicense.getModuleType();
	}

	public String getUserInfo() {
		return fRuntimeLicense.getUserInfo();
	}

	public Date getDateShipped() {
		return fRuntimeLicense.getDateShipped();
	}

	public boolean isEvaluation() {
		return fRuntimeLicense.isEvaluation();
	}

	public String getProperty(String name) {
		return fRuntimeLicense.getProperty(name);
	}

	/**
	 * Compares the values Conversion.formatMajorVersion derives from both versions. The catch also
	 * wraps the mismatch exception, so its message gains the version-check error prefix.
	 */
	public void checkVersion(String expectedDotVersion) throws RuntimeCheckException {
		try {
			String expectedMajorVersion = Conversion.formatMajorVersion(expectedDotVersion);
			String licenseMajorVersion = Conversion.formatMajorVersion(fRuntimeLicense.getProductVersion());
			if (!expectedMajorVersion.equals(licenseMajorVersion)) {
				throw new RuntimeCheckException("Mismatch in major version. Current : " + licenseMajorVersion + ", expected : " + expectedMajorVersion);
			}
		} catch (Exception e) {
			throw new RuntimeCheckException("Error in version check : " + e.getMessage());
		}
	}

	/**
	 * Unlike checkStringEquals, which passes when the property is absent, this fails when the
	 * license has no product-name property.
	 */
	public void checkProductName(String productName) throws RuntimeCheckException {
		final String propertyName = "product-name";
		if (!fRuntimeLicense.existsProperty(propertyName)) {
			throw new RuntimeCheckException(String.format("Following property name '%s' not found.", propertyName));
		}
		checkStringEquals(propertyName, productName);
	}


	/**
	 * Checks site licenses, single instance licenses and multiple instance licenses.
	 * If any of the constraints is violated, a <code>RuntimeCheckException</code> is thrown.
	 *
	 * @throws com.valnevo.license.base.runtimecheck.RuntimeCheckException
	 *          if the instance limit is violated.
	 */
	public void checkInstances(String propertyName) throws RuntimeCheckException {
		// The map is consulted first, so once an entry exists the license property is not read
		// again and no new broadcast is sent.
		SubnetCheck subnetCheck = fSubnetCheckMap.get(propertyName);
		if (subnetCheck != null) {
			checkIfItMustBeStopped(subnetCheck);
		} else if (fRuntimeLicense.existsProperty(propertyName)) {
			String propertyValue = fRuntimeLicense.getProperty(propertyName);
			if (SINGLE_INSTANCE_ON_MACHINE_ALLOWED.equals(propertyValue) || MULTIPLE_INSTANCES_ON_MACHINE_ALLOWED.equals(propertyValue)) {

				if (!fSubnetCheckMap.containsKey(propertyName)) {
					fSubnetCheckMap.put(propertyName, createSubnetCheck(propertyValue));
				}
				subnetCheck = fSubnetCheckMap.get(propertyName);
				// The broadcast happens only on the call that creates the entry, because later
				// calls take the branch above.
				subnetCheck.broadcastMessage();
				checkIfItMustBeStopped(subnetCheck);
			// site licenses can be used all the time
			} else if ("site-license".equals(propertyValue)) {
				return;
			} else {
				// Any other value is rejected, and the message lists the allowed values.
				throw new RuntimeCheckException("Illegal instance check constraint : '" +
						propertyValue +
						"' (allowed : '" + SINGLE_INSTANCE_ON_MACHINE_ALLOWED + "', '" +
						MULTIPLE_INSTANCES_ON_MACHINE_ALLOWED + "', '" +
						"site-license" +
						"')");
			}
		}
	}

	/**
	 * The property gives a number of days added to the ship date. For example, 30 keeps the
	 * license valid until exactly 30 days after the shipped moment, time of day included, and a
	 * check one second later throws.
	 */
	public void checkLicenseNotOlderThan(String validityInDaysPropertyName) throws RuntimeCheckException {
		if (fRuntimeLicense.existsProperty(validityInDaysPropertyName)) {
			try {
				int expirationDuration = Integer.parseInt(fRuntimeLicense.getProperty(validityInDaysPropertyName));
				Calendar expirationDate = Calendar.getInstance();
				expirationDate.setTime(fRuntimeLicense.getDateShipped());
				expirationDate.add(Calendar.DAY_OF_MONTH, expirationDuration);
				Calendar nowDate = Calendar.getInstance();
				if (nowDate.after(expirationDate)) {
					throw new RuntimeCheckException("License expired. Expiry date : " + Constants.getDateFormat().format(expirationDate.getTime()));
				}
			} catch (NumberFormatException e) {
				throw new RuntimeCheckException("Illegal value for property '" + validityInDaysPropertyName + "' : not a number.");
			}
		}
	}

	/**
	 * Fails when currentCount is above the numeric limit: with currentCount 1, a limit of 1 passes
	 * and a limit of 0 throws. An absent property means no limit.
	 */
	public void checkCounterNotHigherThan(String counterLimitPropertyName, int currentCount) throws RuntimeCheckException {
		if (fRuntimeLicense.existsProperty(counterLimitPropertyName)) {
			try {
				int countetLimit = Integer.parseInt(fRuntimeLicense.getProperty(counterLimitPropertyName));
				if (currentCount > countetLimit) {
					throw new RuntimeCheckException("Limit for counter '" + counterLimitPropertyName + "' reached. Limit : " + countetLimit);
				}
			} catch (NumberFormatException e) {
				throw new RuntimeCheckException("Illegal value for property '" + counterLimitPropertyName + "' : not a number.");
			}
		}
	}

	/**
	 * Passes when the property is absent; otherwise the value must equal the expected one exactly,
	 * case included.
	 */
	public void checkStringEquals(String propertyName, String expectedPropertyValue) throws RuntimeCheckException {
		if (fRuntimeLicense.existsProperty(propertyName)) {
			String propertyValue = fRuntimeLicense.getProperty(propertyName);
			if (!expectedPropertyValue.equals(propertyValue)) {
				throw new RuntimeCheckException("Wrong value for '" + propertyName + "'. Current : '" + propertyValue + "', expected : '" + expectedPropertyValue + "'");
			}
		}
	}

	/**
	 * Decodes the property into a class name and resolves it through ClassUtilities.forName. Only
	 * an IllegalArgumentException from that call becomes the generic illegal-use error, while
	 * decoding errors keep their own message.
	 */
	public void checkIsCodedClassLoaded(String stringPropertyName) throws RuntimeCheckException {
		if (fRuntimeLicense.existsProperty(stringPropertyName)) {
			String classNameAsPropertyValue = readCodedProperty(stringPropertyName);
			try {
				ClassUtilities.forName(classNameAsPropertyValue);
			} catch (IllegalArgumentException e) {
				throw new RuntimeCheckException("Illegal license use");
			}
		}
	}

	/**
	 * Decodes the property with AESPlusBase64 and turns any decoding exception into a
	 * RuntimeCheckException that carries the cause's message.
	 */
	private String readCodedProperty(String stringPropertyName) throws RuntimeCheckException {
		if (fRuntimeLicense.existsProperty(stringPropertyName)) {
			String stringCodedPropertyValue = fRuntimeLicense.getProperty(stringPropertyName);
			try {
				return AESPlusBase64.decode(stringCodedPropertyValue);
			} catch (Exception e) {
				throw new RuntimeCheckException(e.getMessage());
			}
		}
		return null;

	}

	/**
	 * Passes true for single-instance and false for multiple-instances, together with the license
	 * number and module type.
	 */
	private SubnetCheck createSubnetCheck(String propertyValue) {
		return SubnetCheck.createInstance(fRuntimeLicense.getLicenseNumber(),
				fRuntimeLicense.getModuleType(),
				SINGLE_INSTANCE_ON_MACHINE_ALLOWED.equals(propertyValue));
	}

	/**
	 * Throws with the SubnetCheck's description of the license already in use when that check
	 * reports that this instance must stop.
	 */
	private void checkIfItMustBeStopped(SubnetCheck subnetCheck) throws RuntimeCheckException {
		if (subnetCheck.instanceMustBeStopped()) {
			throw new RuntimeCheckException("License already in use: " + subnetCheck.getCurrentLicenseDescription());
		}
	}
}
