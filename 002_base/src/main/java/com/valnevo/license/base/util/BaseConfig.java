/*
 * Reads every setting from the properties resource at CONFIG_FILE_PATH into static fields during
 * class initialization, going through ConfigUtility. A missing mandatory key throws
 * IllegalStateException, and an unparsable number throws NumberFormatException. Either one fails
 * initialization, so the first access to the class fails too. The prefixed groups (support
 * strategies, inclusions, log4j) are not cached; each is read again whenever its method is called.
 */
package com.valnevo.license.base.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class BaseConfig {

    /**
     * As a compile-time constant, this path is set before the other static initializers run, so
     * they can safely use it.
     */
    public  static final String CONFIG_FILE_PATH = "/ulc-license-base-config.properties";


    public static final String EMAIL_SALES = getProperty("email-sales");

    public static final String EMAIL_ADMIN = getProperty("email-admin");

    public static String SMTP_HOST = getProperty("smtp-host");

    public static String SMTP_PORT = getProperty("smtp-port");

    /**
     * Optional: the value is null when the key is absent.
     */
    public static String SMTP_USER_NAME = getOptionalProperty("smpt-user-name");

    public static String SMTP_PASSWORD = getOptionalProperty("smpt-password");

    public static String DB_URL = getProperty("db-url");

    public static String DB_USER = getProperty("db-user");

    public static String DB_PASSWORD = getProperty("db-password");

    /**
     * Parsed without trimming, so the value must be a bare integer.
     */
    public static final int MIN_POOL_SIZE = Integer.parseInt(getProperty("min-pool-size"));

    public static final int MAX_POOL_SIZE = Integer.parseInt(getProperty("max-pool-size"));

    public static final String LICENSE_MANAGER_CLASS_NAME = getProperty("license-manager");

    public static final String MAILING_LIST_MANAGER_CLASS_NAME = getProperty("mailing-list-manager");

    public static final String NOTIFICATION_MANAGER_CLASS_NAME = getProperty("notification-manager");

    public static final String NOTIFICATION_DELIVERY_SERVICE_CLASS_NAME = getProperty("notification-delivery-service");

    public static final String SUPPORT_DATA_SERVICE_CLASS_NAME = getProperty("support-data-service");

    /**
     * Kept as a raw string, which may be null; getPasswordLength parses it.
     */
    private static final String PASSWORD_LENGTH = getOptionalProperty("password-length");

    private static final int DEFAULT_PASSWORD_LENGTH = 8;

    public static String CUSTOMER_MAIL_TEXT1 = getProperty("customer-mail-text1");

    public static String CUSTOMER_MAIL_TEXT2 = getProperty("customer-mail-text2");

    public static String CUSTOMER_MAIL_EVAL_FOLLOWUP = getProperty("customer-mail-eval-followup");

    public static String EMAIL_EXP_SUPPORTS_TITLE = getProperty("email-exp-maintenances-title");

    public static String EMAIL_EXP_SUPPORTS_SUMMARY_TITLE = getProperty("email-exp-maintenances-summary-title");

    /**
     * Trimmed before parsing, so surrounding whitespace in the file is tolerated here.
     */
    public static int DAYS_BACK_FOR_SUPPORT_EXPIRATION_CHECK = Integer.parseInt(getProperty("days-back-for-maintenance-expiration-check").trim());

    public static int DAYS_BACK_FOR_SUPPORT_AUTO_RENEWAL = Integer.parseInt(getProperty("days-back-for-support-auto-renewal").trim());

    public static int ADVERTISEMENT_MAIL_INTERVAL = Integer.parseInt(getProperty("advertisement-mail-interval"));

    /**
     * True only if the trimmed value is exactly "yes", case-sensitive; "Yes", "true" or anything
     * else gives false.
     */
    public static boolean MUST_BE_SENT_TO_CUSTOMERS = getProperty("send-maintenance-expiration-to-customers").trim().equals("yes");

    public static boolean RESELLER_AS_CC = getProperty("reseller-as-cc").trim().equals("yes");

    public static boolean DEFAULT_RETRIEVE_WITH_EVALUATION = getProperty("default-retrieve-with-evaluation").trim().equals("yes");

    public static boolean CLIENT_RETRIEVE_WITH_EVALUATION = getProperty("client-retrieve-with-evaluation").trim().equals("yes");

    public static final String MAILMAN_BASE_URL = getProperty("mailman-base-url");

    public static final String MAILMAN_ADMIN_PASSWORD = getProperty("mailman-admin-password");

    /**
     * If the key is absent, this becomes an empty unmodifiable list.
     */
    public static final List<String> WHITE_LIST_ADDRESSES = getCommaSeparatedValuesAsList(getOptionalProperty("white-list-addresses"));

    private static String getProperty(String name) {

        return ConfigUtility.getProperty(CONFIG_FILE_PATH, name, true);
    }

    private static String getOptionalProperty(String name) {

        return ConfigUtility.getProperty(CONFIG_FILE_PATH, name, false);
    }

    /**
     * Each "support-strategy.*" value has the form "class-name|mailing-list-address", and the
     * result maps the address to the class name. For example, "a.B|list@x" becomes {"list@x" ->
     * "a.B"}. A value without '|' throws IllegalArgumentException. A value such as "a.B|" has no
     * second token, so it throws NoSuchElementException. Tokens after the second are ignored.
     * Entries are read in Properties hash order, so when two entries share an address, which one
     * wins is not fixed.
     */
    public static Map<String, String> getConfiguredSupportStrategies() {

        Map<String, String> result = new HashMap<String, String>();
        Properties properties = ConfigUtility.getFilteredConfigEntries(CONFIG_FILE_PATH, "support-strategy.");
        Enumeration<String> enumeration = cast(properties);
        while (enumeration.hasMoreElements()) {
            String supportStrategyAndMailingList = properties.getProperty(enumeration.nextElement());
            if (supportStrategyAndMailingList.indexOf("|") == -1) {
                throw new IllegalArgumentException("Illegal support strategy definition: '" +
                        supportStrategyAndMailingList + "' (format: class-name|mailing-list-address)");
            }
            StringTokenizer tokenizer = new StringTokenizer(supportStrategyAndMailingList, "|");
            String supportStrategyClassName = tokenizer.nextToken();
            String mailingListAddress = tokenizer.nextToken();
            result.put(mailingListAddress, supportStrategyClassName);
        }
        return result;
    }

    /**
     * Same parsing as getConfiguredSupportStrategies. Each "included-support.*" value
     * "list|including-list" maps the first address to the second, with the same errors for a
     * missing '|' or a missing second token.
     */
    public static Map<String, String> getSupportMailingListInclusions() {

        Map<String, String> result = new HashMap<String, String>();
        Properties properties = ConfigUtility.getFilteredConfigEntries(CONFIG_FILE_PATH, "included-support.");
        Enumeration<String> enumeration = cast(properties);
        while (enumeration.hasMoreElements()) {
            String mailingListAndIncludingMailingList = properties.getProperty(enumeration.nextElement());
            if (mailingListAndIncludingMailingList.indexOf("|") == -1) {
                throw new IllegalArgumentException("Illegal including-support definition: '" +
                        mailingListAndIncludingMailingList + "' (format: mailing-list-address|including-mailing-list-address)");
            }
            StringTokenizer tokenizer = new StringTokenizer(mailingListAndIncludingMailingList, "|");
            String mailingListAddress = tokenizer.nextToken();
            String includingMailingListAddress = tokenizer.nextToken();
            result.put(mailingListAddress, includingMailingListAddress);
        }
        return result;
    }

    /**
     * propertyNames returns Enumeration<?>; the cast holds because every key loaded from a
     * properties file is a String.
     */
    private static Enumeration<String> cast(Properties properties) {

        return (Enumeration<String>) properties.propertyNames();
    }

    /**
     * An absent key passes null to parseInt. That throws NumberFormatException, as a non-numeric
     * value does, and both cases fall back to 8. Zero or negative values are returned unchanged.
     */
    public static int getPasswordLength() {

        try {
            return Integer.parseInt(PASSWORD_LENGTH);
        } catch (NumberFormatException e) {
            return DEFAULT_PASSWORD_LENGTH;
        }
    }

    /**
     * Keys keep their full "log4j." prefix, which is the form PropertyConfigurator expects.
     */
    public static Properties getLog4JProperties() {

        return ConfigUtility.getFilteredConfigEntries(CONFIG_FILE_PATH, "log4j.");
    }

    /**
     * For example, "a, b ,c" gives [a, b, c]. StringTokenizer skips empty tokens, so "a,,b" gives
     * [a, b]. Null gives an empty list.
     */
    private static List<String> getCommaSeparatedValuesAsList(String valueString) {

        List<String> result = new ArrayList<String>();
        if (valueString != null) {
            StringTokenizer tokenizer = new StringTokenizer(valueString, ",");
            while (tokenizer.hasMoreTokens()) {
                result.add(tokenizer.nextToken().trim());
            }
        }
        return Collections.unmodifiableList(result);
    }

    private BaseConfig() {

    }
}
