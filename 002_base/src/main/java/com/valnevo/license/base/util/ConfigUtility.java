/*
 * Loads a properties resource through Config for the DEV environment and answers single-key
 * lookups or prefix-filtered subsets. Every public call fetches the entries again through
 * getConfigEntries. An IOException becomes an IllegalStateException that carries only its message.
 */
package com.valnevo.license.base.util;

import com.valnevo.website.util.Config;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class ConfigUtility {

    private ConfigUtility() {

    }

    /**
     * Absent and mandatory throws IllegalStateException. Absent and optional returns null. A key
     * that is present returns its value, which may be an empty string.
     */
    public static String getProperty(String configFilePath, String name, boolean mandatory) {

        Properties configEntries = getConfigEntries(configFilePath);
        if (!configEntries.containsKey(name) && mandatory) {
            throw new IllegalStateException("Missing configuration property '" + name + "'");
        }
        return configEntries.getProperty(name);
    }

    public static Properties getFilteredConfigEntries(String configFilePath, String configEntryPrefix) {
        
        return filterConfigEntries(getConfigEntries(configFilePath), configEntryPrefix);
    }

    private static Properties getConfigEntries(String configFilePath) {

        try {
            return Config.get(Config.Env.DEV).getProperties(configFilePath);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to load configuration file : " + e.getMessage());
        }
    }

    /**
     * Copies matching entries with their full names, prefix included, into a new Properties. The
     * source is not modified.
     */
    private static Properties filterConfigEntries(Properties configEntries, String configEntryPrefix) {

        Properties filteredProperties = new Properties();
        Enumeration<String> names = toPropertyNames(configEntries);
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            if (name.startsWith(configEntryPrefix)) {
                filteredProperties.setProperty(name, configEntries.getProperty(name));
            }
        }
        return filteredProperties;
    }

    private  static Enumeration<String> toPropertyNames(Properties properties) {

        return (Enumeration<String>) properties.propertyNames();
    }
}
