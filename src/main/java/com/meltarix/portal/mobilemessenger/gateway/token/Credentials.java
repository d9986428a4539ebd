/*
 * Login input for a token request: an email or a phone number, plus password and brand.
 */
package com.meltarix.portal.mobilemessenger.gateway.token;

/**
 * this class represents the username and password for
 * the request
 */
public class Credentials {

    private String email;
    private String phone;
    private String password;
    private String brand;

    /**
     * Email login; phone stays null, so requestTokens sends the email body.
     */
    public Credentials(String email, String password, String brand) {
        this(email, null, password, brand);
    }

    public Credentials(String email, String phone, String password, String brand) {
        this.email = email;
        this.phone = phone;
        this.password = password;
        this.brand = brand;
    }

    /**
     * Phone login with a null email; when a phone is set, requestTokens sends the phone body even
     * if an email is also present.
     */
    public static Credentials createPhoneCredentials(String phone, String password, String brand) {
        return new Credentials(null, phone, password, brand);
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getPassword() {
        return password;
    }

    public String getBrand() {
        return brand;
    }

}
