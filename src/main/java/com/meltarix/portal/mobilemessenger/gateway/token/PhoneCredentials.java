/*
 * Request body for phone login, serialized into the brand, phone and password fields sent to the
 * server.
 */
package com.meltarix.portal.mobilemessenger.gateway.token;

public class PhoneCredentials {
    private String brand;
    private String phone;
    private String password;

    /**
     * Takes brand first, unlike Credentials, which takes brand last.
     */
    public PhoneCredentials(String brand, String phone, String password){
        this.brand = brand;
        this.phone = phone;
        this.password = password;
    }

    protected String getBrand() {
        return brand;
    }

    public String getPhone() {
        return phone;
    }

    protected String getPassword() {
        return password;
    }
}
