/*
 * An unchecked exception for database connection problems. It can be re-created with extra text
 * appended to its message.
 */
package com.valnevo.license.base.data;

public class LicenseDBConnectionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LicenseDBConnectionException(String message) {
        super(message);
    }

    /**
     * Returns a new exception whose message is the old message, a newline and the extra text. The
     * original exception, its cause and its stack trace are not carried over.
     */
    public LicenseDBConnectionException duplicateWithAddedInformation(String furtherMessage) {
        return new LicenseDBConnectionException(getMessage() + "\n" + furtherMessage);
    }
}
