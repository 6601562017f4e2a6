package com.valnevo.license.base.shared.util;

/**
 * This exception signals that a illegal dot format like e.g. 0.2.a or
 * 1.2.3.f5 is used.
 *
 */
public class IllegalDotFormatException extends RuntimeException {

    private static final long serialVersionUID = 1L;


    /**
     * Creates the illegal dot format exception with the message string.
     * @param message    the message
     */
    public IllegalDotFormatException(final String message) {
        super(message);
    }
}
