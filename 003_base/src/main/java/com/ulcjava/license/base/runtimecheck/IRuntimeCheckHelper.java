package com.ulcjava.license.base.runtimecheck;

/**
 * Implemented by the licensed product and handed in to the runtime check: tells which product and
 * version the license is checked against.
 */
public interface IRuntimeCheckHelper {

    String getVersion();

    String getULCVersion();

    String getProductName();

    String getNormalizedProductName();

    boolean supportsSubsidiary();
}
