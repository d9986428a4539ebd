/*
 * Holds the mobile number for a registration request together with a random process id that is
 * generated once in the constructor and never changes, so callers read the same id this object
 * carries.
 */
package com.meltarix.portal.mobilemessenger.gateway.registration;

import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Request data for the registration REST call.
 *
 */
public class RegistrationData {
    private static final Random RANDOM_GENERATOR = new SecureRandom();

    private final String processId;
    private final String mobileNumber;

    public static final int PROCESS_ID_LENGTH = 36;
    private static final int[] DASHES_IN_ID = {8, 4, 4, 4};

    public RegistrationData(String mobileNumber) {
        this.mobileNumber = mobileNumber;
        this.processId = generateProcessId();
    }

    /**
     * Generate a random process id in UUID format (hex digits grouped 8-4-4-4-12) for a new request.
     */
    public static String generateProcessId() {
        byte[] processBytes = new byte[16];
        RANDOM_GENERATOR.nextBytes(processBytes);

        StringBuilder result = new StringBuilder(StringUtils.toHex(processBytes));

        // position is the index for the next dash in the growing string; the ++ steps past the
        // dash just inserted. Groups 8, 4, 4, 4 put dashes at 8, 13, 18 and 23, so 32 hex digits
        // become 36 characters.
        int position = 0;
        for (int numberOfDigits : DASHES_IN_ID) {
            position += numberOfDigits;
            result.insert(position, '-');
            position++;
        }

        return result.toString();
    }

    public String getProcessId() {
        return processId;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

}
