/*
 * Checks the version and file-name helpers of Conversion: major versions as four digits, the
 * validation of dot versions, and the names of licence files and folders built from them.
 */
package com.valnevo.license.base.shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

public class ConversionTest {

    @Test
    public void majorVersionIsTwoDigitsOfTheFirstTwoParts() throws Exception {
        // The first two parts are each padded to two digits: 1.2.4 gives 01 and 02, and 10.0 gives
        // 10 and 00.
        assertEquals("0102", Conversion.formatMajorVersion("1.2.4"));
        assertEquals("1000", Conversion.formatMajorVersion("10.0"));
        assertEquals("7.1", Conversion.extractMajorDotVersionFromFullDotVersion("7.1.12"));
    }

    @Test
    public void illegalDotVersionsAreRefused() {
        // Each of these, including the zero-padded 7.02, must throw IllegalDotFormatException.
        for (String version : new String[] {"7", "7.", "7.02", "a.1", "7..1", "7,1"}) {
            try {
                Conversion.formatMajorVersion(version);
                fail(version);
            } catch (IllegalDotFormatException expected) {
                // refused
            }
        }
    }

    @Test
    public void fileNamesFromModuleExtensionAndVersion() throws Exception {
        assertEquals("core-ulc-0701.lic", Conversion.createModuleFileName("core", "ulc", "7.1.2"));
        // A null extension drops that part together with its dash.
        assertEquals("core-0701.lic", Conversion.createModuleFileName("core", null, "7.1"));
        assertEquals("core.lic", Conversion.createModuleFileName("core"));
        assertEquals("home" + File.separator + ".ulc-7.1", Conversion.createLicenseDirectoryPath("home", "ulc", "7.1"));
        assertEquals("home" + File.separator + ".ulc", Conversion.createLicenseDirectoryPath("home", "ulc"));
        // The licence number is the last dash-separated part.
        assertEquals("100001", Conversion.extractLicenseNumber("0201-041203-100001"));
    }
}
