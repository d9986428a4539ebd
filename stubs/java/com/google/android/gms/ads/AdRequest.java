// Stand-in for Play services' AdRequest (com.google.android.gms:play-services-ads, not on Maven Central).
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The targeting of one ad request.
 */
public class AdRequest {

    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    public static final int ERROR_CODE_NO_FILL = 3;
    public static final String DEVICE_ID_EMULATOR = "emulator";

    private final int gender;
    private final Date birthday;
    private final List<String> testDevices;

    private AdRequest(Builder builder) {
        gender = builder.gender;
        birthday = builder.birthday;
        testDevices = builder.testDevices;
    }

    public int getGender() {
        return gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public static class Builder {
        private int gender = GENDER_UNKNOWN;
        private Date birthday;
        private final List<String> testDevices = new ArrayList<>();

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
