package com.valnevo.license.shared;

/**
 * Carries a checked exception, as its cause, through code that declares none.
 */
public class CheckedExceptionTunnel extends RuntimeException {

    public CheckedExceptionTunnel(Throwable cause) {

        super(cause);
    }

    /**
     * A RuntimeException is returned as it is; any other exception is wrapped.
     */
    public static RuntimeException wrapIfNecessary(Exception e) {

        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new CheckedExceptionTunnel(e);
    }
}
