/*
 * Configures log4j once, when the class is first loaded, from BaseConfig's "log4j.*" entries. It
 * falls back to BasicConfigurator if that throws an Exception. getLogger delegates to log4j.
 */
package com.valnevo.license.base.util;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LoggerFactory {

    static {
        try {
            PropertyConfigurator.configure(BaseConfig.getLog4JProperties());
        } catch (Exception e) {
            // no log4j config -> use default
            BasicConfigurator.configure();
        }
    }
    
    private LoggerFactory() {

    }

    public static Logger getLogger(Class<?> clazz) {

        return Logger.getLogger(clazz);
    }
}
