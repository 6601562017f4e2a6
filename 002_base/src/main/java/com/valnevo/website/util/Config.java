package com.valnevo.website.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of an environment, read from properties files on the classpath.
 */
public class Config {

    public enum Env { DEV }

    private static final Config sDevConfig = new Config();

    private Config() {

    }

    public static Config get(Env env) {

        return sDevConfig;
    }

    /**
     * Loads the classpath resource at the given path, e.g. "/settings.properties".
     */
    public Properties getProperties(String path) throws IOException {

        try (InputStream inputStream = Config.class.getResourceAsStream(path)) {
            if (inputStream == null) {
                throw new IOException("'" + path + "' not found on the classpath");
            }
            Properties properties = new Properties();
            properties.load(inputStream);
            return properties;
        }
    }
}
