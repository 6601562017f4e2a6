/*
 * Records one license generation event: the client, the product license, the requesting IP address
 * and the time. All values are fixed at construction and exposed only through getters.
 */
package com.valnevo.license.base.data;

import java.util.Date;

public class LicenseGenerationLog {

    private final long fId;
    private final Client fClient;
    private final ProductLicense fProductLicense;
    private final String fIPAddress;
    /**
     * The Date object is stored and returned as passed in, so changes made to it by the caller
     * show up here.
     */
    private final Date fTimestamp;

    public LicenseGenerationLog(long id, Client client, ProductLicense productLicense, String ipAddress, 
        Date timestamp) {

        fId = id;
        fClient = client;
        fProductLicense = productLicense;
        fIPAddress = ipAddress;
        fTimestamp = timestamp;
    }

    public long getId() {
        return fId;
    }

    public Client getClient() {
        return fClient;
    }

    /**
     * Named getLicense but returns the product license passed as the constructor's third argument.
     */
    public ProductLicense getLicense() {
        return fProductLicense;
    }

    public String getIPAddress() {
        return fIPAddress;
    }

    public Date getTimestamp() {
        return fTimestamp;
    }

}
