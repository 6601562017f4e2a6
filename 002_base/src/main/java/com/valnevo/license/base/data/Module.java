/*
 * A typed module with a mutable map of string properties. Those properties can be substituted into
 * text as @name@ tokens. Adding the value "0" deletes the property both in memory and through
 * DataService, keyed by this module's id.
 */
package com.valnevo.license.base.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Module {

    /**
     * Marks a module that has no id yet; it is an int constant used in place of the long id.
     */
    public static final int UNKNOWN_ID = -1;

    private long fId;
    private String fType;
    private Map<String, String> fProperties;

    /**
     * Rejects a type containing '@', the character that delimits property tokens; a null type
     * throws NullPointerException on indexOf. The properties map starts empty.
     */
    public Module(long id, String type) {
        if (type.indexOf("@") != -1) {
            throw new IllegalArgumentException(
                "Module type must not contain the character '@'");
        }

        fId = id;
        fType = type;
        fProperties = new HashMap<String, String>();
    }

    public long getId() {
        return fId;
    }

    public void setId(long id) {
        fId = id;
    }

    public String getType() {
        return fType;
    }

    public void setType(String type) {
        fType = type;
    }

    public String getProperty(String name) {
        return fProperties.get(name);
    }

    /**
     * The string "0" acts as a delete: the property is removed locally and
     * DataService.removePropertyFromModule is called with this module's id. Any other value,
     * including null, is stored. For example, addProperty("n", "0") removes "n", while
     * addProperty("n", "1") sets it to "1".
     */
    public void addProperty(String name, String value) {
        if (value != null && value.equals("0")) {
            fProperties.remove(name);
            DataService.removePropertyFromModule(getId(), name);
        } else {
            fProperties.put(name, value);
        }
    }

    public Map<String, String> getProperties() {
        return fProperties;
    }

    /**
     * Replaces the first "@<key>@" occurrence of each property key in the given input with the value of that key
     * defined in the properties of this instance.
     */
    public String filterTextWithProperties(String emailText) {
        // Walks every property key in HashMap order and passes each replaced text on to the next
        // step. With properties {k=V}, "a @k@ @k@" becomes "a V @k@".
        Iterator<String> iterator = getProperties().keySet().iterator();

        while (iterator.hasNext()) {
            String propertyName = iterator.next();
            String value = getProperty(propertyName);

            emailText = replaceToken(emailText, "@" + propertyName + "@", value);
        }

        return emailText;
    }

    /**
     * Replaces the first occurrence of the given substring in the given input with the given replacement value.
     */
    static String replaceToken(String text, String token, String value) {
        // Rebuilds the string around the first match only. For replaceToken("a@k@b", "@k@", "V"),
        // position is 1, the prefix is "a", and the text resumes at index 1 + 3 = 4, giving "aVb".
        // A null value is appended as the text "null".
        int position = text.indexOf(token);

        if (position != -1) {
            StringBuffer buffer = new StringBuffer(text.substring(0, position));
            buffer.append(value);
            buffer.append(text.substring(position + token.length()));
            return buffer.toString();
        }

        return text;
    }
}
