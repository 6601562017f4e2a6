/*
 * Unchecked exception carrying the message of any failed license check.
 */
package com.valnevo.license.base.runtimecheck;

public class RuntimeCheckException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RuntimeCheckException(String message) {
        super(message);
    }
}
