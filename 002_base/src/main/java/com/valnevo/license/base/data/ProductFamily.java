/*
 * Immutable holder for a product family's id, name, priority and type; Product reads the type for
 * getProductFamilyType.
 */
package com.valnevo.license.base.data;

public class ProductFamily {
	
    private long fId;
    private String fName;
    private int fPriority;
    private String fType;

    public ProductFamily(final long id, final String name, final int priority, final String type) {
        this.fId = id;
        this.fName = name;
        this.fPriority = priority;
        this.fType = type;
    }

    public long getId() {
        return fId;
    }

    public String getName() {
        return fName;
    }

    public int getPriority() {
        return fPriority;
    }

    public String getType() {
        return fType;
    }

    /**
     * Shows the name only, so two families with the same name print alike.
     */
    public String toString() {
        return getName();
    }

}
