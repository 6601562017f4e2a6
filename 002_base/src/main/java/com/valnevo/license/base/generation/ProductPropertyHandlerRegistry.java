/*
 * Routes each product license to a property handler chosen by its product's exact name, falling
 * back to a no-op handler for any other name. The single shared instance is built while the class
 * is initialised, and that build reads the configured license directory and constructs the web
 * integration handler. A blank or unreadable location therefore fails the first use of this class,
 * not a later addProperty call.
 */
package com.valnevo.license.base.generation;

import com.valnevo.license.base.data.ProductLicense;
import com.valnevo.license.base.util.ConfigUtility;
import com.valnevo.license.shared.CheckedExceptionTunnel;
import com.valnevo.license.shared.FileUtils;
import com.valnevo.license.shared.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton class that serves as a registry for all supported product property handlers.
 */
public final class ProductPropertyHandlerRegistry implements IProductPropertyHandler {
    
    private static final String WEBINTEGRATION_LICENSE_LOCATION_PROPERTY_NAME = "webintegration-license-location";
    /**
     * Built before sDefaultProductPropertyHandler is assigned; that is harmless because
     * addProperty reads the default only at call time, after class initialisation has finished.
     */
    private static final ProductPropertyHandlerRegistry sInstance = new ProductPropertyHandlerRegistry();
    private static final IProductPropertyHandler sDefaultProductPropertyHandler = new DefaultProductPropertyHandler();
    
    /** Map of product name to corresponding property handler */
    private final Map<String, IProductPropertyHandler> fProductPropertyHandlers = createProductPropertyHandlers();
    
    /**
     * Constructor.
     * Private to prevent instances creation.
     */
    private ProductPropertyHandlerRegistry() {
        super();
    }
    
    /**
     * Keys are compared with equals on the product name, so they are case-sensitive; only one name
     * is registered at present.
     */
    private static Map<String, IProductPropertyHandler> createProductPropertyHandlers() {
        HashMap<String, IProductPropertyHandler> map = new HashMap<String, IProductPropertyHandler>();
        map.put("ULC Web Integration", new WebIntegrationPropertyHandler(findLicenseLocation()));
        return map;
    }
    
    private static File findLicenseLocation() {
        // Path of the directory holding the Commercial and Evaluation subdirectories used by
        // WebIntegrationPropertyHandler.
        String licenseLocation = ConfigUtility.getProperty("/ulc-license-base-config.properties", WEBINTEGRATION_LICENSE_LOCATION_PROPERTY_NAME, true);
        if (StringUtils.isBlank(licenseLocation)) {
            throw new IllegalArgumentException("License location is blank.");
        }
        
        try {
            // Canonical form resolves a relative path against the working directory and removes
            // any "." or ".." parts, so later child paths are built from a fixed absolute base.
            File file = new File(licenseLocation).getCanonicalFile();
            FileUtils.assertFullyAccessible(file);
            return file;
        } catch (IOException e) {
            // Wrap actual exception
            throw new CheckedExceptionTunnel(e);
        }
    }
    
    public static ProductPropertyHandlerRegistry getInstance() {
        return sInstance;
    }
    
    @Override
    public void addProperty(ProductLicense productLicense) {
        // A product name with no entry, including a null name, gets a null lookup result and is
        // then served by the default handler.
        IProductPropertyHandler productPropertyHandler = fProductPropertyHandlers.get(productLicense.getProduct().getName());
        if (productPropertyHandler == null) {
            // Use default product property handler
            productPropertyHandler = sDefaultProductPropertyHandler;
        }
        
        productPropertyHandler.addProperty(productLicense);
    }
    
}
