/*
 * Stores license file content in a product license's modules, taken from a directory tree with a
 * Commercial subdirectory of zip files, a Commercial/.Used subdirectory and an Evaluation
 * subdirectory. addProperty branches on isEvaluation. A commercial call consumes one zip: it reads
 * the zip's runtime license entry, writes that entry to the modules and then moves the zip into
 * .Used, so the next call finds a different zip. An evaluation call reads the same license file
 * each time and leaves it in place. Both paths end in setLicenseContent, which rejects blank
 * content.
 */
package com.valnevo.license.base.generation;

import com.valnevo.license.base.data.Module;
import com.valnevo.license.base.data.ProductLicense;
import com.valnevo.license.base.shared.Constants;
import com.valnevo.license.base.shared.util.Base64Utility;
import com.valnevo.license.shared.CheckedExceptionTunnel;
import com.valnevo.license.shared.FileUtils;
import com.valnevo.license.shared.StringUtils;
import com.valnevo.license.shared.ZipFileHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class WebIntegrationPropertyHandler implements IProductPropertyHandler {
    
    static final String LICENSE_FILE_NAME = "teamdev.licenses";
    
    final File fCommercialLicenseLocation;
    final File fEvaluationLicenseLocation;
    final File fUsedCommercialLicenseLocation;
    
    /**
     * The subdirectories are resolved and checked when the handler is created, so a missing
     * directory fails registry initialisation rather than a license request.
     */
    WebIntegrationPropertyHandler(File licenseLocation) {
        super();
        assert licenseLocation != null : "Unspecified license location";
        fCommercialLicenseLocation = new File(licenseLocation, "Commercial");
        FileUtils.assertFullyAccessible(fCommercialLicenseLocation);
        
        fUsedCommercialLicenseLocation = new File(fCommercialLicenseLocation, ".Used");
        // The mkdir result is ignored because the directory may already exist; the accessibility
        // check that follows is what catches a real failure.
        fUsedCommercialLicenseLocation.mkdir();
        FileUtils.assertFullyAccessible(fUsedCommercialLicenseLocation);
        
        fEvaluationLicenseLocation = new File(licenseLocation, "Evaluation");
        FileUtils.assertFullyAccessible(fEvaluationLicenseLocation);
    }
    
    @Override
    public void addProperty(ProductLicense productLicense) {
        if (productLicense.isEvaluation()) {
            addPropertyToEvaluationLicense(productLicense);
        } else {
            addPropertyToCommercialLicense(productLicense);
        }
    }

    void addPropertyToCommercialLicense(ProductLicense productLicense) {
        assert productLicense != null : "Unspecified product license.";
        assert !productLicense.isEvaluation() : "Must be a commercial license.";
        File[] files = fCommercialLicenseLocation.listFiles(new ZipFileFilter());
        if (files.length == 0) {
            throw new IllegalStateException(String.format("No commercial license is available. Directory '%s' is empty.", fCommercialLicenseLocation));
        }
        
        // Get content of the license file from zip archive.
        String zipEntryName = "runtime/" + LICENSE_FILE_NAME;
        // listFiles gives no guaranteed order, so which available zip is consumed is not defined.
        File licenseZipFile = files[0];
        String licenseZipFilePath = licenseZipFile.getAbsolutePath();
        byte[] zipEntryContent = ZipFileHelper.getZipEntryContent(licenseZipFilePath, zipEntryName);

        if (zipEntryContent == null) {
            throw new IllegalStateException(String.format("No entry '%s' could be found in zip file '%s'.", zipEntryName, licenseZipFilePath));
        }

        // Move used license file to another directory (under a temporary name if the name is taken)
        File destination = new File(fUsedCommercialLicenseLocation, licenseZipFile.getName());
        // If Commercial/a.zip is being used and .Used/a.zip already exists, the destination
        // becomes a new file named "jxb" plus random characters plus ".zip" in .Used. That
        // generated name, not "a.zip", is the one recorded in the module properties.
        if (destination.exists()) {
            try {
                destination = File.createTempFile("jxb", ".zip", fUsedCommercialLicenseLocation);
            } catch (IOException e) {
                throw new CheckedExceptionTunnel(e);
            }
        }
        // Properties are written before the move, so blank content throws while the zip is still
        // in Commercial and available to the next call. new String uses the platform default
        // charset.
        setLicenseContent(productLicense, new String(zipEntryContent), destination);
        FileUtils.move(licenseZipFile, destination);
    }

    void addPropertyToEvaluationLicense(ProductLicense productLicense) {
        assert productLicense != null : "Unspecified product license.";
        assert productLicense.isEvaluation() : "Must be an evaluation license.";
        File[] files = fEvaluationLicenseLocation.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return LICENSE_FILE_NAME.equals(pathname.getName());
            }
        });
        
        if (files.length == 0) {
            throw new IllegalStateException(String.format("No evaluation license is available. Directory '%s' is empty.", fEvaluationLicenseLocation));
        }
        
        // Only a file named exactly LICENSE_FILE_NAME matches, so the array holds at most one
        // entry; it is never moved and serves every evaluation request.
        File licenseFile = files[0];
        setLicenseContent(productLicense, FileUtils.loadToString(licenseFile), licenseFile);
    }
    
    /**
     * licenseFile supplies the name recorded in the properties and the path shown in the error
     * message.
     */
    private static void setLicenseContent(ProductLicense productLicense, String licenseContent, File licenseFile) {
        if (StringUtils.isBlank(licenseContent)) {
            throw new IllegalStateException(String.format("License located in '%s' is blank.", licenseFile.getAbsolutePath()));
        }

        Module[] modules = productLicense.getModules();
        // The blank check runs on the raw text before encoding, because the encoded form of
        // whitespace is not blank.
        licenseContent = Base64Utility.encode(licenseContent);
        // Every module receives the same two properties, the file name and the encoded content. A
        // license with an empty modules array passes without error but gets nothing.
        for (Module module : modules) {
            module.addProperty(Constants.JXBROWSER_LICENSE_FILE_PROPERTY, licenseFile.getName());
            module.addProperty(Constants.JXBROWSER_LICENSE_PROPERTY, licenseContent);
        }
    }
    
    static class ZipFileFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            // The suffix test has no dot, so both "x.zip" and "archivezip" are accepted; the
            // isFile test excludes subdirectories such as .Used.
            return pathname.isFile() && pathname.getName().endsWith("zip");
        }
    }
}
