package com.valnevo.license.base.generation;

/**
 * Immutable holder for an orderable product. All fields are set once in the constructor; nulls are
 * accepted without checks.
 */
public class OrdableProduct {
    
    private final long fId;
    private final String fWebShopId;
    private final String fName;
    private final String fVersion;
    private final String fType;
    private final String fDescription;

    /**
     * Constructor.
     * @param id The id of the product.
     * @param webShopId The identification number used by WebShop to identify the product.
     * @param name Name of the product.
     * @param version Version of the product.
     * @param type Type of the product.
     * @param description Description of the product.
     */
    public OrdableProduct(long id, String webShopId, String name, String version, String type, String description) {
        fId = id;
        fWebShopId = webShopId;
        fName = name;
        fVersion = version;
        fType = type;
        fDescription = description;
    }
    
    public long getId() {
        return fId;
    }
    
    public String getWebShopId() {
        return fWebShopId;
    }
    
    public String getName() {
        return fName;
    }
    
    public String getVersion() {
        return fVersion;
    }
    
    public String getType() {
        return fType;
    }

    public String getDescription() {
        return fDescription;
    }
}
