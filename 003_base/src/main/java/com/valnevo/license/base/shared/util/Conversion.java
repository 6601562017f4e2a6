package com.valnevo.license.base.shared.util;

import java.io.File;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 * This class contains conversion helper methods.
 *
 */
public final class Conversion {

    public static final String FILE_NAME_SEPARATOR = "-";

    private Conversion() {
    }

    /**
     * Formats the given dot version string in major version format type. Major
     * version format type is the String representation of int numbers, two
     * digit wide. Meaning that a number smaller than 10 gets a preceding '0'.
     * Also versions with more than two parts are truncated, taking only the four
     * first digits. E.g. a version like <code>1.2.4</code> will
     * return <code>0102</code>. Checks at the beginning of the method the
     * dot version format.
     *
     * @param dotVersion    the dot version string for which the proper version
     *                   format type should be returned.
     * @return              the proper formated version string.
     * @throws IllegalDotFormatException
     *                      thrown if the wrong dot format is used.
     *
     */
    public static String formatMajorVersion(final String dotVersion)
            throws IllegalDotFormatException {
        if (!isValidDotVersion(dotVersion)) {
            throw new IllegalDotFormatException(
                    "Illegal dot version format : "
                            + dotVersion);
        }
        final DecimalFormat numberFormat = new DecimalFormat("00");
        final StringTokenizer tokenizer = new StringTokenizer(dotVersion, ".");
        final StringBuffer result = new StringBuffer();
        while (tokenizer.hasMoreTokens()) {
            result.append(numberFormat.format(Integer.parseInt(tokenizer
                    .nextToken())));
        }

        // returns only the 2 most major versions
        return result.toString().substring(0, 4);
    }

    /**
     * Expects the full version version in dot format and extracts the
     * major dot format. E.g. a format like <code>1.2.3</code> will return
     * <code>1.2</code>
     *
     * @param fullDotVersion    the full version in dot format.
     * @return                  the extracted dot formated major version format.
     * @throws IllegalDotFormatException
     *                          thrown if the version is not in dot format,
     *                          e.g. is a a1.b.c or a big comma sperated number.
     *
     */
    public static String extractMajorDotVersionFromFullDotVersion(
            final String fullDotVersion) throws IllegalDotFormatException {
        if (!isValidDotVersion(fullDotVersion)) {
            throw new IllegalDotFormatException("Illegal dot version format : "
                    + fullDotVersion);
        }

        final StringTokenizer tokenizer = new StringTokenizer(fullDotVersion,
                ".");
        final StringBuffer majorVersion = new StringBuffer();
        majorVersion.append(tokenizer.nextToken()).append(".").append(
                tokenizer.nextToken());

        return majorVersion.toString();
    }

    /**
     * Returns if the dot format is OK. The version must consist of at least
     * two integer parts separated by '.', without leading zeros. Any non
     * number, like a or b, makes the version invalid.
     * At the moment the only allowed character is the '.'.
     *
     * @param dotVersion    the dot version string.
     * @return              weather the string is a dot version or now
     */
    protected static boolean isValidDotVersion(final String dotVersion) {
        final StringTokenizer tokenizer = new StringTokenizer(dotVersion, ".",
                true);
        int tokenNr = 0;
        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextToken();
            if (tokenNr % 2 == 0) {
                try {
                    Integer.parseInt(token);
                    // this doesn't allow 02 or such type of incoming strings
                    if ((token.length() > 1) && (token.charAt(0) == '0')) {
                        return false;
                    }
                } catch (final NumberFormatException e) {
                    return false;
                }
            } else {
                if (!token.equals(".")) {
                    return false;
                }
            }
            tokenNr++;
        }

        return (tokenNr > 1) && (tokenNr % 2 == 1);
    }

    /**
     * Converts an extended license number into a short license number. A normal
     * license number consists out of major numbers of the license file, date
     * and license number e.g. <code>0201-041203-100001</code>. A short license
     * number is only the license number <code>100001</code>.
     *
     * @param extendedLicenseNumber    the long license number.
     * @return          the short license number.
     */
    public static String extractLicenseNumber(final String extendedLicenseNumber) {
        return extendedLicenseNumber.substring(extendedLicenseNumber
                .lastIndexOf(FILE_NAME_SEPARATOR) + 1);
    }

    /**
     * Creates the directory path for the license file. Meaning that this
     * method constructs the path to e.g.:
     * <code>C:/Documents and Settings/.product-1.2</code>
     *
     * @param directoryPath
     *            the home path of the user.
     * @param productDirNamePrefix
     *            the product name.
     * @param productMajorDotVersion
     *            the product version format type in dot format (e.g. for 1.2.3
     *            it will be 1.2)
     * @return the path to the license directory which includes with dot version
     * @see Conversion#formatMajorVersion(String)
     * @see Conversion#extractMajorDotVersionFromFullDotVersion(String)
     */
    public static String createLicenseDirectoryPath(final String directoryPath,
                                                    final String productDirNamePrefix, final String productMajorDotVersion) {
        assert directoryPath != null : "Unspecified home directory path";
        assert productDirNamePrefix != null : "Unspecified product directory name prefix";
        assert productMajorDotVersion != null : "Unspecified product major dot version";
        return directoryPath + File.separator + "." + productDirNamePrefix
                + FILE_NAME_SEPARATOR + productMajorDotVersion;
    }

    /**
     * Creates the directory path for the license file. Meaning that this
     * method constructs the path to e.g.:
     * <code>C:/Documents and Settings/.product</code>
     *
     * @param directoryPath
     *            the home path of the user.
     * @param productDirNamePrefix
     *            the product name.
     * @return the path to the license directory without a version
     */
    public static String createLicenseDirectoryPath(final String directoryPath,
                                                    final String productDirNamePrefix) {
        assert directoryPath != null : "Unspecified home directory path";
        assert productDirNamePrefix != null : "Unspecified product directory name prefix";
        return directoryPath + File.separator + "." + productDirNamePrefix;
    }

    /**
     * Extends the file name with the product extension and an major version
     * and adds '.lic' to the end of the file name.
     *
     * @param module            the product module for which the extension name
     *                          is
     *                          created.
     * @param extensionName
     *                          the extension module name.
     * @param dotVersion
     *                          the dot version.
     * @return                  extended file name.
     * @throws IllegalDotFormatException
     *                          thrown if the wrong dot format is used.
     * @see Conversion#formatMajorVersion(String)
     */
    public static String createModuleFileName(final String module, final String extensionName,
                                              final String dotVersion) throws IllegalDotFormatException {
        assert module != null : "Unspecified module";
        assert dotVersion != null : "Unspecified dot version";
        final StringBuilder builder = new StringBuilder(module);

        builder.append(FILE_NAME_SEPARATOR);
        if (extensionName != null) {
            builder.append(extensionName);
            builder.append(FILE_NAME_SEPARATOR);
        }
        builder.append(formatMajorVersion(dotVersion));
        builder.append(".lic");

        return builder.toString();
    }

    /**
     * Small version of {@link #createModuleFileName(String, String, String)}
     * where neither extensionName nor version was given.
     *
     * @param module            the product module for which the extension name
     *                          is
     *                          created.
     * @return                  extended file name.
     * @throws IllegalDotFormatException
     *                          declared for compatibility, not thrown.
     */
    public static String createModuleFileName(final String module)
            throws IllegalDotFormatException {
        assert module != null : "Unspecified module";
        final StringBuilder builder = new StringBuilder(module);
        builder.append(".lic");
        return builder.toString();
    }
}
