/*
 * Keeps, for each property name, a list of value/type pairs in insertion order, so one name can
 * carry several values distinguished by type. Lookups return either the first value added for a
 * name or the first one whose type matches exactly.
 */
package com.valnevo.license.admin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Support class managing a map of licence properties.
 */
public class LicensePropertyMap{
    
    private Map fPropertyMap;
    
    /**
     * Create a new property map.
     */
    public LicensePropertyMap(){
        fPropertyMap = new HashMap();
    }
    
    /**
     * A repeated name appends to the existing list. Duplicate pairs are kept, and typed lookup
     * only ever returns the earliest of them.
     */
    public void addProperty(String name, String value, String type){
        List allValues = (List) fPropertyMap.get(name);
        if (allValues == null){
            allValues = new ArrayList();
        }
        allValues.add(new ValueTypePair(value,type));
        fPropertyMap.put(name, allValues);
    }

    /**
     * Returns null for an unknown name. A stored list is never empty, because lists are created
     * only when a pair is added.
     */
    public String getPropertyValue(String name){
        List allValues = (List) fPropertyMap.get(name);
        if (allValues != null){
            // take first value found in the list
            ValueTypePair firstValueFound = (ValueTypePair) allValues.get(0);
            return firstValueFound.getValue();
        } else {
            return null;
        }
    }

    public String getPropertyValue(String name, String type){
        List allValues = (List) fPropertyMap.get(name);
        if (allValues != null){
            // take the value with the right type
            for (int i = 0; i < allValues.size(); i++){
                ValueTypePair valueTypePair = (ValueTypePair) allValues.get(i);
                // The comparison is exact and case-sensitive. The first matching pair in insertion
                // order wins.
                if (valueTypePair.getType().equals(type))
                    return valueTypePair.getValue();
            }
            return null;
        } else {
            return null;
        }
    }
    
    /**
     * Counts every pair stored under the name, including duplicates. An unknown name gives 0.
     */
    public int howManyValues(String name){
        List allValues = (List) fPropertyMap.get(name);
        if (allValues != null){
            return allValues.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns the internal map itself, keyed by name with lists of private pair objects as values.
     * Changes made through it alter this instance.
     */
    public Map getPropertyMap() {
        return fPropertyMap;
    }

    /** 
     * Class implementing a pair value/type used for defining properties
     */
    private static class ValueTypePair{
         private String fValue;
         private String fType;
         
         public ValueTypePair(String value, String type){
             fValue = value;
             fType = type;
         }
         
         public String getValue(){
             return fValue;
         }
         
         public String getType(){
             return fType;
         }
         
     }
    
   
}
