/*
 * Holds the brand, email address and password for an email login. All three are set once in the
 * constructor and the class has no accessors.
 */
package com.meltarix.portal.mobilemessenger.gateway.token;

/**
 * Request body for email login.
 */
public class EmailCredentials {
    private String brand;
    private String email;
    private String password;

    public EmailCredentials(String brand, String email, String password) {
        this.brand = brand;
        this.email = email;
        this.password = password;
    }
}
