/*
 * Holds the three values needed to register a user on a mailing list: the list address, the user's
 * address and a password. They are set only in the constructor and read through getters.
 */
package com.valnevo.license.base.data;

public class MailingListRegistration {

    private String fMailingListAddress;
    private String fUserAddress;
    private String fUserPassword;

    public MailingListRegistration(String mailingListAddress, String userAddress, String password) {
        fMailingListAddress = mailingListAddress;
        fUserAddress = userAddress;
        fUserPassword = password;
    }

    public String getMailingListAddress() {
        return fMailingListAddress;
    }

    public String getUserAddress() {
        return fUserAddress;
    }

    public String getUserPassword() {
        return fUserPassword;
    }
}
