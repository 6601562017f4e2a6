/*
 * Checks how WebIntegrationPropertyHandler fills the browser licence properties of each module
 * from a root folder with Commercial and Evaluation subfolders, here a temporary folder made per
 * test. Evaluation licences read one fixed file. A commercial licence takes one zip archive, reads
 * the licence file inside it and moves the archive to Commercial/.Used, so the next licence gets
 * another archive. With no archive left, the handler throws an IllegalStateException.
 */
package com.valnevo.license.base.generation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valnevo.license.base.data.Module;
import com.valnevo.license.base.data.ProductLicense;
import com.valnevo.license.base.shared.util.Base64Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The product-specific properties of 'ULC Web Integration': the browser licence file goes Base64
 * encoded into every module; each commercial archive is used once.
 */
public class WebIntegrationPropertyHandlerTest {

    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    private WebIntegrationPropertyHandler fHandler;

    @Before
    public void setUp() throws Exception {
        // Both subfolders are created before the handler is built on the root, so each test only
        // has to add files.
        fFolder.newFolder("Commercial");
        fFolder.newFolder("Evaluation");
        fHandler = new WebIntegrationPropertyHandler(fFolder.getRoot());
    }

    private static ProductLicense license(boolean evaluation) {
        // Two modules, core and deployment, so the tests can check that the properties reach more
        // than one module.
        ProductLicense license = new ProductLicense("1", null, null, null);
        license.setEvaluation(evaluation);
        license.setModules(new Module[] {new Module(1, "core"), new Module(2, "deployment")});
        return license;
    }

    private void zip(String name, String content) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(fFolder.getRoot(), "Commercial/" + name)))) {
            // The handler reads the licence from this entry path inside the archive.
            out.putNextEntry(new ZipEntry("runtime/teamdev.licenses"));
            out.write(content.getBytes());
        }
    }

    @Test
    public void evaluationFileGoesIntoEveryModule() throws Exception {
        // The evaluation file has a fixed name, and that name is what every module records as its
        // licence file.
        Files.write(new File(fFolder.getRoot(), "Evaluation/teamdev.licenses").toPath(), "eval key".getBytes());
        ProductLicense license = license(true);
        fHandler.addProperty(license);
        for (Module module : license.getModules()) {
            assertEquals(Base64Utility.encode("eval key"), module.getProperty("jxbrowser-license"));
            assertEquals("teamdev.licenses", module.getProperty("jxb-license-file"));
        }
    }

    @Test
    public void commercialArchiveIsUsedOnceAndMovedAside() throws Exception {
        zip("first.zip", "key one");
        ProductLicense license = license(false);
        fHandler.addProperty(license);
        // The property holds the Base64 of the entry's content, while the file-name property holds
        // the archive's name, not the entry's.
        assertEquals(Base64Utility.encode("key one"), license.getModules()[1].getProperty("jxbrowser-license"));
        assertEquals("first.zip", license.getModules()[0].getProperty("jxb-license-file"));
        // The used archive is moved into Commercial/.Used, so it is not picked for a later
        // licence.
        assertTrue(new File(fFolder.getRoot(), "Commercial/.Used/first.zip").exists());
        // Writing a fresh archive under the used name checks how the handler treats a name that
        // already exists in .Used.
        zip("first.zip", "key two");
        ProductLicense second = license(false);
        fHandler.addProperty(second);
        assertFalse(second.getModules()[0].getProperty("jxb-license-file").equals("first.zip"));
        try {
            // Both archives are used now, so a third commercial licence finds none and is refused.
            fHandler.addProperty(license(false));
            fail("no archive left");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("No commercial license is available."));
        }
    }
}
