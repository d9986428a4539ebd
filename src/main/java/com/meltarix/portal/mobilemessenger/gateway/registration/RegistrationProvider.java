package com.meltarix.portal.mobilemessenger.gateway.registration;

import com.meltarix.portal.mobilemessenger.gateway.Brand;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.security.SecureRandom;

import rx.Observable;

/**
 * An abstract registration provider that defines a common interface for registration providers.
 *
 */
public abstract class RegistrationProvider {

    /**
     * Start a checkAccount request with the given mobile number.
     * Search for an existing account for the given mobile number.
     *
     * @param mobileNumber the users mobile number
     * @param callback a callback that gets notified when the registration completes (with or without success)
     */
    public abstract void checkHasAccount(String mobileNumber, RegistrationCallback<CheckHasAccountResult> callback);

    /**
     * Observable form of getStatus. Implementations may throw on null arguments instead of
     * emitting an error.
     */
    public abstract Observable<RegistrationStatus> getStatus(Brand brand, String processId);

    public abstract void getStatus(Brand brand, String processId,
            RegistrationCallback<RegistrationStatus> callback);

    /**
     * Start a registration request with the given mobile number.
     *
     * @param mobileNumber the users mobile number
     * @param callback a callback that gets notified when the registration completes (with or without success)
     */
    public abstract void registerAccount(String mobileNumber, RegistrationCallback<RegisterAccountResult> callback);

    public abstract void registerAccountHsp(String hspServiceUri, String mobileNumber,
            RegistrationCallback<RegisterAccountResult> callback);


    public abstract void verifyAccount(String processId, String mobileNumber, String verificationCode,
            String publicKey, String password, RegistrationCallback<VerificationResult> callback);

    public abstract void verifyAccountHsp(String hspServiceUrl, String processId, String mobileNumber, String verificationCode,
            String publicKey, String primaryMail, RegistrationCallback<VerificationResult> callback);

    public abstract void deleteAccountHsp(String hspServiceUrl, String activeToken,
            RegistrationCallback<Void> callback);

    public abstract Observable<RegisterAccountResult> updateAccountHsp(String hspServiceUri,
            String mobileNumber);

    public abstract Observable<VerificationResult> verifyUpdateAccountHsp(String hspServiceUri
            , String processId, String mobileNumber, String verificationCode);

    /**
     * Generates a random password from 18 secure random bytes and base64-encodes it.
     *
     * @return the password as a string.
     */
    public static String generatePassword() {
        // 18 is a multiple of 3, so Base64 encodes these bytes as exactly 24 characters with no
        // '=' padding.
        byte[] passwordBytes = new byte[18];
        // Each call creates a new SecureRandom.
        new SecureRandom().nextBytes(passwordBytes);
        return StringUtils.toBase64(passwordBytes);
    }

    public static class CheckHasAccountResult {
        public final Brand accountBrand;

        public CheckHasAccountResult(Brand accountBrand) {
            this.accountBrand = accountBrand;
        }
    }

    /**
     * The result of a registerAccount operation.
     */
    public static class RegisterAccountResult {
        public String processId;

        public RegisterAccountResult(String processId) {
            this.processId = processId;
        }

        /**
         * Equality depends on processId alone. The other result's processId must not be null, or
         * equals throws.
         */
        @Override
        public boolean equals(Object o) {
            return o != null
                    && o instanceof RegisterAccountResult
                    && ((RegisterAccountResult) o).processId.equals(processId);
        }
    }

    /**
     * The result of a verifyAccount operation.
     */
    public static class VerificationResult {
        public String processId;

        public VerificationResult(String processId) {
            this.processId = processId;
        }

        /**
         * Equality depends on processId alone. The other result's processId must not be null, or
         * equals throws.
         */
        @Override
        public boolean equals(Object o) {
            return o != null
                    && o instanceof VerificationResult
                    && ((VerificationResult) o).processId.equals(processId);
        }
    }

}
