/*
 * Describes one property that each product can customize, as an immutable name, optional default
 * value and two flags. Equality and hash code depend only on the name, so two properties with the
 * same name but different defaults or flags count as the same element in a set or the same map
 * key.
 */
package com.valnevo.license.admin;

/**
 * Class implementing a property that can be customized on each product.
 */
public class CustomizableProperty{

    public static final CustomizableProperty[] CUSTOMIZABLE_PROPERTY_EMPTY_ARRAY = new CustomizableProperty[0];

    private final boolean fEvaluation;
    private final boolean fHasNullValue;
    private final String fName;
    private final String fDefaultValue;

    /**
     * Create a new customizable property.
     */
    public CustomizableProperty(String name,String defaultValue,boolean evaluation, boolean hasNullValue){
        // The check runs only when assertions are enabled. A null name that gets past it fails
        // later with a NullPointerException in hashCode or equals.
        assert name != null  : "Unspecified name";
        fName = name;
        fDefaultValue = defaultValue;
        fEvaluation = evaluation;
        fHasNullValue = hasNullValue;
    }
    
    public String getName() {
        return fName;
    }

    public String getDefaultValue() {
        return fDefaultValue;
    }
    
    /**
     * The display text is currently just the name. Changing it does not affect equality.
     */
    public String getGUIDescription(){
        return getName();
    }
    
    public boolean isEvaluation(){
        return fEvaluation;
    }
    
    public boolean hasNullValue(){
        return fHasNullValue;
    }
    public int hashCode(){
        final int prime = 31;
        int result = 1;
        result = prime * result + fName.hashCode();
        return result;
    }

    public boolean equals(Object obj){
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CustomizableProperty)) {
            return false;
        }
        CustomizableProperty other = (CustomizableProperty) obj;
        return other.getName().equals(getName());
    }

}
