/*
 * Exercises RuntimeCheck.getInstance with and without a helper and with and without a home folder,
 * and compares the message of each RuntimeCheckException. Licence files are written into a
 * temporary folder that JUnit creates and removes per test. The helper fixes the product, the
 * versions and the normalized name from which the expected file names follow. No test here expects
 * a licence to be accepted.
 */
package com.valnevo.license.base.runtimecheck;

import static com.valnevo.license.base.shared.util.LicenseDeserializerTest.moduleSignedWithAnotherKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ulcjava.license.base.runtimecheck.IRuntimeCheckHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * R1: every way of finding a licence file, and the refusals. A licence signed with any key but the
 * product owner's is refused by the signature check.
 */
public class RuntimeCheckTest {

    /**
     * A fresh folder per test, so files written in one test never show up in another.
     */
    @Rule
    public TemporaryFolder fHome = new TemporaryFolder();

    /**
     * getULCVersion 8.0.1 gives the folder suffix -8.0 and getVersion 7.1.3 the file suffix 0701.
     * The normalized name goes between the module type and the version.
     */
    static final IRuntimeCheckHelper HELPER = new IRuntimeCheckHelper() {
        public String getVersion() { return "7.1.3"; }
        public String getULCVersion() { return "8.0.1"; }
        public String getProductName() { return "ULC Core"; }
        public String getNormalizedProductName() { return "ulccore"; }
        public boolean supportsSubsidiary() { return false; }
    };

    /**
     * Writes the content in the default charset below the temporary root, creating parent folders
     * as needed.
     */
    private File write(String path, String content) throws Exception {
        File file = new File(fHome.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /**
     * fail throws an AssertionError, which is not a RuntimeCheckException, so an accepted licence
     * fails the test instead of returning null.
     */
    private static String refusal(Runnable getInstance) {
        try {
            getInstance.run();
            fail("accepted");
            return null;
        } catch (RuntimeCheckException e) {
            return e.getMessage();
        }
    }

    @Test
    public void licenseFileInTheHomeFolderMeetsTheSignatureCheck() throws Exception {
        // Without a helper, the licence is read from core.lic in the unversioned folder under the
        // given home.
        write(".ulc/core.lic", moduleSignedWithAnotherKey("license=SC-0701-1\nmodule-type=core\nproduct-name=ULC Core\nproduct-version=7.1\n"));
        assertEquals("Unable to read/verify license file : Invalid module signature",
                refusal(() -> RuntimeCheck.getInstance("core", "ulc", fHome.getRoot().getPath())));
    }

    @Test
    public void fileNameFromModuleTypeProductAndMajorVersion() throws Exception {
        String home = fHome.getRoot().getPath();
        // With the helper, the missing path is home/.ulc-8.0/core-ulccore-0701.lic, and the
        // message starts with that path.
        assertTrue(refusal(() -> RuntimeCheck.getInstance("core", HELPER, "ulc", home))
                .startsWith("License file not found: " + new File(home, ".ulc-8.0/core-ulccore-0701.lic").getPath()));
        // The data line is not Base64 and there is no signature line, so decoding fails before any
        // signature check.
        write(".ulc-8.0/core-ulccore-0701.lic", "--- START MODULE ---\nencoded-data-00=#\n--- END MODULE ---\n");
        assertTrue(refusal(() -> RuntimeCheck.getInstance("core", HELPER, "ulc", home))
                .startsWith("Unable to read/verify license file : Error decoding Base64 data"));
        // Without the helper the versioned file just written is not looked at, so the file is
        // reported missing.
        assertTrue(refusal(() -> RuntimeCheck.getInstance("core", "ulc", home)).startsWith("License file not found: "));
    }

    @Test
    public void licenseFileOnTheClasspath() {
        // src/test/resources holds core-ulccore-0701.lic, a text without module blocks
        assertEquals("Unable to read/verify license file : No module of type 'core' found in license file 'core-ulccore-0701.lic'.",
                refusal(() -> RuntimeCheck.getInstance("core", HELPER)));
        // A missing classpath resource gives a different message from a missing file in a folder.
        assertEquals("License file 'deployment-ulccore-0701.lic' could not be found.",
                refusal(() -> RuntimeCheck.getInstance("deployment", HELPER)));
    }
}
