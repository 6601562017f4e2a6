/*
 * A customer record. Id, names and email are fixed at construction. Company, address, zip/city,
 * country, phone, fax and remarks are optional and stay null until their setters are called.
 */
package com.valnevo.license.base.data;

public class Client {

    private final long fId;
    private final String fEmail;
    private final String fLastName;
    private final String fFirstName;
    private String fCompany;
    private String fAddress;
    private String fZipCity;
    private String fCountry;
    private String fTel;
    private String fFax;
    private String fRemarks;

    /**
     * The argument order is last name before first name, which is easy to swap by mistake.
     */
    public Client(long id, String lastName, String firstName,
            String email) {
        fId = id;
        fLastName = lastName;
        fFirstName = firstName;
        fEmail = email;
    }

    public long getId() {
        return fId;
    }

    public String getLastName() {
        return fLastName;
    }

    public String getFirstName() {
        return fFirstName;
    }

    public String getCompany() {
        return fCompany;
    }

    public void setCompany(String company) {
        fCompany = company;
    }

    public String getAddress() {
        return fAddress;
    }

    public void setAddress(String address) {
        fAddress = address;
    }

    public String getZipCity() {
        return fZipCity;
    }

    public void setZipCity(String zipCity) {
        fZipCity = zipCity;
    }

    public String getCountry() {
        return fCountry;
    }

    public void setCountry(String country) {
        fCountry = country;
    }

    public String getTel() {
        return fTel;
    }

    public void setTel(String tel) {
        fTel = tel;
    }

    public String getFax() {
        return fFax;
    }

    public void setFax(String fax) {
        fFax = fax;
    }

    public String getEmail() {
        return fEmail;
    }

    public String getRemarks() {
        return fRemarks;
    }

    public void setRemarks(String remarks) {
        fRemarks = remarks;
    }


    /**
     * Prints only the id and the two names, with the runtime class's simple name as prefix. For
     * example, id 7 with first name A and last name B gives "Client[id=7,firstName=A,lastName=B]".
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(getClass().getSimpleName());

        builder.append("[id=").append(getId()).append(",");
        builder.append("firstName=").append(getFirstName()).append(",");
        builder.append("lastName=").append(getLastName()).append("]");

        return builder.toString();

    }
}
