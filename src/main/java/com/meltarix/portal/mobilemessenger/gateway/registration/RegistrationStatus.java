package com.meltarix.portal.mobilemessenger.gateway.registration;

/**
 * Constant names must match the server's status strings exactly. Renaming a constant makes that
 * status map to UNKNOWN.
 */
public enum RegistrationStatus {
    /**
     * This provider is unaware of the given status.
     */
    UNKNOWN,

    /**
     * Server did not create an account
     */
    NONE,

    /**
     * Server created an account on an existing customer account
     */
    EXISTING_ACCOUNT_CREATION_SUCCEEDED,
    /**
     * Server created a silent account using the given credentials
     */
    SILENT_ACCOUNT_CREATION_SUCCEEDED,
    /**
     * Server started creating an end user account linked to the given MSISDN.
     */
    END_ACCOUNT_START,
    /**
     * Server created an end user account using the given credentials
     */
    END_ACCOUNT_SUCCEEDED,
    /**
     * Server issued an SMS verification code.
     */
    PHONE_NUMBER_VERIFICATION_CODE_REQUESTED,
    /**
     * Server verified the SMS code or the account is already verified.
     */
    PHONE_NUMBER_VERIFICATION_SUCCEEDED,
    /**
     * The SMS verification code is incorrect but can still be send.
     */
    PHONE_NUMBER_VERIFICATION_FAILED_ATTEMPT,
    /**
     * The SMS verification code is incorrect and will be blocked soon
     */
    PHONE_NUMBER_VERIFICATION_ERROR,
    /**
     * The SMS verification is blocked by too many failed attempts.
     */
    PHONE_NUMBER_VERIFICATION_TOO_MANY_ATTEMPTS,
    /**
     * Phone number for existing customer has been updated
     */
    PHONE_FOR_EXISTING_CUSTOMER_UPDATED,
    /**
     * Final Error a registration workflow ends.
     */
    FAILED;

    /**
     * Matching is exact and case-sensitive, and unrecognized strings become UNKNOWN. A null string
     * makes valueOf throw NullPointerException, which is not caught here.
     */
    public static RegistrationStatus fromString(String statusString) {
        RegistrationStatus state;
        try {
            state = RegistrationStatus.valueOf(statusString);
        } catch (IllegalArgumentException e) {
            state = UNKNOWN;
        }
        return state;
    }
}
