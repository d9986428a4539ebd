/*
 * Holds the inputs for verifying a mobile number. Every constructor takes the number and its
 * verification code, while publicKey and password are optional. Each shorter constructor sets the
 * fields it omits to null, so readers must null-check publicKey and password before use.
 */
package com.meltarix.portal.mobilemessenger.gateway.registration;

public class VerificationData {

    public final String mobileNumber;
    public final String numberVerificationCode;
    public final String publicKey;
    public final String password;

    public VerificationData(String mobileNumber, String numberVerificationCode, String publicKey, String password) {
        this.mobileNumber = mobileNumber;
        this.numberVerificationCode = numberVerificationCode;
        this.publicKey = publicKey;
        this.password = password;
    }

    public VerificationData(String mobileNumber, String numberVerificationCode, String publicKey) {
        this.mobileNumber = mobileNumber;
        this.numberVerificationCode = numberVerificationCode;
        this.publicKey = publicKey;
        this.password = null;
    }

    public VerificationData(String mobileNumber, String numberVerificationCode) {
        this.mobileNumber = mobileNumber;
        this.numberVerificationCode = numberVerificationCode;
        this.publicKey = null;
        this.password = null;
    }
}
